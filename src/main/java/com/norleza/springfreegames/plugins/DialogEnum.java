/*
 * Holds only constants: string keys that name dialog fields, and integer codes for dialog states,
 * events and errors, grouped by the comments above them.
 */
package com.norleza.springfreegames.plugins;

public class DialogEnum {
 /**
  * Each key's string value differs from every other key, so no two keys collide.
  */
 public final static String SHOW_DIALOG = "show_dialog";
 public final static String DIALOG_MESSAGE = "dialog_message";
 public final static String DIALOG_TYPE = "dialog_type";
 public final static String DEVICE_ID = "device_id";
 public final static String USER_ID = "user_id";
 public final static String DEVICE_LIST = "device_list";
 public final static String USER_NAME = "user_name";
 public final static String ERROR_CONTENT = "error";

	//protocol
  public final static int APP_UPDATE_REQUIRED = 50; 
	//bluetooth
  public final static int BLUETOOTH_DISABLED = 1;
  /**
   * Codes are not numbered in group order, but every int in this class is distinct, so a new code
   * must avoid all existing values, including 50 above and 98 and 99 below.
   */
  public final static int DEVICE_FOUND = 4;
  public final static int SCANNING = 7;
  public final static int FORCE_CONNECTION = 6;
  public final static int CONNECTING = 8;
  public final static int RETRY_CONNECT_TCPIP = 25;
  public final static int CONNECTION_LOST = 5;
  public final static int CONNECTION_TYPE_CHOOSE = 9;
 
	//user consuming services
  public final static int SYNCING = 13;
  public final static int SYNCING_COMPLETE = 14;
  public final static int LOGGING_IN = 15; 
  public final static int PROCESS_RECEIPT = 30; 
  public final static int PURCHASE_IAP_DIALOG = 31;
  /**
   * 98 sits apart from the mostly sequential codes, just below GENERIC_ERROR at 99.
   */
  public final static int HIDE_PROGRESS_DIALOG = 98; 
  
	//log in and connection errors
  public final static int INCORRECT_PASSWORD_LOGIN = 10;
  public final static int INCORRECT_PASSWORD_LINK = 11;
  public final static int USER_ALREADY_EXISTS = 12;
  public final static int CREATING_ACCOUNT = 16;
  public final static int CONNECT_TO_FAILED = 3;
  /**
   * Error codes 2 and 3 fall numerically below the bluetooth codes.
   */
  public final static int NO_CONNECTIONS_AVAILABLE = 2;
  

  //generic
  public final static int CONNECTION_SUCCESS = 0;
  public static final int PURCHASE_GAME_DIALOG = 32;
  public static final int GENERIC_ERROR = 99;
  
}
