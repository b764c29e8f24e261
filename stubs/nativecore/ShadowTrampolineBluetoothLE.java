// Stand-in for the native core libTgomaManagers (see NativeCore): the trampoline SDK's callbacks
// that TrampolineBluetoothLE reports to.
package nativecore;

import com.sylalin.TrampolineBluetoothLE;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * As for TrampolineBluetooth, each callback only records its call in NativeCore, and parseChar
 * answers 0 for any value.
 */
@Implements(TrampolineBluetoothLE.class)
public class ShadowTrampolineBluetoothLE {
    @Implementation
    protected static void connectionEstablished(String bluetoothAddress) {
        NativeCore.record("TrampolineBluetoothLE.connectionEstablished", bluetoothAddress);
    }

    @Implementation
    protected static void passDetectedDevice(String bluetoothAddress) {
        NativeCore.record("TrampolineBluetoothLE.passDetectedDevice", bluetoothAddress);
    }

    @Implementation
    protected static void connectionDropped() {
        NativeCore.record("TrampolineBluetoothLE.connectionDropped");
    }

    @Implementation
    protected static void sendError(int error) {
        NativeCore.record("TrampolineBluetoothLE.sendError", error);
    }

    @Implementation
    protected static int parseChar(int value) {
        NativeCore.record("TrampolineBluetoothLE.parseChar", value);
        return 0;
    }
}
