/*
 * Listens on LocalBroadcastManager for the BLE service's status broadcasts and turns each one into
 * a Callbacks call, when callbacks are set. Most actions are also re-broadcast under a
 * BLE_-prefixed action for other local listeners. getInstance creates and registers a single
 * static instance; later calls only swap in a non-null callback, and clearCallback drops it. The
 * receiver also keeps alarmResetDelay across broadcasts: an active alarm sets it to 3, each
 * inactive alarm counts it down, a reset flag forces it to 1, and a disconnect zeroes it.
 */
package dk.dradavik.epicare.dcblelibrary;

import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public final class BleReceiver extends BroadcastReceiver
{
    /**
     * Receives the parsed values from onReceive; a method is only called while callbacks is
     * non-null.
     */
    public interface Callbacks
    {
        void deviceAddresses(LinkedHashMap<String, Integer> deviceAddresses);
        void connectionState(String address, int connectionState);
        void chargingState(boolean chargerIsConnected);
        void batteryLevel (int batteryLevel);
        void version(int firmwareVersion);
        void alarmState(boolean alarmActive, int alarmResetDelay);
        void error(boolean hasError);
    }

    /**
     * The scan result's address and RSSI lists are parallel by index, and the ordering loop
     * empties them as it goes.
     */
    ArrayList<String> deviceAddresses;
    ArrayList<Integer> deviceRssis;
    /**
     * A LinkedHashMap keeps insertion order, so iteration gives the strongest device first. The
     * same map is cleared and refilled on each scan, so a reference handed to a callback changes
     * with the next scan.
     */
    LinkedHashMap <String, Integer> devices;
    Callbacks callbacks;

    static BleReceiver instance = null;

    /**
     * Counts down over successive inactive alarm broadcasts; see the ALARM_STATE branch.
     */
    int alarmResetDelay = 0;
    /**
     * Only the first call registers the receiver, using its callback. Later calls replace
     * callbacks only when given a non-null one, so passing null keeps the current callbacks.
     */
    public static BleReceiver getInstance(Context context, Callbacks callback)
    {
        if (instance == null)
        {
            instance = new BleReceiver(callback);

            LocalBroadcastManager.getInstance(context.getApplicationContext()).unregisterReceiver(instance);

            // CHARACTER_READ_RESULT and CHARACTER_WRITE_RESULT are registered, but onReceive has
            // no branch for them, so they arrive and nothing happens.
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("dk.dradavik.epicare.free.SCAN_RESULT");
            intentFilter.addAction("dk.dradavik.epicare.free.CHARACTER_READ_RESULT");
            intentFilter.addAction("dk.dradavik.epicare.free.CHARACTER_WRITE_RESULT");
            intentFilter.addAction("dk.dradavik.epicare.free.CONNECTION_STATE");
            intentFilter.addAction("dk.dradavik.epicare.free.ALARM_STATE");
            intentFilter.addAction("dk.dradavik.epicare.free.CHARGER_CONNECTION_STATE");
            intentFilter.addAction("dk.dradavik.epicare.free.BATTERY_LEVEL");
            intentFilter.addAction("dk.dradavik.epicare.free.UPDATE_STATUS");
            intentFilter.addAction("dk.dradavik.epicare.free.UPDATE_PROGRESS");
            intentFilter.addAction("dk.dradavik.epicare.free.VERSION_AND_ERRORS");
            intentFilter.addAction("dk.dradavik.epicare.free.DESCRIPTOR_SUBSCRIBED");
            LocalBroadcastManager.getInstance(context.getApplicationContext()).registerReceiver(instance, intentFilter);
        }
        else if (callback != null)
        {
            instance.callbacks = callback;
        }
            return instance;
    }


    /**
     * Leaves the receiver registered, so re-broadcasts keep going out with no callbacks made.
     */
    public static void clearCallback()
    {
        if (instance != null)
        {
            instance.callbacks = null;
        }
    }



    private BleReceiver (Callbacks callbacks)
    {
        this.callbacks = callbacks;
    }

    @Override
    public final void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        if (action.equalsIgnoreCase("dk.dradavik.epicare.free.SCAN_RESULT"))
        {
            deviceAddresses = intent.getStringArrayListExtra("device_address");
            deviceRssis = intent.getIntegerArrayListExtra("device_rssi");

            if (devices == null)
            {
                devices = new LinkedHashMap<String, Integer>();
            }
            else
            {
                devices.clear();
            }

            // Orders the devices by signal strength, strongest first
            while (deviceAddresses.size() > 1)
            {
                // This is a selection step: it picks the highest RSSI, moves it into the map and
                // removes it from both lists. Because the comparison is strict, ties go to the
                // earlier index. For example, A=-70, B=-50 and C=-60 yield B, C, A. A repeated
                // address keeps its first position in the map but takes the later value.
                int strongest = 0;
                for (int ii = 1; ii < deviceRssis.size(); ii++)
                {
                    if (deviceRssis.get(ii) > deviceRssis.get(strongest))
                    {
                        strongest = ii;
                    }
                }
                devices.put(deviceAddresses.get(strongest), deviceRssis.get(strongest));
                deviceAddresses.remove(strongest);
                deviceRssis.remove(strongest);
            }

            // The loop stops with one entry left, and this line adds that last, weakest device.
            if (!deviceAddresses.isEmpty())
            {
                devices.put(deviceAddresses.get(0), deviceRssis.get(0));
            }

            if (callbacks != null)
            {
                callbacks.deviceAddresses(devices);
            }
        }
        else if (action.equalsIgnoreCase("dk.dradavik.epicare.free.ALARM_STATE"))
        {
            // When alarm_state is missing, it counts as active.
            boolean alarmActive = intent.getBooleanExtra("alarm_state", true);
            boolean resetDelay = intent.getBooleanExtra("reset_delay", false);

            // Take active, then inactive, inactive, inactive: the delay goes 3, 2, 1, 0, and it
            // then stays at 0.
            if (alarmActive)
            {
                alarmResetDelay = 3;
            }
            else if (alarmResetDelay > 0)
            {
                alarmResetDelay--;
            }

            // This check runs after the countdown, so it overrides it; an active alarm with
            // reset_delay set gives 1, not 3.
            if (resetDelay)
            {
                alarmResetDelay = 1;
            }

            if (callbacks != null)
            {
                // The callback reads the extra named by the action string and falls back to
                // alarm_state, while the re-broadcast always sends alarm_state.
                callbacks.alarmState(intent.getBooleanExtra("dk.dradavik.epicare.free.ALARM_STATE", alarmActive), alarmResetDelay);
            }
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("dk.dradavik.epicare.free.BLE_ALARM_STATE");
            broadcastIntent.putExtra("alarm_state", alarmActive);
            broadcastIntent.putExtra("reset_delay", alarmResetDelay);
            LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(broadcastIntent);
        }
        else if (action.equalsIgnoreCase("dk.dradavik.epicare.free.CONNECTION_STATE"))
        {
            // A missing state counts as disconnected, which also zeroes the alarm delay.
            int connectionState = intent.getIntExtra("device_connection_state", BluetoothProfile.STATE_DISCONNECTED);
            String address = intent.getStringExtra("device_address");
            boolean isNewDevice = intent.getBooleanExtra("device_new", true);

            if (connectionState == BluetoothProfile.STATE_DISCONNECTED)
            {
                alarmResetDelay = 0;
            }

            if (callbacks != null)
            {
                callbacks.connectionState(address, connectionState);
            }

            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("dk.dradavik.epicare.free.BLE_CONNECTION_STATE");
            // The int state becomes a boolean that is true only for STATE_CONNECTED, so connecting
            // and disconnecting both go out as false.
            broadcastIntent.putExtra("device_connection_state", connectionState == BluetoothProfile.STATE_CONNECTED);
            broadcastIntent.putExtra("device_address", address);
            broadcastIntent.putExtra("device_new", isNewDevice);
            // Passed through unchanged, defaulting to true when absent.
            broadcastIntent.putExtra("send_sms", intent.getBooleanExtra("send_sms", true));
            LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(broadcastIntent);
        }
        else if (action.equalsIgnoreCase("dk.dradavik.epicare.free.CHARGER_CONNECTION_STATE"))
        {
            boolean chargingSensorOnCharger = intent.getBooleanExtra("device_charger_connection_state", false);
            if (callbacks != null)
            {
                callbacks.chargingState(chargingSensorOnCharger);
            }
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("dk.dradavik.epicare.free.BLE_CHARGING_STATE");
            broadcastIntent.putExtra("device_charger_connection_state", chargingSensorOnCharger);
            LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(broadcastIntent);
        }
        else if (action.equalsIgnoreCase("dk.dradavik.epicare.free.BATTERY_LEVEL"))
        {
            // A missing level is reported as 0.
            int batteryLevel = intent.getIntExtra("device_battery_level", 0);
            if (callbacks != null)
            {
                callbacks.batteryLevel (batteryLevel);
            }
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("dk.dradavik.epicare.free.BLE_BATTERY_LEVEL");
            broadcastIntent.putExtra("device_battery_level", batteryLevel);
            LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(broadcastIntent);
        }
        else if (action.equalsIgnoreCase("dk.dradavik.epicare.free.UPDATE_STATUS"))
        {
            int updateStatus = intent.getIntExtra("update_status", 2);
        }
        else if (action.equalsIgnoreCase("dk.dradavik.epicare.free.UPDATE_PROGRESS"))
        {
            int updateProgress = intent.getIntExtra("update_progress", 0);
        }
        else if (action.equalsIgnoreCase("dk.dradavik.epicare.free.VERSION_AND_ERRORS"))
        {
            int firmwareVersion = intent.getIntExtra("version", 0);
            long errorCode = intent.getLongExtra("error_code", 0);

            if (callbacks != null)
            {
                callbacks.version(firmwareVersion);

                // Any nonzero code is reported to the callback as just true; the full code goes
                // out only in the re-broadcast.
                if (errorCode != 0)
                {
                    callbacks.error(true);
                }
                else
                {
                    callbacks.error(false);
                }
            }

            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("dk.dradavik.epicare.free.BLE_VERSION_AND_ERRORS");
            broadcastIntent.putExtra("version", firmwareVersion);
            broadcastIntent.putExtra("error_code", errorCode);
            LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(broadcastIntent);
        }
        else if (action.equalsIgnoreCase("dk.dradavik.epicare.free.DESCRIPTOR_SUBSCRIBED"))
        {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("dk.dradavik.epicare.free.BLE_DESCRIPTOR_SUBSCRIBED");
            // The name is forwarded as it arrives, null included.
            broadcastIntent.putExtra("descriptor_name", intent.getStringExtra("descriptor_name"));
            LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(broadcastIntent);
        }
    }
}
