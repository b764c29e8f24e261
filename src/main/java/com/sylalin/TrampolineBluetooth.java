/*
 * Finds a device over Bluetooth discovery, opens an RFCOMM socket to it, and then relays bytes
 * both ways between that socket and native code. connect() registers mReceiver and starts a scan.
 * The receiver filters found devices by class and name. In quick-connect mode it connects to the
 * first match; otherwise it hands each address to native code through passDetectedDevice, so that
 * native code can call connectTo. ConnectedThread performs the blocking connect in its
 * constructor, feeds each byte it reads to parseChar, and stops when cancel closes the socket.
 */
package com.sylalin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Bluetooth transport for the trampoline SDK. Results reach native code through the static native
 * callbacks, not only through return values. All state except connectedThread and the receiver's
 * context is static, so every instance shares it.
 */
public class TrampolineBluetooth implements JTrampoline.BluetoothCallback {
	// Member fields
	private static BluetoothAdapter mBluetoothAdapter;
	/**
	 * Set true after connectToDevice succeeds and false on failure or disconnect; while it is true
	 * the receiver ignores matching devices.
	 */
	private static boolean _connected;

	// m_foundDevices is set so the discovery finished knows if it found a device or not
	private static boolean m_foundDevices;
	/**
	 * Holds the address given to connectTo or picked by quick connect; reconnect reuses it, and
	 * connectionEstablished reports it.
	 */
	private static String m_previousConnectionAddress;
	private static Context m_context;
	/**
	 * Chooses between connecting to the first match and reporting every match; it also makes a
	 * failed connectToDevice report through sendError and return 0.
	 */
	private static boolean m_quickConnect;

	private static final String TAG = "SylaLinBluetoothModule";
	private static final UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	private static final String TRAMPOLINE_NAME = "Norleza";
	/**
	 * Compared with the whole value from getDeviceClass, not only its major class.
	 */
	private static final int TRAMPOLINE_CLASSID = 0x1f00;

	/**
	 * Non-null only while a socket is connected; putChar, disconnect and the discovery-finished
	 * branch use this null check as the connection test.
	 */
	private ConnectedThread connectedThread;
	/**
	 * The context that mReceiver is registered with, so each scan replaces the last registration.
	 */
	private Context m_receiverContext;

	@Override
	public int connect(Context context, boolean p_quickConnect, boolean p_useLogs)
	{
		// Kept so that reconnect can start a fresh scan when no address is stored.
		m_context = context;
		m_quickConnect = p_quickConnect;
		// Cleared so that this scan's discovery-finished broadcast reports a time-out unless a
		// match arrives first.
		m_foundDevices = false;
		
		// Closing an open link first also clears _connected, so the receiver accepts matches
		// again.
		if (connectedThread != null)
		{
			disconnect();
		}
		
		if (mBluetoothAdapter == null)
		{
			mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		}
		
		// Both error codes return before any receiver is registered or any scan is started.
		if (mBluetoothAdapter == null)
		{
			return JTrampolineErrors.NO_BLUETOOTH_RADIO.getValue();
		}
		else if (!mBluetoothAdapter.isEnabled())
		{
			return JTrampolineErrors.BLUETOOTH_NOT_ENABLED.getValue();
		}
		else
		{
			IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
			filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
			// Only one registration is kept, with the context of the latest call.
			if (m_receiverContext != null)
			{
				m_receiverContext.unregisterReceiver(mReceiver);
			}
			m_receiverContext = context;
			context.registerReceiver(mReceiver, filter);
			// A scan already running is stopped, so the new scan starts from the beginning;
			// NO_ERROR only means the scan began, and its result arrives through the native
			// callbacks.
			if (mBluetoothAdapter.isDiscovering())
			{
				mBluetoothAdapter.cancelDiscovery();
			}
			mBluetoothAdapter.startDiscovery();
			return JTrampolineErrors.NO_ERROR.getValue();
		}
	}

	@Override
	public int connectTo(String address)
	{
		Logger.logMessage(Log.DEBUG, TAG, "Connecting to " + address);
		// Stored before the lookup, so reconnect retries this address even if this attempt fails.
		m_previousConnectionAddress = address;
		BluetoothDevice device;
		
		try
		{
			// A malformed address makes getRemoteDevice throw IllegalArgumentException, which is
			// returned as COULD_NOT_FIND_DEVICE.
			device = mBluetoothAdapter.getRemoteDevice(address);
		}
		catch (IllegalArgumentException exc)
		{
			return JTrampolineErrors.COULD_NOT_FIND_DEVICE.getValue();
		}
		if (device == null)
		{
			Logger.logMessage(Log.WARN, TAG, "Device is null?");
		}

		int result = 0;
		// Bonded devices get a secure RFCOMM socket and the others get an insecure one; both use
		// MY_UUID.
		if (device.getBondState() != BluetoothDevice.BOND_BONDED)
		{
			result = connectToDevice(device, false);
		}
		else
		{
			Logger.logMessage(Log.DEBUG, TAG, "Found Device Connecting");
			result = connectToDevice(device, true);
		}
		
		return result;
	}
	
	@Override
	public int reconnect() {
		// With no stored address, it falls back to a scan without quick connect, so matches go to
		// passDetectedDevice.
		if(m_previousConnectionAddress == null || m_previousConnectionAddress.isEmpty())
		{
			return this.connect(m_context, false, Logger.getLogging());
		}
		else {
			return this.connectTo(m_previousConnectionAddress);
		}
	}

	private int connectToDevice(BluetoothDevice device, boolean secure)
	{
		Logger.logMessage(Log.DEBUG, TAG, "connectToDevice called");
		// Any running scan is stopped before the blocking socket connect.
		mBluetoothAdapter.cancelDiscovery();

		// A link already open is closed before it is replaced.
		if (connectedThread != null)
		{
			disconnect();
		}

		// Get a BluetoothSocket for a connection with the
		// given BluetoothDevice
		BluetoothSocket bluetoothSocket = null;
		try
		{
			if (secure)
				bluetoothSocket = device.createRfcommSocketToServiceRecord(MY_UUID);
			else
				bluetoothSocket = device.createInsecureRfcommSocketToServiceRecord(MY_UUID);
		}
		catch (IOException e)
		{
			Logger.logMessage(Log.ERROR, TAG, "Socket Type: " + "Secure" + "create() failed: " + e.getMessage());
			return JTrampolineErrors.CONNECTION_FAILED.getValue();
		}
		if (bluetoothSocket != null)
		{
			Logger.logMessage(Log.WARN, TAG, "SOCKET IS NOT NULL CREATING CONNECTION");
			// The constructor sleeps and then connects, so this call blocks the calling thread,
			// which includes onReceive in the quick-connect path.
			if (secure)
				connectedThread = new ConnectedThread(bluetoothSocket, "Secure");
			else
				connectedThread = new ConnectedThread(bluetoothSocket, "Insecure");
			
			// In quick-connect mode a failure reaches native code only through sendError, because
			// 0 is returned.
			if (!connectedThread.getIsConnected())
			{
				Logger.logMessage(Log.WARN, TAG, "FAILED TO CONNECT");
				connectedThread = null;
				_connected =  false;
				if(m_quickConnect)
				{
					sendError(JTrampolineErrors.CONNECTION_FAILED.getValue());
					return 0;
				}
				else return JTrampolineErrors.CONNECTION_FAILED.getValue();
			}

			// The read loop starts only after the socket has connected, and native code is told
			// which address is now linked.
			connectedThread.start();
			connectionEstablished(m_previousConnectionAddress);
		}
		
		_connected =  true;
		return JTrampolineErrors.NO_ERROR.getValue();
	}

	@Override
	public int disconnect()
	{
		// Returns either the result code from cancel or NOT_CONNECTED; _connected is cleared in
		// both cases.
		int result = 0;
		if (connectedThread != null)
		{
			result = connectedThread.cancel();
			connectedThread = null;
		}
		else
		{
			result = JTrampolineErrors.NOT_CONNECTED.getValue();
		}
		_connected = false;
		Logger.logMessage(Log.DEBUG, "Disconnecting", Integer.toString(result));
		return result;
	}

	@Override
	public int putChar(int p_byte)
	{
		// Write errors are only logged, so NO_ERROR means the byte was handed to the socket
		// stream.
		if (connectedThread == null)
		{
			Logger.logMessage(Log.WARN, TAG, "NO CONNECTION");
			return JTrampolineErrors.NOT_CONNECTED.getValue();
		}
		connectedThread.write(p_byte);
		return JTrampolineErrors.NO_ERROR.getValue();
	}

	private static native void connectionEstablished(String p_bluetoothAddress);
	private static native void passDetectedDevice(String p_bluetoothAddress);
	private static native void connectionDropped();
	private static native void sendError(int p_error);
	/**
	 * Receives every value that the ConnectedThread read loop gets from read().
	 */
	public static native int parseChar(int p_byte);

	// Create a BroadcastReceiver for ACTION_FOUND and ACTION_DISCOVERY_FINISHED
	private final BroadcastReceiver mReceiver = new BroadcastReceiver()
	{
		public void onReceive(Context context, Intent intent)
		{
			Logger.logMessage(Log.DEBUG, TAG, "broadcast receiver");
			String action = intent.getAction();
			// When discovery finds a device
			if (BluetoothDevice.ACTION_FOUND.equals(action))
			{
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				BluetoothClass deviceClass = device.getBluetoothClass();
				// Devices that report no name are logged and skipped.
				if (device.getName() != null)
				{
					Logger.logMessage(Log.DEBUG, TAG, device.getName());
					// A device matches only when its class equals TRAMPOLINE_CLASSID, its name
					// contains TRAMPOLINE_NAME, and no link is open.
					if (deviceClass != null && deviceClass.getDeviceClass() == TRAMPOLINE_CLASSID && device.getName() != null && device.getName().contains(TRAMPOLINE_NAME) && !_connected)
					{
						Logger.logMessage(Log.DEBUG, "Bluetooth", "Going to start to connect to a norleza");
						if(m_quickConnect)
						{
							// Only the first match of a scan starts a connection; later matches
							// return here.
							if(m_foundDevices)
							{
								return;
							}
							m_previousConnectionAddress = device.getAddress();
							if (device.getBondState() != BluetoothDevice.BOND_BONDED)
							{
								Logger.logMessage(Log.DEBUG, TAG, "Found Device Connecting");
								connectToDevice(device, false);
							}
							else
							{
								connectToDevice(device, true);
							}
						}
						else{
							// Without quick connect, every matching device is reported, and the
							// flag below stops the time-out error.
							passDetectedDevice(device.getAddress());
						}
						m_foundDevices = true;
					}
				}
				else
				{
					Logger.logMessage(Log.WARN, TAG, "Unknown Device");
				}
			}
			else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action))
			{
				// A time-out is sent only when the scan matched nothing and no link is open.
				if(m_foundDevices == false && connectedThread == null)
				{
					sendError(JTrampolineErrors.QUICK_CONNECT_TIME_OUT.getValue());
					Logger.logMessage(Log.DEBUG, TAG, "Did not find a device");
				}
				Logger.logMessage(Log.DEBUG, TAG, "Discovery Finished");
			}
		}
	};

	/**
	 * Each instance owns one socket, and its own _connected field hides the outer static one.
	 */
	private class ConnectedThread extends Thread
	{
		private BluetoothSocket mmSocket;
		private InputStream mmInStream;
		private OutputStream mmOutStream;
		/**
		 * Volatile because run reads it on this thread while cancel writes it from another thread.
		 */
		private volatile boolean _connected = false;

		public ConnectedThread(BluetoothSocket socket, String socketType)
		{
			Logger.logMessage(Log.DEBUG, TAG, "create ConnectedThread: " + socketType);
			mmSocket = socket;
			
			try
			{
				Logger.logMessage(Log.DEBUG, TAG, "Pretty sure this is where I get to...");
				try {
					// Waits 500 ms before connecting; if interrupted, it prints the trace and
					// connects anyway.
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// Connect the device through the socket. This will block
				// until it succeeds or throws an exception
				mmSocket.connect();
			} 
			catch (IOException connectException)
			{
				Logger.logMessage(Log.ERROR, TAG, "Connection Failed: " + connectException.getMessage());
				try
				{
					// After a failed connect, the return leaves _connected false, so
					// getIsConnected reports the failure.
					mmSocket.close();
				}
				catch (IOException e)
				{
					// Nothing more can be done with a socket that failed to connect.
				}
				return;
			}
			
			// Get the BluetoothSocket input and output streams
			try
			{
				mmInStream = socket.getInputStream();
				mmOutStream = socket.getOutputStream();
			}
			catch (IOException e)
			{
				Logger.logMessage(Log.ERROR, TAG, "temp sockets not created: " + e.getMessage());
			}

			_connected = true;
		}

		@Override
		public void run()
		{
			Logger.logMessage(Log.INFO, TAG, "BEGIN mConnectedThread");
			int bytes;

			// Keep listening to the InputStream while connected
			while (_connected)
			{
				// Each pass blocks until one value is read and then forwards it to native code.
				try
				{
					// Read from the InputStream
					bytes = mmInStream.read();
					parseChar(bytes);
				}
				catch (IOException e)
				{
					// cancel() clears _connected before it closes the socket, so a disconnect asked
					// for is not reported as a dropped link.
					if (_connected)
					{
						sendError(JTrampolineErrors.CONNECTION_DROPPED.getValue());
						connectionDropped();
					}
					_connected = false;
					break;
				}
			}
		}

		public void write(int p_byte)
		{
			try
			{
				// OutputStream.write(int) sends only the low 8 bits, so 0x141 goes out as 0x41.
				mmOutStream.write(p_byte);
				Logger.logMessage(Log.INFO, TAG, Integer.toString(p_byte));
			}
			catch (IOException e){
				Logger.logMessage(Log.ERROR, TAG, "Exception during write: " + e.getMessage());
			}
		}

		public int cancel()
		{
			try
			{
				Logger.logMessage(Log.DEBUG, TAG, "Closing bluetooth socket");
				// Cleared before the close so the read loop exits without reporting a dropped link.
				_connected = false;
				// Closing the socket makes the read blocked in run throw, which ends the loop.
				mmSocket.close();
			}
			catch (IOException e)
			{
				Logger.logMessage(Log.ERROR, TAG, "close() of connect socket failed: " + e.getLocalizedMessage());
				return JTrampolineErrors.BLUETOOTH_CLOSE_FAILED.getValue();
			}
			return JTrampolineErrors.NO_ERROR.getValue();
		}

		public boolean getIsConnected()
		{
			return _connected;
		}
	}
}
