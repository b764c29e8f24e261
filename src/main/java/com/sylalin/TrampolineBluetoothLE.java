/*
 * Finds trampolines over Bluetooth Low Energy, opens a GATT link to one, and carries bytes both
 * ways. connect starts a scan filtered on the system service. Each match is either connected to at
 * once or reported to native code, depending on quick connect. A timer on the main looper ends the
 * scan. A new link goes through service discovery, then through a chain of descriptor writes that
 * turn on event notifications, before connectionEstablished is called. Notified bytes go one at a
 * time to parseChar, and putChar writes to the firmware characteristic. m_gatt marks the current
 * link, and every GATT callback compares against it so that events from a replaced link are
 * dropped.
 */
package com.sylalin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Bluetooth Low Energy transport for the trampoline SDK, over the GATT services in
 * NorlezaBluetoothService. Like TrampolineBluetooth, results reach native code through the static
 * native callbacks, and all state except the link and the scan is static.
 */
public class TrampolineBluetoothLE implements JTrampoline.BluetoothCallback {
	// Member fields
	private static BluetoothAdapter mBluetoothAdapter;
	/**
	 * Set only in enableNextNotification, after the last notification is on, and cleared on any
	 * disconnect or drop; putChar and onScanResult read it.
	 */
	private static boolean _connected;

	// m_foundDevices is set so the end of the scan knows if it found a device or not
	private static boolean m_foundDevices;
	/**
	 * Set by every connectTo, including quick connect; it is the address given to
	 * connectionEstablished and the one reconnect reuses.
	 */
	private static String m_previousConnectionAddress;
	private static Context m_context;
	/**
	 * Read in onScanResult to choose between connecting to the first match and reporting every
	 * match.
	 */
	private static boolean m_quickConnect;

	private static final String TAG = "SylaLinBluetoothLEModule";
	private static final String TRAMPOLINE_NAME = "Norleza";
	/**
	 * After 10000 ms, mScanTimeout stops the scan and reports a timeout if nothing was found.
	 */
	private static final long SCAN_PERIOD_MS = 10000;

	/**
	 * Writing this descriptor is what turns notifications on, so characteristics without it are
	 * skipped.
	 */
	private static final UUID CONFIG_DESCRIPTOR = toUUID(NorlezaBluetoothService.CONFIG_DESCRIPTOR);
	private static final UUID SYSTEM_SERVICE = toUUID(NorlezaBluetoothService.NORLEZA_SYSTEM_SERVICE_UUID);
	private static final UUID FIRMWARE_WRITE = toUUID(NorlezaBluetoothService.NORLEZA_SYSTEM_FIRMWARE_WRITE_UUID);
	private static final UUID EVENTS_SERVICE = toUUID(NorlezaBluetoothService.NORLEZA_EVENTS_SERVICE_UUID);
	/**
	 * Notifications are enabled in the order of this array.
	 */
	private static final UUID[] EVENT_CHARACTERISTICS = {
			toUUID(NorlezaBluetoothService.NORLEZA_EVENTS_IMPACT_AIR_TIME_CHARACTERISTIC_UUID),
			toUUID(NorlezaBluetoothService.NORLEZA_EVENTS_LOCATION_CHARACTERISTIC_UUID),
			toUUID(NorlezaBluetoothService.NORLEZA_EVENTS_DEPART_MAT_TIME_CHARACTERISTIC_UUID)
	};

	/**
	 * Runs mScanTimeout on the main thread.
	 */
	private final Handler m_handler = new Handler(Looper.getMainLooper());
	/**
	 * Set.add returns false for an address already present, so each device is reported once per
	 * scan.
	 */
	private final Set<String> m_reportedDevices = new HashSet<String>();
	/**
	 * Queue of characteristics still waiting for their notification descriptor write, consumed
	 * from the front.
	 */
	private final List<BluetoothGattCharacteristic> m_pendingNotifications = new ArrayList<BluetoothGattCharacteristic>();
	/**
	 * Lets stopScan call the scanner only while a scan started here is running.
	 */
	private boolean m_scanning;
	private BluetoothGatt m_gatt;

	/**
	 * 16-bit assigned numbers such as "180A" are expanded into the Bluetooth base UUID.
	 */
	private static UUID toUUID(String p_uuid)
	{
		// For example, "180A" becomes "0000180A-0000-1000-8000-00805f9b34fb"; strings of any other
		// length are parsed unchanged.
		if (p_uuid.length() == 4)
		{
			p_uuid = "0000" + p_uuid + "-0000-1000-8000-00805f9b34fb";
		}
		return UUID.fromString(p_uuid);
	}

	@Override
	public int connect(Context context, boolean p_quickConnect, boolean p_useLogs)
	{
		m_context = context;
		m_quickConnect = p_quickConnect;
		// Cleared for each scan so the end of the scan judges only the devices seen in this scan.
		m_foundDevices = false;
		m_reportedDevices.clear();

		// Closing an open link also clears _connected, which onScanResult would otherwise use to
		// ignore every result.
		if (m_gatt != null)
		{
			disconnect();
		}

		if (mBluetoothAdapter == null)
		{
			mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		}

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
			// A scan already running is stopped so this one begins afresh. Results arrive as
			// passDetectedDevice, connectionEstablished or a QUICK_CONNECT_TIME_OUT error.
			stopScan();
			m_scanning = true;
			// The timeout is posted before the scan starts; stopScan above has already removed any
			// timeout left from an earlier scan.
			m_handler.postDelayed(mScanTimeout, SCAN_PERIOD_MS);
			// The filter only admits devices advertising the system service; onScanResult then
			// also requires the trampoline name.
			ScanFilter filter = new ScanFilter.Builder().setServiceUuid(new ParcelUuid(SYSTEM_SERVICE)).build();
			mBluetoothAdapter.getBluetoothLeScanner().startScan(Collections.singletonList(filter), new ScanSettings.Builder().build(), mScanCallback);
			return JTrampolineErrors.NO_ERROR.getValue();
		}
	}

	@Override
	public int connectTo(String address)
	{
		Logger.logMessage(Log.DEBUG, TAG, "Connecting to " + address);
		m_previousConnectionAddress = address;
		BluetoothDevice device;

		try
		{
			// getRemoteDevice throws IllegalArgumentException for a malformed address, which is
			// reported as COULD_NOT_FIND_DEVICE.
			device = mBluetoothAdapter.getRemoteDevice(address);
		}
		catch (IllegalArgumentException exc)
		{
			return JTrampolineErrors.COULD_NOT_FIND_DEVICE.getValue();
		}

		stopScan();
		// A link already open is closed before it is replaced.
		if (m_gatt != null)
		{
			disconnect();
		}
		// autoConnect is false, so this is a direct attempt. NO_ERROR only means it started; the
		// outcome arrives through mGattCallback.
		m_gatt = device.connectGatt(m_context, false, mGattCallback);
		return JTrampolineErrors.NO_ERROR.getValue();
	}

	@Override
	public int reconnect() {
		// With no saved address, falls back to a full scan.
		if(m_previousConnectionAddress == null || m_previousConnectionAddress.isEmpty())
		{
			// A full scan here reports devices instead of connecting to one.
			return this.connect(m_context, false, Logger.getLogging());
		}
		else {
			return this.connectTo(m_previousConnectionAddress);
		}
	}

	@Override
	public int disconnect()
	{
		int result;
		if (m_gatt != null)
		{
			// Cleared first, so the callbacks of this link are ignored from now on.
			BluetoothGatt gatt = m_gatt;
			m_gatt = null;
			// m_gatt is already null, so the state callback for this link returns early and a
			// requested disconnect sends no CONNECTION_DROPPED.
			gatt.disconnect();
			gatt.close();
			result = JTrampolineErrors.NO_ERROR.getValue();
		}
		else
		{
			result = JTrampolineErrors.NOT_CONNECTED.getValue();
		}
		// Cleared even when there was no link, which returns NOT_CONNECTED.
		_connected = false;
		Logger.logMessage(Log.DEBUG, "Disconnecting", Integer.toString(result));
		return result;
	}

	@Override
	public int putChar(int p_byte)
	{
		// Writes need a finished link, so a link still setting up notifications counts as not
		// connected. One byte is written per call; for example, 0x1FF is cast to the byte 0xFF.
		// NO_ERROR means the write was requested, not completed.
		BluetoothGattService service = (m_gatt == null || !_connected) ? null : m_gatt.getService(SYSTEM_SERVICE);
		BluetoothGattCharacteristic characteristic = (service == null) ? null : service.getCharacteristic(FIRMWARE_WRITE);
		if (characteristic == null)
		{
			Logger.logMessage(Log.WARN, TAG, "NO CONNECTION");
			return JTrampolineErrors.NOT_CONNECTED.getValue();
		}
		characteristic.setValue(new byte[] { (byte) p_byte });
		m_gatt.writeCharacteristic(characteristic);
		return JTrampolineErrors.NO_ERROR.getValue();
	}

	private static native void connectionEstablished(String p_bluetoothAddress);
	private static native void passDetectedDevice(String p_bluetoothAddress);
	private static native void connectionDropped();
	private static native void sendError(int p_error);
	public static native int parseChar(int p_byte);

	private void stopScan()
	{
		// Removed even when not scanning, so a timer from an earlier scan cannot fire late.
		m_handler.removeCallbacks(mScanTimeout);
		if (m_scanning)
		{
			m_scanning = false;
			mBluetoothAdapter.getBluetoothLeScanner().stopScan(mScanCallback);
		}
	}

	private final Runnable mScanTimeout = new Runnable()
	{
		public void run()
		{
			stopScan();
			// If quick connect already called connectTo, m_gatt is set and no timeout error is
			// sent.
			if (!m_foundDevices && m_gatt == null)
			{
				sendError(JTrampolineErrors.QUICK_CONNECT_TIME_OUT.getValue());
				Logger.logMessage(Log.DEBUG, TAG, "Did not find a device");
			}
			Logger.logMessage(Log.DEBUG, TAG, "Scan Finished");
		}
	};

	private final ScanCallback mScanCallback = new ScanCallback()
	{
		@Override
		public void onScanResult(int callbackType, ScanResult result)
		{
			BluetoothDevice device = result.getDevice();
			String name = device.getName();
			// Results are ignored once a link is established.
			if (name == null || !name.contains(TRAMPOLINE_NAME) || _connected)
			{
				return;
			}
			if (m_quickConnect)
			{
				// Quick connect takes only the first match in a scan.
				if (!m_foundDevices)
				{
					m_foundDevices = true;
					connectTo(device.getAddress());
				}
			}
			else
			{
				m_foundDevices = true;
				if (m_reportedDevices.add(device.getAddress()))
				{
					passDetectedDevice(device.getAddress());
				}
			}
		}
	};

	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback()
	{
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
		{
			// Events from a link that was closed or replaced are dropped here.
			if (gatt != m_gatt)
			{
				return;
			}
			if (newState == BluetoothProfile.STATE_CONNECTED)
			{
				// The link is not reported yet; discovery and notification setup come first.
				gatt.discoverServices();
			}
			else if (newState == BluetoothProfile.STATE_DISCONNECTED)
			{
				// Distinguishes losing an established link from failing during connection,
				// discovery or notification setup.
				boolean wasEstablished = _connected;
				m_gatt = null;
				_connected = false;
				gatt.close();
				if (wasEstablished)
				{
					sendError(JTrampolineErrors.CONNECTION_DROPPED.getValue());
					connectionDropped();
				}
				else
				{
					sendError(JTrampolineErrors.CONNECTION_FAILED.getValue());
				}
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status)
		{
			if (gatt != m_gatt)
			{
				return;
			}
			BluetoothGattService events = gatt.getService(EVENTS_SERVICE);
			// disconnect clears m_gatt, so the later disconnected-state callback for this link is
			// ignored and only one CONNECTION_FAILED is sent.
			if (status != BluetoothGatt.GATT_SUCCESS || events == null)
			{
				Logger.logMessage(Log.WARN, TAG, "No events service");
				sendError(JTrampolineErrors.CONNECTION_FAILED.getValue());
				disconnect();
				return;
			}
			m_pendingNotifications.clear();
			for (UUID uuid : EVENT_CHARACTERISTICS)
			{
				BluetoothGattCharacteristic characteristic = events.getCharacteristic(uuid);
				// If no characteristic qualifies, the list stays empty and enableNextNotification
				// reports the link at once.
				if (characteristic != null && characteristic.getDescriptor(CONFIG_DESCRIPTOR) != null)
				{
					m_pendingNotifications.add(characteristic);
				}
			}
			enableNextNotification(gatt);
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status)
		{
			// Each finished write starts the next one, whatever its status.
			if (gatt == m_gatt)
			{
				enableNextNotification(gatt);
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic)
		{
			// Older platform levels deliver the value through the characteristic; newer ones use
			// the three-argument form below. Both forms feed passBytes.
			passBytes(characteristic.getValue());
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value)
		{
			passBytes(value);
		}
	};

	/**
	 * GATT allows one descriptor write at a time, so each notification is turned on after the
	 * previous write has finished; the link counts as established after the last one.
	 */
	private void enableNextNotification(BluetoothGatt gatt)
	{
		if (m_pendingNotifications.isEmpty())
		{
			_connected = true;
			connectionEstablished(m_previousConnectionAddress);
			return;
		}
		// The write it starts ends in onDescriptorWrite, which calls this method again.
		BluetoothGattCharacteristic characteristic = m_pendingNotifications.remove(0);
		gatt.setCharacteristicNotification(characteristic, true);
		BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CONFIG_DESCRIPTOR);
		descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
		gatt.writeDescriptor(descriptor);
	}

	private static void passBytes(byte[] p_bytes)
	{
		for (byte b : p_bytes)
		{
			// Masking turns the signed byte into 0..255; for example, byte -1 becomes 255.
			parseChar(b & 0xFF);
		}
	}
}
