// Stand-in for the native core libTgomaManagers (see NativeCore): DialogPlugin's native methods.
package nativecore;

import com.norleza.springfreegames.plugins.DialogPlugin;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Each native method here only records its name and arguments in NativeCore; none connects to a
 * device.
 */
@Implements(DialogPlugin.class)
public class ShadowDialogPlugin {
    @Implementation
    protected void initialise() {
        NativeCore.record("DialogPlugin.initialise");
    }

    @Implementation
    protected void connectTo(String deviceID) {
        NativeCore.record("DialogPlugin.connectTo", deviceID);
    }

    @Implementation
    protected void connect(int timeout, boolean searchAgain) {
        NativeCore.record("DialogPlugin.connect", timeout, searchAgain);
    }

    @Implementation
    protected void connectToDevice(String id, int port) {
        NativeCore.record("DialogPlugin.connectToDevice", id, port);
    }

    @Implementation
    protected void reconnect() {
        NativeCore.record("DialogPlugin.reconnect");
    }
}
