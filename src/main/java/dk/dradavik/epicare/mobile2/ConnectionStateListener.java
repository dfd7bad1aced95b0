package dk.dradavik.epicare.mobile2;

import android.content.Context;
import android.content.Intent;
import android.os.CountDownTimer;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.CellInfo;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.text.format.Time;

import java.util.List;

/**
 * Listens for GSM related state changes.
 *
 * It shows an error if there is no service - but waits 60000 ms before doing so,
 * logs the SIM problem and closes the log entry when service comes back.
 */
public final class ConnectionStateListener extends PhoneStateListener {
    private static final class NETWORK_TYPE_TEST_STATE {
        public static final int NETWORK_TYPE_NOT_DETERMINED = 1;
        public static final int NETWORK_TYPE_KNOWN = 2;
        public static final int NETWORK_TYPE_LOST = 3;
    }

    static long lastSignalStrengthTime;
    // start with being connected
    static boolean connected = true;

    private final class gsmNetInfo {
        public long     lastSignalUpdate;       // last time a signal strength update was done
        public long     systemDisconnectTime;   // the time we are "disconnecting" in system timestamp format
        public long     disConnectTime;         // timestamp of when we last lost connection
        public boolean  connected;              // if connected or not
        public boolean  disconnectNotified;     // whether we have notified error...
        public int      signalStrength;         // signal strength
        public long     logBadConnectTimeStart; // the point in time where we started getting "bad" gsm signal (<= 1)
        public long     lastBadConnectTime;     // last time we had a bad connection
        public long     systemBadConnectTime;   // the time we first started getting "bad" gsm signal (<= 1)
        public boolean  badConnNotified;        // whether we have notified about bad GSM signal
        public int networkTestState;            // state of the network type test
        public long logNetUnknownTime;
        public long systemNetUnknownTime;
        public gsmNetInfo() {
            // All false/zero/etc...
            lastSignalUpdate = 0;
            systemDisconnectTime = 0;
            disConnectTime = 0;
            connected = true;
            disconnectNotified = false;
            signalStrength = 0;
            logBadConnectTimeStart = 0;
            lastBadConnectTime = -(60 * 60 * 1000); // starting point is one hour back
            systemBadConnectTime = 0;
            badConnNotified = false;
            networkTestState = NETWORK_TYPE_TEST_STATE.NETWORK_TYPE_NOT_DETERMINED;
            logNetUnknownTime = 0;
            systemNetUnknownTime = 0;
        }
    }

    gsmNetInfo netInfo = new gsmNetInfo();

    Context context;

    public ConnectionStateListener(Context mCon, EventLogging event) {
        super();
        context = mCon;

        eventLogging = event;
    }
    CountDownTimer disConnectTimer = null;

    private EventLogging eventLogging;

    @Override
    public final void onServiceStateChanged(ServiceState state) {
        // Any state other than STATE_IN_SERVICE counts as a loss of service, including
        // emergency-only and radio off.
        if(state.getState() != ServiceState.STATE_IN_SERVICE) {
            // log the disconnect as a developer event
            eventLogging.logDevString("DEV: GSM Disconnected");
            // Only the change from connected starts the timer. Further no-service states while
            // disconnected leave it running, so the minute counts from the first loss.
            if (connected) {
                if(disConnectTimer != null) {
                    disConnectTimer.cancel();
                }

                // Start a timer that will run for one minute. if we have not received connected state in this time we assume that there is no connection.
                disConnectTimer = new CountDownTimer(60000, 1000) {
                    public void onTick(long millisUntilFinished) {
                    }

                    // No service for a full minute: report the SIM error
                    public void onFinish() {
                        NotificationInfo.getInstance(context).Update_notification_status(5, true);

                        Intent outIntent = new Intent();
                        outIntent.setAction("dk.dradavik.epicare.mobile2.SIM_ERROR");
                        outIntent.putExtra("sim_error_extra", true);
                        LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(outIntent);

                        // log this event (whenever we are disconnected from SIM)
                        EventLogging logging = eventLogging;
                        long currentTimeMillis = System.currentTimeMillis();
                        Time time = new Time();
                        // If the clock reports 0, setToNow is used for the log timestamp instead.
                        if (currentTimeMillis != 0) {
                            time.set(currentTimeMillis);
                        } else {
                            time.setToNow();
                        }
                        LogDBFrontend frontend = new LogDBFrontend(logging.mContext);
                        logging.mLast_disconnect_log_no = logging.mLast_create_log_no;
                        // The new entry number is kept so that the entry can be given an end time
                        // when service returns.
                        logging.mLast_disconnect_log_no = frontend.createEntry(PreferencesSingleton.retrieve_bluetooth_adr(logging.mContext),
                                logging.mContext.getString(R.string.log_sim_problem), null, time.format2445(), null);

                        // Null after expiry marks that the minute passed and a log entry is open.
                        // On return of service, this makes the code close that entry instead of
                        // cancelling a timer.
                        disConnectTimer = null;
                    }
                };
                disConnectTimer.start();
            }
            connected = false;
        }
        else
        {
            // A timer that is still running means service came back within the minute. Cancelling
            // it means no error is shown and nothing is logged.
            if(!connected) {
                if(disConnectTimer != null) {// try to stop this timer if currently enabled...
                    disConnectTimer.cancel();
                } else {
                    // close the open disconnect log entry
                    if (eventLogging.mLast_disconnect_log_no > 0) {
                        eventLogging.edit_log_end_time(eventLogging.mLast_disconnect_log_no);
                        eventLogging.mLast_disconnect_log_no = -1;
                    }
                }
            }
            connected = true;

            // Every in-service update clears status 5 and broadcasts false, even when already
            // connected.
            NotificationInfo.getInstance(context).Update_notification_status(5, false);

            Intent outIntent = new Intent();
            outIntent.setAction("dk.dradavik.epicare.mobile2.SIM_ERROR");
            outIntent.putExtra("sim_error_extra", false);
            LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(outIntent);
        }


        super.onServiceStateChanged(state);
    }

    @Override
    public final void onSignalStrengthsChanged(SignalStrength signalStrength) {

        // Records the elapsed realtime of the latest signal-strength callback. This is static and
        // shared by all instances.
        lastSignalStrengthTime = SystemClock.elapsedRealtime();

        if(signalStrength.isGsm())
            signalStrength.getGsmSignalStrength();

        super.onSignalStrengthsChanged(signalStrength);
    }

    // List of latest cell info ....
    @Override
    public final void onCellInfoChanged (List<CellInfo> cellInfo) {
        super.onCellInfoChanged(cellInfo);
    }


}
