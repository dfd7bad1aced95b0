/*
 * Lets the user edit one stored call location (its name, home and backup phone numbers, map
 * position and radius), reading and writing it through PreferencesSingleton under the index passed
 * in the "loclocloc" extra. onCreate fills the text fields and the latitude, longitude and radius
 * baseline, and copies that position into new_location, which a result from the map screen then
 * overwrites. settingChanged compares the fields and new_location with the stored and baseline
 * values, and the save, back and close listeners use it to decide whether to call saveSettings or
 * offer to. saveSettings validates the numbers, may ask for the pin and re-enter itself, then
 * stores the values. The result code 3455 is set on a close request and whenever a started
 * activity returns it, so it passes back up.
 */
package dk.dradavik.epicare.mobile2;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

public class EditCallLocationActivity extends AppCompatActivity {

    /**
     * Assigned in onCreate; every dialog and toast in the listeners uses it as its context.
     */
    Context mCont;
    /**
     * onActivityResult takes coordinates only from a result carrying this code.
     */
    private final int MAP_MOVE_REQ_CODE = 10;
    /**
     * Index of the location being edited, taken from the "loclocloc" extra. The name hint shows it
     * plus one, so index 0 appears as 1.
     */
    int selected_location = 0;
    /**
     * latitude, longitude and radius hold the values as loaded, from map extras or from
     * preferences. They are the baseline settingChanged compares against and what the map button
     * sends.
     */
    private Double latitude = null;
    private Double longitude = null;
    private int radius = 0;

    /**
     * Pending position and radius: a copy of the loaded values, replaced by a map result, and
     * written out by saveSettings.
     */
    Location new_location;
    int new_location_radius = 0;

    // Listener for keyboard-done button that hides keyboard
    private TextView.OnEditorActionListener editKeyListener = new TextView.OnEditorActionListener() {
        // Returning true consumes the editor action, so only the keyboard hiding happens.
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            ((InputMethodManager) v.getContext().getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(v.getWindowToken(), 0);
            return true;
        }
    };

    // Listener for "NewPos" button - open new map with coordinates
    private View.OnClickListener newPosClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The extra keys, including the spelling "mapLongtitude", match those read in onCreate
            // and onActivityResult and must stay identical.
            Intent myIntent = new Intent(mCont, OurMapActivity.class);
            myIntent.putExtra("mapLatitude", latitude);
            myIntent.putExtra("mapLongtitude", longitude);
            myIntent.putExtra("mapRadius", radius);
            myIntent.putExtra("storeEntry", selected_location);
            startActivityForResult(myIntent, MAP_MOVE_REQ_CODE);
        }
    };

    /**
     * Set after a correct pin so the re-entrant saveSettings call skips the pin step; onCreate
     * resets it to false.
     */
    boolean pin_entered = false;
    /**
     * Yes saves and finishes with RESULT_OK. If saving is blocked by a bad number or a pin prompt,
     * the screen stays open. No shows a not-saved toast and finishes with the result already set,
     * RESULT_CANCELED from onCreate.
     */
    DialogInterface.OnClickListener saveDialogClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (DialogInterface.BUTTON_POSITIVE == which) {
                if (saveSettings()) {
                    setResult(RESULT_OK);
                    finish();
                }
            } else {
                Toast.makeText(mCont, R.string.pref_not_saved, Toast.LENGTH_LONG).show();
                finish();
            }
        }
    };

    /**
     * Same as saveDialogClickListener, but both the saved and the unsaved exit finish with 3455. A
     * blocked save still keeps the screen open.
     */
    DialogInterface.OnClickListener saveCloseDialogClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (DialogInterface.BUTTON_POSITIVE == which) {
                if (saveSettings()) {
                    setResult(3455); // close result
                    finish();
                }
            } else {
                Toast.makeText(mCont, R.string.pref_not_saved, Toast.LENGTH_LONG).show();
                setResult(3455);
                finish();
            }
        }
    };

    /**
     * Returns true only when the values were stored. It returns false after showing the
     * invalid-number dialog or the pin prompt. Example: the stored home number is "12345678" and
     * the user types "1234"; it differs, is_invalid_number reports invalid (four characters), the
     * dialog appears and false is returned.
     */
    private boolean saveSettings(){
        boolean backup_err = false, home_err = false, pin_err = false;

        // Verify home phone number
        String tel = ((EditText) findViewById(R.id.loc_edit_phone_number)).getText().toString();
        // Only a number that differs from the stored one is checked. The home number must also be
        // non-empty, which is_invalid_number alone would not flag.
        if (!tel.equals(PreferencesSingleton.retrieve_location_phone_no(selected_location, mCont))) {
            home_err = is_invalid_number(tel);
            if(tel.length() == 0){
                home_err = true;
            }
        }

        String backuptel;
        // The backup number is checked only when the home number passed, so at most one error
        // dialog appears. An empty backup number is allowed.
        if(!home_err) {
            backuptel = ((EditText) findViewById(R.id.loc_edit_backup_number)).getText().toString();
            if (!backuptel.equals(PreferencesSingleton.retrieve_location_backup_no(selected_location, mCont))) {
                // error checking on number
                backup_err = is_invalid_number(backuptel);
            }
        }

        if(home_err || backup_err) {
            AlertDialog.Builder dlgAlert = new AlertDialog.Builder(mCont);
            dlgAlert.setMessage(R.string.pref_alarm_invalid_number);
            dlgAlert.setTitle(R.string.pref_alarm_invalid_number_title);
            dlgAlert.setPositiveButton(android.R.string.ok, null);
            dlgAlert.setCancelable(true);
            dlgAlert.create().show();
        } else {
            // verify pin:
            if(PreferencesSingleton.retrieve_pin_protect_settings(mCont) && !pin_entered) {
                // pin protection enabled:
                if(PreferencesSingleton.retrieve_pin_protect_settings(mCont) && !pin_entered){
                    final AlertDialog.Builder alert = new AlertDialog.Builder(mCont);
                    alert.setTitle(getString(R.string.pref_enter_pin_title));
                    final EditText input = new EditText(mCont);
                    // Phone keypad for entering the pin
                    input.setInputType(InputType.TYPE_CLASS_PHONE);
                    alert.setView(input);
                    alert.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // On a wrong pin only a toast is shown and the dialog closes; the user
                            // must start saving again. On the right pin the screen finishes with
                            // RESULT_OK, whichever button started the save.
                            String pin = input.getText().toString();
                            if(pin.equals(PreferencesSingleton.retrieve_pin_code(mCont))){
                                pin_entered = true;
                                if(saveSettings()) {
                                    setResult(RESULT_OK);
                                    finish();
                                }
                            } else {
                                // invalid pin
                                Toast.makeText(mCont, getString(R.string.pref_invalid_pin_toast), Toast.LENGTH_LONG).show();
                            }
                        }
                    });

                    // Cancel leaves the edits in the fields and the screen open.
                    alert.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener(){
                        @Override
                        public void onClick(DialogInterface dialog, int which) {}
                    });
                    alert.show();
                }
                // Not saved yet; saving continues once the pin has been entered
                pin_err = true;

            } else {
                // The three text values are written only when they differ from the stored ones.
                // Position and radius below are always written.
                tel = ((EditText) findViewById(R.id.loc_edit_phone_number)).getText().toString();
                if (!tel.equals(PreferencesSingleton.retrieve_location_phone_no(selected_location, mCont))) {
                    PreferencesSingleton.store_location_phone_no(selected_location, tel, mCont);
                }
                // Save backup telephone number
                backuptel = ((EditText) findViewById(R.id.loc_edit_backup_number)).getText().toString();
                if (!backuptel.equals(PreferencesSingleton.retrieve_location_backup_no(selected_location, mCont))) {
                    PreferencesSingleton.store_location_backup_no(selected_location, backuptel, mCont);
                }

                // Save name (location text), if changed
                String loc = ((EditText) findViewById(R.id.edit_loc_loc_name)).getText().toString();
                if (!loc.equals(PreferencesSingleton.retrieve_location_text(selected_location, mCont))) {
                    PreferencesSingleton.store_location_text(selected_location, loc, mCont);
                }

                PreferencesSingleton.store_location_location(new_location, selected_location, mCont);
                PreferencesSingleton.store_location_radius(new_location_radius, selected_location, mCont);
            }
        }
        return !(home_err || backup_err || pin_err);
    }

    /**
     * Returns true when the number is invalid, so callers use the result as an error flag.
     * Empty text counts as valid here; 1 to 4 characters count as invalid. Longer text must parse
     * as a long, so "+4512345678" passes while "12 34 56" or "1234-5678" fails.
     */
    static boolean is_invalid_number(String num){
        if(num.length() == 0){
            return false;
        }
        if(num.length()<=4){
            return true;
        }
        try{
            // Any text Long.parseLong accepts passes, so "-1234" (five characters) is valid.
            // Twenty digits such as "12345678901234567890" exceed Long.MAX_VALUE, throw, and count
            // as invalid.
            Long.parseLong(num);
        } catch (Exception ex){
            return true;
        }
        return false;
    }

    // Listener for back button - save and return to previous screen
    private View.OnClickListener saveClickListener = new View.OnClickListener() {
        // Attached to the edit_loc_back_line button. With changes, a blocked save returns early
        // and the screen stays open. Without changes, an empty home number leaves the result at
        // RESULT_CANCELED and shows a not-saved toast; otherwise RESULT_OK.
        @Override
        public void onClick(View v) {
            if(settingChanged()) {
                // save settings?
                if(saveSettings()){
                    setResult(RESULT_OK);
                } else return;
            } else {
                String tel = ((EditText) findViewById(R.id.loc_edit_phone_number)).getText().toString();
                if(!(tel.length() == 0)){
                    setResult(RESULT_OK);
                } else {
                    Toast.makeText(mCont, R.string.pref_not_saved, Toast.LENGTH_LONG).show();
                }
            }
            finish();
        }
    };

    /**
     * Offers to save when something changed. The chosen answer is handled by
     * saveCloseDialogClickListener, which finishes with 3455. With no change it finishes with 3455
     * at once.
     */
    private View.OnClickListener closeClickListener = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            if(settingChanged()) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(mCont);
                dialog.setTitle(getString(R.string.pref_not_saved));
                dialog.setMessage(getString(R.string.pref_save_settings_offer));
                dialog.setNegativeButton(getString(R.string.no), saveCloseDialogClickListener);
                dialog.setPositiveButton(getString(R.string.yes), saveCloseDialogClickListener);
                dialog.show();
            } else {
                setResult(3455); // close result
                finish();
            }
        }
    };

    // Listener for back button - return to previous screen
    private View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(settingChanged()) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(mCont);
                dialog.setTitle(getString(R.string.pref_not_saved));
                dialog.setMessage(getString(R.string.pref_save_settings_offer));
                dialog.setNegativeButton(getString(R.string.no), saveDialogClickListener);
                dialog.setPositiveButton(getString(R.string.yes), saveDialogClickListener);
                dialog.show();
            } else {
                setResult(RESULT_OK);
                finish();
            }
        }
    };

    /**
     * Checks name, home number, backup number, latitude, longitude and radius in that order. Once
     * one differs, the later fields are not read. Text is compared exactly, so "Home " against a
     * stored "Home" counts as a change. Coordinates use exact double equality, so any different
     * value from the map counts.
     */
    private boolean settingChanged(){
        boolean change = false;
        String currentLoc = ((EditText) findViewById(R.id.edit_loc_loc_name)).getText().toString();
        if(!currentLoc.equals(PreferencesSingleton.retrieve_location_text(selected_location, mCont))){
            change = true;
        }

        String currentHomeTel = "";
        if(!change) {
            currentHomeTel = ((EditText) findViewById(R.id.loc_edit_phone_number)).getText().toString();
            if (!currentHomeTel.equals(PreferencesSingleton.retrieve_location_phone_no(selected_location, mCont))) {
                change = true;
            }
        }

        String currentBackTel = "";
        if(!change) {
            currentBackTel = ((EditText) findViewById(R.id.loc_edit_backup_number)).getText().toString();
            if (!currentBackTel.equals(PreferencesSingleton.retrieve_location_backup_no(selected_location, mCont))) {
                change = true;
            }
        }

        if(!change && !(new_location.getLatitude()==latitude)){
            change = true;
        }

        if(!change && !(new_location.getLongitude()==longitude)){
            change = true;
        }

        if(!change && !(new_location_radius==radius)){
            change = true;
        }

        return change;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Called before super.onCreate and setContentView.
        AppInFocusService.setViewToFullscreen(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_call_location);
        Bundle extra = getIntent().getExtras();

        // Listener for current position button - open map
        Button currentPos = (Button) findViewById(R.id.edit_loc_curr_loc);
        currentPos.setOnClickListener(newPosClickListener);

        // Listener for back button - save settings
        Button backLine = (Button) findViewById(R.id.edit_loc_back_line);
        backLine.setOnClickListener(saveClickListener);

        mCont = this;

        // Without extras the activity finishes at once with RESULT_OK and new_location is never
        // created.
        if(extra != null) {
            selected_location = extra.getInt("loclocloc");
            // A nonzero mapLatitude extra means map values were passed in, and they are used
            // instead of the stored ones. A latitude of exactly 0.0 counts as absent, so the
            // stored values are loaded instead.
            if(extra.getDouble("mapLatitude", 0.0) != 0.0){
                // coming back from minimap
                pin_entered = false;
                latitude = extra.getDouble("mapLatitude", 0.0);
                longitude = extra.getDouble("mapLongtitude", 0.0);
                radius = extra.getInt("mapRadius", 0);

            } else {
                pin_entered = false;
                latitude = PreferencesSingleton.retrieve_location_location(selected_location, mCont).getLatitude();
                longitude = PreferencesSingleton.retrieve_location_location(selected_location, mCont).getLongitude();
                radius = PreferencesSingleton.retrieve_location_radius(selected_location, mCont);
            }
            // A latitude of exactly 0 is reported as a failed load; new_location still holds the
            // loaded values, so a position picked on the map can be taken in.
            if(latitude==0){
                Toast.makeText(mCont,"Error retrieving location",Toast.LENGTH_LONG).show();
            }
            new_location = new Location("");
            new_location.setLatitude(latitude);
            new_location.setLongitude(longitude);
            new_location_radius = radius;

            // Load location name
            EditText locName = (EditText) findViewById(R.id.edit_loc_loc_name);
            String nuvaerendeLoc = PreferencesSingleton.retrieve_location_text(selected_location, mCont);
            // Names of zero or one character show as empty with a default hint. For index 2 the
            // hint is the standard text followed by " 3".
            if(nuvaerendeLoc.length() > 1){
                locName.setText(nuvaerendeLoc);
            } else {
                locName.setText("");
                locName.setHint(getString(R.string.call_location_standard) + " " + Integer.toString(selected_location+1));
            }
            locName.setOnEditorActionListener(editKeyListener);

            // Load number
            EditText editHomeNumber = (EditText) findViewById(R.id.loc_edit_phone_number);
            String homeNumber = PreferencesSingleton.retrieve_location_phone_no(selected_location, mCont);
            // Stored numbers of two characters or fewer show as empty, with the phone hint in
            // place of the text.
            if(homeNumber.length() > 2){
                editHomeNumber.setText(homeNumber);
            } else {
                editHomeNumber.setText("");
                editHomeNumber.setHint(getString(R.string.pref_phone_hint));
            }
            editHomeNumber.setOnEditorActionListener(editKeyListener);


            EditText editBackupNumber = (EditText) findViewById(R.id.loc_edit_backup_number);
            String backupNumber = PreferencesSingleton.retrieve_location_backup_no(selected_location, mCont);
            if(backupNumber.length() > 2){
                editBackupNumber.setText(backupNumber);
            } else {
                editBackupNumber.setText("");
                editBackupNumber.setHint(getString(R.string.pref_phone_hint));
            }
            editBackupNumber.setOnEditorActionListener(editKeyListener);


            final View activityRootView = findViewById(R.id.scrollView1);
            activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Compares the window's root height with the scroll view's height. Example: a
                    // 1920-pixel root with the scroll view at 1100 gives 820, which is above 640
                    // (a third of a 1920-pixel display), so both buttons are hidden. When the gap
                    // shrinks they reappear.
                    int heightDiff = activityRootView.getRootView().getHeight() - activityRootView.getHeight();
                    Display display = getWindowManager().getDefaultDisplay();

                    if (heightDiff > display.getHeight()/3) { // more than a third of the screen, probably a keyboard
                        ((Button) findViewById(R.id.edit_loc_back_line)).setVisibility(View.GONE);
                        ((Button) findViewById(R.id.edit_loc_curr_loc)).setVisibility(View.GONE);
                    } else {
                        ((Button) findViewById(R.id.edit_loc_back_line)).setVisibility(View.VISIBLE);
                        ((Button) findViewById(R.id.edit_loc_curr_loc)).setVisibility(View.VISIBLE);
                    }
                }
            });

            // The default result until a save or back path replaces it.
            setResult(RESULT_CANCELED);
        } else {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Map coordinates are taken only when data is present, the request code matches and the
        // map returned RESULT_OK. Otherwise new_location keeps its previous values.
        if (data != null) {
            if (requestCode == MAP_MOVE_REQ_CODE) {
                if (resultCode == RESULT_OK) {
                    new_location.setLatitude(data.getExtras().getDouble("mapLatitude"));
                    new_location.setLongitude(data.getExtras().getDouble("mapLongtitude"));
                    new_location_radius = data.getExtras().getInt("mapRadius");
                }
            }
        }
        // A 3455 from any started activity, even with no data, finishes this screen with 3455 as
        // well.
        if(resultCode == 3455){
            setResult(3455);
            finish();
        }
    }

    @Override
    public void onBackPressed(){
        // The back key never saves. With unsaved changes it shows a toast and keeps the result
        // already set, RESULT_CANCELED from onCreate. Otherwise it sets RESULT_OK before the
        // default back handling finishes the activity.
        if(settingChanged()){
            Toast.makeText(mCont, R.string.pref_not_saved, Toast.LENGTH_LONG).show();
        } else {
            setResult(RESULT_OK);
        }
        super.onBackPressed();
    }
}
