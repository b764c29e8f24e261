/*
 * Java entry points into a native trampoline library. Almost every method is a static native call,
 * so connection and listener state lives on the native side rather than in this class. Most
 * connection calls return an int. Listeners and the get* queries each take an object plus a
 * callback string, and the queries return void. On Android, initBluetooth hands native code a
 * BluetoothCallback, which by default is a new TrampolineBluetooth.
 */
package com.sylalin;

import android.content.Context;

public class JTrampoline {
  /**
   * Handler passed to native code through initialiseBluetooth or either initBluetooth overload.
   */
  public interface BluetoothCallback
  {
    int connect(Context context, boolean bleDevice, boolean cooperative);
    int connectTo(String address);
    int reconnect();
    int disconnect();
    int putChar(int chr);
  }

  /**
   * Unlike connect, this takes a ConnectedCallback object and an explicit port instead of a
   * context and a connection type.
   */
  public static native int connectToDevice(ConnectedCallback _connectedCallback, String address, int DevicePort);

  public interface ConnectedCallback
  {
    void onConnected();
    void onDeviceDetected(String address);
  }

  /**
   * mainContext is typed Object, so any object compiles here. The two timing arguments are in
   * milliseconds, as their names state.
   */
  public static native int connect(Object mainContext, int connectionType, boolean bleDevice, int mainPort, boolean disableAutoReconnect, int autoReconnectOneWayMaxKeepAliveTimeoutms, int autoReconnectAutodiscoverSearchIntervalms);
  public static native int connectTo(String address);
  public static native boolean isConnected();
  public static native void disconnect();
  public static native int reconnect();
  public static native void reset();

  public static native void addActivityListener(Object id, String callback);
  /**
   * Remove calls take no id, so removal is chosen only by event kind, not by the object given to
   * the matching add call.
   */
  public static native void removeActivityListener();
  public static native void addBatteryLowListener(Object id, String callback);
  public static native void removeBatteryLowListener();
  public static native void addDebugListener(Object id, String callback);
  public static native void removeDebugListener();
  public static native void addDepartListener(Object id, String callback);
  public static native void removeDepartListener();
  public static native void addDisconnectListener(Object id, String callback);
  public static native void removeDisconnectListener();
  public static native void addErrorListener(Object id, String callback);
  public static native void removeErrorListener();
  public static native void addEventConfigListener(Object id, String callback);
  public static native void removeEventConfigListener();
  public static native void addGenericListener(Object id, String callback);
  public static native void removeGenericListener();
  public static native void addImpactListener(Object id, String callback);
  public static native void removeImpactListener();
  public static native void addPassivityListener(Object id, String callback);
  public static native void removePassivityListener();
  public static native void addPolarLocationListener(Object id, String callback);
  public static native void removePolarLocationListener();
  public static native void addZoneLocationListener(Object id, String callback);
  public static native void removeZoneLocationListener();
  public static native void clearAllEventListeners();
  
  public static native void broadcast();

  public static native void setTrampolineModel(int modelID);
  public static native void setTrampolineOrientation(int orientationID);
  public static native void setTcpIpPort(int port, int autoDiscoveryExpectedPortMaybe);

  public static native void configureTrampolineEvents(short bitField, boolean enabled);
  /**
   * Takes a boxed Boolean, so null compiles here, unlike the primitive flags used elsewhere.
   */
  public static native void setStreaming(Boolean enabled);
  public static native void setActivityTimeOut(int seconds);

  /**
   * Returns void, so this call gives no value back; only the id and callback string are handed to
   * native code.
   */
  public static native void getFirmwareVersion(Object id, String callback);
  public static native void getInterfaceVersion(Object id, String callback);
  public static native void getSystemUptime(Object id, String callback);
  public static native void getActiveDuration(Object id, String callback);
  public static native void getPassiveDuration(Object id, String callback);
  public static native void getTotalAirTime(Object id, String callback);
  public static native void getTotalCalories(Object id, String callback);
  public static native void getBatteryStatus(Object id, String callback);

  /*
  Android specifc
   */
  public static native int initialiseBluetooth(Context mainContext, BluetoothCallback _bluetoothHandler);
  public static int initBluetooth(Context mainContext, BluetoothCallback _bluetoothHandler)
  {
    return initialiseBluetooth(mainContext, _bluetoothHandler);
  }

  /**
   * Creates a new TrampolineBluetooth on every call, so repeated calls hand native code a
   * different handler each time.
   */
  public static int initBluetooth(Context mainContext)
  {
    return (initialiseBluetooth(mainContext, new TrampolineBluetooth()));
  }
}
