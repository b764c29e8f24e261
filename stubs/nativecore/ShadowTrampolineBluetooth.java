// Stand-in for the native core libTgomaManagers (see NativeCore): the trampoline SDK's callbacks
// that TrampolineBluetooth reports to.
package nativecore;

import com.sylalin.TrampolineBluetooth;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Each callback only records its call in NativeCore; parseChar also answers 0, whatever value it
 * is given.
 */
@Implements(TrampolineBluetooth.class)
public class ShadowTrampolineBluetooth {
    @Implementation
    protected static void connectionEstablished(String bluetoothAddress) {
        NativeCore.record("TrampolineBluetooth.connectionEstablished", bluetoothAddress);
    }

    @Implementation
    protected static void passDetectedDevice(String bluetoothAddress) {
        NativeCore.record("TrampolineBluetooth.passDetectedDevice", bluetoothAddress);
    }

    @Implementation
    protected static void connectionDropped() {
        NativeCore.record("TrampolineBluetooth.connectionDropped");
    }

    @Implementation
    protected static void sendError(int error) {
        NativeCore.record("TrampolineBluetooth.sendError", error);
    }

    @Implementation
    protected static int parseChar(int value) {
        NativeCore.record("TrampolineBluetooth.parseChar", value);
        return 0;
    }
}
