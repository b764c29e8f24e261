/*
 * Tests ParseManager's static account calls against a Parse server started by AppHost, checking
 * the single callback each call sends to the native core. The calls finish asynchronously, so
 * answer() clears the NativeCore log, runs the call and waits for the first recorded call starting
 * with "ParseManager.". Success is reported as loginAsGuestCB(true, id, token) matching the
 * current ParseUser, and failure as false with an error key or message and an empty token. A
 * random user name per test keeps accounts apart on the shared server.
 */
package com.norleza.springfreegames.plugins;

import static org.junit.Assert.assertEquals;

import com.norleza.springfreegames.AppHost;
import com.parse.ParseUser;

import java.util.UUID;

import nativecore.NativeCore;
import parseserver.ParseServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ParseManagerTest {
    /**
     * Started before each test; the server-down test stops it and must start it again.
     */
    private ParseServer server;
    private final String name = "user-" + UUID.randomUUID();

    @Before
    public void startServer() throws Exception {
        server = AppHost.parseServer();
    }

    /** What the core is called back with after the call. */
    private static String answer(Runnable call) throws InterruptedException {
        // Clearing first means awaitCall cannot return an answer left over from an earlier call.
        NativeCore.clear();
        call.run();
        return AppHost.awaitCall("ParseManager.");
    }

    /** Checks that the call logged the current user in and told the core its id and token. */
    private static void assertLogsIn(Runnable call) throws InterruptedException {
        String answer = answer(call);
        ParseUser user = ParseUser.getCurrentUser();
        // The current user is read after the answer arrives, so its id and token are the ones the
        // call just set.
        assertEquals("ParseManager.loginAsGuestCB(true, " + user.getObjectId() + ", " + user.getSessionToken() + ")", answer);
    }

    @Test
    public void signUpLogsTheNewUserInAndATakenNameIsInUse() throws Exception {
        assertLogsIn(() -> ParseManager.createNewAccountUsernamePassword(name, "secret"));
        // A taken user name is reported under the key email_already_in_use; the email variant
        // gives the same key when the email is reused under a new name.
        assertEquals("ParseManager.loginAsGuestCB(false, email_already_in_use, )", answer(() -> ParseManager.createNewAccountUsernamePassword(name, "other")));
        assertLogsIn(() -> ParseManager.createNewAccountUsernameEmailPassword(name + "-2", name + "@example.org", "secret"));
        assertEquals("ParseManager.loginAsGuestCB(false, email_already_in_use, )",
                answer(() -> ParseManager.createNewAccountUsernameEmailPassword(name + "-3", name + "@example.org", "other")));
    }

    @Test
    public void passwordAndTokenLoginsAnswerTheUserOrTheirErrorKey() throws Exception {
        answer(() -> ParseManager.createNewAccountUsernamePassword(name, "secret"));
        String id = ParseUser.getCurrentUser().getObjectId();
        String token = ParseUser.getCurrentUser().getSessionToken();
        // A valid token logs in the same account, while an unknown one is answered with the
        // server's message text rather than a key.
        assertEquals("ParseManager.loginAsGuestCB(true, " + id + ", " + token + ")", answer(() -> ParseManager.authenticateToken(token)));
        assertEquals("ParseManager.loginAsGuestCB(false, Invalid login token, )", answer(() -> ParseManager.authenticateToken("r:unknown")));

        // Logging out first makes sure the wrong-password answer is not coming from a user who is
        // still logged in.
        ParseUser.logOut();
        assertEquals("ParseManager.loginAsGuestCB(false, invalid_login_parameters, )", answer(() -> ParseManager.authenticateUsernameAndPassword(name, "wrong")));
        assertLogsIn(() -> ParseManager.authenticateUsernameAndPassword(name, "secret"));
        // Logging in by password gives back the account created at the start of the test.
        assertEquals(id, ParseUser.getCurrentUser().getObjectId());
    }

    @Test
    public void guestAndDeviceUserAnswerTheCurrentUserUntilLoggedOut() throws Exception {
        // Guest login and getDeviceUser both report whoever is current.
        assertLogsIn(ParseManager::loginAsGuest);
        assertLogsIn(ParseManager::getDeviceUser);
        // Automatic users would otherwise stay on for the rest of the run.
        ReflectionHelpers.callStaticMethod(ParseUser.class, "disableAutomaticUser");
        ParseUser.logOut();
        // Once automatic users are off and nobody is logged in, getDeviceUser answers "Not logged
        // in" rather than making a new user.
        assertEquals("ParseManager.loginAsGuestCB(false, Not logged in, )", answer(ParseManager::getDeviceUser));
    }

    @Test
    public void passwordsAreResetByKnownEmailAndChangedForTheNextLogin() throws Exception {
        answer(() -> ParseManager.createNewAccountUsernameEmailPassword(name, name + "@example.org", "secret"));
        // The reset answers true only for an email that belongs to an account.
        assertEquals("ParseManager.resetPasswordCallback(true)", answer(() -> ParseManager.resetPassword(name + "@example.org")));
        assertEquals("ParseManager.resetPasswordCallback(false)", answer(() -> ParseManager.resetPassword("nobody@example.org")));

        // changePassword acts on the current user, the account just created, so afterwards only
        // the new password logs in.
        assertEquals("ParseManager.changePasswordCallback(true)", answer(() -> ParseManager.changePassword("renewed")));
        assertEquals("ParseManager.loginAsGuestCB(false, invalid_login_parameters, )", answer(() -> ParseManager.authenticateUsernameAndPassword(name, "secret")));
        assertLogsIn(() -> ParseManager.authenticateUsernameAndPassword(name, "renewed"));
    }

    @Test
    public void aLoginWithTheServerDownCannotConnect() throws Exception {
        server.stop();
        // The finally block starts the server again even when the assertion fails, so later tests
        // still have one.
        try {
            assertEquals("ParseManager.loginAsGuestCB(false, could_not_connect_to_server, )", answer(() -> ParseManager.authenticateUsernameAndPassword(name, "secret")));
        } finally {
            server.start();
        }
    }
}
