/*
 * A Cordova plugin that carries JavaScript calls to a native library through JNI, and handles a
 * few methods in Java. The Java side resolves game directories, switches the WebView between a
 * game page and the parent app, toggles keep-screen-on, reports the app version and copies bundled
 * parent-app assets to external storage. execute reads module, method and message from the first
 * three arguments, and any method it does not handle goes through passToJNI, which parses the
 * native JSON reply and completes the callback. The "initialise" call stores the callback context,
 * starts Bluetooth, native code and Raygun, and registers the connectivity listeners that report
 * internetStatusChanged to native code. m_parentAppURL is shared state: cacheParentAppLocation
 * writes it, and both return paths read it.
 */
package com.norleza.springfreegames.plugins;

import android.annotation.TargetApi;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.view.WindowManager;

import com.sylalin.JTrampoline;
import com.sylalin.TrampolineBluetoothLE;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;

import main.java.com.mindscapehq.android.raygun4android.RaygunClient;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NorlezaMessaging extends CordovaPlugin {

    public static String m_parentAppURL = "";
    /**
     * Filled from the native getRaygunApiKey during "initialise" and passed to RaygunClient.Init.
     */
    public static String m_raygunApiKey = "";

    public final static String CONNECTIVITY_ACTION_LOLLIPOP = "com.CONNECTIVITY_ACTION_LOLLIPOP";
    /**
     * Return codes of getInternetConnectionType.
     */
    public static final int NOT_CONNECTED = 0;
    public static final int CONNECTION_WIFI = 1;
    public static final int CONNECTION_MOBILE = 2;

    static
    {
        // Runs once when the class is loaded, so the native methods below are bound before any
        // execute call; if the library is missing, class initialisation fails with
        // UnsatisfiedLinkError.
        System.loadLibrary("TgomaManagers");
    }

    private static final boolean IS_DEBUG = true;
    /**
     * Written by both "initialise" and "setCallbackFunction"; the later call wins.
     */
    CallbackContext m_savedCallbackContext = null;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException
    {
    	try{
            String module = args.getString(0);
            String method = args.getString(1);
            String message = args.getString(2);

            Log.e("[NorlezaMessaging]", "execute() " + module + " " + method + " " + message);

            // Returns at once and leaves the callback uncompleted.
            if (method.equals("poll"))
                return true;

            else if (method.equals("getBaseDirectoryForGame"))
            {
            	String _path = "";
                // Both flags come from native payload strings; parseBoolean yields false for
                // anything but "true" in any case, including the empty payload that passToJNI
                // returns when the reply cannot be parsed.
                String _isPackagedPayload = passToJNI(module, "getGameIsPackaged", message, null);
                Boolean _isPackaged = Boolean.parseBoolean(_isPackagedPayload);

                String _isDownloadedPayload = passToJNI(module, "getGameIsDownloaded", message, null);
                Boolean _isDownloaded = Boolean.parseBoolean(_isDownloadedPayload);

                // Downloaded wins over packaged. For example, downloaded=true gives "<external
                // files>/www/", downloaded=false with packaged=true gives "/android_asset/www/",
                // and neither gives "". The three branches cover every case, so _path is always
                // set.
                if (_isDownloaded)
                    _path = getDatabaseDirectory() + "/www/";
                else if( !_isDownloaded && _isPackaged)
                    _path = "/android_asset/www/";
                else if( !_isDownloaded && !_isPackaged)
                    _path = "";
                callbackContext.success(_path);
            }
            else if (method.equals("launchApplication"))
            {
                // message is JSON array text such as ["g1","games/g1/index.html"]; cutting two
                // characters from each end and splitting on "," gives g1 and games/g1/index.html.
                // The elements are not JSON-decoded, and a message shorter than four characters
                // throws and reaches the outer catch.
                String[] messageArgs = message.substring(2, message.length() - 2).split("\",\"");

                String _gameId = messageArgs[0];

                Log.i("[NorlezaMessaging]", "[Java] launchApplication() " + _gameId);

                // Strips JSON escape backslashes, turning games\/g1 into games/g1.
                final String _path = messageArgs[1].replace("\\", "");

                Log.i("[NorlezaMessaging]", "[Java] launchApplication() " + _path);
                // WebView calls are posted to the view's own thread rather than run on the thread
                // calling execute.
                webView.getView().post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Clears cached resources so the new page is not served from an earlier
                        // load.
                        webView.clearCache(true);
                        webView.loadUrl("file:///" + _path);
                    }
                });

                // Runs right after posting, so native code is told before the queued page load
                // actually happens; passToJNI completes the callback.
                passToJNI(module, method, message, callbackContext);
            }
            else if (method.equals("cacheParentAppLocation"))
            {
                // Same parsing as launchApplication, but only the first element is kept.
                String[] messageArgs = message.substring(2, message.length() - 2).split("\",\"");

                m_parentAppURL = messageArgs[0];

                Log.i("[NorlezaMessaging]", "[Java] storing m_parentAppURL " + m_parentAppURL);
            }
            else if (method.equals("returnToMainApplication"))
            {
                Log.i("[NorlezaMessaging]", "[Java] returnToMainApplication " + m_parentAppURL);

                // Here native code is told first, and the page switch is posted afterwards.
                passToJNI(module, method, message, callbackContext);

                webView.getView().post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        webView.clearCache(true);
                        webView.loadUrl("file:///" + m_parentAppURL);
                    }
                });

            }
            else if (method.equals("initialise"))
            {
                Log.i("[NorlezaMessaging]", "[Java] initialise()");

                // Kept only for storage; this branch completes no callback itself.
                m_savedCallbackContext = callbackContext;

                // Initialise the parse manager
                ParseManager.setContext(cordova.getActivity().getApplicationContext());

                // Bluetooth initialisation
                Log.i("[NorlezaMessaging]", "initialising BLE");
                // Bluetooth is set up before the native initialise call below.
                JTrampoline.initBluetooth(cordova.getActivity().getApplicationContext(), new TrampolineBluetoothLE());

                // Fire Tgoma initialisation
                initialise(cordova.getActivity().getResources().getAssets());

                // Raygun initialisation
                m_raygunApiKey = getRaygunApiKey();
                RaygunClient.Init(cordova.getActivity().getApplicationContext(), m_raygunApiKey);
                RaygunClient.AttachExceptionHandler();

                // Start the internet change listener
                IntentFilter filter = new IntentFilter(android.net.ConnectivityManager.CONNECTIVITY_ACTION);
                // Only acts below API 21 (see the receiver), so on each API level exactly one
                // listener reports changes.
                webView.getContext().registerReceiver(m_connectivityChangedReceiver, filter);
                // Adds the API 21+ NetworkCallback.
                registerConnectivityActionLollipop();

        	}
            else if (method.equals("setCallbackFunction"))
            {
                Log.i("[NorlezaMessaging]", "[Java] Setting the callback function");
                m_savedCallbackContext = callbackContext;

                // Need to provide this so we receive subsequent callbacks
                PluginResult dataResult = new PluginResult(PluginResult.Status.OK, "Hello");
                // With keepCallback set, the JavaScript callback stays open after "Hello", so
                // later results can be sent through m_savedCallbackContext.
                dataResult.setKeepCallback(true);
                m_savedCallbackContext.sendPluginResult(dataResult);
            }
            else if (method.equals("toggleScreenTimeout"))
            {
                // For example, ["true"] becomes true; any other value, including "false" or
                // malformed text, takes the clear-flag branch.
                message = message.substring(2, message.length() - 2);   // get rid of brackets and quotes

                Log.i("[NorlezaMessaging]", "ToggleScreenTimeout: " + message);

                if (message.equals("true"))
                {
                    webView.getView().post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // Window flags must be changed on the UI thread, hence the post.
                            cordova.getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                            Log.i("[NorlezaMessaging]", "[Java] Toggle screen activity keep screen on");
                        }
                    });

                }
                else
                {
                    webView.getView().post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            cordova.getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                            Log.i("[NorlezaMessaging]", "[Java] Toggle screen activity let screen sleep");
                        }
                    });
                }
            }
            else if(method.equals("getVersionNumber"))
            {
                String version = getAppVersion();
                // For example, versionName 1.2 gives {"appVersion":"1.2"}; if the package lookup
                // fails the value is empty.
                callbackContext.success("{\"appVersion\":\"" + version + "\"}");
            }
            else if(method.equals("moveParentApp"))
            {
                // Asks native code whether the parent app is already recorded as downloaded; the
                // copy runs only when it is not.
                String _isDownloadedPayload = passToJNI(module, "getGameIsDownloaded", "[\"parent\"]", null);

                Log.d("[NorlezaMessaging]", "Is parent downloaded? I Think " + _isDownloadedPayload);

                Boolean _isDownloaded = Boolean.parseBoolean(_isDownloadedPayload);

                boolean didCopySucceed = true;

                if(!_isDownloaded)
                {
                    Log.d("[NorlezaMessaging]", "Moving the parent app");

                    // Same directory that getParentDirectory returns, under getContentDirectory.
                    String savePath = getContentDirectory() + File.separator + "www" + File.separator + "parent";
                    File f = new File(savePath);
                    f.mkdirs();
                    try {
                        AssetManager assetManager = cordova.getActivity().getResources().getAssets();
                        Log.d("[NorlezaMessaging]", "Looking for files");
                        // Lists only the direct entries of www/parent, and each entry is opened as
                        // a file.
                        String[] files = assetManager.list("www/parent");
                        Log.d("[NorlezaMessaging]", "There are " + files.length + " Files");
                        for(String fileName : files)
                        {
                            try{
                                InputStream inputStream = assetManager.open("www/parent/"+fileName);
                                FileOutputStream fos = new FileOutputStream(new File(f + File.separator + fileName));
                                // available() and a single read may give less than the whole file
                                byte[] buffer = new byte[8192];
                                int read;
                                // Reads in 8 KB chunks until read returns -1, so files of any size
                                // are copied whole.
                                while ((read = inputStream.read(buffer)) != -1)
                                {
                                    fos.write(buffer, 0, read);
                                }
                                inputStream.close();
                                fos.close();
                            }
                            catch(Exception e2)
                            {
                                e2.printStackTrace();
                                // One failed file keeps the parent unmarked, so the next
                                // moveParentApp call tries the whole copy again.
                                didCopySucceed = false;
                            }
                        }
                        if(didCopySucceed)
                        {
                            // Recorded only after every file copied, which lets
                            // getBaseDirectoryForGame resolve the parent to external storage.
                            passToJNI(module, "setGameIsDownloaded", "[\"parent\"]", null);
                        }

                    } catch (IOException e) {
                        // A listing failure also leaves the parent unmarked.
                        e.printStackTrace();
                    }
                }

            }
            else
            	passToJNI(module, method, message, callbackContext);
    	}
    	catch(Exception e){
    		 // Catch any handled exception and send to exception handler
            Log.e("[NorlezaMessaging]", "[Java] [NorlezaMessaging] Catching handled exception and sending to Raygun");
            RaygunClient.Send(e);
            // Reports the exception message to the JavaScript error callback.
            callbackContext.error(e.getMessage());
    	}
        return true;
    }

    public void onSendJavaScriptReceived(String p_javaScript)
    {
        Log.i("[NorlezaMessaging]", "[Java] onSendJavaScriptReceived(" + p_javaScript + ")");
        // Runs the given script in the WebView directly, with no thread hand-off.
        webView.sendJavascript(p_javaScript);
    }

    /**
     * The argument is any URL given to loadUrl, for example a javascript: URL, and the load is
     * posted to the view thread.
     */
    public void loadUrl( final String p_javascript)
    {
        Log.i("[NorlezaMessaging]", "[Java] loadUrl(" + p_javascript + ")");
        webView.getView().post(new Runnable()
        {
            @Override
            public void run()
            {
                webView.loadUrl(p_javascript);
            }
        });

    }

    /**
     * Unlike the execute branch of the same name, this does not clear the cache or notify native
     * code.
     */
    public void returnToMainApplication()
    {
        Log.i("[NorlezaMessaging]", "[Java] returnToMainApplication " + m_parentAppURL);

        webView.getView().post(new Runnable()
        {
            @Override
            public void run()
            {
                webView.loadUrl("file:///" + m_parentAppURL);
            }
        });
    }

    // Returns the app's external files directory, creating it if needed
    public String getDatabaseDirectory()
    {
        // Builds <external storage>/Android/data/<package>/files; mkdirs returns false without
        // error if the directory already exists.
        String packageName = cordova.getActivity().getPackageName();

        File myFilesDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Android" + File.separator + "data"+ File.separator +  packageName + File.separator + "files");
        
        myFilesDir.mkdirs();
        return myFilesDir.getAbsolutePath();
    }

    /**
     * Builds the same path as getDatabaseDirectory; downloaded games and the copied parent app
     * both live under it.
     */
    public String getContentDirectory()
    {
        String packageName = cordova.getActivity().getPackageName();

        File myFilesDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Android" + File.separator + "data"+ File.separator +  packageName + File.separator + "files");

        myFilesDir.mkdirs();
        return myFilesDir.getAbsolutePath();
    }

    public String getAppVersion()
    {
        String version = "";
        try {
            // Flag 0 requests no extra package data; only versionName is read.
            PackageInfo pInfo = cordova.getActivity().getPackageManager().getPackageInfo(cordova.getActivity().getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return version;
    }

    public native void initialise(AssetManager p_assetManager);
    public native String sendMessage(String p_module, String p_action, String p_payload);
    public native String getRaygunApiKey();

    /**
     * Native replies are expected as {"succeeded":bool,"payload":string}. With a non-null
     * callback, true calls success(payload) and false calls error(payload). If the reply is not
     * valid JSON or a key is missing, the exception is swallowed, the callback is left uncompleted
     * and "" (or the payload already read) is returned.
     */
    private String passToJNI(String p_module, String p_action, String p_message, CallbackContext callbackContext)
    {
        // Send to JNI layer
        String _response = sendMessage(p_module, p_action, p_message);

        // Parse response JSON from JNI layer
        String payload = "";
        JSONObject jsonResponse = null;

        try
        {
            jsonResponse = new JSONObject(_response);

            boolean succeeded = jsonResponse.getBoolean("succeeded");
            // Read after succeeded, so a reply without "succeeded" returns "" even if it has a
            // payload.
            payload = jsonResponse.getString("payload");

            // This can be NULL if we don't need to return a value
            if (callbackContext != null)
            {
                if (succeeded)
                    callbackContext.success(payload);
                else
                    callbackContext.error(payload);

            }
        }
        catch (JSONException e)
        {
        }

        return payload;
    }

    public int getInternetConnectionType()
    {
        ConnectivityManager conMgr = (ConnectivityManager) cordova.getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = conMgr.getActiveNetworkInfo();

        // default to not connected
        int connectionType = NOT_CONNECTED;

        // A null network info means no active network, which gives NOT_CONNECTED.
        if (networkInfo != null && networkInfo.isConnected())
        {
            // Wi-Fi counts only when the supplicant state is COMPLETED, otherwise the result stays
            // NOT_CONNECTED. Every connected non-Wi-Fi type, ethernet included, is reported as
            // CONNECTION_MOBILE.
            if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI)
            {
                // Check if wifi has an active connection
                WifiManager wifiManager = (WifiManager) cordova.getActivity().getSystemService(Context.WIFI_SERVICE);
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                SupplicantState supState = wifiInfo.getSupplicantState();

                if (supState == SupplicantState.COMPLETED)
                    connectionType = CONNECTION_WIFI;
            }
            else
                connectionType = CONNECTION_MOBILE;

        }
        else
            connectionType = NOT_CONNECTED;

        return connectionType;
    }

    public String getDeviceName()
    {
        BluetoothAdapter myDevice = BluetoothAdapter.getDefaultAdapter();
        return myDevice.getName();
    }

    public String getParentDirectory()
    {
        // For example, a package-specific files directory D gives "D/www/parent/", the target of
        // moveParentApp.
        return getContentDirectory() + "/www/" + "parent" + "/";
    }

    // Receives internet change notifications below API 21
    private final BroadcastReceiver m_connectivityChangedReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // The filter holds only CONNECTIVITY_ACTION, so this check just guards the extras read
            // below.
            if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION))
            {
                if (Build.VERSION.SDK_INT < 21)
                {
                    // EXTRA_NO_CONNECTIVITY is true only when no network is left; a missing extra
                    // counts as connected.
                    boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);

                    if (noConnectivity)
                    {
                        Log.d("[connectivityChangedReceiver]", "[Java] Internet disabled");
                        // Goes straight to the native layer, not to JavaScript; the payload is a
                        // one-element JSON array.
                        sendMessage("NorlezaMessaging", "internetStatusChanged", "[false]");
                    } else
                    {
                        Log.d("[connectivityChangedReceiver]", "[Java] Internet enabled");
                        sendMessage("NorlezaMessaging", "internetStatusChanged", "[true]");
                    }
                }
            }
        }
    };

    // Android 21+ version of the internet change listener
    @TargetApi(21)
    private void registerConnectivityActionLollipop()
    {
        if (Build.VERSION.SDK_INT >= 21)
        {
            ConnectivityManager connectivityManager = (ConnectivityManager) cordova.getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkRequest.Builder builder = new NetworkRequest.Builder();

            connectivityManager.registerNetworkCallback(builder.build(), new ConnectivityManager.NetworkCallback()
            {
                // Tracks every currently available network, so losing one does not report offline
                // while another is still up.
                private final Set<Network> m_networks = new HashSet<Network>();

                @Override
                public void onAvailable(Network network)
                {
                    m_networks.add(network);
                    Log.d("[connectivityChangedReceiver]", "[Java] Internet enabled 2");
                    // Sends true on every onAvailable, so a second network appearing repeats the
                    // message.
                    sendMessage("NorlezaMessaging", "internetStatusChanged", "[true]");
                }

                @Override
                public void onLost(Network network)
                {
                    m_networks.remove(network);
                    // Another network, such as mobile data after Wi-Fi, may still be connected.
                    if (m_networks.isEmpty())
                    {
                        Log.d("[connectivityChangedReceiver]", "[Java] Internet disabled 2");
                        sendMessage("NorlezaMessaging", "internetStatusChanged", "[false]");
                    }
                }
            });
        }
    }

    /**
     * Logs when IS_DEBUG is set and forwards the throwable to Raygun; it does not call any other
     * handler afterwards.
     */
    class RaygunExceptionHandler implements Thread.UncaughtExceptionHandler
    {
        @Override
        public void uncaughtException(Thread t, Throwable e) {

            // @verbosity=DEBUG
            if (IS_DEBUG)
                Log.e("[NorlezaMessaging]", "[Java] [RaygunExceptionHandler] Catching unhandled exception and sending to Raygun \n " + e.getMessage());

            // Catch any unhandled exception and send to exception handler
            RaygunClient.Send(e);
        }
    }

    /**
     * Does the same flag switch as the toggleScreenTimeout branch, for a given activity; it must
     * be run on that activity's UI thread.
     */
    class ToggleScreenRunnable implements Runnable
    {
        boolean m_enable;
        Activity m_activity;

        ToggleScreenRunnable(Activity p_context, boolean p_enable)
        {
            m_enable = p_enable;
            m_activity = p_context;
        }

        public void run()
        {
            if (m_enable)
            {
                Log.i("[NorlezaMessaging]", "[Java] Toggle screen activity keep screen on");
                m_activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
            else
            {
                Log.i("[NorlezaMessaging]", "[Java] Toggle screen activity let screen sleep");
                m_activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }

    }

}
