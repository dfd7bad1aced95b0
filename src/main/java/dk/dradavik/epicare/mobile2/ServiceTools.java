/*
 * Starts and stops the BLE service (through BleServiceController) and SensorActionService. Each
 * service's running state is checked by scanning ActivityManager's running services for its fully
 * qualified class name. Stopping blocks the calling thread while it polls, and starting launches
 * only the services not already running. The synchronized methods serialize calls only on the same
 * ServiceTools instance.
 */
package dk.dradavik.epicare.mobile2;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;

import dk.dradavik.epicare.dcblelibrary.BleServiceController;

public final class ServiceTools {

    private Context mContext;
    public ServiceTools (Context context)
    {
        mContext = context;
    }

    /**
     * Sends a stop and sleeps 100 ms, up to 10 times per service, until that service is no longer
     * listed. This can block for about 1 s per service, and a service still running after 10 tries
     * is left running. The log entry is written in every case.
     */
    public synchronized void stopService()
    {
        final int MAX_NO_OF_ITERATIONS = 10;
        final int TIME_BETWEEN_ITERATIONS_MS = 100;
        for (int cnt = 0; actionServiceAlreadyRunning() && (cnt < MAX_NO_OF_ITERATIONS); cnt++) {
            Intent actionIntent = new Intent(mContext, SensorActionService.class);
            mContext.stopService(actionIntent);
            try {
                Thread.sleep(TIME_BETWEEN_ITERATIONS_MS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        for (int cnt = 0; bleServiceAlreadyRunning() && (cnt < MAX_NO_OF_ITERATIONS); cnt++) {
            BleServiceController.stopService(mContext);
            try {
                Thread.sleep(TIME_BETWEEN_ITERATIONS_MS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        EventLogging eventLog = new EventLogging(mContext);
        eventLog.create_log_entry(eventLog.mContext.getString(R.string.log_service_stop), null);
    }


    /**
     * Starts whichever of the two services is not running. logged makes sure only one start entry
     * is written even when both are started.
     */
    public synchronized void startService()
    {
        boolean logged = false;
        // Create instance of the event logging class
        EventLogging eventLog = new EventLogging(mContext);

        if (!bleServiceAlreadyRunning()) {
            BleServiceController.startService(mContext);
            eventLog.logServiceStart();
            logged = true;
        }

        if (!actionServiceAlreadyRunning()) {
            Intent actionIntent = new Intent(mContext, SensorActionService.class);
            mContext.startService(actionIntent);
            if (!logged) {
                eventLog.logServiceStart();
            }
        }
    }

    /**
     * Matches by exact class name, so renaming or moving the service class makes this always
     * return false.
     */
    public boolean bleServiceAlreadyRunning() {
        ActivityManager manager = (ActivityManager)mContext.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if ("dk.dradavik.epicare.dcblelibrary.BluetoothLeService".equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    private boolean actionServiceAlreadyRunning() {
        ActivityManager manager = (ActivityManager)mContext.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if ("dk.dradavik.epicare.mobile2.SensorActionService".equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

}
