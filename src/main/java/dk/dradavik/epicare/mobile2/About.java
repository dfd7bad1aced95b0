/*
 * Shows the about screen, which puts together three text lines from string resources, the app's
 * version name, the stored sensor version and whether Google Play services is available. It also
 * wires an emergency-call button and a license button. The emergency button asks for confirmation,
 * then suspends the keep-in-front behaviour of AppInFocusService before placing the call. onResume
 * refreshes the sensor line and shows or hides the emergency controls by the stored focus flag.
 * mCont is set in onCreate, so that must run before any listener or onResume uses it.
 */
package dk.dradavik.epicare.mobile2;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

public class About extends AppCompatActivity {

	/**
	 * Holds this activity so the anonymous listeners can use it as the dialog and preference
	 * context.
	 */
	Context mCont;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate and setContentView because it has to be in
        // place before views are inflated; it only changes when the focus flag is on.
        AppInFocusService.setViewToFullscreen(this);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        mCont = this;
        
        Button call_display_sos_btn = (Button) findViewById(R.id.main_call_911_btn);
        
        call_display_sos_btn.setOnClickListener(new View.OnClickListener()
        {
        		@Override
        		public void onClick(View arg0) {
	        		new AlertDialog.Builder(mCont)
	    			.setTitle(About.this.getString(R.string.about_sos_dialog_title))
	    			.setMessage(About.this.getString(R.string.about_sos_dialog_msg))
	    			.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
	    				public void onClick(DialogInterface dialog, int whichButton) {
	    					
	    					// Keep the app from being pushed back to the front while the call is made
        					AppInFocusService.temporarilyDisableAppInFocus(mCont);
        					// Focus is disabled first, so the 30-second window in which the app
        					// may be left starts before the dialer comes up.
        					PhoneFunctions.getInstance().makeCall112(mCont); 
	    				}
	    			}).setNegativeButton(About.this.getString(R.string.no), new DialogInterface.OnClickListener() {
	    				// No action is needed here; the dialog only dismisses.
	    				public void onClick(DialogInterface dialog, int whichButton) {
	    				}
	    			}).show();
        		}
        });
        
        // Retrieve application version name
        String AppVersionName = "";	
        PackageInfo pinfo;
        
		// If the lookup throws, AppVersionName stays empty, and the first line ends with a bare
		// trailing space.
		try {
			pinfo = mCont.getPackageManager().getPackageInfo(mCont.getPackageName(), 0);
			AppVersionName = pinfo.versionName;
		} catch (Exception e) {
			e.printStackTrace();
		}
        
        // Set about text including version name 
        TextView mTextBackView = (TextView) findViewById(R.id.about_line_1);
        mTextBackView.setText(getString(R.string.main_menu_about_text) + " " + AppVersionName);
        
        // Set text including sensor version
        mTextBackView = (TextView) findViewById(R.id.about_line_2);
        
        // A stored value of zero is treated as unknown, so only the label and the line break are
        // shown.
        if (PreferencesSingleton.retrieve_sensor_version(mCont) != 0) 
        {
        	mTextBackView.setText(getString(R.string.about_sensor_ver) + " " + Integer.toString(PreferencesSingleton.retrieve_sensor_version(mCont)) + "\r\n" );
        } else {
        	mTextBackView.setText(getString(R.string.about_sensor_ver) + "\r\n");
        }
        
        // Set last about text
        mTextBackView = (TextView) findViewById(R.id.about_line_3);
        
        Button mLicenseField = (Button) findViewById(R.id.about_license);
        
        mLicenseField.setOnClickListener(licClickListener);
        
        // Display additional information for google play services etc.
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(mCont) != ConnectionResult.SUCCESS)
        {
        	mTextBackView.setText(getString(R.string.main_menu_about_text_2));
        	mLicenseField.setVisibility(View.GONE);
        }
        else
        {
	        mTextBackView.setText(getString(R.string.main_menu_about_text_2) +
	        					  "\n\n" + 
	        					  getString(R.string.call_location_pos_notice_wall));
        }
    }   
   
    /**
     * Hands result code 3455 back to the starting activity before closing.
     */
    private View.OnClickListener closeClickListener = new View.OnClickListener() 
    { 
	   @Override
	   // Close the activity and return to main activity
	   public void onClick(View v) 
	   {
		   setResult(3455);
		   finish();
	   }
    };
    
    private View.OnClickListener backClickListener = new View.OnClickListener() 
    { 
	   @Override
	   public void onClick(View v) 
	   {
		   finish();
	   }
    };
    
    
    private View.OnClickListener licClickListener = new View.OnClickListener() 
    { 
	   @Override
	   public void onClick(View v) 
	   {
		   // The license text is fetched again on each click rather than cached.
		   String LicenseInfo = GoogleApiAvailability.getOpenSourceSoftwareLicenseInfo(mCont);
		   
		   AlertDialog.Builder LicenseDialog = new AlertDialog.Builder(mCont);
		   LicenseDialog.setTitle(About.this.getString(R.string.google_android_legal_notice));
		   LicenseDialog.setMessage(LicenseInfo);
		   // With a null listener the OK button only dismisses the dialog.
		   LicenseDialog.setPositiveButton("OK", null);
		   LicenseDialog.show();		   
	   }
    };
    
    @Override
   public void onResume()
   {		
   		// onResume repeats the sensor-version line from onCreate because the stored value can
   		// change while this screen is in the background.
   		super.onResume();
   		
   	    // Set text including sensor version
        TextView mTextBackView = (TextView) findViewById(R.id.about_line_2);
        if (PreferencesSingleton.retrieve_sensor_version(mCont) != 0) 
        {
        	mTextBackView.setText(getString(R.string.about_sensor_ver) + " " + Integer.toString(PreferencesSingleton.retrieve_sensor_version(mCont)) + "\r\n" );
        } else {
        	mTextBackView.setText(getString(R.string.about_sensor_ver) + "\r\n");
        }
        
        
        Button call_911_btn = (Button) findViewById(R.id.main_call_911_btn);
        TextView call_911_text = (TextView) findViewById(R.id.about_sos_text);
                  
        // GONE removes the emergency button and its text from the layout, so they take no space
        // while focus is disabled.
        if (AppInFocusService.getAppFocusEnabled(this)){
        	call_911_btn.setVisibility(View.VISIBLE);
        	call_911_text.setVisibility(View.VISIBLE);
        } else {
        	call_911_btn.setVisibility(View.GONE);
        	call_911_text.setVisibility(View.GONE);
        }
   }
}
