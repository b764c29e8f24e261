// Stand-in for the native core libTgomaManagers (the app's C++ managers and the trampoline SDK,
// not in this repo and not rebuilt). Robolectric, the Android host here, makes System.loadLibrary
// a no-op in the app's packages, and the Shadow* classes beside this file implement the native
// methods. This class holds the stand-in's state: the record of every native call, in order, one
// readable line each, which runs and tests read and clear; the games marked downloaded; the
// AssetManager and the Bluetooth handler that the core was given.
package nativecore;

import android.content.res.AssetManager;

import com.sylalin.JTrampoline;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class NativeCore {
    private static final List<String> s_calls = new ArrayList<String>();
    static final Set<String> s_downloadedGames = new HashSet<String>();
    static AssetManager s_assets;
    static JTrampoline.BluetoothCallback s_bluetoothHandler;

    private NativeCore() {
    }

    /** The native calls so far, e.g. "ParseManager.loginAsGuestCB(true, k3J9, r:5f1)". */
    public static synchronized List<String> calls() {
        return new ArrayList<String>(s_calls);
    }

    /** Forgets the calls so far and the games marked downloaded. */
    public static synchronized void clear() {
        s_calls.clear();
        s_downloadedGames.clear();
    }

    /** The handler that JTrampoline.initialiseBluetooth was given last. */
    public static JTrampoline.BluetoothCallback bluetoothHandler() {
        return s_bluetoothHandler;
    }

    static synchronized void record(String method, Object... args) {
        StringBuilder line = new StringBuilder(method).append('(');
        for (int i = 0; i < args.length; i++) {
            Object arg = args[i];
            if (i > 0) {
                line.append(", ");
            }
            // Values are written as they are; other objects by their class, e.g. AssetManager.
            boolean plain = arg == null || arg instanceof String || arg instanceof Number || arg instanceof Boolean;
            line.append(plain ? String.valueOf(arg) : arg.getClass().getSimpleName());
        }
        s_calls.add(line.append(')').toString());
    }
}
