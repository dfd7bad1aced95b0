package dk.dradavik.epicare.mobile2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.text.format.DateFormat;
import android.view.Display;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.util.Calendar;

public class PreferencesAlarmActivity extends AppCompatActivity {
		
	Context cont;

	/**
	 * Set only after the correct PIN is typed, and never reset, so later saves in this activity
	 * instance skip the PIN prompt.
	 */
	boolean pin_entered = false;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	AppInFocusService.setViewToFullscreen(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preferences_alarm);

        //setup the reference to this activity
        cont = this;
        
        //Get references to the linearlayout and the editText
        LinearLayout nightLayout = (LinearLayout) findViewById(R.id.pref_night_layout);

       
       	if (PreferencesSingleton.retrieve_night_mode(cont)) nightLayout.setVisibility(View.VISIBLE);
       	else nightLayout.setVisibility(View.GONE);	
       
        EditText nightWatch=(EditText) findViewById(R.id.pref_edit_night_number);
        String temp_string = PreferencesSingleton.retrieve_night_phone_no(cont);
        // Only stored text longer than one character is shown. A stored value of length 0 or 1
        // leaves the field empty, and settingChanged compares against the stored value itself.
        if (temp_string.length()>1) nightWatch.setText(temp_string);
        
        EditText phoneNumber=(EditText) findViewById(R.id.pref_edit_phone_number);
        temp_string = PreferencesSingleton.retrieve_phone_no(cont);
        if (temp_string.length()>1) phoneNumber.setText(temp_string);
        
        EditText backupNumber=(EditText) findViewById(R.id.pref_edit_backup_number);
        temp_string = PreferencesSingleton.retrieve_backup_no(cont);
        if (temp_string.length()>1) backupNumber.setText(temp_string);
        
        EditText smsText=(EditText) findViewById(R.id.pref_edit_sms_text);
        temp_string = PreferencesSingleton.retrieve_sms_text(cont);
        if (temp_string.length()>1) smsText.setText(temp_string);

        Button back = (Button) findViewById(R.id.pref_alarm_back_line);
        back.setOnClickListener(saveClickListener);
        
        //find the seekbar and it's text and set it according to the stored value.
        SeekBar seekBar = (SeekBar) findViewById(R.id.pref_alarm_delay_seekbar);
        int temp = PreferencesSingleton.retrieve_alarm_delay_seconds(cont);
        // Clamps the stored delay to the 0..30 range and writes it back, so stored value and
        // seekbar progress start out equal. Example: a stored 45 is shown and saved as 30.
        if (temp>30) { temp = 30; PreferencesSingleton.store_alarm_delay_seconds(30, cont);}
        else if (temp<0) { temp = 0; PreferencesSingleton.store_alarm_delay_seconds(0, cont);}
        
        
        seekBar.setProgress(temp);
        seekBar.setOnSeekBarChangeListener(mySeekbarListener);
        
        TextView tempText=(TextView) findViewById(R.id.pref_serv_delay_number);
        tempText.setText(Integer.toString(temp)+" "+getString(R.string.pref_seconds_string));
        
        //hide the back button while the soft keyboard takes up a large part of the screen
        final View activityRootView = findViewById(R.id.alarmView);
        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener( new ViewTreeObserver.OnGlobalLayoutListener() {
        	public void onGlobalLayout() {
        		// The keyboard shrinks the activity view but not the root view. With a 1920 px
        		// display the threshold is 640; root 1920 minus view 1100 gives 820, so the button
        		// is hidden.
        		int heightDiff = activityRootView.getRootView().getHeight() - activityRootView.getHeight();
        		Display display = getWindowManager().getDefaultDisplay();
        		if (heightDiff > display.getHeight() / 3) { // Might be a pop up
        			((Button) findViewById(R.id.pref_alarm_back_line)).setVisibility(View.GONE);
        		} else {
        			((Button) findViewById(R.id.pref_alarm_back_line)).setVisibility(View.VISIBLE);
        		}
        	}
        });
        //default result of the activity is set to canceled
        setResult(RESULT_CANCELED);
        
    }
            

    //Open the time picker dialog from clicking the night watch time button
	public void  clickNightwatchTimerPickerDialog(View v) {
		// Only the start-time button opens the start picker; any other view, including the
		// end-time button, opens the end picker.
		if (v.getId() == R.id.pref_alarm_night_time_text1) {
			DialogFragment newFragment = new TimePickerFragmentStart();
			newFragment.show(getFragmentManager(), "timePickerStart");
		} else {
			DialogFragment newFragment = new TimePickerFragmentEnd();
			newFragment.show(getFragmentManager(), "timePickerEnd");
		}
	}    
	
	
	//alert dialog box that offers to save the changes or discard them and then finishes the activity
	DialogInterface.OnClickListener saveDialogClickListener = new DialogInterface.OnClickListener() {
		@Override
		public final void onClick(DialogInterface dialog, int which) {
			
			// Positive saves and finishes only if verifySettings succeeds; otherwise the activity
			// stays open behind its error or PIN dialog. Any other button discards the edits and
			// finishes.
			switch (which){
			case DialogInterface.BUTTON_POSITIVE:
				// Yes button clicked - only finish if the settings were valid and saved
				if (verifySettings(PreferencesAlarmActivity.this)) {
					setResult(RESULT_OK);
					finish();
				}
				break;
	
			default:
				Toast.makeText(cont, R.string.pref_not_saved, Toast.LENGTH_LONG).show();
				finish();
				break;
			}
		}
	};	

	//dialog that offeres to save the changes or discard them and then closes the activity. 
	//saving only closes if the input is valid.
	DialogInterface.OnClickListener saveCloseDialogClickListener  = new DialogInterface.OnClickListener() {
		@Override
		public final void onClick(DialogInterface dialog, int which) {
			
			switch (which){
			case DialogInterface.BUTTON_POSITIVE:
				// Yes button clicked - only finish if the settings were valid and saved
				if (verifySettings(PreferencesAlarmActivity.this)) {
					// This close path ends with result code 3455 whether the edits are saved or
					// discarded, unlike the back path, which uses RESULT_OK.
					setResult(3455);
					finish();
				}
				break;
				
			default:
				Toast.makeText(cont, R.string.pref_not_saved, Toast.LENGTH_LONG).show();
				setResult(3455);
				finish();
				break;
			}				
		}
	};
	
	//if any change has been made check that they are valid and save them. 
	//then call finish
	private View.OnClickListener saveClickListener =  new View.OnClickListener() {
		@Override
		public final void onClick(View v) {
			
			// Short-circuit: with nothing changed, verifySettings is not called, so there is no
			// PIN prompt and nothing is written.
			if (!settingChanged() || verifySettings(PreferencesAlarmActivity.this)) {
				setResult(RESULT_OK);
				finish();
			}
 	    }	
	};	

	//asks whether changes should be saved before closing
	private View.OnClickListener closeClickListener =  new View.OnClickListener() {
		@Override
		public final void onClick(View v) {
			// Same flow as backClickListener, but every finish here reports 3455 instead of
			// RESULT_OK.
			if (settingChanged()) {
				AlertDialog.Builder saveDialog = new AlertDialog.Builder(cont);
				saveDialog.setTitle(getString(R.string.pref_not_saved));
				saveDialog.setMessage(getString(R.string.pref_save_settings_offer));
				saveDialog.setNegativeButton(getString(R.string.no),saveCloseDialogClickListener);
				saveDialog.setPositiveButton(getString(R.string.yes),saveCloseDialogClickListener);
				saveDialog.show();
			} else {
				setResult(3455);
				finish();
			}
	 	}	 	
	};

	
	//different version of the click listener depending on what should be saved
	private View.OnClickListener backClickListener =  new View.OnClickListener() {
		@Override
		public final void onClick(View v) {
			if (settingChanged()) {
				AlertDialog.Builder saveDialog = new AlertDialog.Builder(cont);
				saveDialog.setTitle(getString(R.string.pref_not_saved));
				saveDialog.setMessage(getString(R.string.pref_save_settings_offer));
				saveDialog.setNegativeButton(getString(R.string.no),saveDialogClickListener);
				saveDialog.setPositiveButton(getString(R.string.yes),saveDialogClickListener);
				saveDialog.show();
			} else {
				setResult(RESULT_OK);
				finish();
			}
	 	}
	};

	
	//changes the text beside the seekbar to match the value of the seekbar
	private SeekBar.OnSeekBarChangeListener mySeekbarListener = new SeekBar.OnSeekBarChangeListener()
	{
	 @Override
	 public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
	 {
	  // set TextView integer values with seekbar integer values
	  TextView tempText=(TextView) findViewById(R.id.pref_serv_delay_number);
	  tempText.setText(Integer.toString(progress)+" "+getString(R.string.pref_seconds_string));
	 }
	
	 // not used override methods
	 @Override
	 public final void onStartTrackingTouch(SeekBar seekBar) { }
	
	 @Override
	 public final void onStopTrackingTouch(SeekBar seekBar) { }
	 
	};
	 	
    
    private boolean settingChanged(){
    	// Stops comparing at the first difference. The night number is compared whether or not
    	// night mode is on.
    	boolean temp=false;
    	if (!((EditText)findViewById(R.id.pref_edit_phone_number)).getText().toString().equals(PreferencesSingleton.retrieve_phone_no(cont)))
    		temp = true;
    	if (!temp && !((EditText)findViewById(R.id.pref_edit_backup_number)).getText().toString().equals(PreferencesSingleton.retrieve_backup_no(cont)))
    		temp = true;
    	if (!temp && !((EditText)findViewById(R.id.pref_edit_sms_text)).getText().toString().equals(PreferencesSingleton.retrieve_sms_text(cont)))
    		temp = true;
    	// Progress is compared with the raw stored seconds; the clamp in onCreate keeps these
    	// equal until the user moves the bar.
    	if (!temp && ((SeekBar) findViewById(R.id.pref_alarm_delay_seekbar)).getProgress()!=PreferencesSingleton.retrieve_alarm_delay_seconds(cont))
    		temp = true;
    	if (!temp && !((EditText)findViewById(R.id.pref_edit_night_number)).getText().toString().equals(PreferencesSingleton.retrieve_night_phone_no(cont))) 
    		temp = true;
    	return temp;
    } 
    
    
    //dialog time picker fragment that stores once the time is set
    public static final class TimePickerFragmentStart extends DialogFragment implements TimePickerDialog.OnTimeSetListener {
    	
    	@Override
    	public final Dialog onCreateDialog(Bundle savedInstanceState) {
    		// Use the current time as the default values for the time picker   
    		final Calendar c = Calendar.getInstance();
    		
    		// The picker opens on the current time, not on the stored start time.
    		int hour = c.get(Calendar.HOUR_OF_DAY);
    		int minute = c.get(Calendar.MINUTE);
    		
    		// Create a new instance of TimePickerDialog and return it
    		Dialog temp=  new TimePickerDialog(getActivity(), R.style.Theme_AppCompat_DayNight_Dialog_Alert, this, hour, minute,
    				DateFormat.is24HourFormat(getActivity()));
    		
    		temp.setTitle(R.string.pref_alarm_watch_begins);
    		
    		return temp;
    	}
    	
    	
    	/**
    	 * Stored as soon as a time is picked, independently of the save dialog, so discarding the
    	 * other settings does not undo it.
    	 */
    	public final void onTimeSet(TimePicker view, int hourOfDay, int minute) {
    		PreferencesSingleton.set_start_hour(getActivity().getApplicationContext(),hourOfDay);
    		PreferencesSingleton.set_start_min(getActivity().getApplicationContext(), minute);
    	}
    	
    	@Override
    	public final void onCancel(DialogInterface dialog) {
    		super.onCancel(dialog);
    		// Cancelling stores nothing; the previous start time stays.
    		Toast.makeText(getActivity().getApplicationContext(), getString(R.string.pref_not_saved), Toast.LENGTH_LONG).show();
    	}
    	
    }    	
    
    
    //Returns true (error) if a non-empty number has less than 5 digits or is not numeric.
    static boolean is_invalid_number(String number) {
    	
    	boolean stringError=false;
  		
		// An empty string is accepted, which allows clearing a number. One to four characters are
		// rejected. Five or more must parse as a long. Examples: "1234" fails, "12345" passes,
		// "+4512345678" passes, "12 345" fails, and 20 digits overflow long and fail.
		if (number.length()==0) {
  			stringError = false;
		} else if (number.length()<=4) {
			stringError = true;
		} else {
  			try { 
  				Long.parseLong(number);	
  			} catch(Exception e2) { stringError = true;
  			}
  		}
    	
    	return stringError;
    }    

    
    /**
     * Returns true on error. Logs and stores only a valid number; a primary number change also
     * updates notification status 10.
     */
    final boolean updateNumber(String number, boolean primary_number) {
		
    	boolean stringError=is_invalid_number(number);		
		    		
	    //only change if verify returns success.
	    if (!stringError) {
	    	EventLogging logging = new EventLogging(cont);
	    	if (primary_number) logging.create_log_entry(logging.mContext.getString(R.string.log_primary_changed), number);
	    	else  logging.create_log_entry(logging.mContext.getString(R.string.log_backup_changed), number);
	
	    	if (primary_number) {
	    		PreferencesSingleton.store_phone_no(number, cont);
	    		NotificationInfo.getInstance(this).Update_notification_status(10, false);
	    	} else PreferencesSingleton.store_backup_no(number, cont);
	    	}	    	
	    	
	    	return stringError;
    	}

    
    //get values and store them if neccessary 
    static boolean verifySettings(final PreferencesAlarmActivity activity) {
		
		// Returns true only when every check passed and the values were written. Only numbers that
		// differ from the stored ones are validated, and the night number only in night mode.
		boolean stringError=false;
		
		
		String temp = ((EditText)activity.findViewById(R.id.pref_edit_phone_number)).getText().toString();
		if (!temp.equals(PreferencesSingleton.retrieve_phone_no(activity.cont))) stringError = is_invalid_number(temp);
		if (!stringError) {
			temp = ((EditText)activity.findViewById(R.id.pref_edit_backup_number)).getText().toString();
			if (!temp.equals(PreferencesSingleton.retrieve_backup_no(activity.cont))) stringError = is_invalid_number(temp);
		}
			
		if (PreferencesSingleton.retrieve_night_mode(activity.cont) && !stringError) {
			temp = ((EditText)activity.findViewById(R.id.pref_edit_night_number)).getText().toString();
			if (!temp.equals(PreferencesSingleton.retrieve_night_phone_no(activity.cont))) stringError = is_invalid_number(temp);
		}
			
		if (!stringError) {
				
			//if pin protected and not entered correctly. open the prompt
			if (PreferencesSingleton.retrieve_pin_protect_settings(activity.cont) && !activity.pin_entered) { //open the pin prompt
	    		if (PreferencesSingleton.retrieve_pin_protect_settings(activity.cont) && !activity.pin_entered) {
		  				AlertDialog.Builder builder = new AlertDialog.Builder(activity.cont);
		  			    builder.setTitle(activity.getString(R.string.pref_enter_pin_title));

		  			    // Set an EditText view to get user input 
		  			    final EditText text = new EditText(activity.cont);
		  			    text.setInputType(InputType.TYPE_CLASS_PHONE);
		  			    builder.setView(text);

		  			    builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			  				public void onClick(DialogInterface dialog, int whichButton) {
			  				String value = text.getText().toString();
			  				if (!value.equals(PreferencesSingleton.retrieve_pin_code(activity.cont))) Toast.makeText(activity.cont, activity.getString(R.string.pref_invalid_pin_toast), Toast.LENGTH_LONG).show();
			  				else 	{	
			  					activity.pin_entered = true;
			  					if (verifySettings(activity)) { activity.setResult(RESULT_OK); activity.finish(); }				  				
			  				}
		  			        } });

		  		            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
		  		             public void onClick(DialogInterface dialog, int whichButton) {
				  		      //do nothing
		  		                }
		  		            });
		  		            builder.show();
			  	    }

				// Reported as failure so callers do not finish while the PIN prompt is open; the
				// invalid-number dialog is not shown in this case.
				stringError =true; 
	    	} else {  //final write of data if all checks are valid

	    		// updateNumber checks each number again before storing it, but these numbers
	    		// already passed above.
	    		temp = ((EditText)activity.findViewById(R.id.pref_edit_phone_number)).getText().toString();
	    		if (!temp.equals(PreferencesSingleton.retrieve_phone_no(activity.cont))) activity.updateNumber(temp, true);

	    		temp = ((EditText)activity.findViewById(R.id.pref_edit_backup_number)).getText().toString();
	    		if (!temp.equals(PreferencesSingleton.retrieve_backup_no(activity.cont))) activity.updateNumber(temp, false);
				
	    		//update the sms to send if necessary
				temp = ((EditText)activity.findViewById(R.id.pref_edit_sms_text)).getText().toString();
			   	if (!temp.equals(PreferencesSingleton.retrieve_sms_text(activity.cont))) PreferencesSingleton.store_sms_text(temp, activity.cont);
	    		
				//update the delay between alarms if necessary
				SeekBar seekBar = (SeekBar) activity.findViewById(R.id.pref_alarm_delay_seekbar);
				if (seekBar.getProgress()!=PreferencesSingleton.retrieve_alarm_delay_seconds(activity.cont)) PreferencesSingleton.store_alarm_delay_seconds(seekBar.getProgress(),activity.cont);
				
				if (PreferencesSingleton.retrieve_night_mode(activity.cont)) {
						// In night mode the night number is written even when unchanged.
						PreferencesSingleton.store_night_phone_no(((EditText)activity.findViewById(R.id.pref_edit_night_number)).getText().toString(), activity.cont);
				}
				
				// Status 13 is cleared on every save. Status 14 follows the current night watch
				// times: cleared when set correctly, raised otherwise.
				NotificationInfo.getInstance(activity).Update_notification_status(13, false);
				
				NightWatch watch = new NightWatch(activity.cont);
				if (watch.isNightWatchSetCorrectly())
					NotificationInfo.getInstance(activity.cont).Update_notification_status(14, false);
				else
					NotificationInfo.getInstance(activity.cont).Update_notification_status(14, true);
				
	    		}	
				
		} else {
			// Nothing has been written yet at this point, so one invalid number blocks saving all
			// fields.
			AlertDialog.Builder saveDialog = new AlertDialog.Builder(activity.cont);
		  	saveDialog.setMessage(R.string.pref_alarm_invalid_number);
		  	saveDialog.setTitle(R.string.pref_alarm_invalid_number_title);
		  	saveDialog.setPositiveButton(android.R.string.ok, null);
		  	saveDialog.setCancelable(true);
		  	saveDialog.create().show();
		}			
		
		return !stringError;
    } 

    
    
    //the standard hardcoded backbutton support
    @Override
    public void onBackPressed() {
    	// Unchanged settings report RESULT_OK. Changed ones are dropped with a toast, and the
    	// result stays as set before, RESULT_CANCELED from onCreate.
    	if (!settingChanged()) setResult(RESULT_OK);
    	else 
    		Toast.makeText(cont, R.string.pref_not_saved, Toast.LENGTH_LONG).show();
    	super.onBackPressed();
    }
    
	
    //Updates the texts to the current values
	private void updateNightwatchText(){
		// Valid times show as plain text without button background or press animation; invalid
		// times keep the button look. "%02d" pads values, so hour 7 and minute 5 read "07:05".
		NightWatch watch = new NightWatch(this);
		if (watch.isNightWatchSetCorrectly()) {
			Button nightWatchText1=(Button) findViewById(R.id.pref_alarm_night_time_text1);
			Button nightWatchText2=(Button) findViewById(R.id.pref_alarm_night_time_text2);
			nightWatchText1.setBackgroundResource(0);
			nightWatchText1.setStateListAnimator(null);
			nightWatchText2.setBackgroundResource(0);
			nightWatchText2.setStateListAnimator(null);
		} else {
			((Button) findViewById(R.id.pref_alarm_night_time_text1)).setBackgroundResource(R.drawable.button);
			((Button) findViewById(R.id.pref_alarm_night_time_text2)).setBackgroundResource(R.drawable.button);
		}
		((Button) findViewById(R.id.pref_alarm_night_time_text1)).setText(String.format("%02d",PreferencesSingleton.get_start_hour(this))+":"+String.format("%02d",PreferencesSingleton.get_start_min(this)));
		((Button) findViewById(R.id.pref_alarm_night_time_text2)).setText(String.format("%02d",PreferencesSingleton.get_end_hour(this))+":"+String.format("%02d",PreferencesSingleton.get_end_min(this)));
	}    
	
	
	//on resuming we change the view to show the correct info. If not set correctly(and wanted) alert message is displayed
	@Override
	protected void onResume() {
		// Visibility and the warning are rechecked on every resume, so a night mode change made
		// elsewhere shows here. The warning appears on each resume while night mode is on and the
		// times are invalid.
		updateNightwatchText();
		super.onResume();

	    LinearLayout nightLayout = (LinearLayout) findViewById(R.id.pref_night_layout);
	   	if (PreferencesSingleton.retrieve_night_mode(cont)) nightLayout.setVisibility(View.VISIBLE);
	   	else nightLayout.setVisibility(View.GONE);
		
		NightWatch watch = new NightWatch(cont);
		if (!watch.isNightWatchSetCorrectly() && PreferencesSingleton.retrieve_night_mode(cont)) {
			AlertDialog timeAlert = new AlertDialog.Builder(this).create();
			timeAlert.setMessage(getString(R.string.pref_alarm_night_time_warning_msg));
			timeAlert.setTitle(getString(R.string.alert_night_time_not_set_title));
			timeAlert.setButton(AlertDialog.BUTTON_POSITIVE, getString(android.R.string.ok),
		        new DialogInterface.OnClickListener() { public final void onClick (DialogInterface dialog, int which) { return; } }
		        );
			timeAlert.show();
		}
	}

	
	//also update when the window returns to view
	public void onWindowFocusChanged(boolean hasFocus) { 
	    super.onWindowFocusChanged(hasFocus);

	    // Closing a time picker dialog returns focus to this window, so the buttons then show the
	    // newly stored time.
	    if(hasFocus) updateNightwatchText();
	}

	
	
    //dialog time picker fragment that stores once the time is set
    public static final class TimePickerFragmentEnd extends DialogFragment implements TimePickerDialog.OnTimeSetListener {
    	
    	@Override
    	public final Dialog onCreateDialog(Bundle savedInstanceState) {
    		// Use the current time as the default values for the time picker   
    		final Calendar c = Calendar.getInstance();
    		
    		int hour = c.get(Calendar.HOUR_OF_DAY);
    		int minute = c.get(Calendar.MINUTE);
    		
    		// Create a new instance of TimePickerDialog and return it
    		Dialog temp= new TimePickerDialog(getActivity(), R.style.Theme_AppCompat_DayNight_Dialog_Alert, this, hour, minute,
    				DateFormat.is24HourFormat(getActivity()));
    		
    		temp.setTitle(R.string.pref_alarm_watch_ends);
    		
    		return temp;
    	}
    	
    	
    	public final void onTimeSet(TimePicker view, int hourOfDay, int minute) {
    		PreferencesSingleton.set_end_hour(getActivity().getApplicationContext(),hourOfDay);
    		PreferencesSingleton.set_end_min(getActivity().getApplicationContext(), minute);
    	}
    	
    	@Override
    	public final void onCancel(DialogInterface dialog) {
    		super.onCancel(dialog);
    		Toast.makeText(getActivity().getApplicationContext(), getString(R.string.pref_not_saved), Toast.LENGTH_LONG).show();
    	}
    }
}
