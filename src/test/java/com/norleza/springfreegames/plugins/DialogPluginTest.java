package com.norleza.springfreegames.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.widget.EditText;

import com.norleza.springfreegames.AppHost;
import com.parse.ParseUser;

import java.util.Locale;

import nativecore.NativeCore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DialogPluginTest {
    /**
     * Set by initialised(), and used to see which activities a dialog has started.
     */
    private AppHost host;

    private DialogPlugin initialised() throws Exception {
        host = new AppHost();
        DialogPlugin dialogs = host.plugin("DialogPlugin");
        host.exec(dialogs, "initialise", "[]");
        return dialogs;
    }

    /** The latest dialog as "title|message|positive|negative". */
    private static String shown() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ShadowAlertDialog shadow = shadowOf(dialog);
        return shadow.getTitle() + "|" + shadow.getMessage() + "|" + button(dialog, DialogInterface.BUTTON_POSITIVE)
                + "|" + button(dialog, DialogInterface.BUTTON_NEGATIVE);
    }

    private static String button(AlertDialog dialog, int which) {
        return dialog.getButton(which) == null ? "" : dialog.getButton(which).getText().toString();
    }

    private static void click(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        AppHost.idle();
    }

    @Test
    public void initialiseLoadsTheDeviceLanguageWithEnglishForAnyOther() throws Exception {
        // The locale is set before initialise, because that is when the language is chosen. French
        // strings should follow.
        Locale.setDefault(Locale.FRENCH);
        DialogPlugin dialogs = initialised();
        // Initialising records exactly one core call.
        assertEquals("[DialogPlugin.initialise()]", NativeCore.calls().toString());
        dialogs.showDialog(1);
        assertEquals("Pas de Bluetooth|Le Bluetooth est désactivé. Activez-le pour vous connecter à votre trampoline.|Activer|Annuler", shown());

        // Spanish is not among the shown languages, and the title comes out in English.
        Locale.setDefault(new Locale("es"));
        initialised().showDialog(1);
        assertEquals("No Bluetooth", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

        // loadLanguageFile switches the language on the existing plug-in. The error dialog has no
        // negative button, so the last field is empty.
        dialogs.loadLanguageFile("de");
        dialogs.showError("error");
        assertEquals("Fehler|Fehler|OK|", shown());
    }

    @Test
    public void stringsFillTheNameAndFallBackToTheirTag() throws Exception {
        DialogPlugin dialogs = initialised();
        // The parameter is placed into the message text, so "bob" gives "Logging in bob...".
        dialogs.showDialogParams(DialogEnum.LOGGING_IN, "bob");
        assertEquals("Please wait|Logging in bob...||", shown());
        dialogs.showDialog(DialogEnum.NO_CONNECTIONS_AVAILABLE);
        assertEquals("No Connections|Can't find any connections|Rescan|Cancel", shown());
        // With tags shown, every text is replaced by its string tag, including the buttons.
        dialogs.showTags(true);
        dialogs.showDialog(DialogEnum.BLUETOOTH_DISABLED);
        assertEquals("no_bluetooth|bluetooth_disabled|BTN_enable|BTN_cancel", shown());
    }

    @Test
    public void eachDialogTypeShowsItsTextsAndItsButtonCallsTheCore() throws Exception {
        DialogPlugin dialogs = initialised();
        // Each row holds a dialog number, its expected texts, and the one core call its positive
        // button makes, or null for none. For example, dialog 2 answers "Rescan" with connect(1,
        // false).
        Object[][] cases = {
                { 0, "Success|Successfully connected|Ok|", null },
                { 2, "No Connections|Can't find any connections|Rescan|Cancel", "DialogPlugin.connect(1, false)" },
                { 3, "Connection failed|Failed to connect to trampoline.|Retry|Cancel", "DialogPlugin.reconnect()" },
                { 5, "Connection lost|Connection to the trampoline has been interrupted|Reconnect|Cancel", "DialogPlugin.reconnect()" },
                { 6, "No Trampoline Connected|You must connect to a trampoline to continue|Connect|Cancel", "DialogPlugin.connect(1, true)" },
                { 9, "Connect|Connect to what?|Emulator|Trampoline", null },
                { 14, "Saving complete|Your data is up to date.|Continue|", null },
                { 25, "Could Not Connect|Could not connect to the emulator. Check your ip and emulator and try again|Connect|Cancel", "DialogPlugin.reconnect()" },
        };
        for (Object[] c : cases) {
            // The record is cleared for each row, so only that row's click is compared.
            NativeCore.clear();
            dialogs.showDialog((Integer) c[0]);
            assertEquals(c[1], shown());
            click(DialogInterface.BUTTON_POSITIVE);
            assertEquals(c[2] == null ? "[]" : "[" + c[2] + "]", NativeCore.calls().toString());
        }
        // On dialog 9 the negative button is "Trampoline", and it starts a scan with the same call
        // as dialog 2's Rescan.
        dialogs.showDialog(9);
        NativeCore.clear();
        click(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("[DialogPlugin.connect(1, false)]", NativeCore.calls().toString());

        dialogs.showDialog(DialogEnum.BLUETOOTH_DISABLED);
        click(DialogInterface.BUTTON_POSITIVE);
        // The positive button of BLUETOOTH_DISABLED asks the system to enable Bluetooth, through
        // an activity started for a result.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(host.activity).getNextStartedActivityForResult().intent.getAction());

        dialogs.showDialogParams(DialogEnum.APP_UPDATE_REQUIRED, "");
        assertEquals("Update required|A new version of this app is available. Please update it from the Play Store.|Continue|", shown());
    }

    @Test
    public void progressDialogsShowTheirTextsUntilTheNextDialogHidesThem() throws Exception {
        DialogPlugin dialogs = initialised();
        // There are six ways to show a progress dialog, paired by index with the message each
        // should show.
        Runnable[] shows = { () -> dialogs.showDialog(7), () -> dialogs.showDialog(8), () -> dialogs.showDialog(30), () -> dialogs.showDialog(32),
                () -> dialogs.showDialogParams(13, ""), () -> dialogs.showDialogParams(16, "") };
        String[] texts = { "Scanning for trampolines...", "Connecting...", "Updating your balance...", "Processing your transaction...",
                "Saving family members...", "Creating your account..." };
        for (int i = 0; i < shows.length; i++) {
            shows[i].run();
            Dialog progress = ShadowDialog.getLatestDialog();
            assertEquals("Please wait|" + texts[i] + "||", shown());
            // An error hides the progress dialog that was showing and replaces it.
            dialogs.showError("Out of gems");
            assertFalse(progress.isShowing());
            assertEquals("Error|Out of gems|OK|", shown());
        }
        dialogs.showDialog(8);
        Dialog progress = ShadowDialog.getLatestDialog();
        // A new progress dialog also hides the previous one.
        dialogs.showDialogParams(13, "");
        assertFalse(progress.isShowing());
        progress = ShadowDialog.getLatestDialog();
        // Dialog 4 hides the progress dialog without showing a new one, so the latest dialog is
        // still the hidden one.
        dialogs.showDialog(4);
        assertFalse(progress.isShowing());
        assertTrue(ShadowDialog.getLatestDialog() == progress);
    }

    @Test
    public void emulatorIpFieldKeepsOnlyPartialAddressesAndConnectsToTheEnteredOne() throws Exception {
        DialogPlugin dialogs = initialised();
        dialogs.showDialog(DialogEnum.CONNECTION_TYPE_CHOOSE);
        // The positive button, "Emulator", opens the IP dialog.
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals("IP selection|Specify your IP|Connect|Cancel", shown());
        EditText field = (EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        // The field starts prefilled with a partial address.
        assertEquals("192.168.1.", field.getText().toString());
        field.setText("127.0.0.2");
        field.append("5");
        assertEquals("127.0.0.25", field.getText().toString());
        // An edit that would make the last octet 256, or put a letter in the address, is refused
        // and the previous text stays.
        field.append("6");
        assertEquals("127.0.0.25", field.getText().toString());
        field.setText("127.0.0.x");
        assertEquals("127.0.0.25", field.getText().toString());
        NativeCore.clear();
        click(DialogInterface.BUTTON_POSITIVE);
        // The address reaches the core exactly as the field last held it.
        assertEquals("[DialogPlugin.connectToDevice(127.0.0.25, 3)]", NativeCore.calls().toString());
    }

    @Test
    public void foundDevicesAreListedOnceAndThePickedOneIsConnected() throws Exception {
        DialogPlugin dialogs = initialised();
        dialogs.showDialog(DialogEnum.SCANNING);
        // The first device replaces the scanning dialog with a list dialog. Later devices are
        // added to the same dialog, and a repeated address is not listed twice.
        dialogs.addDevice("00:11:22:AA:BB:01");
        AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
        dialogs.addDevice("00:11:22:AA:BB:02");
        dialogs.addDevice("00:11:22:AA:BB:01");
        assertSame(list, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(2, list.getListView().getAdapter().getCount());
        assertEquals("00:11:22:AA:BB:02", list.getListView().getAdapter().getItem(1));
        NativeCore.clear();
        // Picking the second item connects to the second address added.
        shadowOf(list).clickOnItem(1);
        assertEquals("[DialogPlugin.connectTo(00:11:22:AA:BB:02)]", NativeCore.calls().toString());
    }

    @Test
    public void retryAfterAPasswordChangeLogsInWithTheTypedPassword() throws Exception {
        AppHost.parseServer();
        ParseManager.createNewAccountUsernamePassword("retry-user", "old");
        // The sign-up has finished once its guest-login callback reports success.
        AppHost.awaitCall("ParseManager.loginAsGuestCB(true, ");
        // After the change, the account's password is "new" rather than "old".
        ParseManager.changePassword("new");
        AppHost.awaitCall("ParseManager.changePasswordCallback(true)");
        // The user's id is kept, so the later login can be checked against the same account.
        String id = ParseUser.getCurrentUser().getObjectId();

        DialogPlugin dialogs = initialised();
        dialogs.showDialogParams(DialogEnum.INCORRECT_PASSWORD_LOGIN, "retry-user");
        assertEquals("Autentication Error|The password for retry-user has been changed please enter your new password and try again|Retry|Don't Sync", shown());
        ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("new");
        click(DialogInterface.BUTTON_POSITIVE);
        // Retry must log the same user in again with the typed password, and the callback carries
        // that user's id.
        AppHost.awaitCall("ParseManager.loginAsGuestCB(true, " + id + ", r:");
    }
}
