/*
 * Starts or stops BluetoothLeService. Before doing so, it records in the private ble_service_prefs
 * file whether a stop was requested: true when stopping, false when starting.
 */
package dk.dradavik.epicare.dcblelibrary;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public final class BleServiceController
{
    public static void stopService(Context context)
    {
        SharedPreferences.Editor editor = context.getSharedPreferences("ble_service_prefs", Context.MODE_PRIVATE).edit();
        editor.putBoolean("dk.dradavik.epicare.dcblelibrary.STOP_SERVICE", true);
        // commit writes synchronously, so the flag is stored before the service is asked to start
        // or stop.
        editor.commit();
        Intent intent = new Intent(context, BluetoothLeService.class);
        context.stopService(intent);
    }

    public static void startService(Context context)
    {
        SharedPreferences.Editor editor = context.getSharedPreferences("ble_service_prefs", Context.MODE_PRIVATE).edit();
        editor.putBoolean("dk.dradavik.epicare.dcblelibrary.STOP_SERVICE", false);
        editor.commit();
        Intent intent = new Intent(context, BluetoothLeService.class);
        context.startService(intent);
    }
}
