/*
 * Static telephony helpers that switch on the speakerphone, send an SMS, read the duration of the
 * most recent call from the call log, and start calls. Each method is static and stateless, and
 * getInstance only creates a shared object lazily. sendSms and makeCall ignore numbers of four
 * characters or fewer.
 */
package dk.dradavik.epicare.mobile2;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.provider.CallLog;
import android.support.v4.app.ActivityCompat;
import android.telephony.SmsManager;

public final class PhoneFunctions{
    private static String TAG = "PhoneFunctions";
    private static boolean D = true;
    
    static PhoneFunctions instance = null;
    
    public static PhoneFunctions getInstance( ) {

    	if (instance == null){
    		instance = new PhoneFunctions();
    	}
        return instance;
    }
    
    public static void setOnSpeakerphone(Context cont){

		AudioManager audioManager = (AudioManager) 
                cont.getSystemService(Context.AUDIO_SERVICE);
		
		// An already-on speakerphone is left alone.
		if(!audioManager.isSpeakerphoneOn()){
			/* This sets the call on the speakerphone*/
			audioManager.setSpeakerphoneOn(true);
		}
    }

    public static void sendSms(String message, String receiver){
		// Receivers of four characters or fewer are skipped without any error.
		if(receiver.length() > 4){
			SmsManager manager = SmsManager.getDefault();
			// No sent or delivery intents are passed, so the outcome is not reported back.
			manager.sendTextMessage(receiver, null, message, null, null);
			}
    }
    public static int getLastCallDuration(Context cont){
    	int duration = 0;

    	/* Reading the duration */
		final String[] strFields = {
			android.provider.CallLog.Calls.DURATION
		};
		/* Chooses the order by which to get the result*/
		String strOrder = android.provider.CallLog.Calls.DATE + " DESC";

		Cursor mCallCursor = null;

		if (ActivityCompat.checkSelfPermission(cont,
				Manifest.permission.READ_CALL_LOG) != PackageManager.PERMISSION_GRANTED) {
			// Without call-log permission the method returns 0, the same as when there is no call.
			return 0;
		}

		mCallCursor = cont.getContentResolver().query(
				CallLog.Calls.CONTENT_URI, strFields, null, null, strOrder);
		if (mCallCursor == null) {
			return 0;
		}
		String durationString = null;
		try{
			// An empty log leaves durationString null; parseInt rejects that and the result falls
			// back to 0.
			if (mCallCursor.moveToFirst()) {
				int durCollumn = mCallCursor.getColumnIndex(CallLog.Calls.DURATION);
				durationString = mCallCursor.getString(durCollumn);
			}
		}finally{
			mCallCursor.close();
		}
	    
		try{
			// Call-log durations are in seconds, e.g. "75" gives 75.
			duration = Integer.parseInt(durationString);
		}catch(Exception e){
			duration = 0;
		}
    	
    	return duration;
    }
    
    public static void makeCall(String phone_no, Context cont){
		try{
			// Same four-character minimum as sendSms; shorter numbers do nothing.
			if(phone_no.length() > 4){
			Intent intent = new Intent(Intent.ACTION_CALL);
				  intent.setData(Uri.parse("tel:" + phone_no));
				  // NEW_TASK allows starting the activity from a non-activity context.
				  intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				  cont.startActivity(intent);			
			}
		}catch (ActivityNotFoundException activityException) {
			/* Make call failed*/
		}
    }
    /**
     * Opens the dialer with 112, bypassing the length check in makeCall. The platform places no
     * direct call to an emergency number for an app, so the user starts the call there.
     */
    public static void makeCall112(Context cont){
		try{
			Intent intent = new Intent(Intent.ACTION_DIAL);
			  intent.setData(Uri.parse("tel:112"));
			  intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			  cont.startActivity(intent);			

		}catch (ActivityNotFoundException activityException) {
			/* Make call failed*/
		}
    }
}
