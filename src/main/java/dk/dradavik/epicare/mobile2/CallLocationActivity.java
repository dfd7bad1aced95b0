/*
 * Lists up to five saved call locations, one row per slot, and lets the user open a slot in
 * LocationOverview or add a new one. onResume asks the user to turn on location if either the GPS
 * or the network provider is off. Adding a location runs through an optional PIN dialog, then a
 * confirm dialog, then OurMapActivity. Its map result, with the first free slot index, goes on to
 * EditCallLocationActivity. Result code 3455 from any child is passed up with setResult and ends
 * this activity, while other returns redraw the list through redrawMenu, which treats a slot as
 * empty when its stored latitude is exactly 0.0.
 */
package dk.dradavik.epicare.mobile2;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

public class CallLocationActivity extends AppCompatActivity {

    protected final String TAG = "ChooseDialLocation";
    protected final boolean DEBUG = false;

    /**
     * The three request codes tell onActivityResult which child activity is returning, so each
     * must stay distinct.
     */
    private final int EDIT_INTENT_REQ_CODE = 234;
    private final int MAP_POS_REQ_CODE     = 127;
    private final int LOC_OVERVIEW_REQ_CODE = 128;

    /**
     * Set in onCreate before redrawMenu runs, because redrawMenu and every listener and dialog
     * pass it to PreferencesSingleton or the dialog builders; it is null before onCreate.
     */
    Context mCont;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppInFocusService.setViewToFullscreen(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_call_location);

        mCont = this;

        // Must come after setContentView, or every findViewById in redrawMenu returns null and no
        // row is shown or hidden.
        redrawMenu();

        // Set up a clicklistener for the 5 locations
        final RelativeLayout mButtonLocation0 = (RelativeLayout) findViewById(R.id.location_0_view);
        // Row N's listener sends N as the slot index, so the view ids and the listener indexes
        // must stay paired.
        mButtonLocation0.setOnClickListener(loc0ClickListener);
        final RelativeLayout mButtonLocation1 = (RelativeLayout) findViewById(R.id.location_1_view);
        mButtonLocation1.setOnClickListener(loc1ClickListener);
        final RelativeLayout mButtonLocation2 = (RelativeLayout) findViewById(R.id.location_2_view);
        mButtonLocation2.setOnClickListener(loc2ClickListener);
        final RelativeLayout mButtonLocation3 = (RelativeLayout) findViewById(R.id.location_3_view);
        mButtonLocation3.setOnClickListener(loc3ClickListener);
        final RelativeLayout mButtonLocation4 = (RelativeLayout) findViewById(R.id.location_4_view);
        mButtonLocation4.setOnClickListener(loc4ClickListener);

        // Set up a clicklistener for the "new location" button
        final Button mButtonNewLocation = (Button) findViewById(R.id.new_call_loc_button);
        mButtonNewLocation.setOnClickListener(newlocClickListener);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, so after the user comes back from the system location settings the
        // providers are checked again and the dialog shows again if one is still off.
        LocationManager locManager = (LocationManager) mCont.getSystemService(LOCATION_SERVICE);

        Boolean gps_location_enabled = locManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        Boolean network_location_enabled = locManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        // Both providers are required; the dialog appears if either one is disabled.
        if (!gps_location_enabled || !network_location_enabled) {
            AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(mCont);

            dlgAlert.setMessage(R.string.alert_enable_location_service_txt);
            dlgAlert.setTitle(R.string.alert_enable_location_service_title);
            dlgAlert.setPositiveButton(getString(android.R.string.ok), OkClickListener);
            dlgAlert.setNegativeButton(getString(android.R.string.cancel), exitClickListener);
            // Back or an outside touch cancels the dialog and onCancelClickListener finishes the
            // activity, the negative button finishes through exitClickListener, and only the
            // positive button keeps this screen alive.
            dlgAlert.setCancelable(true);
            dlgAlert.setOnCancelListener(onCancelClickListener);
            dlgAlert.create().show();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    //
    // If OK is pressed - we use the settings intent to activate location service
    //
    DialogInterface.OnClickListener OkClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Which tells you whether it was "Ok" or "Cancel" button pressed
            if(which == DialogInterface.BUTTON_POSITIVE)
            {
                // Opens the system location source settings without finishing, so the check in
                // onResume repeats on return.
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivity(intent);
            }
        }
    };

    //
    // If we cancel - just close this activity
    //
    DialogInterface.OnCancelListener onCancelClickListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            // Leaving without location enabled ends this screen with no result set.
            finish();
        }
    };

    // 3455 is the close-down result code passed back up the activity chain
    private View.OnClickListener closeClickListener =  new View.OnClickListener() {
        public void onClick(View v) {
            setResult(3455);
            finish();
        }
    };


    private View.OnClickListener backClickListener =  new View.OnClickListener() {
        public void onClick(View v) {
            setResult(RESULT_OK);
            finish();
        }
    };

    /**
     * Once a correct PIN is typed it stays true for the life of this activity instance, so later
     * taps skip the PIN prompt.
     */
    boolean pin_entered = false;

    private View.OnClickListener newlocClickListener =  new View.OnClickListener() {
        public void onClick(View v) {
            // Check if pin is enabled
            if(PreferencesSingleton.retrieve_pin_protect_settings(mCont) && (pin_entered==false)) {
                // We need to ask for PIN first...

                AlertDialog.Builder alert = new AlertDialog.Builder(mCont);

                alert.setTitle(getString(R.string.pref_enter_pin_title));

                final EditText input = new EditText(mCont);
                input.setInputType(InputType.TYPE_CLASS_PHONE);
                alert.setView(input);

                alert.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        // The typed text must equal the stored PIN string exactly; a wrong PIN
                        // only shows a toast and leaves pin_entered false.
                        if (input.getText().toString().equals(PreferencesSingleton.retrieve_pin_code(mCont))) {
                            pin_entered = true;
                        } else {
                            Toast.makeText(mCont, getString(R.string.pref_invalid_pin_toast), Toast.LENGTH_LONG).show();
                        }
                    }
                });

                alert.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // nothing to do when PIN entry is cancelled
                    }
                });

                // show() does not block, so execution reaches the check below at once, while
                // pin_entered is still false, and returns; after a correct PIN the user taps the
                // button again to reach the add dialog.
                alert.show();
            }

            if(PreferencesSingleton.retrieve_pin_protect_settings(mCont) && (pin_entered==false)) {
                // we don't do anything if no PIN has been entered...
                return;
            }

            // Find out if we still have space for a new location..
            AlertDialog.Builder dlgAlert = new AlertDialog.Builder(mCont);
            // Five is the number of rows on this screen; at five or more, only a dismiss button is
            // offered and the map is never opened.
            if (PreferencesSingleton.retrieve_number_of_locations(mCont) < 5) {
                dlgAlert.setTitle(getString(R.string.call_location_add_title));
                dlgAlert.setMessage(getString(R.string.call_location_add_wall));

                // Yes leads to OurMapActivity, whose result is handled in the MAP_POS_REQ_CODE
                // branch of onActivityResult.
                dlgAlert.setPositiveButton(getString(R.string.yes), mapClickListener);
                dlgAlert.setNegativeButton(getString(R.string.no), cancelClickListener);
            } else {
                dlgAlert.setTitle(getString(R.string.call_location_max_locations_title));
                dlgAlert.setMessage(getString(R.string.call_location_max_locations_wall));
                dlgAlert.setNegativeButton("OK", cancelClickListener);
            }
            dlgAlert.setCancelable(true);
            dlgAlert.show();
        }
    };

    private View.OnClickListener loc0ClickListener =  new View.OnClickListener() {
        public void onClick(View v) {
            Intent myIntent = new Intent(v.getContext(), LocationOverview.class);
            // The "loclocloc" extra carries the slot index 0 to 4; the same key carries the new
            // slot index to EditCallLocationActivity.
            myIntent.putExtra("loclocloc", 0);
            startActivityForResult(myIntent, LOC_OVERVIEW_REQ_CODE);
        }
    };

    private View.OnClickListener loc1ClickListener =  new View.OnClickListener() {
        public void onClick(View v) {
            Intent myIntent = new Intent(v.getContext(), LocationOverview.class);
            myIntent.putExtra("loclocloc", 1);
            startActivityForResult(myIntent, LOC_OVERVIEW_REQ_CODE);
        }
    };

    private View.OnClickListener loc2ClickListener =  new View.OnClickListener() {
        public void onClick(View v) {
            Intent myIntent = new Intent(v.getContext(), LocationOverview.class);
            myIntent.putExtra("loclocloc", 2);
            startActivityForResult(myIntent, LOC_OVERVIEW_REQ_CODE);
        }
    };

    private View.OnClickListener loc3ClickListener =  new View.OnClickListener() {
        public void onClick(View v) {
            Intent myIntent = new Intent(v.getContext(), LocationOverview.class);
            myIntent.putExtra("loclocloc", 3);
            startActivityForResult(myIntent, LOC_OVERVIEW_REQ_CODE);
        }
    };

    private View.OnClickListener loc4ClickListener =  new View.OnClickListener() {
        public void onClick(View v) {
            Intent myIntent = new Intent(v.getContext(), LocationOverview.class);
            myIntent.putExtra("loclocloc", 4);
            startActivityForResult(myIntent, LOC_OVERVIEW_REQ_CODE);
        }
    };

    DialogInterface.OnClickListener mapClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Intent we use for calling next activity
            Intent myIntent = new Intent(mCont, OurMapActivity.class);

            startActivityForResult(myIntent, MAP_POS_REQ_CODE);
        }
    };

    DialogInterface.OnClickListener exitClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            finish();
        }
    };

    DialogInterface.OnClickListener cancelClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // do nothing
            // This is the cancel action (no clicked)
        }
    };


    /**
     * Walks slots 0 to 4, fetching each slot's label and row views, shows a row only when its
     * stored latitude is not 0.0, and counts the shown rows to decide whether the empty-list image
     * and text appear. A shown slot uses its saved text, or, when that text is empty, the standard
     * label plus i+1; slot 2 with no text reads as the standard label followed by 3.
     */
    private void redrawMenu() {

        PreferencesSingleton.update_number_of_locations(mCont);


        // start with zero locations
        RelativeLayout current_loc_layout = null;

        // On this location we want an update
        TextView current_loc_textView = null;
        int i;
        int counter = 0;

        for (i = 0; i < 5; i++) {
            switch (i) {
                case 0: current_loc_textView = (TextView) findViewById(R.id.location_0_text);
                        current_loc_layout = (RelativeLayout) findViewById(R.id.location_0_view);
                        break;
                case 1: current_loc_textView = (TextView) findViewById(R.id.location_1_text);
                        current_loc_layout = (RelativeLayout) findViewById(R.id.location_1_view);
                        break;
                case 2: current_loc_textView = (TextView) findViewById(R.id.location_2_text);
                        current_loc_layout = (RelativeLayout) findViewById(R.id.location_2_view);
                        break;
                case 3: current_loc_textView = (TextView) findViewById(R.id.location_3_text);
                        current_loc_layout = (RelativeLayout) findViewById(R.id.location_3_view);
                        break;
                case 4: current_loc_textView = (TextView) findViewById(R.id.location_4_text);
                        current_loc_layout = (RelativeLayout) findViewById(R.id.location_4_view);
                        break;
                default: break;
            }

            // Guards against a layout that lacks one of the row or text views; such a slot is
            // skipped, not counted.
            if ((current_loc_layout!=null) && (current_loc_textView!=null)) {
                // A latitude of exactly 0.0 marks a free slot here and in findFirstFreeLocation,
                // so both must use the same test.
                if (PreferencesSingleton.retrieve_location_location(i, mCont).getLatitude() != 0.0) {
                    // We have a location
                    String current_loc_string = PreferencesSingleton.retrieve_location_text(i, this);
                    if(current_loc_string.equals("")) {
                        current_loc_textView.setText(getString(R.string.call_location_standard) + " " + Integer.toString(i+1));
                    }
                    else {
                        current_loc_textView.setText(current_loc_string);
                    }
                    current_loc_layout.setVisibility(View.VISIBLE);
                    counter++;
                } else {
                    current_loc_layout.setVisibility(View.GONE);
                }
            }


        }

        // With no shown rows, the empty image and message are made visible; otherwise they are
        // hidden so they do not overlap the list.
        if(counter==0) {
            ImageView no_loc_img = (ImageView) findViewById(R.id.location_list_empty_image);
            if(no_loc_img!=null) {
                no_loc_img.setImageResource(R.drawable.locationsbackgroundimage);
                no_loc_img.setVisibility(View.VISIBLE);
            }
            TextView no_loc_text = (TextView) findViewById(R.id.location_no_loc_text);
            if(no_loc_text!=null) {
                no_loc_text.setText(getString(R.string.call_location_no_locations));
                no_loc_text.setVisibility(View.VISIBLE);
            }
        } else {
            ImageView no_loc_img = (ImageView) findViewById(R.id.location_list_empty_image);
            if(no_loc_img!=null) {
                no_loc_img.setVisibility(View.GONE);
            }
            TextView no_loc_text = (TextView) findViewById(R.id.location_no_loc_text);
            if(no_loc_text!=null) {
                no_loc_text.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Returns the index of the first slot whose latitude is 0.0, scanning from slot 0; with slots
     * 0 and 1 used and slot 2 free it returns 2. When all five are used the loop ends with i at 5,
     * and 5 is returned.
     */
    private int findFirstFreeLocation() {
        // find the location without a lat/Long
        int i;
        for(i=0;i<5;i++) {
            if(PreferencesSingleton.retrieve_location_location(i, mCont).getLatitude()==0.0) {
                // we have found the first free one
                break;
            }
        }

        return i;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == LOC_OVERVIEW_REQ_CODE) {

            // first we check if we got the close-down result (3455)
            if(resultCode==3455) {
                setResult(3455);
                finish();
            } else {
                redrawMenu();
            }

        } else if (requestCode == MAP_POS_REQ_CODE) {
            // first we check if we have data
            if(data!=null) {
                Intent myIntent = new Intent(mCont, EditCallLocationActivity.class);
                // The slot is chosen now, after the map returns, so the edit screen writes into
                // the first slot that is free at this moment.
                myIntent.putExtra("loclocloc", findFirstFreeLocation());
                myIntent.putExtra("mapLatitude", data.getExtras().getDouble("mapLatitude"));
                myIntent.putExtra("mapLongtitude", data.getExtras().getDouble("mapLongtitude"));
                myIntent.putExtra("mapRadius", data.getExtras().getInt("mapRadius"));
                startActivityForResult(myIntent, EDIT_INTENT_REQ_CODE);
            } else {
                // first we check if we got the close-down result (3455)
                if(resultCode==3455) {
                    setResult(3455);
                    finish();
                } else {
                    redrawMenu();
                }
            }
        // redraw menu if OK
        } else if (requestCode == EDIT_INTENT_REQ_CODE) {
            // Only RESULT_OK redraws; any other code except 3455 leaves the list as it was.
            if(resultCode == RESULT_OK) {
                // we have a new config and user had not canceled activity - so we redraw
                redrawMenu();
            } else if (resultCode == 3455) {
                setResult(3455);
                finish();
            }
        }
    }
}
