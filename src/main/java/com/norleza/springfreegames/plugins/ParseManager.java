/*
 * Connects native code to the Parse SDK for user accounts: setting up the SDK, signing up, logging
 * in by password, by session token or as an anonymous guest, reading the cached device user, and
 * resetting or changing a password. Sign-up and login outcomes go to the native loginAsGuestCB as
 * a success flag and two strings: the user's object id and session token on success, or an error
 * string and an empty token on failure. Password reset and change report only a flag through their
 * own native callbacks. Call setContext first, because initialiseParse hands the stored context to
 * the configuration builder, and run initialiseParse before any account method.
 */
package com.norleza.springfreegames.plugins;

import android.content.Context;
import android.util.Log;

import com.parse.LogInCallback;
import com.parse.Parse;
import com.parse.ParseACL;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.RequestPasswordResetCallback;
import com.parse.SaveCallback;

public class ParseManager 
{
	/**
	 * Gates every log call in the class; when false, nothing is logged.
	 */
	private static boolean IS_DEBUG = true;
	private static String LOG_TAG = "ParseManager";
	/**
	 * Shared static context, stored by setContext and read only by initialiseParse; if it is
	 * unset, the builder receives null.
	 */
	private static Context sm_context;
	
	/**
	 * On success the second argument is the user's object id; on failure it carries an error key
	 * or message instead, and the token is empty.
	 */
	public static native void loginAsGuestCB(boolean _success, String p_objectID, String sessionToken);
	public static native void resetPasswordCallback(boolean _success);
	public static native void changePasswordCallback(boolean _success);
	private static ParseACL sm_parseACL;
	
	public static void setContext(final Context _context)
	{
		sm_context = _context;
	}
	
	public static void initialiseParse(final String _applicationKey, final String _clientKey)
	{
		// Convenience overload that supplies a default server address to the three-argument form.
		initialiseParse(_applicationKey, _clientKey, "https://api.parse.com/1/");
	}
	public static void initialiseParse(final String _applicationKey, final String _clientKey, final String _parseAddress)
	{
		if (IS_DEBUG)
		{
			Log.d(LOG_TAG, "initialiseParse('"+_applicationKey+"')");
		}
		
		// We initialise the system with our application key and client key. These uniquely identify the app.
		Parse.initialize(new Parse.Configuration.Builder(sm_context)
				.applicationId(_applicationKey)
				.clientKey(_clientKey)
				.server(_parseAddress)
				.build()
		);
		
		// By default objects are publicly readable but not publicly writable
		ParseACL defaultACL = new ParseACL();
		defaultACL.setPublicReadAccess(true);
		defaultACL.setPublicWriteAccess(false);
		// The false argument stops the SDK from also granting the current user access on top of
		// this default ACL.
		ParseACL.setDefaultACL(defaultACL, false);
	}
	
	public static void authenticateFacebook(String _appID)
	{
	}
	
	public static void createNewAccountUsernamePassword(final String p_username, final String p_password)
	{
		if (IS_DEBUG)
		{
			Log.d(LOG_TAG, "createNewAccountUsernamePassword()");
		}
		ParseUser newUser = new ParseUser();
		newUser.setUsername(p_username);
		newUser.setPassword(p_password);
		try {
			// signUp blocks the calling thread; on success the SDK makes the new user the current
			// user, which the save below relies on.
			newUser.signUp();
		}
		catch (ParseException e)
		{
			if (IS_DEBUG)
			{
				Log.d(LOG_TAG, e.getLocalizedMessage());
			}
			
			// A failed connection reports the same key as the fallback below, but returns early.
			// For example, USERNAME_TAKEN yields "email_already_in_use", and any other code yields
			// "could_not_connect_to_server".
			if (e.getCode() == ParseException.CONNECTION_FAILED)
			{
				loginAsGuestCB(false, "could_not_connect_to_server", "");
				return;
			}
			String errorMessage = "could_not_connect_to_server";
			if (e.getCode() == ParseException.USERNAME_TAKEN)
			{
				errorMessage = "email_already_in_use";
			}
			loginAsGuestCB(false, errorMessage, "");
			return;
		}
		// The result reaches native code later, on the SDK callback. A failed save is always
		// reported as a connection error, whatever the exception says.
		ParseUser.getCurrentUser().saveInBackground( new SaveCallback()
		{
			@Override
			public void done(ParseException _exception) {
				if (IS_DEBUG)
				{
					Log.d(LOG_TAG, "login complete");
				}
				if (_exception == null)
				{		
					String sessionToken = ParseUser.getCurrentUser().getSessionToken();
					if (IS_DEBUG == true)
					{
						Log.d(LOG_TAG, "login successful");
					}
					loginAsGuestCB(true, ParseUser.getCurrentUser().getObjectId(), sessionToken);
				}
				else
				{
					String errorMessage = _exception.getMessage();
					if (IS_DEBUG == true)
					{
						Log.w(LOG_TAG, "login failed: errorMessage = '"+errorMessage+"'");
					}
					loginAsGuestCB(false,  "could_not_connect_to_server", "");
				}		
			}
		});
	}
	
	public static void createNewAccountUsernameEmailPassword(final String p_username, final String p_email, final String p_password)
	{
		if (IS_DEBUG)
		{
			Log.d(LOG_TAG, "createNewAccountUsernamePassword()");
		}

		ParseUser newUser = new ParseUser();
		newUser.setUsername(p_username);
		newUser.setPassword(p_password);
		newUser.setEmail(p_email);
		try {
			newUser.signUp();
		}
		catch (ParseException e)
		{
			if (IS_DEBUG)
			{
				Log.d(LOG_TAG, e.getLocalizedMessage());
				Log.d(LOG_TAG, ""+e.getCode());
			}
			
			if (e.getCode() == ParseException.CONNECTION_FAILED)
			{
				loginAsGuestCB(false, "could_not_connect_to_server", "");
				return;
			}
			String errorMessage = "could_not_connect_to_server";
			// Unlike the username-only sign-up, a taken email also maps to "email_already_in_use".
			if (e.getCode() == ParseException.USERNAME_TAKEN || e.getCode() == ParseException.EMAIL_TAKEN)
			{
				errorMessage = "email_already_in_use";
			}
			loginAsGuestCB(false, errorMessage, "");
			return;
		}
		ParseUser.getCurrentUser().saveInBackground( new SaveCallback()
		{
			@Override
			public void done(ParseException _exception) {
				if (IS_DEBUG)
				{
					Log.d(LOG_TAG, "login complete");
				}
				if (_exception == null)
				{		
					String sessionToken = ParseUser.getCurrentUser().getSessionToken();
					if (IS_DEBUG == true)
					{
						Log.d(LOG_TAG, "login successful");
					}
					loginAsGuestCB(true, ParseUser.getCurrentUser().getObjectId(), sessionToken);
				}
				else
				{
					String errorMessage = _exception.getMessage();
					if (IS_DEBUG == true)
					{
						Log.w(LOG_TAG, "login failed: errorMessage = '"+errorMessage+"'");
					}
					loginAsGuestCB(false,  "could_not_connect_to_server", "");
				}		
			}
		});
	}
	
	public static void authenticateToken(final String p_token)
	{
		if (IS_DEBUG)
		{
			Log.d(LOG_TAG, "authenticateToken() - Java");
		}
		if (IS_DEBUG == true)
		{
			Log.d(LOG_TAG,"becomeInBackground");
		}
		// The SDK validates the token with the server, and on success that user becomes the
		// current user.
		ParseUser.becomeInBackground(p_token, new LogInCallback()
		{
			@Override
			public void done(ParseUser user, ParseException _exception) {
				if (IS_DEBUG)
				{
					Log.d(LOG_TAG, "login complete");
				}
				if (_exception == null)
				{		
					String newSessionToken = user.getSessionToken();
					// If the user object carries no session token, the caller's token is sent
					// back, so native code still receives a non-null token.
					if (newSessionToken == null)
					{
						newSessionToken = p_token;
					}
					if (IS_DEBUG == true)
					{
						Log.d(LOG_TAG, "login successful");
					}
					loginAsGuestCB(true, user.getObjectId(), newSessionToken);
				}
				else
				{
					String errorMessage = "Could not connect to the servers";
					// OBJECT_NOT_FOUND or INVALID_SESSION_TOKEN gives "Invalid login token", and
					// any other code gives the default. These are plain messages, not the
					// underscore keys the other methods use.
					if (_exception.getCode() == ParseException.OBJECT_NOT_FOUND || _exception.getCode() == ParseException.INVALID_SESSION_TOKEN)
					{
						errorMessage = "Invalid login token";
					}
					if (IS_DEBUG == true)
					{
						Log.w(LOG_TAG, "login failed2: errorMessage = '"+errorMessage+"' errorCode = '"+_exception.getCode()+"'");
					}
					if (_exception.getCode() == ParseException.CONNECTION_FAILED)
					{
						loginAsGuestCB(false,  "Could not connect to the servers", "");
					}
					else
					{
						loginAsGuestCB(false, errorMessage, "");
					}
				}
				
			}
		});
	}
	
	public static void authenticateUsernameAndPassword(final String p_username, final String p_password)
	{
		if (IS_DEBUG)
		{
			Log.d(LOG_TAG, "authenticateUsernameAndPassword()");
		}
		ParseUser.logInInBackground(p_username, p_password, new LogInCallback()
		{
			@Override
			public void done(ParseUser user, ParseException _exception) {
				if (IS_DEBUG)
				{
					Log.d(LOG_TAG, "login complete");
				}
				if (_exception == null)
				{		
					String sessionToken = user.getSessionToken();
					if (IS_DEBUG == true)
					{
						Log.d(LOG_TAG, "login successful");
					}
					loginAsGuestCB(true, user.getObjectId(), sessionToken);
				}
				else
				{
					String errorMessage = "could_not_connect_to_server";
					// A wrong username or password comes back as OBJECT_NOT_FOUND, which is
					// reported as "invalid_login_parameters". Every other code is reported as a
					// connection problem.
					if (_exception.getCode() == ParseException.OBJECT_NOT_FOUND)
					{
						errorMessage = "invalid_login_parameters";
					}
					if (IS_DEBUG == true)
					{
						Log.w(LOG_TAG, "login failed2: errorMessage = '"+errorMessage+"' errorCode = '"+_exception.getCode()+"'");
					}
					if (_exception.getCode() == ParseException.CONNECTION_FAILED)
					{
						loginAsGuestCB(false,  "could_not_connect_to_server", "");
					}
					else
					{
						loginAsGuestCB(false, errorMessage, "");
					}
				}
				
			}
		});
	}

	public static void loginAsGuest()
	{
		if (IS_DEBUG)
		{
			Log.d(LOG_TAG, "loginAsGuest()");
		}
		// With automatic users enabled, getCurrentUser returns a local anonymous user, so the call
		// below is not made on null.
		ParseUser.enableAutomaticUser();
		sm_parseACL = new ParseACL();
		// If we are using automatic users we MUST save the users here
		ParseUser.getCurrentUser().saveInBackground( new SaveCallback()
		{
			@Override
			public void done(ParseException _exception) {
				if (IS_DEBUG)
				{
					Log.d(LOG_TAG, "login complete");
				}
				if (_exception == null)
				{		
					String sessionToken = ParseUser.getCurrentUser().getSessionToken();
					if (IS_DEBUG == true)
					{
						Log.d(LOG_TAG, "login successful");
					}
					loginAsGuestCB(true, ParseUser.getCurrentUser().getObjectId(), sessionToken);
				}
				else
				{
					String errorMessage = _exception.getMessage();
					if (IS_DEBUG == true)
					{
						Log.w(LOG_TAG, "login failed: errorMessage = '"+errorMessage+"'");
					}
					// Unlike the sign-up paths, the raw exception message goes to native code
					// rather than a fixed key.
					loginAsGuestCB(false,  errorMessage, "");
				}		
			}
		});
	}

	public static void getDeviceUser()
	{
		if (IS_DEBUG)
		{
			Log.d(LOG_TAG, "getDeviceUser()");
		}
		// Answers at once from the SDK's cached current user without a network call; if no user is
		// cached, it reports "Not logged in".
		if (ParseUser.getCurrentUser() != null)
		{
			String sessionToken = ParseUser.getCurrentUser().getSessionToken();
			if (IS_DEBUG == true)
			{
				Log.d(LOG_TAG, "login successful");
			}
			loginAsGuestCB(true, ParseUser.getCurrentUser().getObjectId(), sessionToken);
		}
		else
		{
			if (IS_DEBUG == true)
			{
				Log.w(LOG_TAG, "login failed: errorMessage = 'Not logged in'");
			}
			loginAsGuestCB(false,  "Not logged in", "");
		}
	}

	public static void resetPassword(String p_email)
	{
		if (IS_DEBUG)
		{
			Log.d(LOG_TAG, "resetPassword('"+p_email+"')");
		}
		// Send a request to the Parse server to reset the password of the given email
		ParseUser.requestPasswordResetInBackground(p_email, new RequestPasswordResetCallback() {
			@Override
			public void done(ParseException e) {
				// On return of the request the native code is told whether the reset started successfully.
				resetPasswordCallback(e == null);
			}
		});
	}
	
	public static void changePassword(String p_newPassword)
	{
		if (IS_DEBUG)
		{
			Log.d(LOG_TAG, "changePassword()");
		}

		// Requires a current user, set by one of the login or sign-up methods; the new password is
		// saved to the server in the background.
		ParseUser user = ParseUser.getCurrentUser();
		user.setPassword(p_newPassword);
		user.saveInBackground(new SaveCallback()
		{
			@Override
			public void done(ParseException _exception) {
				if (IS_DEBUG)
				{
					Log.d(LOG_TAG, "changePassword complete");
				}
				// Native code learns only whether the save succeeded, with no error detail.
				changePasswordCallback(_exception == null);
			}
		});
	}
}
