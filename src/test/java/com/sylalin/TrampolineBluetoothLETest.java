/*
 * Tests TrampolineBluetoothLE, the Bluetooth LE transport that initialise hands to the native
 * core, through Robolectric shadows of the adapter, LE scanner and GATT link. Each test resets the
 * transport's static state, initialises through an app host and takes the handler NativeCore then
 * holds; the transport's calls back into the core are read from NativeCore's log. advertise()
 * feeds scan results, link() reads the transport's current GATT by reflection, and comesUp() adds
 * the trampoline's services and connects, so the transport's service discovery and notification
 * setup run.
 */
package com.sylalin;

import static com.sylalin.NorlezaBluetoothService.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Looper;

import com.norleza.springfreegames.AppHost;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.UUID;

import nativecore.NativeCore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class TrampolineBluetoothLETest {
    private static final String A = "00:11:22:AA:BB:01";
    private static final String B = "00:11:22:AA:BB:02";
    /**
     * The descriptor the transport writes to turn notifications on, as the quick-connect test
     * checks.
     */
    private static final UUID CONFIG = UUID.fromString(CONFIG_DESCRIPTOR);

    private AppHost host;
    private JTrampoline.BluetoothCallback ble;
    private BluetoothAdapter adapter;

    @Before
    public void initialise() throws Exception {
        // The transport keeps its adapter and flags in statics, which outlive a test.
        ReflectionHelpers.setStaticField(TrampolineBluetoothLE.class, "mBluetoothAdapter", null);
        ReflectionHelpers.setStaticField(TrampolineBluetoothLE.class, "_connected", false);
        ReflectionHelpers.setStaticField(TrampolineBluetoothLE.class, "m_previousConnectionAddress", null);
        host = new AppHost();
        host.message("initialise", "[]");
        // The transport is the instance initialise registered, so the test drives the same object
        // the core calls.
        ble = NativeCore.bluetoothHandler();
        assertTrue(ble instanceof TrampolineBluetoothLE);
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // Clears the initialise calls so each test sees only its own.
        NativeCore.clear();
    }

    /** A scan result that advertises the given service. */
    private void advertise(String address, String name, String service) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        UUID uuid = UUID.fromString(service);
        // Raw advertising data of 18 bytes: a length byte of 17 (the type plus 16 UUID bytes),
        // type 0x07, a complete list of 128-bit service UUIDs, then the UUID little-endian with
        // its low 64 bits first.
        ByteBuffer bytes = ByteBuffer.allocate(18).order(ByteOrder.LITTLE_ENDIAN).put((byte) 17).put((byte) 0x07)
                .putLong(uuid.getLeastSignificantBits()).putLong(uuid.getMostSignificantBits());
        // Signal strength -40 and timestamp 0; the scanner shadow hands this result to any scan
        // the transport starts.
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, ScanRecord.parseFromBytes(bytes.array()), -40, 0));
    }

    private BluetoothGatt link() {
        // Null when no link is open, as the failure test checks after a failed connection.
        return ReflectionHelpers.getField(ble, "m_gatt");
    }

    private static BluetoothGattCharacteristic characteristic(BluetoothGattService service, String uuid, int properties) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UUID.fromString(uuid), properties, 0);
        // Each characteristic gets a writable configuration descriptor so the transport can enable
        // notifications on it.
        characteristic.addDescriptor(new BluetoothGattDescriptor(CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(characteristic);
        return characteristic;
    }

    /** A trampoline's services on the open link, then the link comes up. */
    private BluetoothGattCharacteristic[] comesUp(boolean withEvents) {
        BluetoothGatt gatt = link();
        BluetoothGattService events = new BluetoothGattService(UUID.fromString(NORLEZA_EVENTS_SERVICE_UUID), 0);
        String[] notifying = { NORLEZA_EVENTS_IMPACT_AIR_TIME_CHARACTERISTIC_UUID, NORLEZA_EVENTS_LOCATION_CHARACTERISTIC_UUID,
                NORLEZA_EVENTS_DEPART_MAT_TIME_CHARACTERISTIC_UUID };
        BluetoothGattCharacteristic[] notified = new BluetoothGattCharacteristic[3];
        // Only the three event characteristics are allowed to notify in the shadow; their order
        // sets which one notified[0] is.
        for (int i = 0; i < 3; i++) {
            notified[i] = characteristic(events, notifying[i], BluetoothGattCharacteristic.PROPERTY_NOTIFY);
            shadowOf(gatt).allowCharacteristicNotification(notified[i]);
        }
        BluetoothGattService system = new BluetoothGattService(UUID.fromString(NORLEZA_SYSTEM_SERVICE_UUID), 0);
        // The only characteristic with PROPERTY_WRITE, so the bytes putChar writes land here.
        characteristic(system, NORLEZA_SYSTEM_FIRMWARE_WRITE_UUID, BluetoothGattCharacteristic.PROPERTY_WRITE);
        shadowOf(gatt).addDiscoverableService(system);
        // Without the events service the transport treats the link as failed and reports error 17.
        if (withEvents) {
            shadowOf(gatt).addDiscoverableService(events);
        }
        // Robolectric's connectGatt leaves the link down; connect() brings it up.
        gatt.connect();
        return notified;
    }

    @Test
    public void aScanReportsEachTrampolineOnceAndIgnoresOtherDevices() {
        // B has the system service but not a trampoline's name, and the third has a trampoline's
        // name but only the events service, so a report needs both; A's repeat is dropped.
        advertise(A, "Norleza 01", NORLEZA_SYSTEM_SERVICE_UUID);
        advertise(A, "Norleza 01", NORLEZA_SYSTEM_SERVICE_UUID);
        advertise(B, "Speaker", NORLEZA_SYSTEM_SERVICE_UUID);
        advertise("00:11:22:AA:BB:03", "Norleza 03", NORLEZA_EVENTS_SERVICE_UUID);
        assertEquals(JTrampolineErrors.NO_ERROR.getValue(), ble.connect(host.activity, false, true));
        // Ten seconds on the main looper lets the scan time out; afterwards no scan is left
        // running.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals("[TrampolineBluetoothLE.passDetectedDevice(" + A + ")]", NativeCore.calls().toString());
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().isEmpty());
    }

    @Test
    public void quickConnectLinksTheFirstTrampolineAndCarriesDataUntilTheLinkDrops() {
        advertise(A, "Norleza 01", NORLEZA_SYSTEM_SERVICE_UUID);
        advertise(B, "Norleza 02", NORLEZA_SYSTEM_SERVICE_UUID);
        // Quick connect stops scanning once a trampoline is seen and opens a link; which of A and
        // B was linked is read back rather than assumed.
        assertEquals(JTrampolineErrors.NO_ERROR.getValue(), ble.connect(host.activity, true, true));
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().isEmpty());
        String linked = link().getDevice().getAddress();
        BluetoothGattCharacteristic[] notified = comesUp(true);
        for (BluetoothGattCharacteristic characteristic : notified) {
            // Every notifying characteristic has had the enable-notification value written to its
            // descriptor.
            assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, characteristic.getDescriptor(CONFIG).getValue());
        }
        assertEquals("[TrampolineBluetoothLE.connectionEstablished(" + linked + ")]", NativeCore.calls().toString());

        NativeCore.clear();
        // Each notified byte reaches the core as its own parseChar, unsigned: the byte 200 is -56
        // in Java but arrives as 200.
        shadowOf(link()).getGattCallback().onCharacteristicChanged(link(), notified[0], new byte[] { 7, (byte) 200 });
        assertEquals("[TrampolineBluetoothLE.parseChar(7), TrampolineBluetoothLE.parseChar(200)]", NativeCore.calls().toString());
        // Only the low byte is sent: 0x141 writes 0x41.
        assertEquals(JTrampolineErrors.NO_ERROR.getValue(), ble.putChar(0x141));
        assertArrayEquals(new byte[] { 0x41 }, shadowOf(link()).getLatestWrittenBytes());

        NativeCore.clear();
        BluetoothGatt dropped = link();
        shadowOf(dropped).notifyDisconnection(linked);
        // A drop reports error 21, CONNECTION_DROPPED, then connectionDropped; after that putChar
        // and disconnect answer NOT_CONNECTED.
        assertEquals("[TrampolineBluetoothLE.sendError(21), TrampolineBluetoothLE.connectionDropped()]", NativeCore.calls().toString());
        assertEquals(JTrampolineErrors.NOT_CONNECTED.getValue(), ble.putChar(1));
        assertEquals(JTrampolineErrors.NOT_CONNECTED.getValue(), ble.disconnect());
        // Reconnect opens a new link to the last address.
        assertEquals(JTrampolineErrors.NO_ERROR.getValue(), ble.reconnect());
        assertEquals(linked, link().getDevice().getAddress());
        assertTrue(link() != dropped);
        assertEquals(JTrampolineErrors.NO_ERROR.getValue(), ble.disconnect());
        // By now the dropped link's GATT has been closed.
        assertTrue(shadowOf(dropped).isClosed());
    }

    @Test
    public void failuresAnswerTheirErrorCodes() {
        shadowOf(adapter).setEnabled(false);
        // A disabled adapter is refused at once with BLUETOOTH_NOT_ENABLED.
        assertEquals(JTrampolineErrors.BLUETOOTH_NOT_ENABLED.getValue(), ble.connect(host.activity, false, true));
        shadowOf(adapter).setEnabled(true);
        // Reconnect with no earlier address still answers NO_ERROR, then reports 19,
        // QUICK_CONNECT_TIME_OUT, once the ten-second wait finds nothing.
        assertEquals(JTrampolineErrors.NO_ERROR.getValue(), ble.reconnect());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals("[TrampolineBluetoothLE.sendError(19)]", NativeCore.calls().toString());

        // A malformed address fails at once with COULD_NOT_FIND_DEVICE.
        assertEquals(JTrampolineErrors.COULD_NOT_FIND_DEVICE.getValue(), ble.connectTo("not an address"));

        NativeCore.clear();
        ble.connectTo(A);
        BluetoothGatt gatt = link();
        comesUp(false);
        // A trampoline lacking the events service reports 17, CONNECTION_FAILED; the transport
        // clears its link and closes the GATT.
        assertEquals("[TrampolineBluetoothLE.sendError(17)]", NativeCore.calls().toString());
        assertNull(link());
        assertTrue(shadowOf(gatt).isClosed());

        NativeCore.clear();
        ble.connectTo(A);
        // A GATT_FAILURE status with a disconnected state also reports 17.
        shadowOf(link()).getGattCallback().onConnectionStateChange(link(), BluetoothGatt.GATT_FAILURE, BluetoothProfile.STATE_DISCONNECTED);
        assertEquals("[TrampolineBluetoothLE.sendError(17)]", NativeCore.calls().toString());
    }
}
