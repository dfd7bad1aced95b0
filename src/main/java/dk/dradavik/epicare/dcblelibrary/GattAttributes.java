/*
 * Holds the sensor's GATT identifiers and the byte codes used with them: UUID strings, alarm and
 * charger state values, LED and close command bytes, and advertisement data arrays. Every field is
 * static and not final, so any assignment changes the value for the whole process.
 */
package dk.dradavik.epicare.dcblelibrary;

import java.util.HashMap;

public final class GattAttributes
{
    public static String CLIENT_CHARACTER_CONFIGURATION_DATA = "";

    private static HashMap<String, String> attributes = new HashMap<String, String>();

    public static String DC_SENSOR_SERVICE_UUID = "";
    public static String DC_SENSOR_SERVICE_BOOT_UUID = "";
    public static String DC_SENSOR_FAKE_ALARM = "";
    public static String DC_SENSOR_FAKE_ALARM_2 = "";
    public static String DC_SENSOR_SCAN_UUID = "";
    public static String DC_SENSOR_FAKE_SCAN_UUID = "";
    public static String DC_SENSOR_SERVICE_UUID_REAL = "";
    public static String DC_SENSOR_ALARM = "";
    /**
     * These are the alarm characteristic's three state values; the charger fields below follow the
     * same off, on and not-initialized pattern.
     */
    public static byte ALARM_OFF = 79;
    public static byte ALARM_ON = -59;
    public static byte ALARM_NOT_INITIALIZED = -38;

    public static String DC_SENSOR_CHARGER = "";
    public static byte CHARGER_NOT_CONNECTED = -31;
    public static byte CHARGER_CONNECTED= 106;
    public static byte CHARGER_NOT_INITIALIZED = -87;

    public static String DC_SENSOR_BATTERY = "";
    public static char[] BATTERY_LVL_NOT_INITIALIZED = {'\u00a9', '\u00fa'};

    public static String DC_SENSOR_ERRORS_AND_VERSION = "";
    public static char[] ERROR_AND_VERSION_NOT_INITIALIZED = {};

    public static String DC_SENSOR_ADMIN_SERVICE = "";
    public static String DC_SENSOR_SET_LED = "";
    /**
     * These are command bytes for the admin service's LED and close commands, unlike the state
     * values above.
     */
    public static byte SET_LED_ON = 108;
    public static byte SET_LED_OFF = 115;
    public static byte CLOSE_SENSOR = 122;


    /**
     * These advertisement arrays are package-private, so only classes in this package can read
     * them.
     */
    static byte [] adv_data_on_charger = {};
    static byte [] adv_data_not_on_charger = {};
    static byte [] adv_data_in_bootloader = {};
}
