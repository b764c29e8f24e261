package com.sylalin;

/*
 This just collects together the constants used to configure the Trampoline
 */
public class JTrampolineConstants {
  /**
   * IDs are even and grouped by range: system 0x00-0x24, requests 0x40-0x4A, configuration
   * 0x80-0x9C, events 0xC0-0xE0. All of them fit a short without a cast. Groups are declared out
   * of numeric order, so check the whole list for clashes before adding an ID.
   */
  public static final short ID_SYSTEM_FIRMWAREVER = 0x0; //!< Main system firmware version. Read as string
  public static final short ID_SYSTEM_APIVER = 0x2; //!< Version of the API. Read as string
  public static final short ID_SYSTEM_RESET = 0x4; //!< Reset the system. Write only
  public static final short ID_SYSTEM_HAS_RESET = 0x6; //!< Has the system been reset? Read only
  public static final short ID_SYSTEM_ERROR = 0x8; //!< System error signal.

  public static final short ID_SYSTEM_DEBUG = 0xA; //!< Debug report

  public static final short ID_SYSTEM_MODEL = 0xC; //!< Set the trampoline model being used. Used by the SDK
  public static final short ID_SYSTEM_ORIENTATION = 0xE; //!< Set the orientation of the Trampoline being used. Used by the SDK

  public static final short ID_SYSTEM_STREAMING  = 0x10;  //!< Enable events
  public static final short ID_SYSTEM_ACTIVITYTIMEOUT  = 0x12; //!< Set activity timeout

  public static final short ID_SYSTEM_PING              = 0x14; //!< Heartbeat Identifier
  public static final short ID_SYSTEM_HARDWARE_UID      = 0x16; //!< Hardware uid
  public static final short ID_SYSTEM_FIRMWARE_REQUEST  = 0x18; //!< The Trampoline will request a firmware update from the client by sending this

  public static final short ID_SYSTEM_HARDWAREVER  = 0x1A; //!< Hardware on the trampoline

  public static final short ID_SYSTEM_MODEL_SELECT  = 0x1C; //!<  Selects the hardware configuration that this firmware should run on.

  public static final short ID_SYSTEM_E1 = 0x1E; //!< Male area right front
  public static final short ID_SYSTEM_E2 = 0x20; //!< Male area left front
  public static final short ID_SYSTEM_E3 = 0x22; //!< Male Area Right Back
  public static final short ID_SYSTEM_E4 = 0x24; //!< Male Area Left Back

  /**
   * From impact through calories, each event ID is its configuration ID plus 0x40, e.g.
   * ID_CFG_IMPACT 0x80 + 0x40 = ID_EVENT_IMPACT 0xC0.
   */
  public static final short ID_CFG_IMPACT = 0x80; //!< Configure for impact events
  public static final short ID_CFG_DEPART = 0x82; //!< Configure for departart events

  public static final short ID_CFG_HEIGHT = 0x8C; //!< Configure the height of the trampoline. Emitted with streaming events
  public static final short ID_CFG_AIRTIME = 0x8E; //!< Configure Air Time per bounce
  public static final short ID_CFG_MATTIME = 0x90; //!< Configure Mat             time per bounce

  public static final short ID_CFG_BOUNCENUM = 0x92; //!< Configure Number of bonces
  public static final short ID_CFG_CONSECBOUNCE = 0x94; //!< Time span between consecutive bounces before they count as one active session

  public static final short ID_CFG_ACTIVITY     = 0x96;  //!< The activity event configuration
  public static final short ID_CFG_PASSIVITY   = 0x98;  //!< The passivity event configuration
  public static final short ID_CFG_CALORIES   = 0x9A;  //!< The calorie update event configuration

  public static final short ID_CFG_LOCATION_POLAR   = 0x9C;  //!< The polar location event configuration


  /**
   * These lie numerically between ID_CFG_DEPART and ID_CFG_HEIGHT. 0x88 and 0x8A are not assigned
   * here.
   */
  public static final short ID_CFG_13ZLOC = 0x84; //!< Configure for 13 zone location events
  public static final short ID_CFG_5ZLOC  = 0x86; //!< Configure for 5 zone location events

  // Event configuration for events emitted by the Trampoline
  // configure what variables are emitted by the trampoline

  public static final short ID_EVENT_IMPACT    = 0xC0; //!< Impact event
  public static final short ID_EVENT_DEPART     = 0xC2; //!< Departart event
  //continued after below

  // System information gathered by the Trampoline

  public static final short ID_REQUEST_UPTIME        = 0x40;  //!< System uptime
  public static final short ID_REQUEST_ACTIVETIME    = 0x42;  //!< System active time.
  public static final short ID_REQUEST_PASSIVETIME   = 0x44;  //!< System rest time.
  public static final short ID_REQUEST_TOTALAIRTIME  = 0x46;  //!< System total air time recorded.
  public static final short ID_REQUEST_TOTALCALORIES = 0x48;  //!< System total calories recorded
  public static final short ID_REQUEST_BATTSTATUS = 0x4A;  //!< System battery level.

  /**
   * 0xC8 and 0xCA are not assigned between these and ID_EVENT_HEIGHT.
   */
  public static final short ID_EVENT_13ZLOC	= 0xC4; //!< 13 zone location event configuration
  public static final short ID_EVENT_5ZLOC		= 0xC6; //!< 5 zone location  event configuration

  public static final short ID_EVENT_HEIGHT		= 0xCC;

  public static final short ID_EVENT_AIRTIME		= 0xCE;
  public static final short ID_EVENT_MATTIME		= 0xD0;

  public static final short ID_EVENT_BOUNCENUM		= 0xD2;
  public static final short ID_EVENT_CONSECBOUNCE		= 0xD4;

  public static final short ID_EVENT_ACTIVITY     = 0xD6;
  public static final short ID_EVENT_PASSIVITY      = 0xD8;
  public static final short ID_EVENT_CALORIES    = 0xDA;


  public static final short ID_EVENT_BATTLOW    = 0xDC;
  public static final short ID_EVENT_BATTERY_STATUS = 0xE0;

  /**
   * This is declared last, but 0xDE lies between ID_EVENT_BATTLOW 0xDC and ID_EVENT_BATTERY_STATUS
   * 0xE0.
   */
  public static final short ID_EVENT_POLAR_LOC = 0xDE;

  /**
   * Connection types are ints, not shorts. The value 2 is not defined here.
   */
  public static final int BLUETOOTH_ANDROID_CONNECT = 1;
  public static final int TCP_IP_CONNECT = 3;
}
