/*
 * Tests three parts of the trampoline link library that need no Bluetooth: the UDP discovery
 * broadcast of TrampolineTCPIP, Logger's level filter and the numeric codes of JTrampolineErrors.
 * Discovery is checked end to end by pointing connect at a local UDP socket and reading the
 * datagram it receives.
 */
package com.sylalin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SylalinTest {
    @Test
    public void emulatorDiscoveryIsBroadcastOnTheWifiSubnet() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = 0x0500007F; // 127.0.0.5, first octet in the lowest byte
        dhcp.netmask = 0x00FFFFFF;   // 255.255.255.0
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
        assertArrayEquals(new byte[] { 127, 0, 0, (byte) 255 }, TrampolineTCPIP.getBroadcastAddress(context).getAddress());

        // The socket binds to a free local port and waits at most five seconds, so a datagram that
        // never comes fails the test instead of hanging it.
        try (DatagramSocket emulator = new DatagramSocket()) {
            emulator.setSoTimeout(5000);
            // connect sends the request to the given port and answers 0, the NO_ERROR value.
            assertEquals(0, new TrampolineTCPIP().connect(context, false, emulator.getLocalPort()));
            DatagramPacket packet = new DatagramPacket(new byte[64], 64);
            emulator.receive(packet);
            assertEquals("DISCOVER_NORLEZA_EMULATOR_SERVER_REQUEST", new String(packet.getData(), 0, packet.getLength(), "US-ASCII"));
        }
        // 70000 is above the highest UDP port, 65535, so sending fails and connect answers
        // COULD_NOT_SEND_BROADCAST's value instead of throwing.
        assertEquals(JTrampolineErrors.COULD_NOT_SEND_BROADCAST.getValue(), new TrampolineTCPIP().connect(context, false, 70000));
    }

    @Test
    public void loggingOffStillPrintsWarningsAndAbove() {
        // With logging off DEBUG is dropped but WARN still prints; once logging is on, DEBUG
        // prints too.
        Logger.setLogging(false);
        Logger.logMessage(Log.DEBUG, "LoggerTest", "quiet");
        Logger.logMessage(Log.WARN, "LoggerTest", "warned");
        Logger.setLogging(true);
        Logger.logMessage(Log.DEBUG, "LoggerTest", "spoken");
        assertEquals("[warned, spoken]", ShadowLog.getLogsForTag("LoggerTest").stream().map(l -> l.msg).collect(Collectors.toList()).toString());
    }

    @Test
    public void errorCodesAreTheirValuesNotTheirOrder() {
        // The joined string fixes both the declaration order and each value; the values jump, so
        // ordinal() would not match them, for example UNKNOWN_ERROR is second but has the value
        // 254.
        assertEquals("NO_ERROR=0 UNKNOWN_ERROR=254 JAVA_VM_NOT_FOUND=9 CALLBACK_ERROR=10 NO_ON_CONNECT_METHOD=15 ALREADY_CONNECTED=16 "
                + "CONNECTION_FAILED=17 COULD_NOT_FIND_DEVICE=18 QUICK_CONNECT_TIME_OUT=19 NOT_CONNECTED=20 CONNECTION_DROPPED=21 "
                + "CRC_MISSMATCH=24 COULD_NOT_CREATE_TCP_SOCKET=32 COULD_NOT_CREATE_UDP_SOCKET=33 SETTING_SOCKET_TIMEOUT_FAILED_SEND=34 "
                + "SETTING_SOCKET_TIMEOUT_FAILED_RECEIVE=35 COULD_NOT_SEND_BROADCAST=36 CONNECTION_TIMED_OUT=37 "
                + "COULD_NOT_ESTABLISH_CONNECTION=38 BLUETOOTH_NOT_INITIALISED=64 NO_BLUETOOTH_RADIO=65 BLUETOOTH_NOT_ENABLED=66 "
                + "BLUETOOTH_CLOSE_FAILED=67",
                Arrays.stream(JTrampolineErrors.values()).map(e -> e + "=" + e.getValue()).collect(Collectors.joining(" ")));
    }
}
