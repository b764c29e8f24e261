/*
 * Sends one UDP broadcast discovery request to the given port on the Wi-Fi subnet. It returns 0
 * once the packet is sent or COULD_NOT_SEND_BROADCAST on any exception, and it reads no reply.
 */
package com.sylalin;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class TrampolineTCPIP {

	public int connect(Context context, boolean p_quickConnect, int port)
	{
		DatagramSocket s = null;
		try {
			s = new DatagramSocket();
			s.setBroadcast(true);
			byte[] sendData = "DISCOVER_NORLEZA_EMULATOR_SERVER_REQUEST".getBytes();

			// Broadcast the message on the Wi-Fi subnet
			DatagramPacket sendPacket = new DatagramPacket(sendData, sendData.length, getBroadcastAddress(context), port);
			s.send(sendPacket);
		} catch (Exception e) {
			e.printStackTrace();
			return JTrampolineErrors.COULD_NOT_SEND_BROADCAST.getValue();
		} finally {
			if (s != null) {
				s.close();
			}
		}
		return 0;
	}

	public static InetAddress getBroadcastAddress(Context context) throws IOException {
		WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		DhcpInfo dhcp = wifi.getDhcpInfo();

		int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
		byte[] quads = new byte[4];
		for(int k = 0; k < 4; k++)
		{
			// Takes the lowest byte first, because DhcpInfo stores the first octet in the int's
			// low byte.
			quads[k] = (byte) ((broadcast >> k * 8) & 0xFF);
		}
		return InetAddress.getByAddress(quads);
	}
}
