/*
 * Tests TrampolineBluetooth, the classic Bluetooth transport, through Robolectric shadows.
 * JTrampoline.initBluetooth registers the transport with NativeCore, and each test resets its
 * statics first. Discovery is driven by sending ACTION_FOUND and ACTION_DISCOVERY_FINISHED
 * broadcasts and idling the main looper so the transport's receiver runs. Once a link is open, the
 * socket of its connectedThread is reached by reflection and its shadow streams play the
 * trampoline's side; log lines tagged SylaLinBluetoothModule show whether a secure or insecure
 * socket was made.
 */
package com.sylalin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;

import com.norleza.springfreegames.AppHost;

import java.io.IOException;
import java.io.UncheckedIOException;

import nativecore.NativeCore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class TrampolineBluetoothTest {
    private static final String A = "00:11:22:AA:BB:01";
    private static final String B = "00:11:22:AA:BB:02";

    private JTrampoline.BluetoothCallback classic;
    private BluetoothAdapter adapter;

    @Before
    public void initialise() {
        // The transport keeps its adapter and flags in statics, which outlive a test.
        ReflectionHelpers.setStaticField(TrampolineBluetooth.class, "mBluetoothAdapter", null);
        ReflectionHelpers.setStaticField(TrampolineBluetooth.class, "_connected", false);
        ReflectionHelpers.setStaticField(TrampolineBluetooth.class, "m_previousConnectionAddress", null);
        // Initialised through JTrampoline directly, without an app host; the handler NativeCore
        // holds afterwards is the classic transport.
        assertEquals(JTrampolineErrors.NO_ERROR.getValue(), JTrampoline.initBluetooth(RuntimeEnvironment.getApplication()));
        classic = NativeCore.bluetoothHandler();
        assertTrue(classic instanceof TrampolineBluetooth);
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        NativeCore.clear();
    }

    /** Discovery finds a device of the given class and name. */
    private BluetoothDevice found(String address, int deviceClass, String name) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        // BluetoothClass has no public constructor for a raw class value, so reflection builds
        // one.
        shadowOf(device).setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class, ReflectionHelpers.ClassParameter.from(int.class, deviceClass)));
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        // Idling lets the transport's receiver handle the broadcast before the next step.
        AppHost.idle();
        return device;
    }

    private void discoveryFinishes() {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        AppHost.idle();
    }

    private BluetoothSocket socket() {
        // connectedThread exists only while a link is open, so this is called only after a
        // connection.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(classic, "connectedThread"), "mmSocket");
    }

    private static boolean logged(String message) {
        return ShadowLog.getLogsForTag("SylaLinBluetoothModule").stream().anyMatch(log -> log.msg.equals(message));
    }

    @Test
    public void discoveryReportsDevicesOfTheTrampolinesClassAndName() {
        // A second connect while discovery is already running still answers NO_ERROR.
        classic.connect(RuntimeEnvironment.getApplication(), false, true);
        assertEquals(JTrampolineErrors.NO_ERROR.getValue(), classic.connect(RuntimeEnvironment.getApplication(), false, true));
        assertTrue(adapter.isDiscovering());
        // Only A is reported: B has a trampoline's name but class 0x0400, and the third has class
        // 0x1f00 but another name, so a report needs both.
        found(A, 0x1f00, "Norleza 01");
        found(B, 0x0400, "Norleza 02");
        found("00:11:22:AA:BB:03", 0x1f00, "Speaker");
        discoveryFinishes();
        assertEquals("[TrampolineBluetooth.passDetectedDevice(" + A + ")]", NativeCore.calls().toString());
    }

    @Test
    public void quickConnectLinksTheFirstTrampolineAndCarriesDataUntilTheLinkDrops() throws Exception {
        classic.connect(RuntimeEnvironment.getApplication(), true, true);
        found(A, 0x1f00, "Norleza 01");
        found(B, 0x1f00, "Norleza 02");
        discoveryFinishes();
        // Quick connect links A, the first trampoline found, and an insecure socket is made
        // because A is not bonded.
        assertEquals("[TrampolineBluetooth.connectionEstablished(" + A + ")]", NativeCore.calls().toString());
        assertTrue(logged("create ConnectedThread: Insecure"));

        assertEquals(JTrampolineErrors.NO_ERROR.getValue(), classic.putChar(0x141));
        // Only the low byte is sent: 0x141 reaches the socket as 0x41.
        assertEquals(0x41, shadowOf(socket()).getOutputStreamSink().read());

        // The trampoline sends two bytes, then its end of the link is gone.
        NativeCore.clear();
        // The write runs on its own thread and is joined before the core's calls are awaited.
        Thread trampoline = new Thread(() -> {
            try {
                shadowOf(socket()).getInputStreamFeeder().write(new byte[] { 7, (byte) 200 });
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        trampoline.start();
        trampoline.join();
        // The reads and the drop are reported from the transport's reader thread, so the test
        // waits for the last call.
        AppHost.awaitCall("TrampolineBluetooth.connectionDropped()");
        // Each byte arrives unsigned, so the byte 200 reports 200; the end of input is reported as
        // error 21 and then connectionDropped.
        assertEquals("[TrampolineBluetooth.parseChar(7), TrampolineBluetooth.parseChar(200), TrampolineBluetooth.sendError(21), "
                + "TrampolineBluetooth.connectionDropped()]", NativeCore.calls().toString());
        // After a drop the first disconnect still answers NO_ERROR and only a second one gives
        // NOT_CONNECTED, as does putChar.
        assertEquals(JTrampolineErrors.NO_ERROR.getValue(), classic.disconnect());
        assertEquals(JTrampolineErrors.NOT_CONNECTED.getValue(), classic.disconnect());
        assertEquals(JTrampolineErrors.NOT_CONNECTED.getValue(), classic.putChar(1));
    }

    @Test
    public void aBondedTrampolineGetsASecureSocketAndReconnectUsesTheLastAddress() {
        classic.connect(RuntimeEnvironment.getApplication(), false, true);
        discoveryFinishes();
        // Discovery ending without a trampoline reports 19, QUICK_CONNECT_TIME_OUT.
        assertEquals("[TrampolineBluetooth.sendError(19)]", NativeCore.calls().toString());

        // A bonded device gets a secure socket, as the log line confirms.
        shadowOf(adapter.getRemoteDevice(B)).setBondState(BluetoothDevice.BOND_BONDED);
        assertEquals(JTrampolineErrors.NO_ERROR.getValue(), classic.connectTo(B));
        assertTrue(logged("create ConnectedThread: Secure"));
        BluetoothSocket secure = socket();

        NativeCore.clear();
        shadowOf(adapter.getRemoteDevice(B)).setBondState(BluetoothDevice.BOND_NONE);
        // Reconnect goes back to B, the last address, and the earlier secure socket is no longer
        // connected.
        assertEquals(JTrampolineErrors.NO_ERROR.getValue(), classic.reconnect());
        assertFalse(secure.isConnected());
        assertEquals("[TrampolineBluetooth.connectionEstablished(" + B + ")]", NativeCore.calls().toString());
        classic.disconnect();
        // A malformed address fails at once with COULD_NOT_FIND_DEVICE.
        assertEquals(JTrampolineErrors.COULD_NOT_FIND_DEVICE.getValue(), classic.connectTo("not an address"));
    }
}
