package dk.dradavik.epicare.mobile2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

/**
 * Small helper class to watch for and restart services that fail.
 */

public class ServiceControlReceiver extends BroadcastReceiver {
    private static Boolean debugEnabled = false;

    private static int safety = 0;
    private static int lastHour = 0;
    /**
     * Static, so it lasts only as long as the process. It is true from a restart made here until
     * the service is seen running 120 s after that start.
     */
    private static boolean service_restarted = false;


    @Override
    public void onReceive(Context context, Intent intent) {
        runtests(context, PreferencesSingleton.retrieve_service_enabled_state(context));
    }


    /**
     * Watchdog for the sensor services, called with whether they should run. When they should and
     * BluetoothLeService is not listed running, it restarts them at most once per 30 s of
     * elapsedRealtime. Otherwise it logs the postponement.
     */
    static public void runtests(Context context, boolean serviceShouldRun) {
        if(serviceShouldRun == true) {

            // get the current time and then check if service is running
            long osTimeNow =  SystemClock.elapsedRealtime();

            if (debugEnabled) {
            }

            ServiceTools mServiceTools = new ServiceTools(context);

            // if service has been stopped - restart immediately.
            // If not running - first check if it has been done recently
            if (!mServiceTools.bleServiceAlreadyRunning()) {


                if (debugEnabled) {
                }


                // process of restarting is initiated - check if is was started above X seconds ago
                long lastStartTime = PreferencesSingleton.retrieve_last_start_attempt(context);

                // reset the last start time, if rebooted recently (time then counted as zero)
                if (lastStartTime > osTimeNow) { lastStartTime = 0; }

                // to refrain process from restarting too often - a little time (30 sec)
                // has to have passed since last time it was started
                if (((lastStartTime + 30000) < osTimeNow) || (lastStartTime == 0)) {

                    if (debugEnabled) {
                    }

                    // store current time for comparison when we get to start the service
                    PreferencesSingleton.store_last_start_attempt(context, osTimeNow);
                    service_restarted = true;

                    // none of them are running - start the services..
                    mServiceTools.startService();

                    if (debugEnabled) {
                    }
                } else {

                    new EventLogging(context).create_log_entry("Restart postponed", null);

                    if (debugEnabled) {
                    }

                }

            } else {

                // bluetooth connection is running - so reset and continue
                if (service_restarted == true) {
                    // service was restarted by us - check that is it ok
                    long lastStartTime = PreferencesSingleton.retrieve_last_start_attempt(context);

                    // 0 means no attempt is recorded, so there is nothing to confirm.
                    if (lastStartTime != 0) {
                        // Example: started at 1,000,000 ms. Once uptime passes 1,120,000 with the
                        // service running, the restart counts as successful.
                        if ((lastStartTime + 120000) < osTimeNow) {

                            if (debugEnabled) {
                            }

                            // it has been done successfully - we clear and continue with normal
                            // activity
                            PreferencesSingleton.store_last_start_attempt(context, 0);
                            service_restarted = false;

                            // stored start time lies in the future - reset it
                        } else if (lastStartTime > osTimeNow) {
                            PreferencesSingleton.store_last_start_attempt(context, 0);
                            service_restarted = false;
                        }
                    } else {
                        service_restarted = false;
                    }
                }

                if (debugEnabled) {
                }
            }
        } else {
            if (debugEnabled) {
            }

        }

    }


}
