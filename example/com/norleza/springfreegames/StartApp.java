// The app's start, as a short example (not a test): run under Robolectric, this machine's Android
// host, it starts MainActivity, whose Cordova host creates the plug-ins from config.xml, and does
// the part of the hosts that are not here and no more: it calls each plug-in as the web page's
// cordova.exec would, and makes a few of the calls that the native core makes. It prints each
// callback result, each dialog, and the native core stand-in's record.
// Run it after the build with: mvn -q test -Dtest=StartApp
package com.norleza.springfreegames;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.Adapter;

import com.norleza.springfreegames.plugins.DialogEnum;
import com.norleza.springfreegames.plugins.DialogPlugin;
import com.norleza.springfreegames.plugins.ParseManager;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import nativecore.NativeCore;
import parseserver.ParseServer;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class StartApp {
    /**
     * The Cordova web view of the started activity, kept in a field so that exec can hand it to
     * each callback context it builds.
     */
    private CordovaWebView webView;

    @Test
    public void start() throws Exception {
        // setup() drives the activity through its start-up calls, so the plug-ins can be looked up
        // as soon as this returns.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // appView is a protected field of CordovaActivity, so it is read by reflection.
        webView = ReflectionHelpers.getField(activity, "appView");
        System.out.println("MainActivity started, showing " + webView.getUrl());
        ParseServer parseServer = new ParseServer();
        // start() returns the address that is later handed to ParseManager.initialiseParse.
        String parseAddress = parseServer.start();
        System.out.println("Parse server stand-in at " + parseAddress);

        CordovaPlugin messaging = webView.getPluginManager().getPlugin("NorlezaMessaging");
        // NorlezaMessaging has one action, "execute", whose arguments are [module, method,
        // message]. The message is itself a JSON string, so its inner quotes are escaped twice, as
        // in the third call.
        exec(messaging, "execute", "[\"NorlezaMessaging\",\"initialise\",\"[]\"]");
        exec(messaging, "execute", "[\"NorlezaMessaging\",\"getVersionNumber\",\"[]\"]");
        exec(messaging, "execute", "[\"NorlezaMessaging\",\"getBaseDirectoryForGame\",\"[\\\"parent\\\"]\"]");

        // The cast lets the example call showDialog and addDevice directly, the way the native
        // core does, besides going through execute.
        DialogPlugin dialogs = (DialogPlugin) webView.getPluginManager().getPlugin("DialogPlugin");
        exec(dialogs, "initialise", "[]");
        System.out.println("core -> DialogPlugin.showDialog(CONNECTION_TYPE_CHOOSE)");
        dialogs.showDialog(DialogEnum.CONNECTION_TYPE_CHOOSE);
        // printDialog reads whichever AlertDialog was shown last, so it must come right after the
        // call that shows one.
        printDialog();
        System.out.println("core -> DialogPlugin.addDevice, twice");
        dialogs.addDevice("00:11:22:AA:BB:01");
        dialogs.addDevice("00:11:22:AA:BB:02");
        // The two addresses should now appear as list items of the latest dialog.
        printDialog();

        CordovaPlugin billing = webView.getPluginManager().getPlugin("NorlezaPurchaseValidation");
        exec(billing, "initialise", "[]");
        // Unlike NorlezaMessaging, getIAPList takes the SKUs as a plain JSON array.
        exec(billing, "getIAPList", "[\"gems_small\",\"gems_large\"]");

        System.out.println("core -> ParseManager.initialiseParse, then a sign-up");
        // The context is set before initialiseParse, in the same order AppHost.parseServer uses.
        ParseManager.setContext(activity.getApplicationContext());
        ParseManager.initialiseParse("springfree", "client-key", parseAddress);
        ParseManager.createNewAccountUsernamePassword("player-one", "trampoline");
        // Each pass runs the main looper's pending work and then sleeps 10 ms, for at most 1000
        // passes. The loop stops at the first recorded call starting with "ParseManager.", and if
        // none comes it goes on without failing.
        for (int i = 0; i < 1000 && NativeCore.calls().stream().noneMatch(c -> c.startsWith("ParseManager.")); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // The server is stopped only after the wait, so the sign-up's requests could still be
        // answered.
        parseServer.stop();

        System.out.println("The native core stand-in's record:");
        for (String call : NativeCore.calls()) {
            System.out.println("  " + call);
        }
    }

    /** Calls the plug-in as cordova.exec does, and prints its answer. */
    private void exec(CordovaPlugin plugin, String action, String args) throws Exception {
        // One count is enough: the first result releases the wait, and later results are still
        // printed.
        final CountDownLatch answered = new CountDownLatch(1);
        final String call = plugin.getServiceName() + "." + action + " " + args;
        CallbackContext printer = new CallbackContext(call, webView) {
            @Override
            public void sendPluginResult(PluginResult result) {
                // getStatus gives the ordinal of the status, so indexing Status.values() turns it
                // back into a name, for example 1 into OK.
                System.out.println(call + " -> " + PluginResult.Status.values()[result.getStatus()] + " " + result.getStrMessage());
                answered.countDown();
            }
        };
        // A plug-in may answer inside execute or later from another thread, and the latch covers
        // both cases.
        plugin.execute(action, new JSONArray(args), printer);
        // A missing answer is printed rather than thrown, so the rest of the example still runs.
        if (!answered.await(2, TimeUnit.SECONDS)) {
            System.out.println(call + " -> (no answer)");
        }
    }

    private static void printDialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ShadowAlertDialog shadow = shadowOf(dialog);
        StringBuilder text = new StringBuilder("  dialog: " + shadow.getTitle() + " | " + shadow.getMessage());
        // Only the positive and negative buttons are read. A button with empty text, such as on a
        // progress dialog, is left out.
        for (int which : new int[] { DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE }) {
            if (dialog.getButton(which) != null && dialog.getButton(which).getText().length() > 0) {
                text.append(" [").append(dialog.getButton(which).getText()).append(']');
            }
        }
        // Only list dialogs have a list view. Its items are appended in adapter order, so found
        // devices print in the order they were added.
        Adapter items = dialog.getListView() == null ? null : dialog.getListView().getAdapter();
        for (int i = 0; items != null && i < items.getCount(); i++) {
            text.append(" (").append(items.getItem(i)).append(')');
        }
        System.out.println(text);
    }
}
