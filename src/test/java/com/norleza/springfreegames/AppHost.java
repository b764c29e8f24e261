package com.norleza.springfreegames;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.norleza.springfreegames.plugins.ParseManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import nativecore.NativeCore;
import parseserver.ParseServer;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** Starts MainActivity and calls its plug-ins the way the web page's cordova.exec does. */
public class AppHost {
    private static ParseServer s_parseServer;

    public final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

    public AppHost() {
        NativeCore.clear();
    }

    public CordovaWebView webView() {
        return ReflectionHelpers.getField(activity, "appView");
    }

    @SuppressWarnings("unchecked")
    public <T extends CordovaPlugin> T plugin(String service) {
        return (T) webView().getPluginManager().getPlugin(service);
    }

    public Answers exec(CordovaPlugin plugin, String action, String jsonArgs) throws JSONException {
        Answers answers = new Answers(webView());
        plugin.execute(action, new JSONArray(jsonArgs), answers);
        return answers;
    }

    /** NorlezaMessaging's form: [module, method, message]. */
    public Answers message(String method, String message) throws JSONException {
        return exec(plugin("NorlezaMessaging"), "execute", new JSONArray().put("NorlezaMessaging").put(method).put(message).toString());
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the native core stand-in has received a call that starts so; answers it. */
    public static String awaitCall(String start) throws InterruptedException {
        // Counted, not timed: Robolectric's clock stands still in the app's packages.
        for (int i = 0; i < 3000; i++, Thread.sleep(10)) {
            idle();
            for (String call : NativeCore.calls()) {
                if (call.startsWith(start)) {
                    return call;
                }
            }
        }
        throw new AssertionError(start + " not in " + NativeCore.calls());
    }

    /** The Parse server stand-in, started once and handed to ParseManager as the core would. */
    public static synchronized ParseServer parseServer() throws IOException {
        if (s_parseServer == null) {
            s_parseServer = new ParseServer();
            ParseManager.setContext(RuntimeEnvironment.getApplication());
            ParseManager.initialiseParse("springfree", "client-key", s_parseServer.start());
            // Parse retries a refused connection for about 27 s at its default delay.
            ReflectionHelpers.callStaticMethod(ReflectionHelpers.loadClass(AppHost.class.getClassLoader(), "com.parse.ParseRequest"),
                    "setDefaultInitialRetryDelay", ReflectionHelpers.ClassParameter.from(long.class, 1L));
        }
        return s_parseServer;
    }

    /** A callback context that keeps each answer. */
    public static class Answers extends CallbackContext {
        public final List<PluginResult> results = Collections.synchronizedList(new ArrayList<PluginResult>());

        Answers(CordovaWebView webView) {
            super("test", webView);
        }

        @Override
        public void sendPluginResult(PluginResult result) {
            results.add(result);
        }

        /** Waits for the first answer: its status name and message, e.g. "OK:{}". */
        public String await() throws InterruptedException {
            for (int i = 0; i < 3000 && results.isEmpty(); i++) {
                Thread.sleep(10);
            }
            PluginResult result = results.get(0);
            return PluginResult.Status.values()[result.getStatus()] + ":" + result.getStrMessage();
        }
    }
}
