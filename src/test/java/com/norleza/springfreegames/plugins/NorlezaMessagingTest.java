/*
 * Exercises the NorlezaMessaging plugin through AppHost, which delivers action messages with JSON
 * argument strings and returns Answers whose await() yields "OK:" or "ERROR:" text. NativeCore
 * records each call Java makes into the native core as a string, so most checks compare that log,
 * cleared with NativeCore.clear() between phases. Robolectric shadows supply connectivity, Wi-Fi
 * state, window flags and the Bluetooth adapter name. Some checks need a set order, such as
 * initialise registering the network callbacks before the test fires them.
 */
package com.norleza.springfreegames.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.WindowManager;

import com.norleza.springfreegames.AppHost;

import java.io.File;
import java.nio.file.Files;

import nativecore.NativeCore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class NorlezaMessagingTest {
    /**
     * JUnit builds a new instance for each test method, so every test gets its own host, activity
     * and plugin.
     */
    private final AppHost host = new AppHost();
    /**
     * The plugin is looked up by its service name, the same name the messages are routed by.
     */
    private final NorlezaMessaging messaging = host.plugin("NorlezaMessaging");

    @Test
    public void initialiseHandsTheBleTransportToTheSdkStartsTheCoreAndSendsConnectivityChanges() throws Exception {
        // The key property is set only around initialise and cleared straight after, so the static
        // field checked below can only hold the key if initialise reads it then; clearing keeps it
        // out of other tests.
        System.setProperty("raygun.apiKey", "test-api-key");
        host.message("initialise", "[]");
        System.clearProperty("raygun.apiKey");
        // The order matters: the Bluetooth transport is handed over first, then the core is
        // initialised with the asset manager, then the key is requested.
        assertEquals("[JTrampoline.initialiseBluetooth(Application, TrampolineBluetoothLE), NorlezaMessaging.initialise(AssetManager), "
                + "NorlezaMessaging.getRaygunApiKey()]", NativeCore.calls().toString());
        assertEquals("test-api-key", NorlezaMessaging.m_raygunApiKey);

        // Drops the initialise calls so the next assertion sees only connectivity messages.
        NativeCore.clear();
        Network mobile = ShadowNetwork.newInstance(2);
        // Each callback registered during initialise is given available and lost events for both a
        // null network and a real one; the expected log is two true messages followed by one
        // false.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity()).getNetworkCallbacks()) {
            callback.onAvailable(null);
            callback.onAvailable(mobile);
            callback.onLost(null);
            callback.onLost(mobile);
        }
        String changed = "NorlezaMessaging.sendMessage(NorlezaMessaging, internetStatusChanged, ";
        assertEquals("[" + changed + "[true]), " + changed + "[true]), " + changed + "[false])]", NativeCore.calls().toString());
    }

    @Test
    public void pollCallbackVersionAndScreenTimeoutAnswerInJava() throws Exception {
        // poll gives no result at all, not even an empty OK.
        assertTrue(host.message("poll", "[]").results.isEmpty());
        // The callback answers "Hello" and is kept open, so later results can be delivered through
        // it.
        AppHost.Answers callback = host.message("setCallbackFunction", "[]");
        assertEquals("OK:Hello", callback.await());
        assertTrue(callback.results.get(0).getKeepCallback());
        assertEquals("OK:{\"appVersion\":\"1.0.0\"}", host.message("getVersionNumber", "[]").await());

        // The flag travels as a JSON string, not a boolean; the window change runs on the main
        // looper, hence the idle before the flags are read.
        for (String on : new String[] { "true", "false" }) {
            host.message("toggleScreenTimeout", "[\"" + on + "\"]");
            AppHost.idle();
            int flags = host.activity.getWindow().getAttributes().flags;
            assertEquals(on.equals("true"), (flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        }
        // None of these actions reaches the native core; Java answers them all.
        assertEquals("[]", NativeCore.calls().toString());
    }

    @Test
    public void baseDirectoryIsDownloadedPackagedOrNeitherAndMoveParentAppDownloadsTheParent() throws Exception {
        host.message("initialise", "[]");
        // Before any move, "parent" resolves to the packaged asset folder and a game that has not
        // been downloaded resolves to an empty string.
        assertEquals("OK:/android_asset/www/", host.message("getBaseDirectoryForGame", "[\"parent\"]").await());
        assertEquals("OK:", host.message("getBaseDirectoryForGame", "[\"jumper\"]").await());

        // Moving copies the packaged parent into the parent directory, tells the core the game is
        // downloaded, and from then on "parent" resolves to the database directory's www folder.
        host.message("moveParentApp", "[]");
        File copied = new File(messaging.getParentDirectory(), "index.html");
        assertTrue(new String(Files.readAllBytes(copied.toPath()), "UTF-8").contains("<title>Parent</title>"));
        assertTrue(NativeCore.calls().contains("NorlezaMessaging.sendMessage(NorlezaMessaging, setGameIsDownloaded, [\"parent\"])"));
        assertEquals("OK:" + messaging.getDatabaseDirectory() + "/www/", host.message("getBaseDirectoryForGame", "[\"parent\"]").await());
    }

    @Test
    public void launchApplicationLoadsTheGameAndReturningLoadsTheCachedParent() throws Exception {
        host.message("cacheParentAppLocation", "[\"android_asset/www/parent/index.html\"]");
        // The answer is an empty OK at once, while the page load happens on the main looper, so
        // the test idles before reading the URL.
        assertEquals("OK:", host.message("launchApplication", "[\"jumper\",\"android_asset/www/jumper/index.html\"]").await());
        AppHost.idle();
        assertEquals("file:///android_asset/www/jumper/index.html", host.webView().getUrl());

        assertEquals("OK:", host.message("returnToMainApplication", "[]").await());
        AppHost.idle();
        assertEquals("file:///android_asset/www/parent/index.html", host.webView().getUrl());
        // Both actions are also forwarded to the core with their original arguments.
        assertEquals("[NorlezaMessaging.sendMessage(NorlezaMessaging, launchApplication, [\"jumper\",\"android_asset/www/jumper/index.html\"]), "
                + "NorlezaMessaging.sendMessage(NorlezaMessaging, returnToMainApplication, [])]", NativeCore.calls().toString());

        // Calling returnToMainApplication directly in Java, with no message, still reloads the
        // cached parent.
        host.message("launchApplication", "[\"jumper\",\"android_asset/www/jumper/index.html\"]");
        messaging.returnToMainApplication();
        AppHost.idle();
        assertEquals("file:///android_asset/www/parent/index.html", host.webView().getUrl());
    }

    @Test
    public void otherMethodsAreAnsweredByTheCoreAndAFailingCallIsReported() throws Exception {
        host.message("initialise", "[]");
        // A method Java does not handle is passed to the core, whose empty answer becomes "OK:".
        assertEquals("OK:", host.message("internetStatusChanged", "[true]").await());
        // When the core throws, its message is returned after "ERROR:".
        assertEquals("ERROR:The stand-in core does not handle NorlezaMessaging.saveScore", host.message("saveScore", "[12]").await());

        // A direct execute call with only a service name has no method at index 1, so the
        // JSONException message becomes the ERROR answer and the failure is also appended to
        // crash-reports.txt in the files directory.
        assertEquals("ERROR:Index 1 out of range [0..1)", host.exec(messaging, "execute", "[\"NorlezaMessaging\"]").await());
        File reports = new File(host.activity.getFilesDir(), "crash-reports.txt");
        assertTrue(new String(Files.readAllBytes(reports.toPath()), "UTF-8").contains("exception: org.json.JSONException"));
    }

    /**
     * Null clears the active network; any other type becomes a connected NetworkInfo of that type.
     */
    private void network(Integer type) {
        shadowOf(connectivity()).setActiveNetworkInfo(type == null ? null
                : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    private ConnectivityManager connectivity() {
        return (ConnectivityManager) host.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    @Test
    public void coreCallsReachTheWebViewAndAskForTheDevice() throws Exception {
        // The page's cordova.js picks a bridge mode; until then Cordova drops what Java sends.
        Object queue = ReflectionHelpers.getField(host.webView(), "nativeToJsMessageQueue");
        // With a bridge mode set the queue keeps messages, so popAndEncodeAsJs returns the script
        // the core's call queued for the page.
        ReflectionHelpers.callInstanceMethod(queue, "setBridgeMode", ReflectionHelpers.ClassParameter.from(int.class, 0));
        messaging.onSendJavaScriptReceived("onScore(12);");
        assertTrue(((String) ReflectionHelpers.callInstanceMethod(queue, "popAndEncodeAsJs")).contains("onScore(12);"));
        // The fragment is kept when the URL is loaded.
        messaging.loadUrl("file:///android_asset/www/index.html#menu");
        AppHost.idle();
        assertEquals("file:///android_asset/www/index.html#menu", host.webView().getUrl());

        // The database directory exists once asked for, and the content directory is the app's
        // external files folder.
        assertTrue(new File(messaging.getDatabaseDirectory()).isDirectory());
        assertTrue(messaging.getContentDirectory().endsWith("/Android/data/com.norleza.springfreegames/files"));

        // With no active network the type is NOT_CONNECTED and with mobile it is
        // CONNECTION_MOBILE; Wi-Fi counts only once the supplicant state is COMPLETED, so SCANNING
        // still reads NOT_CONNECTED.
        network(null);
        assertEquals(NorlezaMessaging.NOT_CONNECTED, messaging.getInternetConnectionType());
        network(ConnectivityManager.TYPE_MOBILE);
        assertEquals(NorlezaMessaging.CONNECTION_MOBILE, messaging.getInternetConnectionType());
        network(ConnectivityManager.TYPE_WIFI);
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setSupplicantState(SupplicantState.SCANNING);
        shadowOf((WifiManager) host.activity.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        assertEquals(NorlezaMessaging.NOT_CONNECTED, messaging.getInternetConnectionType());
        shadowOf(wifi).setSupplicantState(SupplicantState.COMPLETED);
        assertEquals(NorlezaMessaging.CONNECTION_WIFI, messaging.getInternetConnectionType());

        // The device name is the default Bluetooth adapter's name.
        BluetoothAdapter.getDefaultAdapter().setName("Kids tablet");
        assertEquals("Kids tablet", messaging.getDeviceName());
    }
}
