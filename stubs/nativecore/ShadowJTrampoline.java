// Stand-in for the native core libTgomaManagers (see NativeCore): the trampoline SDK keeps the
// Bluetooth handler that it is given.
package nativecore;

import android.content.Context;

import com.sylalin.JTrampoline;
import com.sylalin.JTrampolineErrors;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(JTrampoline.class)
public class ShadowJTrampoline {
    @Implementation
    protected static int initialiseBluetooth(Context mainContext, JTrampoline.BluetoothCallback bluetoothHandler) {
        NativeCore.record("JTrampoline.initialiseBluetooth", mainContext, bluetoothHandler);
        NativeCore.s_bluetoothHandler = bluetoothHandler;
        return JTrampolineErrors.NO_ERROR.getValue();
    }
}
