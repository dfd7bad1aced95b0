/*
 * Runs the main screen. It shows the paired sensor's connection, charge and alarm state as a tint
 * on the sensor icon and in two status texts, and it opens the alarm, event log, settings, about
 * and scan screens. BleReceiver calls the Callbacks methods for connection, battery, charging,
 * alarm and error; each stores what it learns in fields and then redraws through updateSensorIcon
 * and setSensorImage. Each onResume starts the service when it is enabled, asks for a
 * connection-state check, and walks a chain of setup alerts showing at most one. It then posts a
 * runnable that rechecks NotificationInfo and the night theme every second until onPause removes
 * it. Child screens are started with request codes, and onActivityResult uses those codes to
 * decide whether to recreate the activity or record a scan result.
 */
package dk.dradavik.epicare.mobile2;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.UiModeManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.text.InputType;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;

import dk.dradavik.epicare.dcblelibrary.BleReceiver;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * "Main" activity of EpiCare.
 */
public class EpiCareFreeActivity extends AppCompatActivity implements BleReceiver.Callbacks {
    /**
     * Set to this activity in onCreate. Most callbacks and listeners use it as the Context for
     * preferences, dialogs and intents, so they rely on onCreate having run first.
     */
    Context context;
    /**
     * Fetched again on every onResume through BleReceiver.getInstance, with this activity as the
     * callback target.
     */
    BleReceiver bleReceiver;
    private ImageView sensorOnTop;
    /**
     * Set to true when the user declines pairing or cancels the Bluetooth enable request. While it
     * is true, onResume stops offering to pair a sensor. Nothing in this class sets it back, so it
     * lasts for the life of this activity instance.
     */
    private boolean ignoreLackofSensor = false;
    /**
     * Holds the pairing alert or the one-sensor alert. Scan and Bluetooth-enable results dismiss
     * it, and ensureDialogIsClosed dismisses it and clears the reference.
     */
    private AlertDialog dlgAlert = null;
    /**
     * Turns sensor voltage into a battery state. batteryLevel and chargingState rebuild it if it
     * is ever null, and setSensorImage reads its act_state and mPercentageIndex to pick the
     * battery picture.
     */
    private BatteryStatus mBatteryStatus = new BatteryStatus();
    /**
     * sensorIsConnected decides what setSensorImage draws, and sensorVoltageIsKnown decides
     * whether a battery picture can be shown. The per-second runnable clears all three flags
     * together when NotificationInfo reports no connection.
     */
    private Boolean sensorIsConnected = false;
    private Boolean sensorVoltageIsKnown = false;
    private Boolean sensorCharging = false;
    /**
     * Last value reported by alarmState. While it is true, most colour choices in this class are
     * forced to red (4).
     */
    private Boolean alarmActive = false;
    private static int color = 1;
    LocalBroadcastManager mLocalBroadcastManager = null;
    IntentFilter mFilter = new IntentFilter();
    /**
     * Indeterminate progress dialog shown just before the scan screen opens. onResume and
     * onDestroy dismiss it.
     */
    ProgressDialog mBluetoothStartingDialog = null;
    /**
     * Only cancelled or cleared in this class: cancelled before the scan screen opens, and
     * cancelled and cleared on connection.
     */
    CountDownTimer connectionAlertTimer = null;
    /**
     * Static, so every instance of this activity shares it and it survives recreate(). A non-zero
     * value keeps the icon red, the same as an active alarm.
     */
    static int resetAlarmDelay = 0;

    static {
        // Runs once when the class loads and makes the day theme the app-wide default. onCreate
        // and the update runnable then set a local night mode per activity.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
    }

    /**
     * Callback with the addresses BleReceiver has seen. Each entry that matches the stored
     * address, compared without case, triggers a CONNECT broadcast carrying the stored address.
     * Keys that differ only in case would each send one broadcast.
     */
    @Override
    public void deviceAddresses(LinkedHashMap<String, Integer> devices) {
    /* Automatically connect to the last known address */
        String currentAddress = PreferencesSingleton.retrieve_bluetooth_adr(this);
        for (Map.Entry<String, Integer> entry : devices.entrySet()) {
            if (currentAddress.equalsIgnoreCase(entry.getKey())) {
                Intent intent = new Intent("dk.dradavik.epicare.dcblelibrary.CONNECT");
                intent.putExtra("dk.dradavik.epicare.dcblelibrary.ADDRESS_EXTRA", currentAddress);
                sendBroadcast(intent);
            }
        }
        // The flag is consumed here: it is reset before the scan opens, so one callback opens one
        // scan. The steps are the same progress-then-scan path as the pairing dialog, using
        // request code 127.
        if (enterScanActivity == true) {
            enterScanActivity = false;
            mBluetoothStartingDialog = new ProgressDialog(this);
            mBluetoothStartingDialog.setIndeterminate(true);
            mBluetoothStartingDialog.setTitle(getResources().getString(R.string.bt_turning_on));
            mBluetoothStartingDialog.setMessage(getResources().getString(R.string.please_wait));
            mBluetoothStartingDialog.show();

            /* Ensure we do not end the scan unexpectedly */
            if (connectionAlertTimer != null) {
                connectionAlertTimer.cancel();
            }

            Intent intent = new Intent(EpiCareFreeActivity.this, ScanActivity.class);
            startActivityForResult(intent, 127);
        }
    }

    /**
     * Stores the cancel delay in the static field so that later colour choices also see it. The
     * icon is green only when no alarm is active and the delay is zero. For example, active=false
     * with a delay of 5 still gives red until a later callback reports 0.
     */
    @Override
    public void alarmState(boolean active, int timeBeforeAlarmMayBeCanceled) {
        resetAlarmDelay = timeBeforeAlarmMayBeCanceled;
        int nColor;
        if (!active && timeBeforeAlarmMayBeCanceled == 0) {
            nColor = 1;     // Green
        } else {
            nColor = 4;     // Red
        }
        alarmActive = active;
        updateSensorIcon(nColor);
        setSensorImage();
    }

    /**
     * Stores the reported address whenever it differs from the saved one, so a later
     * deviceAddresses callback reconnects to it. Only STATE_CONNECTED sets the flag, picks the
     * colour and stops the connection alert timer. Any other state only redraws; the per-second
     * runnable is what clears sensorIsConnected.
     */
    @Override
    public void connectionState(String address, int state) {
        if (!PreferencesSingleton.retrieve_bluetooth_adr(this).equalsIgnoreCase(address)) {
            PreferencesSingleton.store_bluetooth_adr(address, this);
        }
        if (state == BluetoothProfile.STATE_CONNECTED) {
            sensorIsConnected = true;
            int nColor;
            if (!alarmActive && resetAlarmDelay == 0) {
                nColor = 1;     // Green
            } else {
                nColor = 4;     // Red
            }
            updateSensorIcon(nColor);
            if (connectionAlertTimer != null) {
                connectionAlertTimer.cancel();
                connectionAlertTimer = null;
            }
        }
        setSensorImage();
    }

    /**
     * Divides the raw level by 50 to get volts, so 185 becomes 3.7. When update_state returns true
     * the icon goes yellow; otherwise it is green, or yellow if the phone's battery is low. An
     * alarm, a pending cancel delay or a major sensor error turns either case red. A battery
     * report also shows the link is up, so both connection flags are set before redrawing.
     */
    @Override
    public void batteryLevel(int batteryLevel) {
        double voltage = batteryLevel / 50.0;
        int nColor;
        int phone_batt_color = 1; // Green
        if (NotificationInfo.getInstance(this).mPhoneLowBattery) {
            phone_batt_color = 2; // Yellow
        }
        if (mBatteryStatus == null) {
            mBatteryStatus = new BatteryStatus();
        }
        if (mBatteryStatus.update_state(voltage)) {
            nColor = 2; // Yellow
            updateSensorIcon(alarmActive || resetAlarmDelay != 0 ||
                    NotificationInfo.getInstance(this).mMajorSensorError ? 4 : nColor);
        } else {
            updateSensorIcon(alarmActive || resetAlarmDelay != 0 ||
                    NotificationInfo.getInstance(this).mMajorSensorError ? 4 : phone_batt_color);
        }
        sensorIsConnected = true;
        sensorVoltageIsKnown = true;
        setSensorImage();
    }

    /**
     * Copies the flag into BatteryStatus as well as into the field. Only the charging case
     * recolours the icon: green, unless an alarm or a delay makes it red. When charging stops, the
     * colour is left for the next callback or runnable tick.
     */
    @Override
    public void chargingState(boolean charging) {
        sensorCharging = charging;
        if (mBatteryStatus == null) {
            mBatteryStatus = new BatteryStatus();
        }
        mBatteryStatus.mCharging = charging;
        sensorIsConnected = true;
        if (sensorCharging) {
            int nColor = 1; //Green
            updateSensorIcon(alarmActive || resetAlarmDelay != 0 ? 4 : nColor);
        }
        setSensorImage();
    }

    /**
     * Stores the sensor's major version through the context field, which onCreate sets.
     */
    @Override
    public void version(int major) {
        PreferencesSingleton.store_sensor_version(major, context);
    }

    /**
     * Red while an error is active and green when it clears. updateSensorIcon can still turn green
     * into yellow for a GPS error, or into red for a SIM error. Unlike the other callbacks, this
     * one does not check alarmActive or resetAlarmDelay.
     */
    @Override
    public void error(boolean active) {
        if (active) {
            updateSensorIcon(4);
        } else {
            updateSensorIcon(1);
        }
        setSensorImage();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppInFocusService.setViewToFullscreen(this);
        context = this;
        super.onCreate(savedInstanceState);

        /* Set theme based on NightWatch */
        if (null == savedInstanceState) {
            // Runs only on a fresh start. After recreate(), savedInstanceState is non-null and the
            // local night mode is not reset here.
            NightWatch nightWatch = new NightWatch(context);

            if (nightWatch.isNightWatchActive()) {
                getDelegate().setLocalNightMode(AppCompatDelegate.MODE_NIGHT_YES);
            } else {
                getDelegate().setLocalNightMode(AppCompatDelegate.MODE_NIGHT_NO);
            }
        }
        Fabric.with(this, new Crashlytics());
        setContentView(R.layout.activity_main);
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);
        // updateSensorIcon tints this view, so it must be looked up here before any callback or
        // onResume recolours it.
        sensorOnTop = (ImageView) findViewById(R.id.imageViewOfSensorOnTop);

        /* Detect if battery saver has gotten in the way during the last bootup */
        long last_activity_time = PreferencesSingleton.retrieve_last_activity_time(context);
        long now = System.currentTimeMillis();
        // If the last recorded activity time is more than 300000 ms (five minutes) old while the
        // service is enabled, a battery saver is assumed to have stopped the app. A gap of 400000
        // ms sets the flag and a gap of 200000 ms clears it. A stored 0 always clears it. onResume
        // shows the warning once and then clears the flag.
        if (((now - last_activity_time) > 300000l) && (last_activity_time != 0l) && PreferencesSingleton.retrieve_service_enabled_state(context)) {
            PreferencesSingleton.store_batt_saver_detected(context, true);
        } else {
            PreferencesSingleton.store_batt_saver_detected(context, false);
        }

        /* Define relevant menuactions  */
        RelativeLayout alarmButton = (RelativeLayout) findViewById(R.id.main_area_alarm);
        // Request codes used here are 124 for alarm settings, 125 for the event log, 126 for
        // settings and 129 for about. onActivityResult only acts on 124 and 126.
        alarmButton.setOnClickListener(alarmClickListener);
        RelativeLayout eventsButton = (RelativeLayout) findViewById(R.id.main_area_events);
        eventsButton.setOnClickListener(eventClickListener);
        RelativeLayout settingsButton = (RelativeLayout) findViewById(R.id.main_area_settings);
        settingsButton.setOnClickListener(settingsClickListener);
        RelativeLayout aboutButton = (RelativeLayout) findViewById(R.id.main_area_about);
        aboutButton.setOnClickListener(aboutClickListener);

        /* Set app focus button to be SOS button */
        ImageView main_image_about = (ImageView) findViewById(R.id.main_button_about);
        TextView main_text_about = (TextView) findViewById(R.id.main_text_about);
        // With app focus enabled, the about button is drawn as a red-tinted SOS button with its
        // own label. It still opens the About screen through aboutClickListener.
        if (AppInFocusService.getAppFocusEnabled(context)) {
            main_image_about.setImageResource(R.drawable.ic_ring_volume_white_48px);
            main_image_about.setColorFilter(getResources().getColor(R.color.sensor_red), PorterDuff.Mode.MULTIPLY);
            main_text_about.setText(context.getString(R.string.about_sos_button));
        } else {
            main_image_about.setImageResource(R.drawable.ic_help_white_48dp);
            main_image_about.clearColorFilter();
            main_text_about.setText(context.getString(R.string.main_menu_about));
        }

        ImageView connectButton = (ImageView) findViewById(R.id.imageViewOfSensor);
        // A long press on the sensor image opens the context menu built in onCreateContextMenu.
        registerForContextMenu(connectButton);

        /* Hidden button, used to enter the adaptation page */
        ImageView hiddenButton = (ImageView) findViewById(R.id.imageViewOfPhone);
        hiddenButton.setOnLongClickListener(hiddenClickListener);

        /* Request permissions if location access is not yet granted */
        if ((ContextCompat.checkSelfPermission(EpiCareFreeActivity.this,
                Manifest.permission.ACCESS_COARSE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED) ||
                (ContextCompat.checkSelfPermission(EpiCareFreeActivity.this,
                Manifest.permission.ACCESS_FINE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED)) {
            // The request only runs when either location permission is missing, but it then asks
            // for the whole list at once. If both location permissions are already granted, none
            // of the other permissions are requested here.
            ActivityCompat.requestPermissions(EpiCareFreeActivity.this, new String[]{
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.BLUETOOTH,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.READ_CALL_LOG,
                    Manifest.permission.READ_CONTACTS,
                    Manifest.permission.CALL_PHONE,
                    Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.SEND_SMS
            }, 0);
        }
        try {
            // Asks the system to exempt this package from battery optimisation on every onCreate,
            // including each recreate(). Any exception from startActivity, such as no activity
            // handling the action, is printed and ignored.
            Intent whitelistIntent = new Intent ("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS");
            whitelistIntent.setData(Uri.parse("package:dk.dradavik.epicare.mobile2"));
            startActivity(whitelistIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /* Main button callbacks */
    private View.OnClickListener alarmClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Returns with code 124, which makes onActivityResult recreate the activity whatever
            // the result.
            Intent myIntent = new Intent(context, PreferencesAlarmActivity.class);
            startActivityForResult(myIntent, 124);
        }
    };

    private View.OnClickListener eventClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Code 125 has no branch in onActivityResult, so coming back from the log changes
            // nothing here.
            Intent myIntent = new Intent(view.getContext(), LogActivity.class);
            startActivityForResult(myIntent, 125);
        }
    };

    private View.OnClickListener settingsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Coming back with code 126 and RESULT_OK recreates the activity, so onCreate reads
            // the preferences it uses again.
            Intent myIntent = new Intent(view.getContext(), PreferencesServiceActivity.class);
            startActivityForResult(myIntent, 126);
        }
    };

    private View.OnClickListener aboutClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Code 129 has no branch in onActivityResult.
            Intent intent = new Intent(view.getContext(), About.class);
            startActivityForResult(intent, 129);
        }
    };

    /* Dialog button callbacks - "anotherDialog" is when user answers "ok" to scanning for sensors. */
    DialogInterface.OnClickListener anotherDialogClickListener =
            new DialogInterface.OnClickListener() {
                // Only the positive button of the one-sensor alert uses this listener. It shows
                // the progress dialog, cancels the connection alert timer and opens the scan with
                // code 127.
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (DialogInterface.BUTTON_POSITIVE == which) {
                        mBluetoothStartingDialog = new ProgressDialog(EpiCareFreeActivity.this);
                        mBluetoothStartingDialog.setIndeterminate(true);
                        mBluetoothStartingDialog.setTitle(getResources().getString(R.string.bt_turning_on));
                        mBluetoothStartingDialog.setMessage(getResources().getString(R.string.please_wait));
                        mBluetoothStartingDialog.show();

                        /* Ensure we do not end the scan unexpectedly */
                        if (connectionAlertTimer != null) {
                            connectionAlertTimer.cancel();
                        }
                        Intent intent = new Intent(EpiCareFreeActivity.this, ScanActivity.class);
                        startActivityForResult(intent, 127);
                    }
                }
            };
    private View.OnLongClickListener hiddenClickListener = new View.OnLongClickListener() {
        // Shows a pin prompt with a phone-style keypad. Only an exact match of the hard-coded pin
        // opens the adaptation screen, started with code 124 so that coming back recreates this
        // activity. Any other entry, or cancel, closes the prompt silently. Returning false leaves
        // the long press unconsumed.
        public boolean onLongClick(View view) {
            /* Hidden action for adjusting adaptation-specific variables - asks for a pin code */
            AlertDialog.Builder alert = new AlertDialog.Builder(context);

            alert.setTitle(getString(R.string.pref_enter_pin_title));

            final EditText text = new EditText(context);
            text.setInputType(InputType.TYPE_CLASS_PHONE);
            alert.setView(text);

            alert.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    String pin = text.getText().toString();
                    if (pin.equals("0000")) {
                        Intent myIntent = new Intent(context, Telecare24Adaptation.class);
                        startActivityForResult(myIntent, 124);
                    }
                }
            });

            alert.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Canceled.
                }
            });
            alert.show();
            return false;
        }
    };
    /**
     * When true, the next deviceAddresses callback opens the scan screen and clears the flag.
     */
    boolean enterScanActivity = false;
    /**
     * Answer to the pair-new-sensor alert. OK runs the progress-then-scan path with code 127.
     * Cancel sets ignoreLackofSensor so that onResume stops offering to pair.
     */
    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            /* Yes */
            if (DialogInterface.BUTTON_POSITIVE == which) {
                mBluetoothStartingDialog = new ProgressDialog(EpiCareFreeActivity.this);
                mBluetoothStartingDialog.setIndeterminate(true);
                mBluetoothStartingDialog.setTitle(getResources().getString(R.string.bt_turning_on));
                mBluetoothStartingDialog.setMessage(getResources().getString(R.string.please_wait));
                mBluetoothStartingDialog.show();

                /* Ensure we do not end the scan unexpectedly */
                if (connectionAlertTimer != null) {
                    connectionAlertTimer.cancel();
                }
                Intent intent = new Intent(EpiCareFreeActivity.this, ScanActivity.class);
                startActivityForResult(intent, 127);
            } else {
                ignoreLackofSensor = true;
            }
        }
    };

    /**
     * Opens the alarm settings with request code 0, which onActivityResult ignores. The result
     * code still passes through the 3455 check first.
     */
    DialogInterface.OnClickListener jumpToAlarmDialogClickListener =
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(context, PreferencesAlarmActivity.class);
                    startActivityForResult(intent, 0);
                }
            };

    DialogInterface.OnClickListener cancelClickListener =
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            };

    private boolean skipNextOnResumeTest = false;

    /**
     * A result code of 3455 from any child finishes this activity before the request code is
     * examined. Otherwise: 127 with RESULT_OK dismisses the pairing alert and applies the returned
     * charging flag, which is false if the extra is absent. 128 cancelled sets ignoreLackofSensor,
     * and any other 128 result dismisses the alert. 126 recreates only on RESULT_OK, and 124
     * always recreates.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == 3455) {
            finish(); //This should kill the app...
        } else
            if (requestCode == 127) {
                /* Done adding a sensor */
                if (resultCode == RESULT_OK) {
                    if (dlgAlert != null) {
                        dlgAlert.dismiss();
                    }
                    if (data != null) {
                        // chargingState also marks the sensor as connected and redraws, so a
                        // sensor appears on screen right after pairing.
                        chargingState(data.getBooleanExtra("charging", false));
                    }
                    skipNextOnResumeTest = true;    /* We just got a sensor */
                }
            } else if (requestCode == 128) {
                /* If the pairing dialog was cancelled, we need to skip this whole thing */
                if (resultCode == RESULT_CANCELED) {
                    ignoreLackofSensor = true;
                } else {
                    if (dlgAlert != null) {
                        dlgAlert.dismiss();
                    }
                }
            } else if (requestCode == 126) {
                /* Done changing the settings */
                if (resultCode == RESULT_OK) {
                    // recreate() runs onCreate again, which redoes the theme, the SOS button and
                    // the battery-saver check.
                    recreate();
                }
        } else if (requestCode == 124) {
            recreate();
        }
    }

    /**
     * The items depend on NotificationInfo. A charging sensor offers close and blink, a
     * disconnected one offers start scan, and a connected one offers blink only. All items use
     * group 0 with ids 1 to 3, matching onContextItemSelected.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        if (v.getId() == R.id.imageViewOfSensor) {
            if (NotificationInfo.getInstance(this).mSensCharging) {
                menu.add(0, 1, 1, getString(R.string.main_close_sensor));
                menu.add(0, 3, 3, R.string.scan_blink);
            } else if (!NotificationInfo.getInstance(this).mSensConnected) {
                menu.add(0, 2, 2, R.string.pref_start_sensor_scan);
            } else {
                menu.add(0, 3, 3, R.string.scan_blink);
            }
        }
    }

    /**
     * Handles the three group-0 ids. It returns true for every item, even ids it does not handle.
     */
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (item.getGroupId() == 0) {
            switch (id) {
                case 1: {
                    /* We need to turn on the sensor's LED to close it */
                    Intent intent = new Intent("dk.dradavik.epicare.dcblelibrary.SET_LED");
                    // Close and blink send the same SET_LED action and differ only in the name of
                    // the boolean extra.
                    intent.putExtra("dk.dradavik.epicare.dcblelibrary.CLOSE_SENSOR_EXTRA", true);
                    sendBroadcast(intent);
                    break;
                }
                case 2: {
                    // The flags are cleared and the icon turns red before the service check, so
                    // the screen shows no sensor even when the scan is refused.
                    sensorIsConnected = false;
                    sensorVoltageIsKnown = false;
                    updateSensorIcon(4);
                    setSensorImage();
                    if (PreferencesSingleton.retrieve_service_enabled_state(this)) {
                        // A DISCONNECT broadcast goes out first. The same progress-then-scan path
                        // as the pairing dialog then follows, using code 127.
                        Intent intent = new Intent("dk.dradavik.epicare.dcblelibrary.DISCONNECT");
                        sendBroadcast(intent);

                        mBluetoothStartingDialog = new ProgressDialog(EpiCareFreeActivity.this);
                        mBluetoothStartingDialog.setIndeterminate(true);
                        mBluetoothStartingDialog.setTitle(getResources().getString(R.string.bt_turning_on));
                        mBluetoothStartingDialog.setMessage(getResources().getString(R.string.please_wait));
                        mBluetoothStartingDialog.show();

                        /* Ensure we do not end the scan unexpectedly */
                        if (connectionAlertTimer != null) {
                            connectionAlertTimer.cancel();
                        }

                        intent = new Intent(EpiCareFreeActivity.this, ScanActivity.class);
                        startActivityForResult(intent, 127);
                    } else {
                        Toast.makeText(this, R.string.scan_service_not_enabled,
                                Toast.LENGTH_LONG).show();
                    }
                    break;
                }
                case 3: {
                    /* Turn on the sensor's LED */
                    Intent intent = new Intent("dk.dradavik.epicare.dcblelibrary.SET_LED");
                    intent.putExtra("dk.dradavik.epicare.dcblelibrary.SET_LED_EXTRA", true);
                    sendBroadcast(intent);
                    break;
                }
            }
        }
        return true;
    }

    /**
     * Dismisses dlgAlert only if it is showing, but dismisses numberAlert unconditionally. Both
     * references are cleared, so the next onResume starts with neither dialog held.
     */
    private void ensureDialogIsClosed() {
        if (dlgAlert != null) {
            if (dlgAlert.isShowing()) {
                dlgAlert.dismiss();
            }
            dlgAlert = null;
        }
        if (numberAlert != null) {
            numberAlert.dismiss();
            numberAlert = null;
        }
    }

    /**
     * Redraws the status from the flags and NotificationInfo. When connected, the left bar shows
     * OK (plus charging when charging), the right bar a battery percentage, and the sensor image a
     * matching battery picture. When not connected, the left bar says not connected if the service
     * is enabled and an address is stored, otherwise stopped, and the link icon is hidden.
     */
    private void setSensorImage() {
        TextView infoBar = (TextView) findViewById(R.id.informationBarLeft);
        ImageView img = (ImageView) findViewById(R.id.imageViewOfSensor);
        if (sensorIsConnected) {
            if (NotificationInfo.getInstance(this).mSensCharging) {
                infoBar.setText(getString(android.R.string.ok) + " - " + getString(R.string.Noti_charging));
            } else {
                infoBar.setText(getString(android.R.string.ok));
            }
            // BATTERY
            infoBar = (TextView) findViewById(R.id.informationBarRight);
            int percentage;
            if (sensorVoltageIsKnown) {
                /* State 0 maps to the last entry; otherwise clamp the state to the table size */
                if (mBatteryStatus.act_state == 0) {
                    percentage = mBatteryStatus.mPercentageIndex[mBatteryStatus.mPercentageIndex.length - 1];
                } else {
                    // For example, with a table of 5 entries, act_state 7 is clamped to 5, written
                    // back into BatteryStatus, and index 4 is read. An act_state of 3 reads index
                    // 2.
                    if (mBatteryStatus.mPercentageIndex.length < mBatteryStatus.act_state) {
                        mBatteryStatus.act_state = mBatteryStatus.mPercentageIndex.length;
                    }
                    percentage = mBatteryStatus.mPercentageIndex[mBatteryStatus.act_state - 1];
                }
                // The table value picks one of five pictures and a coarse label: 30 or less shows
                // 10%, up to 50 shows 25%, up to 70 shows 50%, up to 90 shows 75%, and anything
                // above shows 100%. For example, 65 gives sensor_batt_2 with the label 50%.
                if (percentage <= 30) {
                    img.setImageResource(R.drawable.sensor_batt_0);
                    infoBar.setText("10%");
                } else if (percentage <= 50) {
                    img.setImageResource(R.drawable.sensor_batt_1);
                    infoBar.setText("25%");
                } else if (percentage <= 70) {
                    img.setImageResource(R.drawable.sensor_batt_2);
                    infoBar.setText("50%");
                } else if (percentage <= 90) {
                    img.setImageResource(R.drawable.sensor_batt_3);
                    infoBar.setText("75%");
                } else {
                    img.setImageResource(R.drawable.sensor_batt_4);
                    infoBar.setText("100%");
                }
            } else {
                // Connected but no voltage known yet, as after a connect or charging callback
                // alone. The no-connection picture is shown with an empty percentage.
                img.setImageResource(R.drawable.sensor_batt_noconn);
                infoBar.setText("");
            }
            ImageView conn = (ImageView) findViewById(R.id.imageViewOfConnection);
            conn.setVisibility(View.VISIBLE);
        } else {
            if ((PreferencesSingleton.retrieve_service_enabled_state(context)) &&
                    (sensors_paired() == 1)) {
                infoBar.setText(getString(R.string.main_menu_status_not_conn));
                TextView rightInfoBar = (TextView) findViewById(R.id.informationBarRight);
                rightInfoBar.setText("");
            } else {
                infoBar.setText(getString(R.string.main_menu_status_stopped));
                TextView rightInfoBar = (TextView) findViewById(R.id.informationBarRight);
                rightInfoBar.setText("");
            }
            img.setImageResource(R.drawable.sensor_batt_noconn);
            ImageView conn = (ImageView) findViewById(R.id.imageViewOfConnection);
            conn.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Applies the colour code to the sensor image as a multiply tint. 1 clears the tint, 2 tints
     * yellow, 3 and 4 both tint red, and any other value, such as the runnable's 0, clears it. A
     * stored GPS error turns only a 1 into a 2; a SIM error from preferences or NotificationInfo
     * forces 4 over everything. For example, 1 with a GPS error becomes yellow, but 0 with a GPS
     * error stays untinted.
     */
    private void updateSensorIcon(int newColor) {
        boolean sim_error = PreferencesSingleton.retrieve_sim_error(this);
        boolean gps_error = PreferencesSingleton.retrieve_gps_error(this);
        if ((gps_error == true) && (newColor == 1)) { /* We have GPS error, but no other errors. Notify. */
            newColor = 2;
        }
        if ((sim_error == true) || (NotificationInfo.getInstance(context).mSimError == true)) {
            newColor = 4; //Critical error - set colorcode to red.
        }
        switch (newColor) {
            case 1: //Green
                sensorOnTop.clearColorFilter();
                break;
            case 2: //Yellow
                sensorOnTop.setColorFilter(getResources().getColor(R.color.sensor_yellow), android.graphics.PorterDuff.Mode.MULTIPLY);
                break;
            case 3: //Flashy color
                sensorOnTop.setColorFilter(getResources().getColor(R.color.sensor_red), android.graphics.PorterDuff.Mode.MULTIPLY);
                break;
            case 4: //Red
                sensorOnTop.setColorFilter(getResources().getColor(R.color.sensor_red), android.graphics.PorterDuff.Mode.MULTIPLY);
                break;
            default:
                sensorOnTop.clearColorFilter();
        }
    }

    /**
     * Returns 1 when an address is stored and 0 when it is null or empty, so the count is never
     * above one.
     */
    private int sensors_paired() {
        String adr_str = PreferencesSingleton.retrieve_bluetooth_adr(this);
        if ((adr_str == null) || (adr_str.length() <= 0)) {
            return 0;
        } else {
            return 1;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {

        super.onNewIntent(intent);
    }

    @Override
    public void onDestroy() {
        /* Ensure that the notification state is cleared */
        PreferencesSingleton.store_notification_state(4, false, this);
        // Dismissing here keeps the progress dialog from staying attached to the window of a
        // destroyed activity.
        if (mBluetoothStartingDialog != null) {
            mBluetoothStartingDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();

        /* Remove old log file */
        File sd = getCacheDir();
        // This deletes LogActivity's ecmlog.txt every time the activity is paused.
        String fName = "ecmlog.txt";
        File file = new File(sd, fName);

        if (file.exists()) {
            file.delete();
        }
        // Closes the alerts so that the next onResume rebuilds them from current preferences.
        ensureDialogIsClosed();
        // Stops the per-second runnable so it does not recolour the icon, change UiModeManager or
        // call recreate() while paused. onResume builds a fresh runnable.
        if ((uiUpdateHandler != null) && (uiUpdateRunnable != null)) {
            uiUpdateHandler.removeCallbacks(uiUpdateRunnable);
        }
    }

    /**
     * The alert for a missing number, an unset night time or the battery saver. At most one is
     * built per onResume.
     */
    AlertDialog numberAlert = null;

    @Override
    public void onResume() {
        super.onResume();

        /* Clean up a leftover dialog */
        if (mBluetoothStartingDialog != null) {
            mBluetoothStartingDialog.dismiss();
        }

        // With the service disabled, the sensor is treated as disconnected. Otherwise ServiceTools
        // starts the service on every resume.
        final boolean service_enabled = PreferencesSingleton.retrieve_service_enabled_state(this);
        if (!service_enabled) {
            sensorIsConnected = false;
        } else {
            ServiceTools serviceTools = new ServiceTools(this);
            serviceTools.startService();
        }

        /* Clean up a leftover dialog */
        if (mBluetoothStartingDialog != null) {
            mBluetoothStartingDialog.dismiss();
        }

        // Registers this activity again as BleReceiver's callback target, then broadcasts a
        // connection-state check.
        bleReceiver = BleReceiver.getInstance(this, this);
        Intent intent = new Intent("dk.dansihcare.epicare.dcblelibrary.CHECK_CONNECTION_STATE");
        sendBroadcast(intent);

        // Sets the colour from NotificationInfo before any callback arrives. It is green when
        // connected and flashing red (code 3) when not; an alarm or a pending cancel delay makes
        // it red in either case.
        if (true == NotificationInfo.getInstance(this).mSensConnected) {
            sensorIsConnected = true;
            int nColor = 1;     // Green
            updateSensorIcon(alarmActive || resetAlarmDelay != 0 ? 4 : nColor);
        } else {
            sensorIsConnected = false;
            sensorVoltageIsKnown = false;
            int nColor = 3;     // Flashy red
            updateSensorIcon(alarmActive || resetAlarmDelay != 0 ? 4 : nColor);
        }
        // Clears dialogs left from the previous resume before the alert chain below may create a
        // new one.
        ensureDialogIsClosed();

        final int sensors_paired = sensors_paired();
        // One alert at most per resume. With no sensor, it offers pairing or the Bluetooth enable
        // request. With one sensor, it checks the alarm number, then the night number, then the
        // night time, then the battery saver, and stops at the first that needs attention.
        if (sensors_paired == 0) {
            /* We have no paired sensors */
            if (!ignoreLackofSensor &&
                    PreferencesSingleton.retrieve_bluetooth_adr(context).equalsIgnoreCase("")
                    && PreferencesSingleton.retrieve_service_enabled_state(context)) {
                /* We have BT enabled, but no connected (preferred) sensor.
                Allow the user the option to pair a new sensor. */
                BluetoothAdapter btAdaptor = BluetoothAdapter.getDefaultAdapter();
                // With Bluetooth off, the system enable request is used instead, and its result
                // arrives as request 128.
                if (btAdaptor.isEnabled()) {
                    dlgAlert = new AlertDialog.Builder(this).create();
                    dlgAlert.setMessage(getString(R.string.alert_pair_new_sensor));
                    dlgAlert.setTitle(getString(R.string.alert_pair_new_sensor_title));
                    dlgAlert.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.ok), dialogClickListener);
                    dlgAlert.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel), dialogClickListener);
                    dlgAlert.setCancelable(true);
                    try {
                        // show() is wrapped because it can throw when the window is no longer
                        // valid. The exception is swallowed and the dialog simply does not appear.
                        dlgAlert.show();
                    } catch (Exception e) {
                        // WindowManager$BadTokenException will be caught and the app would not display the 'Force Close' message
                    }
                } else {
                    Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(enableIntent, 128);
                }
            }
        } else if (sensors_paired == 1) {
            /* Todo: Maybe ask for either phone number or calendar */
            String phoneNo = PreferencesSingleton.retrieve_phone_no(context);
            // A number shorter than 4 characters counts as no alarm number. For example, "123"
            // shows this alert and raises notification status 10, while "1234" moves on to the
            // night number check.
            if (phoneNo.length() < 4) {
                numberAlert = new AlertDialog.Builder(this).create();
                numberAlert.setMessage(getString(R.string.alert_alarm_no_not_set));
                numberAlert.setTitle(getString(R.string.alert_alarm_no_not_set_title));
                numberAlert.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.ok), jumpToAlarmDialogClickListener);
                numberAlert.setCancelable(true);
                NotificationInfo.getInstance(context).Update_notification_status(10, true);
                try {
                    numberAlert.show();
                } catch (Exception e) {
                    // WindowManager$BadTokenException will be caught and the app would not display the 'Force Close' message
                    e.printStackTrace();
                }
            } else {
                phoneNo = PreferencesSingleton.retrieve_night_phone_no(context);
                // The night number is only required when night mode is on. This case raises status
                // 13.
                if ((phoneNo.length() < 4) && (PreferencesSingleton.retrieve_night_mode(context) == true)) {
                    numberAlert = new AlertDialog.Builder(this).create();
                    numberAlert.setMessage(getString(R.string.alert_night_no_not_set));
                    numberAlert.setTitle(getString(R.string.alert_night_no_not_set_title));
                    numberAlert.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.ok), jumpToAlarmDialogClickListener);
                    numberAlert.setCancelable(true);
                    NotificationInfo.getInstance(context).Update_notification_status(13, true);
                    try {
                        numberAlert.show();
                    } catch (Exception e) {
                        // WindowManager$BadTokenException will be caught and the app would not display the 'Force Close' message
                        e.printStackTrace();
                    }
                } else {
                    final NightWatch nightWatch = new NightWatch(context);
                    // With night mode on, a NightWatch period that is not set correctly shows this
                    // alert and raises status 14.
                    if (!nightWatch.isNightWatchSetCorrectly() && (PreferencesSingleton.retrieve_night_mode(context) == true)) {
                        numberAlert = new AlertDialog.Builder(this).create();
                        numberAlert.setMessage(getString(R.string.alert_night_time_not_set));
                        numberAlert.setTitle(getString(R.string.alert_night_time_not_set_title));
                        numberAlert.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.ok), jumpToAlarmDialogClickListener);
                        numberAlert.setCancelable(true);
                        NotificationInfo.getInstance(context).Update_notification_status(14, true);
                        try {
                            numberAlert.show();
                        } catch (Exception e) {
                            // WindowManager$BadTokenException will be caught and the app would not display the 'Force Close' message
                            e.printStackTrace();
                        }
                    } else {
                        // Shown only once: the stored flag is cleared right after showing, so only
                        // the check in a later onCreate can set it again.
                        if (PreferencesSingleton.retrieve_batt_saver_detected(context)) {
                            numberAlert = new AlertDialog.Builder(this).create();
                            numberAlert.setMessage(getString(R.string.alert_disable_batt_saver));
                            numberAlert.setTitle(getString(R.string.alert_disable_batt_saver_title));
                            numberAlert.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    numberAlert.dismiss();
                                }
                            });
                            numberAlert.setCancelable(true);
                            try {
                                numberAlert.show();
                            } catch (Exception e) {
                                // WindowManager$BadTokenException will be caught and the app would not display the 'Force Close' message
                                e.printStackTrace();
                            }
                            PreferencesSingleton.store_batt_saver_detected(this, false); /* We only tell once ;) */
                        }
                    }
                }
            }
        } else {
            /* More than one sensor paired, which is not allowed. */
            if (ignoreLackofSensor == false) {
                // The OK button goes through anotherDialogClickListener to the scan screen. This
                // alert is skipped once ignoreLackofSensor is set.
                dlgAlert = new AlertDialog.Builder(this).create();
                dlgAlert.setMessage(getString(R.string.alert_pair_one_sensor));
                dlgAlert.setTitle(getString(R.string.alert_pair_one_sensor_title));
                dlgAlert.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.ok), anotherDialogClickListener);
                dlgAlert.setCancelable(true);
                try {
                    dlgAlert.show();
                } catch (Exception e) {
                    // WindowManager$BadTokenException will be caught and the app would not display the 'Force Close' message
                }
            }
        }
        // Always cleared at the end of the resume checks.
        skipNextOnResumeTest = false;

        setSensorImage();
        // Runs every second. A major sensor error keeps the icon red. A lost connection clears all
        // sensor flags once, turns the icon flashing red and redraws. A live connection shows
        // yellow for low phone battery, low sensor voltage or a GPS error; otherwise it passes 0,
        // which updateSensorIcon draws untinted.
        uiUpdateRunnable = new Runnable() {
            public void run() {
                int nColor, warningColor = 0;
                if(NotificationInfo.getInstance(EpiCareFreeActivity.this).mPhoneLowBattery){
                    warningColor = 2; // Yellow
                }
                if (NotificationInfo.getInstance(EpiCareFreeActivity.this).mMajorSensorError) {
                    updateSensorIcon(4);  //Red color ic icon
                } else {
                    if (!NotificationInfo.getInstance(EpiCareFreeActivity.this).mSensConnected) {
                        if (sensorIsConnected) {
                            sensorIsConnected = false;
                            sensorVoltageIsKnown = false;
                            sensorCharging = false;
                            nColor = 3;     // Flashy red
                            updateSensorIcon(alarmActive || resetAlarmDelay != 0 ? 4 : nColor);
                            connectionAlertTimer = null;
                            setSensorImage();
                        }
                    } else {
                        if (NotificationInfo.getInstance(EpiCareFreeActivity.this).mSensConnected) {
                            sensorIsConnected = true;
                            if (mBatteryStatus.lowVoltage) {
                                warningColor = 2; // Yellow
                            }
                            if (NotificationInfo.getInstance(EpiCareFreeActivity.this).mGPSError) {
                                warningColor = 2; // Yellow
                            }
                            updateSensorIcon(alarmActive || resetAlarmDelay != 0 ? 4 : warningColor);
                        }
                    }
                }
                // Keeps the system and local night modes in step with NightWatch. When the system
                // mode is the opposite one, both modes are switched and the activity is recreated;
                // otherwise only the local mode is set.
                UiModeManager uiModeMgr = (UiModeManager) getSystemService(Context.UI_MODE_SERVICE);
                int systemNightMode = uiModeMgr.getNightMode();
                NightWatch nightWatch = new NightWatch(context);

                /* Setting local night mode*/
                if (nightWatch.isNightWatchActive()) {
                    if (systemNightMode == UiModeManager.MODE_NIGHT_NO) {
                        uiModeMgr.setNightMode(UiModeManager.MODE_NIGHT_YES);
                        getDelegate().setLocalNightMode(UiModeManager.MODE_NIGHT_YES);
                        recreate();
                    } else {
                        getDelegate().setLocalNightMode(UiModeManager.MODE_NIGHT_YES);
                    }
                } else {
                    if (systemNightMode == UiModeManager.MODE_NIGHT_YES) {
                        uiModeMgr.setNightMode(UiModeManager.MODE_NIGHT_NO);
                        getDelegate().setLocalNightMode(UiModeManager.MODE_NIGHT_NO);
                        recreate();
                    } else {
                        getDelegate().setLocalNightMode(UiModeManager.MODE_NIGHT_NO);
                    }
                }
                // Reschedules itself 1000 ms later. The chain only stops when onPause removes the
                // callbacks.
                uiUpdateHandler.postDelayed(this, 1000);
            }
        };
        // A new Handler and runnable are created on each resume. The previous runnable was removed
        // in onPause, so only one chain runs at a time.
        uiUpdateHandler = new Handler();
        uiUpdateHandler.post(uiUpdateRunnable);
    }

    /**
     * Kept in fields so that onPause can remove the pending callbacks.
     */
    public Runnable uiUpdateRunnable = null;
    Handler uiUpdateHandler;

    private View.OnClickListener exitClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            EpiCareFreeActivity.this.finish();
        }
    };

}
