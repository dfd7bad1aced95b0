/*
 * Settings screen that shows each stored preference as a checkbox and writes a change back when it
 * is clicked. Most checkboxes share one click listener, which works out the setting from the
 * checkbox's label text and, when PIN protection is on, first asks for the stored PIN. Turning on
 * location SMS can open the Play services location-settings dialog, whose answer comes back
 * through onActivityResult and switches on the location and alarm SMS settings. The PIN checkbox
 * has its own listener, which runs a two-step enter-and-confirm dialog through the shared field
 * new_code. The field cont holds the activity, and the listeners and dialogs use it as their
 * context.
 */
package dk.dradavik.epicare.mobile2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStates;
import com.google.android.gms.location.LocationSettingsStatusCodes;

public class PreferencesServiceActivity extends AppCompatActivity {

    /**
     * Request code passed to startResolutionForResult. onActivityResult uses it to recognise the
     * answer from the location-settings dialog.
     */
    private final int GPS_ENABLED_REQUEST_NUMBER = 123;
    /**
     * Request code for the Play Store and CallLocationActivity launches. onActivityResult has no
     * branch for this code, so these results reach only the 3455 result-code check.
     */
    private final int UNUSED_REQUESTCODE = 111;

    /**
     * The activity itself, set in onCreate. The listener fields below use it as their context, so
     * they are only used after onCreate has run.
     */
    Context cont;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppInFocusService.setViewToFullscreen(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preferences_service);

        cont = this;

        CheckedTextView serviceCheckbox = (CheckedTextView) findViewById(R.id.pref_service_checkbox);
        // A checkbox is only set when the stored value is true. When it is false, the checkbox
        // keeps whatever state the layout gives it.
        if (PreferencesSingleton.retrieve_service_enabled_state(this))
            serviceCheckbox.setChecked(true);

        // This shared listener finds the setting by comparing the checkbox's text with string
        // resources. A label that matches no branch makes a click do nothing.
        serviceCheckbox.setOnClickListener(checkboxClickListener);

        CheckedTextView lowBattCheckbox = (CheckedTextView) findViewById(R.id.pref_lowbatt_checkbox);
        if (PreferencesSingleton.retrieve_low_battery_sms_warning(this))
            lowBattCheckbox.setChecked(true);
        lowBattCheckbox.setOnClickListener(checkboxClickListener);

        CheckedTextView oorSmsCheckbox = (CheckedTextView) findViewById(R.id.pref_oor_sms_checkbox);
        if (PreferencesSingleton.retrieve_out_of_range_sms(this))
            oorSmsCheckbox.setChecked(true);
        oorSmsCheckbox.setOnClickListener(checkboxClickListener);

        CheckedTextView pinCheckbox = (CheckedTextView) findViewById(R.id.pref_pin_checkbox);
        if (PreferencesSingleton.retrieve_pin_protect_settings(this))
            pinCheckbox.setChecked(true);
        // The PIN checkbox has its own listener because turning it on means choosing a new PIN
        // rather than checking an existing one.
        pinCheckbox.setOnClickListener(pinboxClickListener);

        CheckedTextView alarmSmsCheckbox = (CheckedTextView) findViewById(R.id.pref_alarm_sms_checkbox);
        if (PreferencesSingleton.retrieve_sms_after_alarm(this))
            alarmSmsCheckbox.setChecked(true);
        alarmSmsCheckbox.setOnClickListener(checkboxClickListener);

        CheckedTextView locSmsCheckbox = (CheckedTextView) findViewById(R.id.pref_loc_sms_checkbox);
        if(PreferencesSingleton.retrieve_location_sms_enabled(this))
            locSmsCheckbox.setChecked(true);
        locSmsCheckbox.setOnClickListener(checkboxClickListener);

        CheckedTextView nightWatchCheckbox = (CheckedTextView) findViewById(R.id.pref_night_watch_checkbox);
        // Unlike the checkboxes above, this one is set directly from the stored value, so false
        // clears it.
        nightWatchCheckbox.setChecked(PreferencesSingleton.retrieve_night_mode(this));
        nightWatchCheckbox.setOnClickListener(checkboxClickListener);

        CheckedTextView fullscreenCheckbox = (CheckedTextView) findViewById(R.id.pref_fullscreen_checkbox);
        // The fullscreen state is read from AppInFocusService rather than from
        // PreferencesSingleton.
        if(AppInFocusService.getAppFocusEnabled(cont))
            fullscreenCheckbox.setChecked(true);
        fullscreenCheckbox.setOnClickListener(checkboxClickListener);

        Button btnLocationBased = (Button) findViewById(R.id.pref_loc_based_call);
        btnLocationBased.setOnClickListener(locBasedClickListener);


        Button btnscan_sensors = (Button) findViewById(R.id.pref_start_sensor_scan);

        // The button is hidden, but its click and long-click listeners are still attached below.
        btnscan_sensors.setVisibility(View.GONE);
        btnscan_sensors.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The scan screen is offered only when the service is stored as enabled. Otherwise
                // a toast explains why.
                if (PreferencesSingleton.retrieve_service_enabled_state(PreferencesServiceActivity.this))
                {
                    AlertDialog.Builder alert = new AlertDialog.Builder(PreferencesServiceActivity.this);
                    alert.setTitle(getString(R.string.pref_enter_pin_title));


                    final EditText input = new EditText(PreferencesServiceActivity.this);
                    input.setInputType(InputType.TYPE_CLASS_PHONE);
                    alert.setView(input);

                    alert.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // The entry is compared with a fixed code, not with the stored PIN.
                            // Any other entry just closes the dialog without a message.
                            if (input.getText().toString().equals("2558"))
                            {
                                if (input != null) {
                                    // Hides the soft keyboard from the dialog's input before
                                    // ScanActivity starts.
                                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                                    imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
                                }

                                Intent myIntent = new Intent(PreferencesServiceActivity.this, ScanActivity.class);
                                PreferencesServiceActivity.this.startActivity(myIntent);
                            }

                        }
                    });

                    alert.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Canceled.
                        }
                    });

                    alert.show();
                }
                else
                {
                    Toast.makeText(PreferencesServiceActivity.this, R.string.scan_service_not_enabled, Toast.LENGTH_LONG).show();
                }
            }
        });


        btnscan_sensors.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                // A long press sends a broadcast with a true boolean extra under the action
                // string, and returns true so the click is consumed.
                Intent intent = new Intent("dk.dradavik.epicare.dcblelibrary.SET_LED");
                intent.putExtra("dk.dradavik.epicare.dcblelibrary.SET_LED_EXTRA", true);
                sendBroadcast(intent);

                return true;
            }
        });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Check the request code matches the requested request code
        switch (requestCode) {
            // A RESULT_CANCELED answer for request code 42 runs the location-settings check again.
            // Any other result code for it falls through to the checks below.
            case 42:
                switch (resultCode) {
                    case RESULT_CANCELED:
                        checkLocationAccuracySettings();
                        break;
                }
        }

        if (requestCode == GPS_ENABLED_REQUEST_NUMBER) {
            LocationManager manager = (LocationManager) cont.getSystemService(LOCATION_SERVICE);
            // The result code is not read here. Both the GPS and network providers must be on
            // after the dialog closes, otherwise nothing changes and the location SMS checkbox
            // stays unchecked.
            if ( manager.isProviderEnabled( LocationManager.GPS_PROVIDER ) && manager.isProviderEnabled( LocationManager.NETWORK_PROVIDER )) {
                // Turning on location SMS this way also turns on SMS after alarm, and both
                // checkboxes are updated to match the stored values.
                PreferencesSingleton.store_sms_after_alarm(true, cont);
                CheckedTextView alarmSmsCheckbox = (CheckedTextView) findViewById(R.id.pref_alarm_sms_checkbox);
                alarmSmsCheckbox.setChecked(true);

                PreferencesSingleton.store_location_sms_enabled(true, cont);

                CheckedTextView locSmsCheckbox = (CheckedTextView) findViewById(R.id.pref_loc_sms_checkbox);
                locSmsCheckbox.setChecked(true);
            }
        }
        else if(resultCode == 3455) {
            // Passes result code 3455 on to the calling activity and closes this screen. This
            // applies to any request code except GPS_ENABLED_REQUEST_NUMBER.
            setResult(3455);
            finish();
        }
    }

    /**
     * Each call builds and connects a new client, and disconnects it once the answer is in.
     * connect() returns before the connection is made, and the settings check is queued on that
     * client. Only RESOLUTION_REQUIRED leads back into onActivityResult. On SUCCESS, or when the
     * resolution cannot be started, no preference or checkbox is changed.
     */
    public final void checkLocationAccuracySettings()
    {
        // The client is built on the application context and kept only in a local variable. The
        // callback's reference to it is what keeps it in use until disconnect.
        GoogleApiClient mGoogleApiClient = new GoogleApiClient.Builder(getApplication())
                .addApi(LocationServices.API)
                .build();

        mGoogleApiClient.connect();

        // A high-accuracy request with zero intervals. It only describes what the settings must
        // allow: no location updates are requested here.
        LocationRequest mLocationRequest = LocationRequest.create();
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        mLocationRequest.setInterval(0);
        mLocationRequest.setFastestInterval(0);

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(mLocationRequest);
        // Marks location as required for the app to continue, so the resolution dialog is shown to
        // the user.
        builder.setAlwaysShow(true);

        PendingResult<LocationSettingsResult> result =
        LocationServices.SettingsApi.checkLocationSettings(mGoogleApiClient, builder.build());
        result.setResultCallback(new ResultCallback() {
            @Override
            public void onResult(Result result1) {
                // The client is disconnected before the result is read, because everything needed
                // from it is already in result1.
                mGoogleApiClient.disconnect();
                final Status status = ((LocationSettingsResult) result1).getStatus();
                final LocationSettingsStates mLocationSettingStates = ((LocationSettingsResult) result1).getLocationSettingsStates();
                // Status codes other than SUCCESS and RESOLUTION_REQUIRED are ignored, so no
                // dialog appears and nothing is stored.
                switch (status.getStatusCode()) {
                    case LocationSettingsStatusCodes.SUCCESS:
                        break;
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        try {
                            // Show the dialog by calling startResolutionForResult(), and check the result
                            // in onActivityResult().
                            status.startResolutionForResult(PreferencesServiceActivity.this, GPS_ENABLED_REQUEST_NUMBER);
                        } catch (IntentSender.SendIntentException e) {
                            // Ignore the error.
                        }
                        break;
                }
            }
        });
    }

    private View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };

    DialogInterface.OnClickListener installPlayClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int i) {
            // A market URI that opens the Play Store page for Google Play services.
            Uri uri = Uri.parse(
                    "market://details?id=com.google.android.gms");
            Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
            startActivityForResult(goToMarket, UNUSED_REQUESTCODE);
        }
    };

    DialogInterface.OnClickListener cancelClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int i) {}
    };

    private View.OnClickListener locBasedClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Calling CallLocationActivity needs Play services. If Play services is missing or
            // unusable, the user is offered the store page instead.
            if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(cont) != ConnectionResult.SUCCESS) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(cont);
                dialog.setMessage(getString(R.string.google_play_missing));
                dialog.setPositiveButton(getString(R.string.yes), installPlayClickListener);
                dialog.setNegativeButton(getString(R.string.no), cancelClickListener);
                dialog.setCancelable(true);
                dialog.show();

            } else {
                Intent myIntent = new Intent(view.getContext(), CallLocationActivity.class);
                // Started for a result so that a 3455 result from CallLocationActivity can close
                // this screen too (see onActivityResult).
                PreferencesServiceActivity.this.startActivityForResult(myIntent, UNUSED_REQUESTCODE);
            }
        }
    };

    /**
     * Label of the most recently clicked checkbox. verifyOk reads this field when it runs, which
     * may be after a PIN dialog, not when the click happened.
     */
    private String info = " ";
    private View.OnClickListener checkboxClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            info = ((CheckedTextView)v).getText().toString();

            // The setting change is wrapped in a callback so it can run straight away or only
            // after the PIN has been checked.
            final PinVerifyCallback afterPinOk = new PinVerifyCallback() {
                @Override


                public void verifyOk() {
                    if(getString(R.string.pref_service_run).equals(info)) {
                        // A checked service box means the service is on. Turning it off asks for
                        // confirmation, and both buttons share switchserviceoff, which acts only
                        // on the positive one.
                        if(((CheckedTextView)v).isChecked()) {
                            AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(cont);
                            dlgAlert.setMessage(R.string.service_stopped_warning);
                            dlgAlert.setTitle(R.string.service_stopped_warning_title);
                            dlgAlert.setPositiveButton(getString(R.string.yes), switchserviceoff);
                            dlgAlert.setNegativeButton(getString(R.string.no), switchserviceoff);
                            dlgAlert.setCancelable(true);
                            dlgAlert.create().show();
                        }
                        else
                        {
                            // Turning the service on needs no confirmation. The setting is stored,
                            // the checkbox is checked and the service is started in that order.
                            PreferencesSingleton.store_service_enabled_state(true, cont);
                            CheckedTextView serviceCheckbox = (CheckedTextView) findViewById(R.id.pref_service_checkbox);
                            serviceCheckbox.setChecked(true);

                            ServiceTools tools = new ServiceTools(cont);
                            tools.startService();
                        }

                    }else if(getString(R.string.pref_lowbatt_sms).equals(info)) {
                        ((CheckedTextView) v).toggle();
                        // The checkbox is toggled first, so the value stored is its new state. For
                        // example, a box that was unchecked is stored as true.
                        PreferencesSingleton.store_low_battery_sms_warning(((CheckedTextView) v).isChecked(), cont);
                    }else if(getString(R.string.pref_oor_sms).equals((info))) {
                        ((CheckedTextView) v).toggle();
                        PreferencesSingleton.store_out_of_range_sms(((CheckedTextView) v).isChecked(), cont);
                    }else if(getString(R.string.pref_alarm_sms).equals((info))) {
                        ((CheckedTextView) v).toggle();
                        PreferencesSingleton.store_sms_after_alarm(((CheckedTextView) v).isChecked(), cont);
                    }else if(getString(R.string.pref_loc_sms).equals(info)) {
                        LocationManager manager = (LocationManager) cont.getSystemService(LOCATION_SERVICE);
                        // Turning location SMS on while the GPS or network provider is off shows a
                        // prompt instead of toggling. The checkbox is only checked later, from
                        // onActivityResult, if both providers end up on.
                        if ( !((CheckedTextView) v).isChecked() && ( !manager.isProviderEnabled( LocationManager.GPS_PROVIDER ) || !manager.isProviderEnabled( LocationManager.NETWORK_PROVIDER ))) {
                            AlertDialog.Builder dlgAlert = new AlertDialog.Builder(cont);
                            dlgAlert.setMessage(R.string.alert_enable_location_service_txt);
                            dlgAlert.setTitle(R.string.alert_enable_location_service_title);
                            // OK leads to checkLocationAccuracySettings through OkClickListener.
                            // Cancel leaves everything as it was.
                            dlgAlert.setPositiveButton(getString(android.R.string.ok), OkClickListener);
                            dlgAlert.setNegativeButton(getString(android.R.string.cancel), cancelClickListener);
                            dlgAlert.setCancelable(true);
                            dlgAlert.create().show();
                        }
                        else {
                            ((CheckedTextView) v).toggle();
                            // Toggled first. A warning about GPS power is shown only when the new
                            // state is on, and the new state is then stored either way.
                            if (((CheckedTextView) v).isChecked()) {
                                AlertDialog.Builder dlgAlert = new AlertDialog.Builder(cont);
                                dlgAlert.setMessage(R.string.alert_enable_gps_power);
                                dlgAlert.setTitle(R.string.alert_enable_gps_power_title);
                                dlgAlert.setPositiveButton(getString(android.R.string.ok), null);
                                dlgAlert.create().show();
                            }
                            PreferencesSingleton.store_location_sms_enabled(((CheckedTextView) v).isChecked(), cont);
                        }
                    }
                    else if(getString(R.string.pref_night_watch).equals(info)) {
                        ((CheckedTextView) v).toggle();
                        // Stores the new state of the checkbox after the toggle.
                        PreferencesSingleton.store_night_toggle(cont, (((CheckedTextView) v).isChecked()));
                        if(!((CheckedTextView) v).isChecked()) {
                            // Turning night watch off clears notification statuses 13 and 14
                            // through NotificationInfo.
                            NotificationInfo.getInstance(cont).Update_notification_status(13, false);
                            NotificationInfo.getInstance(cont).Update_notification_status(14, false);
                        }
                    }
                    else if(getString(R.string.pref_auto_open).equals(info))
                    {
                        // This branch asks for a second, fixed code even after the PIN check, and
                        // opens a masked input for it.
                        AlertDialog.Builder alert = new AlertDialog.Builder(cont);
                        alert.setTitle(getString(R.string.pref_enter_pin_title));


                        final EditText input = new EditText(cont);
                        input.setInputType(InputType.TYPE_CLASS_PHONE);
                        input.setTransformationMethod(new PasswordTransformationMethod());
                        alert.setView(input);

                        alert.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                if (input.getText().toString().equals("9876"))
                                {
                                    // The stored value is the opposite of the current checkbox
                                    // state, and the toggle that follows makes the checkbox match.
                                    // A checked box therefore becomes false, both stored and
                                    // shown.
                                    AppInFocusService.setAppFocusEnabled(cont, !((CheckedTextView)v).isChecked());
                                    ((CheckedTextView) v).toggle();

                                    // Marks this activity's result as RESULT_OK for the caller
                                    // once the focus setting has changed.
                                    setResult(RESULT_OK);
                                }
                            }
                        });

                        alert.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Canceled.
                            }
                        });

                        alert.show();
                    }
                }
            };

            // With PIN protection on, the change runs only after the entry matches the stored PIN,
            // and a wrong entry shows a toast. With protection off, it runs at once.
            if (PreferencesSingleton.retrieve_pin_protect_settings(cont)) {
                AlertDialog.Builder alert = new AlertDialog.Builder(cont);
                alert.setTitle(getString(R.string.pref_enter_pin_title));


                final EditText input = new EditText(cont);
                input.setInputType(InputType.TYPE_CLASS_PHONE);
                alert.setView(input);

                alert.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if (input.getText().toString().equals(PreferencesSingleton.retrieve_pin_code(cont))) {
                            afterPinOk.verifyOk();
                        } else {
                            Toast.makeText(cont, getString(R.string.pref_invalid_pin_toast), Toast.LENGTH_LONG).show();
                        }
                    }
                });

                alert.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Canceled.
                    }
                });

                alert.show();


            } else {
                afterPinOk.verifyOk();
            }
        }
    };

    /**
     * Listener for the location prompt: the positive button starts the Play services settings
     * check.
     */
    DialogInterface.OnClickListener OkClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (Dialog.BUTTON_POSITIVE == which) {
                checkLocationAccuracySettings();
            }
        }
    };

    DialogInterface.OnClickListener switchserviceoff = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (Dialog.BUTTON_POSITIVE == which) {
                // Stopping the service clears notification status 4 first. Then it stops the
                // service, unchecks the box, stores the disabled state, closes NotificationInfo
                // and broadcasts the library's CLOSE action.
                NotificationInfo.getInstance(PreferencesServiceActivity.this).Update_notification_status(4, false);
                CheckedTextView serviceCheckbox = (CheckedTextView) findViewById(R.id.pref_service_checkbox);
                ServiceTools tools = new ServiceTools(cont);
                tools.stopService();
                serviceCheckbox.setChecked(false);
                PreferencesSingleton.store_service_enabled_state(false, cont);
                NotificationInfo.getInstance(cont).close();

                Intent closeIntent = new Intent("dk.dradavik.epicare.dcblelibrary.CLOSE");
                sendBroadcast(closeIntent);
            }
        }
    };


    /**
     * Handles one step of choosing a new PIN, with new_code holding the step. When new_code is
     * empty, the entry is saved and the dialog opens again to confirm it. When new_code is filled,
     * the entry must match it. For example, "1234" followed by "1234" stores the PIN, while "1234"
     * followed by "1243" resets new_code and stores nothing.
     */
    private void showNewPinDialog()
    {


        AlertDialog.Builder alert = new AlertDialog.Builder(cont);
        // The title tells the two steps apart: an empty new_code means the first entry.
        if(new_code.length() <= 0)
        {
            alert.setTitle(getString(R.string.pref_enter_new_pin_title));
        }
        else
        {
            alert.setTitle(getString(R.string.pref_reenter_new_pin_title));
        }

        final EditText input = new EditText(cont);
        input.setInputType(InputType.TYPE_CLASS_PHONE);
        alert.setView(input);

        alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                if (new_code.length() > 0) {
                    if (input.getText().toString().equals(new_code))
                    {
                        // The setting is stored first and then read back. The checkbox is checked
                        // only if the read returns true.
                        PreferencesSingleton.store_pin_protect_settings(true, cont);
                        CheckedTextView pinCheckbox = (CheckedTextView) findViewById(R.id.pref_pin_checkbox);
                        if (PreferencesSingleton.retrieve_pin_protect_settings(cont))
                        {
                            pinCheckbox.setChecked(true);
                        }


                        // The stored PIN is the confirmed entry, which equals new_code. new_code
                        // is then reset so the next setup starts at the first step.
                        PreferencesSingleton.store_pin_code(input.getText().toString(), cont);
                        new_code = "";
                    }
                    else
                    {
                        // A wrong confirmation just resets new_code. No message is shown, and PIN
                        // protection stays off.
                        new_code = "";
                    }
                }
                else {
                    // An empty first entry resets the state and does not open the confirm dialog.
                    if(new_code.length() == 0 && input.length() > 0) {
                        new_code = input.getText().toString();
                        // Opens the confirm dialog. Its title comes from the now non-empty
                        // new_code.
                        showNewPinDialog();
                    }
                    else
                    {
                        new_code = "";
                    }
                }
            }
        });

        // Cancelling at either step resets new_code, so a later attempt starts from the first
        // entry.
        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Canceled.
                new_code = "";
            }
        });

        alert.show();
    }

    /**
     * The first PIN entry, held between the two dialogs of showNewPinDialog. An empty value means
     * no entry is pending.
     */
    String new_code = "";
    private View.OnClickListener pinboxClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final View myView = v;
            // An unchecked box starts the new-PIN setup without asking for any PIN. A checked box
            // can only be turned off, and then only after the PIN check below.
            if(!((CheckedTextView)v).isChecked())
            {
                showNewPinDialog();
            }
            else
            {
                final PinVerifyCallback afterPinOk = new PinVerifyCallback() {
                    @Override
                    public void verifyOk() {

                        // Runs only if the box is still checked when the callback fires. The box
                        // is then unchecked and false is stored.
                        if(((CheckedTextView)myView).isChecked())
                        {
                            ((CheckedTextView)myView).toggle();
                            PreferencesSingleton.store_pin_protect_settings(((CheckedTextView) myView).isChecked(), cont);

                        }
                    }
                };

                if(PreferencesSingleton.retrieve_pin_protect_settings(cont)) {
                    AlertDialog.Builder alert = new AlertDialog.Builder(cont);
                    alert.setTitle(getString(R.string.pref_enter_pin_title));


                    final EditText input = new EditText(cont);
                    input.setInputType(InputType.TYPE_CLASS_PHONE);
                    alert.setView(input);

                    alert.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            if (input.getText().toString().equals(PreferencesSingleton.retrieve_pin_code(cont))) {
                                afterPinOk.verifyOk();
                            } else {
                                Toast.makeText(cont, getString(R.string.pref_invalid_pin_toast), Toast.LENGTH_LONG).show();
                            }
                        }
                    });

                    alert.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Canceled.
                        }
                    });

                    alert.show();


                }
                else {
                    afterPinOk.verifyOk();
                }


            }
        }
    };

    /**
     * The action to run once the PIN has been accepted, or at once when PIN protection is off.
     */
    interface PinVerifyCallback
    {
        void verifyOk();
    }

}
