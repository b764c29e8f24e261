/*
 * Constant UUID strings for the trampoline's BLE layout: services, their characteristics and one
 * descriptor, grouped as system, events, generic access, device information and battery. Only
 * strings are stored, and nothing here parses or compares them. The values mix short 16-bit forms
 * and full 128-bit forms, so any match against them must use the same form and letter case.
 */
package com.sylalin;

/**
 * Holds only static constants and the implicit constructor, so it carries no state.
 */
public class NorlezaBluetoothService
{
  ///////////////////////////////////////////////////////////////////////////
  // BLE descriptor
  static public final String CONFIG_DESCRIPTOR = "00002902-0000-1000-8000-00805f9b34fb";

  ///////////////////////////////////////////////////////////////////////////
  // Services

  // Main service
  static public final String NORLEZA_SYSTEM_SERVICE_UUID = "b4964df3-2b72-4f36-a9ff-d3f1ab666b4c";

  // Secondary services
  static public final String          NORLEZA_GENERAL_ACCESS_PROFILE_SERIVCE_UUID = "1800";
  /**
   * Upper-case short form, while 2a00, 2a01 and the others are lower case. Plain String comparison
   * is case-sensitive.
   */
  static public final String           NORLEZA_DEVICE_INFORMATION_SERVICE = "180A";
  /**
   * Full 128-bit form built on the standard Bluetooth base UUID, unlike the short 1800 and 180A
   * entries above.
   */
  static public final String NORLEZA_SERVICE_BATTERY_UUID = "0000180F-0000-1000-8000-00805f9b34fb";

  // Events service
  static public final String NORLEZA_EVENTS_SERVICE_UUID           = "8e06a106-7b5f-4f0d-8886-f25291135f17";

  ///////////////////////////////////////////////////////////////////////////
  // Services characteristics
  // Generic access
  static public final String NORLEZA_GENERAL_ACCESS_DEVICE_NAME_CHARACTERISTIC_UUID =        "2a00";

  static public final String NORLEZA_GENERAL_ACCESS_APPEARANCE_CHARACTERISTIC_UUID = "2a01";

  // Device information
  static public final String NORLEZA_DEVICE_INFORMATION_MANUFACTURE_NAME_CHARACTERISTIC_UUID = "2a29";
  /**
   * Lacks the INFORMATION part of its neighbour's name but belongs to the device-information
   * group.
   */
  static public final String NORLEZA_DEVICE_MODEL_NUMBER_CHARACTERISTIC_UUID = "2a24";

  // Events service
  public static final String NORLEZA_EVENTS_IMPACT_AIR_TIME_CHARACTERISTIC_UUID = "bcd7b2e8-f544-448b-b8bc-bd1195d21142";

  /**
   * Custom 128-bit UUIDs outside the base UUID, so the events characteristics have no short form.
   */
  public static final String NORLEZA_EVENTS_LOCATION_CHARACTERISTIC_UUID = "2a0a1fe6-af67-4611-8308-8a966dec38ef";
  public static final String NORLEZA_EVENTS_DEPART_MAT_TIME_CHARACTERISTIC_UUID           = "28736277-d160-4e9c-ad25-8ca813d4f209";

  ///////////////////////////////////////////////////////////////////////////
  // System characteristics
  // trampoline system
  public static final String NORLEZA_SYSTEM_E1_UUID             = "3db9ad75-df03-4c77-885b-f9f006299065"; //!< Height right front
  /**
   * One of four corner characteristics, E1 to E4, each with its own UUID. The trailing comment
   * names the corner.
   */
  public static final String NORLEZA_SYSTEM_E2_UUID             = "c34a45ad-dd1a-44fc-9a55-896a483f6e2a"; //!< Height left front
  public static final String NORLEZA_SYSTEM_E3_UUID             = "aefcc44e-d089-4127-abc9-725f7ab6ef49"; //!< Height Right Back
  public static final String NORLEZA_SYSTEM_E4_UUID             = "f36674e3-727d-4c63-ab00-315f987091b1"; //!< Height Left Back

  public static final String NORLEZA_SYSTEM_DEBUG_UUID          = "197ef3c4-76d9-4100-bdf0-856fdd128d13";
  public static final String NORLEZA_SYSTEM_ERROR_UUID			  = "1820c141-694c-4a2b-ac6c-ca1f8bc37bec";

  public static final String NORLEZA_SYSTEM_MODEL_UUID			   = "526b08bc-e747-4c8d-9298-35a705394654";
  public static final String NORLEZA_SYSTEM_ORIENTATION_UUID    = "ae41852d-065e-449b-bc61-d0b9df712b4b";
  public static final String NORLEZA_SYSTEM_RESET_UUID          = "a0f9ea64-ccd2-4269-99e9-cf0c2fd96ddb";

  public static final String NORLEZA_SYSTEM_INTERFACE_VERSION_UUID = "54400db5-61bc-43f9-a983-d286a147db74";
  public static final String NORLEZA_SYSTEM_FIRMWARE_VERSION_UUID  = "6ccf1951-0960-4e8a-824f-dd6b6affb704";

  public static final String NORLEZA_SYSTEM_HARDWARE_UID_UUID = "0115fa76-2124-4ff7-bef3-e8d8a31e4326";
  public static final String NORLEZA_SYSTEM_HARDWARE_VERSION_UUID = "9086947a-89fd-4a83-b5ff-86ed661a3283";
  public static final String NORLEZA_SYSTEM_FIRMWARE_REQUEST_UUID	  = "1c64ede8-cbdc-46f5-a48f-b0b8a79311f0";
  public static final String NORLEZA_SYSTEM_MODEL_SELECT_UUID        = "b84c0d06-67e7-45d1-8216-aa2cb85fbec2";
  /**
   * Firmware write, available and request are separate characteristics, each with its own UUID.
   */
  public static final String NORLEZA_SYSTEM_FIRMWARE_WRITE_UUID = "aee7e998-adba-46d6-bb1e-a559390e6852";
  public static final String NORLEZA_SYSTEM_FIRMWARE_AVAILABLE_UUID = "6ffebc9d-86b4-4fdd-a9cf-834018dcf5ec";

  /**
   * Standard battery-level value in full base-UUID form. It is listed with the system
   * characteristics, although the battery service is declared separately above.
   */
  public static final String NORLEZA_SYSTEM_BATTERY_LEVEL_UUID = "00002a19-0000-1000-8000-00805f9b34fb";
  /**
   * Custom 128-bit UUID rather than a base-UUID value, unlike the battery level on the line above.
   */
  public static final String NORLEZA_SYSTEM_BATTERY_LOW_UUID = "16c9d329-ce8a-4b84-a489-c65b5673fb89";

}
