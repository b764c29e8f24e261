/*
 * Shows Android alert, list and progress dialogs for a Cordova app, with text looked up in a
 * per-language dictionary, and sends button presses back into native connection methods. A
 * JavaScript call to execute with "initialise" must come first: it stores the activity and
 * context, creates the device list and adapter, loads the dictionary and then calls the native
 * initialise. The public show methods turn dialog types or text keys into translated text with
 * getString and build each dialog inside runOnUiThread. At most one progress spinner is tracked,
 * in _mProgress. Button actions are inner Runnable classes that call the native connect methods,
 * ask for Bluetooth or re-submit a password. _deviceList is the adapter's backing list, so a
 * position picked in the device list indexes it directly.
 */
package com.norleza.springfreegames.plugins;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.EditText;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class DialogPlugin extends CordovaPlugin 
{	
	static { 
	     // Loads the native library that supplies the native methods declared below; it has to be
	     // loaded before any of them is called.
	     System.loadLibrary("TgomaManagers"); 
	} 
	/**
	 * Compile-time constant, so every debug log guarded by it can be dropped by changing this one
	 * value.
	 */
	private static final boolean IS_DEBUG = true;

	public static String TAG = "[Java Dialog Plugin]";
	/**
	 * Static, so one activity reference is shared by every instance of this plugin and by the
	 * inner classes.
	 */
	public static Activity m_activity;

	private Context m_context;
	private boolean m_initialised = false;

	private ArrayAdapter<String> _deviceIDAdapter;
	/**
	 * Backing list of the adapter above: ArrayAdapter built from a List adds to and reads from
	 * that same list, so _deviceList.contains and get see every device added through the adapter.
	 */
	private List<String> _deviceList;
	
	private ProgressDialog _mProgress = null;

	/**
	 * Maps text tags to translated text for the current language; it is replaced on each
	 * successful language switch.
	 */
	private Map<String, String> m_languageDictionary = null;
	private String m_setLanguage = "";
	/**
	 * When true, getString returns the tag itself instead of its translation, which shows which
	 * key each dialog uses.
	 */
	private boolean m_showTags = false;

	public native void initialise();
	public native void connectTo(String deviceID);
	public native void connect(int timeout, boolean searchAgain);
	public native void connectToDevice(String id, int port);
	public native void reconnect();

	/**
	 * Only "initialise" is handled; any other action returns false, which Cordova reports back to
	 * JavaScript as an invalid action. A repeated "initialise" skips setup but still returns true.
	 */
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException 
	{
		if (action.equals("initialise")) 
		{
			if (!m_initialised)
			{
				if (IS_DEBUG) Log.d(TAG, "Initialising");

				m_activity = cordova.getActivity();
				// m_context must be set before initaliseLanguage, because loadLanguageFile opens
				// the asset file through it.
				m_context = m_activity.getApplicationContext();
				_deviceList = new ArrayList<String>();
				_deviceIDAdapter = new ArrayAdapter<String>(m_activity, android.R.layout.simple_list_item_1, _deviceList);
				m_initialised = true;

				initaliseLanguage();

				// Native initialise runs last, after the list, adapter and dictionary exist.
				initialise();
			}
			return true;
		}

		return false;
	}

	/**
	 * Uses the device locale's language code, for example "fr" for a French locale.
	 */
	private void initaliseLanguage()
	{
		String languageTag = Locale.getDefault().getLanguage();
		loadLanguageFile(languageTag);
	}

	/**
	 * Maps a language code to an asset name, for example "de" to "german" and then
	 * "www/german.lang"; any code not listed falls back to "english".
	 */
	public void loadLanguageFile(String p_languageTag)
	{
		String languageToUse = "english";
		if (p_languageTag.equals("en")) languageToUse = "english";
		else if (p_languageTag.equals("fr")) languageToUse = "french";
		else if (p_languageTag.equals("de")) languageToUse = "german";
		else if (p_languageTag.equals("ru")) languageToUse = "russian";
		else if (p_languageTag.equals("zh")) languageToUse = "chinese";

		if (languageToUse != m_setLanguage)
		{
			if (m_languageDictionary != null)
			{
				m_languageDictionary.clear();
				m_languageDictionary = null;
			}
			m_languageDictionary = new HashMap<String, String>();
			
			BufferedReader reader = null;
			try 
			{
				reader = new BufferedReader(
				        new InputStreamReader(m_context.getAssets().open("www" + File.separator + languageToUse + ".lang"), "UTF-8")); 
			    String mLine;
			    // Each line is split at its first comma, so a value may contain more commas:
			    // "BTN_ok,Ok, go" gives tag "BTN_ok" and value "Ok, go".
			    while ((mLine = reader.readLine()) != null) 
			    {
			    	int commaPos = mLine.indexOf(',');

				    String tag = mLine.substring(0, commaPos);
				    String value = mLine.substring(commaPos+1);

				    m_languageDictionary.put(tag, value);
			    }

				// Set only after the whole file is read; after an IOException it is left
				// unchanged, so a later call for the same language tries to read again, and the
				// dictionary keeps whatever lines were read before the error.
				m_setLanguage = languageToUse;
			} catch (IOException e) 
			{
			    Log.d("DialogPlugin", "Error reading the lanaguge file");
			} finally 
			{
			    if (reader != null) 
			    {
			         try { reader.close(); } catch (IOException e) {}
			    }
			}
		}
	}

	/**
	 * Looks up p_tag and fills in up to three placeholders from params, in order: the first param
	 * replaces every "<x>", the second "<y>" and the third "<z>". For example, value "Welcome <x>"
	 * with param "user1" gives "Welcome user1". A missing tag returns the tag unchanged, so
	 * literal text passed in as a tag shows as it is.
	 */
	private String getString(String p_tag, Object... params)
	{
		String value = m_languageDictionary.get(p_tag);

		// With no extra arguments, params is an empty array, not null, so none of the length
		// checks below pass and no substitution happens.
		if(null != value && null != params)
		{
			if(params.length >= 1)
			{
				if(value.indexOf("<x>") >= 0) 
				{
					value = value.replace("<x>", params[0].toString());
				}
				else
				{
					Log.w(TAG, "Error finding <x>");
				}
			}
			if(params.length >= 2)
			{
				if(value.indexOf("<y>") >= 0) 
				{
					value = value.replace("<y>", params[1].toString());
				}
				else
				{
					Log.w(TAG, "Error finding <y>");
				}
			}
			if(params.length >= 3)
			{
				if(value.indexOf("<z>") >= 0) 
				{
					value = value.replace("<z>", params[2].toString());
				}
				else
				{
					Log.w(TAG, "Error finding <z>");
				}
			}
		}
		
		if (null == value || m_showTags) { value = p_tag; } // if we don't find the string, just print the tag
		return value;
	}

	public void showTags(boolean p_showTags) {
		if (IS_DEBUG) Log.d(TAG, "showTags(" + p_showTags + ")");
		m_showTags = p_showTags;
	}

	/**
	 * Maps a dialog type to a dialog. Every type first dismisses any progress spinner, and a
	 * spinner type then shows its own replacement. A type with no case only dismisses the spinner.
	 */
	public void showDialog(int type)
	{
		if (IS_DEBUG) Log.d(TAG, "showDialog(" + type + ")");
		this.hideProgressDialog();

		switch (type)
		{
			// Plain English literals such as "Success" are usually not dictionary tags, so
			// getString shows them unchanged. Snake-case keys such as "no_bluetooth" are
			// translated.
			case DialogEnum.CONNECTION_SUCCESS: //E_SUCCESSFUL
				showDialog("Success", "Successfully connected", "Ok", null);
				break;
			case DialogEnum.BLUETOOTH_DISABLED: // E_NO_BLUETOOTH:
				showDialog("no_bluetooth", "bluetooth_disabled", "BTN_enable", "BTN_cancel", new EnableBluetoothRunnable(), null);
				break;
			case DialogEnum.NO_CONNECTIONS_AVAILABLE: // E_NO_DEVICES:
				showDialog("No Connections", "Can't find any connections", "Rescan", "Cancel", new DefaultConnectRunnable(), null);
				break;
			case DialogEnum.CONNECT_TO_FAILED: // E_CONNECTION_FAILED:
				showDialog("Connection failed", "Failed to connect to trampoline.", "Retry", "Cancel", new ReconnectRunnable(), null);
				break;
			case DialogEnum.CONNECTION_LOST: // E_CONNECTION_LOST:
				showDialog("Connection lost", "Connection to the trampoline has been interrupted", "Reconnect", "Cancel", new ReconnectRunnable(), null);
				break;
			case DialogEnum.FORCE_CONNECTION: // E_CONNECTION_NEEDED:
				showDialog("No Trampoline Connected", "You must connect to a trampoline to continue", "Connect", "Cancel", new QuickConnectRunnable(), null);
				break;
			case DialogEnum.SCANNING: // E_FINDING_DEVICES:
				// Empties the device list at the start of a scan, so the first device found brings
				// its adapter count back to 1 and addDevice opens the picker again.
				_deviceList.clear();
				showProgressDialog("Please wait", "Scanning for trampolines...");
				break;
			case DialogEnum.CONNECTING: //E_CONNECTING:
				showProgressDialog("Please wait", "Connecting...");
				break;
			case DialogEnum.CONNECTION_TYPE_CHOOSE: // E_SPECIFY_CONNECTION:
				// The only case here where both buttons act: "Emulator" opens the IP entry dialog
				// and "Trampoline" starts a connect. In the other two-button cases the negative
				// callback is null, so that button only closes the dialog.
				showDialog("Connect", "Connect to what?", "Emulator", "Trampoline", new EmulatorSelectedRunnable(), new DefaultConnectRunnable());
				break;
			case DialogEnum.RETRY_CONNECT_TCPIP: // E_COULD_NOT_CONNECT
				showDialog("Could Not Connect", "Could not connect to the emulator. Check your ip and emulator and try again", "Connect", "Cancel", new ReconnectRunnable(), null);
				break;
			case DialogEnum.SYNCING_COMPLETE: // E_SAVE_COMPLETE:
				showDialog("saving_complete", "data_is_up_to_date", "BTN_continue", null);
				break;
			case DialogEnum.PROCESS_RECEIPT: // E_UPDATING_BALANCE
				showProgressDialog("please_wait", "updating_balance");
				break;
			case DialogEnum.PURCHASE_GAME_DIALOG: // E_PROCESSING_TRANSACTION
				showProgressDialog("please_wait", "processing_transaction");
				break;
		}
	}

	public void showDialogParams(int type,String message)
	{
		if (IS_DEBUG) Log.d(TAG, "Dialog Type: " + type + " Dialog Payload: " + message);

		// Unlike showDialog, only the progress types below dismiss the current progress dialog,
		// as they replace it. Unlisted types do nothing.
		switch (type)
		{
			case DialogEnum.INCORRECT_PASSWORD_LOGIN: // E_AUTHENTICATION_CHANGED
				// message is the user name. It is put into the dialog text and also handed to
				// PasswordUpdatedRunnable, which reads the typed password from this field when
				// Retry is pressed.
				EditText mTextfield = new EditText(m_context);
				mTextfield.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD|InputType.TYPE_CLASS_TEXT);
				// The message is built before lookup, so getString finds it only if the dictionary
				// holds that exact composed text, and otherwise shows it as built.
				showDialog("Autentication Error", "The password for " + message + " has been changed please enter your new password and try again", "Retry", "Don't Sync", new PasswordUpdatedRunnable(message, mTextfield), null, mTextfield);
				break;
			case DialogEnum.LOGGING_IN: // E_LOGGING_IN
				// message goes into the "<x>" placeholder of the "logging_in" text.
				showProgressDialog("please_wait", "logging_in", message);
				break;
			case DialogEnum.SYNCING: // E_SAVING_FAMILY_MEMBERS:
				showProgressDialog("please_wait", "saving_family_members");
				break;
			case DialogEnum.CREATING_ACCOUNT: // E_CREATING_ACCOUNT
				showProgressDialog("please_wait", "creating_account");
				break;
			case DialogEnum.APP_UPDATE_REQUIRED: //E_UPDATE_REQUIRED
				showDialog("update_required", "app_update_required_android", "BTN_continue", null);
				break;
		}
	}

	/**
	 * aErrorString goes through getString, so it can be either a dictionary tag or finished text.
	 */
	public void showError(String aErrorString)
	{
		if (IS_DEBUG) Log.d(TAG, "Error Dialog:" + aErrorString);
		this.hideProgressDialog();
		showDialog("error", aErrorString, "BTN_ok", null);
	}

	/**
	 * Runs on the UI thread because it changes the adapter behind a visible list. A duplicate ID
	 * is skipped. The picker opens only when the count first reaches 1, and later IDs appear in
	 * the open list through the adapter. For example, IDs A, B, A give count 1 (picker shown),
	 * then 2 (logged), then A is skipped.
	 */
	public void addDevice(final String deviceID)
	{
        m_activity.runOnUiThread(new Runnable() 
        {
             public void run() 
             {
                if (IS_DEBUG) Log.d(TAG, "addDevice(" + deviceID + ")");
 
                if (!_deviceList.contains(deviceID))
                {
                    if (IS_DEBUG) Log.d(TAG, "_deviceIDAdapter.add(" + deviceID + ")");
                    try
                    {
                        _deviceIDAdapter.add(deviceID);
                    }
                    catch (Exception e)
                    {
                        Log.e(TAG, e.toString());
                    }
                    if (IS_DEBUG) Log.d(TAG, "_deviceIDAdapter.add(" + deviceID + ") complete!");
                }
                else
                {
                     if (IS_DEBUG) Log.d(TAG, "_deviceList already contains " + deviceID);
                }
 
                if (_deviceIDAdapter.getCount() == 1)
                {
                    showDeviceList("Trampolines:", _deviceIDAdapter, new DeviceSelectedRunnable());
                }
                else
                {
                    if (IS_DEBUG) Log.d(TAG, "_deviceIDAdapter count is " + _deviceIDAdapter.getCount());
                }
             }
          });
    }

	/**
	 * Two-button alert. Every label goes through getString on the UI thread, and a button whose
	 * callback is null just closes the dialog.
	 */
	public void showDialog(final String p_title, final String p_message, final String p_positiveButton, final String p_negativeButton, final Runnable p_positiveCallback, final Runnable p_negativeCallback)
	{
		cordova.getActivity().runOnUiThread(new Runnable()
		{
			public void run() 
			{
				String title = getString(p_title);
				String message = getString(p_message);
				String positiveButton = getString(p_positiveButton);
				String negativeButton = getString(p_negativeButton);

				if (IS_DEBUG) Log.d(TAG, "showDialog(" + title + ", " + message + ", " + positiveButton + ", " + negativeButton + ")");

				new AlertDialog.Builder(m_activity)
			        .setTitle(title)
			        .setMessage(message)
			        .setPositiveButton(positiveButton, new DialogInterface.OnClickListener() 
			        {
			            public void onClick(DialogInterface dialog, int whichButton) 
			            {
			            	if (p_positiveCallback != null)
			            	{
			            		p_positiveCallback.run();
			            	}
			            }
			        })
			        .setNegativeButton(negativeButton, new DialogInterface.OnClickListener() 
			        {
			            public void onClick(DialogInterface dialog, int whichButton) 
			            {
			            	if (p_negativeCallback != null)
			            	{
			            		p_negativeCallback.run();
			            	}
			            }
			        })
			        .show();
			}
		});
	}

	/**
	 * One-button variant of the alert above, with the same translation and null-callback rules.
	 */
	public void showDialog(final String p_title, final String p_message, final String p_positiveButton, final Runnable p_positiveCallback)
	{
		cordova.getActivity().runOnUiThread(new Runnable()
		{
			public void run() 
			{
				String title = getString(p_title);
				String message = getString(p_message);
				String positiveButton = getString(p_positiveButton);

				if (IS_DEBUG) Log.d(TAG, "showDialog(" + title + ", " + message + ", " + positiveButton + ")");

				new AlertDialog.Builder(m_activity)
			        .setTitle(title)
			        .setMessage(message)
			        .setPositiveButton(positiveButton, new DialogInterface.OnClickListener() 
			        {
			            public void onClick(DialogInterface dialog, int whichButton) 
			            {
			            	if (p_positiveCallback != null)
			            	{
			            		p_positiveCallback.run();
			            	}
			            }
			        }).show();
			}
		});
	}

	/**
	 * p_title appears only in the log line; the dialog shows the fixed title set below. The dialog
	 * cannot be cancelled, so it closes only when a device is picked.
	 */
	public void showDeviceList(final String p_title, final ArrayAdapter<String> p_deviceIDAdapter, final DeviceSelectedRunnable p_onSelectionCallback)
	{
		cordova.getActivity().runOnUiThread(new Runnable()
		{
			public void run() 
			{
				if (IS_DEBUG) Log.d(TAG, "showDeviceList(" + p_title + ", " + p_deviceIDAdapter + ")");
        		hideProgressDialog();

				AlertDialog.Builder builder = new AlertDialog.Builder(m_activity);
				builder.setTitle("Select your trampoline");

				builder.setAdapter(p_deviceIDAdapter,  new DialogInterface.OnClickListener() 
				{	
					public void onClick(DialogInterface dialog, int which) 
					{
						dialog.dismiss();
						if (p_onSelectionCallback != null)
						{
							//remember which item they picked
							p_onSelectionCallback.deviceIDSelectedIndex = which;
							p_onSelectionCallback.run();
						}
					}
				});

				builder.setCancelable(false);
				builder.show();
			}
		});
	}

	/**
	 * Variant that shows mTextfield inside the dialog. After show it is made non-cancelable and
	 * ignores outside touches, so only its two buttons close it and the field's text is read by a
	 * button callback.
	 */
	public void showDialog(final String p_title, final String p_message, final String p_positiveButton, final String p_negativeButton, final Runnable p_positiveCallback, final Runnable p_negativeCallback, final EditText mTextfield)
	{
		cordova.getActivity().runOnUiThread(new Runnable()
		{
			public void run() 
			{
				String title = getString(p_title);
				String message = getString(p_message);
				String positiveButton = getString(p_positiveButton);
				String negativeButton = getString(p_negativeButton);

				if (IS_DEBUG) Log.d(TAG, "showDialog(" + title + ", " + message + ", " + positiveButton + ", " + negativeButton + ")");

				AlertDialog diag = new AlertDialog.Builder(m_activity)
			        .setTitle(title)
			        .setMessage(message)
			        .setView(mTextfield)
			        .setPositiveButton(positiveButton, new DialogInterface.OnClickListener() 
			        {
			            public void onClick(DialogInterface dialog, int whichButton) 
			            {
			            	if (p_positiveCallback != null)
			            	{
			            		p_positiveCallback.run();
			            	}
			            }
			        })
			        .setNegativeButton(negativeButton, new DialogInterface.OnClickListener() 
			        {
			            public void onClick(DialogInterface dialog, int whichButton) 
			            {
			                if (p_negativeCallback != null)
			            	{
			            		p_negativeCallback.run();
			            	}
			            }
			        })
			        .show();
			    diag.setCanceledOnTouchOutside(false);
			    diag.setCancelable(false);
			}
		});
	}

	public void showProgressDialog(final String p_title, final String p_message)
	{
		cordova.getActivity().runOnUiThread(new Runnable()
		{
			public void run() 
			{
				String title = getString(p_title);
				String message = getString(p_message);

				if (IS_DEBUG) Log.d(TAG, "showProgressDialog(" + title + ", " + message + ")");

				// A spinner already showing is dismissed first, since _mProgress keeps only the new one.
				hideProgressDialog();
				_mProgress = new ProgressDialog(m_activity);
				_mProgress.setCanceledOnTouchOutside(false);
				_mProgress.setCancelable(false);
				_mProgress.setTitle(title);
				_mProgress.setMessage(message);
				_mProgress.show();
				
				if (IS_DEBUG) Log.d(TAG, "Show Progress Dialog Completed");
			}
		});
	}

	public void showProgressDialog(final String p_title, final String p_message, final String param)
	{
		cordova.getActivity().runOnUiThread(new Runnable()
		{
			public void run() 
			{
				String title = getString(p_title);
				String message = getString(p_message, param);

				if (IS_DEBUG) Log.d(TAG, "showProgressDialog(" + title + ", " + message + ")");

				hideProgressDialog();
				_mProgress = new ProgressDialog(m_activity);
				_mProgress.setCanceledOnTouchOutside(false);
				_mProgress.setCancelable(false);
				_mProgress.setTitle(title);
				_mProgress.setMessage(message);
				_mProgress.show();
				
				if (IS_DEBUG) Log.d(TAG, "Show Progress Dialog Completed");
			}
		});
	}

	/**
	 * Runs on the UI thread like the show methods. The null check makes repeated calls harmless,
	 * and clearing _mProgress lets the next spinner start fresh.
	 */
	public void hideProgressDialog()
	{
		cordova.getActivity().runOnUiThread(new Runnable()
		{
			public void run() 
			{   
				if (IS_DEBUG) Log.d(TAG, "hideProgressDialog() _mProgress = " + _mProgress);

				if (_mProgress != null)
				{
					_mProgress.dismiss();
					_mProgress = null;
				}
			}
		});
	}

	/**
	 * Opens a dialog that asks for an IP address with a field prefilled with "192.168.1.". A
	 * TextWatcher keeps the field matching PARTIAL_IP_ADDRESS, and Connect passes the text to
	 * EmulatorIPEnteredRunnable.
	 */
	public class EmulatorSelectedRunnable implements Runnable 
	{
		private Handler mHandler = new Handler(Looper.getMainLooper());
		@Override
	    public void run() 
	    {
	    	if (IS_DEBUG) Log.e("[DialogIntentReceiver]", "EmulatorSelectedRunnable run()");

	    	String title = "IP selection";
			String message = "Specify your IP";
			EditText textfield = new EditText(m_context);
			textfield.setInputType(InputType.TYPE_CLASS_PHONE);
			textfield.setText("192.168.1.");

			// add the handing of the ip text field
            textfield.addTextChangedListener(new TextWatcher() 
            {
                // Starts as the prefilled prefix, which the pattern accepts.
                private String mPreviousText = textfield.getText().toString();

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) 
                {
                    // do nothing
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) 
                {
                    // do nothing
                }

                @Override
                public void afterTextChanged(Editable s) 
                {
                    if (PARTIAL_IP_ADDRESS.matcher(s).matches()) 
                    {
                    	// the entry matched the pattern, we use this as the current entry
                        mPreviousText = s.toString();
                    } 
                    else 
                    {
                    	// the entry did not match, we replace the entry with previous test
			            s.replace(0, s.length(), mPreviousText);
                    }
                }
            });
            showDialog(title, message, "Connect", "Cancel", new EmulatorIPEnteredRunnable(textfield), null, textfield);
	    }
	}

	/**
	 * Accepts up to three dotted octets, each from 0 to 255, and then an optional last octet
	 * without a dot. It matches both finished and half-typed addresses such as "192.168." and the
	 * empty string, so the user can clear the field.
	 */
	private static final Pattern PARTIAL_IP_ADDRESS =
		Pattern.compile("^((25[0-5]|2[0-4][0-9]|[0-1][0-9]{2}|[1-9][0-9]|[0-9])\\.){0,3}" +
			 "((25[0-5]|2[0-4][0-9]|[0-1][0-9]{2}|[1-9][0-9]|[0-9])){0,1}$");

	public class EmulatorIPEnteredRunnable implements Runnable 
	{
		private EditText mTextField;

		/**
		 * Runs when the dialog is built, not when Connect is pressed. So the pattern check sees
		 * only the prefilled text, which matches, and the error alert does not appear in that
		 * path. It also puts the cursor at the end of the text and focuses the field.
		 */
		EmulatorIPEnteredRunnable(EditText p_textField)
		{
			if(!PARTIAL_IP_ADDRESS.matcher(p_textField.getText()).matches())
			{
				showDialog("Error", "Please enter a valid IP Address", "Ok", null);
			}

			//set the cursor to end of text field
			int pos = p_textField.getText().length();
			p_textField.setSelection(pos);
			p_textField.setFocusableInTouchMode(true);
			p_textField.requestFocus();

			mTextField = p_textField;
		}

		/**
		 * Reads the field when Connect is pressed and passes the text as it stands, half-typed or
		 * not, to the native connectToDevice.
		 */
		@Override
	    public void run() 
	    {
	    	if (IS_DEBUG) Log.e("[DialogIntentReceiver]", "EmulatorIPEnteredRunnable run()");
			// connect to emulator
			connectToDevice(mTextField.getText().toString(), 3);
	    }
	}

	/**
	 * Differs from DefaultConnectRunnable only in passing true rather than false for searchAgain.
	 */
	public class QuickConnectRunnable implements Runnable 
	{
		@Override
	    public void run() 
	    {
	    	if (IS_DEBUG) Log.e("[DialogIntentReceiver]", "QuickConnectRunnable run()");
	        connect(1, true);
	    }
	}

	public class DefaultConnectRunnable implements Runnable 
	{
		@Override
	    public void run() 
	    {
	    	if (IS_DEBUG) Log.e("[DialogIntentReceiver]", "DefaultConnectRunnable run()");
	        connect(1, false);
	    }
	}

	/**
	 * Starts the system request to turn Bluetooth on with request code 0. Nothing in this class
	 * reads the result.
	 */
	public class EnableBluetoothRunnable implements Runnable 
	{
		@Override
	    public void run() 
	    {
	    	if (IS_DEBUG) Log.e("[DialogIntentReceiver]", "EnableBluetoothRunnable run()");
	    	/** Ask the user to turn on the bluetooth module.*/
	        Intent enableBluetooth = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
	        m_activity.startActivityForResult(enableBluetooth, 0);
	    }
	}

	public class ReconnectRunnable implements Runnable 
	{
		@Override
	    public void run() 
	    {
	    	if (IS_DEBUG) Log.e("[DialogIntentReceiver]", "ReconnectRunnable run()");
	        reconnect();
	    }
	}

	public class PasswordUpdatedRunnable implements Runnable 
	{
		private String mUserName;
		private EditText mTextField;

		PasswordUpdatedRunnable(String p_userName, EditText p_textField)
		{
			mUserName = p_userName;
			mTextField = p_textField;
		}

		/**
		 * Sends the user name captured when the dialog was built, together with the password typed
		 * at click time.
		 */
		@Override
	    public void run() 
	    {
	    	if (IS_DEBUG) Log.e("[DialogIntentReceiver]", "PasswordUpdatedRunnable run()");
	    	ParseManager.authenticateUsernameAndPassword(mUserName, mTextField.getText().toString());
	    }
	}

	/**
	 * deviceIDSelectedIndex must be set before run. showDeviceList sets it from the tapped
	 * position, which is also the index into _deviceList because the adapter is backed by that
	 * list.
	 */
	public class DeviceSelectedRunnable implements Runnable 
	{
		public int deviceIDSelectedIndex;

	    public void run() 
	    {
	    	String selectedDeviceID = _deviceList.get(deviceIDSelectedIndex);
	    	if (IS_DEBUG) Log.e("[DialogIntentReceiver]", "DeviceSelectedRunnable selectedDeviceID: " + selectedDeviceID);

	        // The ID is read before the list is cleared, and clearing it lets the next scan's
	        // first device open the picker again.
	        _deviceList.clear();
	        connectTo(selectedDeviceID);
	    }
	}
}
