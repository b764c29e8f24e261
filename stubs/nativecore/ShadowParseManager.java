// Stand-in for the native core libTgomaManagers (see NativeCore): the callbacks through which
// ParseManager answers the core.
package nativecore;

import com.norleza.springfreegames.plugins.ParseManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Each callback only records its name and arguments in NativeCore, in call order.
 */
@Implements(ParseManager.class)
public class ShadowParseManager {
    @Implementation
    protected static void loginAsGuestCB(boolean success, String objectID, String sessionToken) {
        NativeCore.record("ParseManager.loginAsGuestCB", success, objectID, sessionToken);
    }

    @Implementation
    protected static void resetPasswordCallback(boolean success) {
        NativeCore.record("ParseManager.resetPasswordCallback", success);
    }

    @Implementation
    protected static void changePasswordCallback(boolean success) {
        NativeCore.record("ParseManager.changePasswordCallback", success);
    }
}
