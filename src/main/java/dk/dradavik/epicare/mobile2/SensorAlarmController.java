package dk.dradavik.epicare.mobile2;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.BatteryManager;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import com.android.internal.telephony.ITelephony;

import java.lang.reflect.Method;
import java.util.Calendar;

/**
 * Runs the alarm sequence. It sends an optional alarm SMS, calls the primary number and then the
 * backup number, sends location SMS while tracking, and warns about low phone battery. Progress is
 * held in callState as one of the CallState values.
 */
public final class SensorAlarmController {
		
    Context mContext;
    EpiLocation mEpiLocation;
    NotificationInfo mNotificationInfo;
    EventLogging mEventLog;
    
	public SensorStatusInfo mSensorStatus = new SensorStatusInfo();

    
    /**
     * A start and end time of 0 mean that no alarm time has been recorded.
     */
    final class AlarmInfo {
    	// for logging alarms
    	public boolean cancelled;
    	public boolean started;    	
    	public boolean ended;
    	
    	public Calendar startTime = Calendar.getInstance();
    	public Calendar endTime;
    	public AlarmInfo()
    	{
    		// Start at the beginning of the time
    		startTime.setTimeInMillis(0);
    		endTime = Calendar.getInstance();
    		endTime.setTimeInMillis(0);
    		cancelled = false;
    		started = false;
    		ended = false;
    	}
    }
    
    /**
     * Plain int constants. The callState field of the controller holds one of these values.
     */
    private static final class CallState {
    	// States of the alarm call sequence
    	protected CallState() {} // restricts instantiation
    	public static final int waiting = 1;
    	public static final int preparing_call = 2;
    	public static final int starting_call = 3;
    	public static final int call_initiated = 4;
    	public static final int recall_initiated = 5;
    	public static final int ringing = 6;
    	public static final int we_hung_up = 7;
    	public static final int alarm_recall = 8;
    	public static final int alarm_end = 9;
    	public static final int was_call_busy = 10;
    	public static final int alarm_ended = 11;
    	public static final int alarm_empty_delay = 12;
    }
    
    private final int TRACKING_DELAY = 60 * 1000; 	// Tracking period delay in ms
    private int max_dial_attempts = 2;				// Better use PreferencesSingleton.retrieve_dial_attempts() instead
    AlarmInfo activeAlarm = new AlarmInfo();
    /**
     * Reset to 0 whenever a dial round restarts or ends. The retry checks compare it with 30000.
     */
    long alarmDelay = 0;
    int callState;
    private int dialAttempts = 0;			// Better use PreferencesSingleton.retrieve_dial_attempts() instead
    TelephonyManager tm = null;
    CountDownTimer alarmActivationTimer = null;
    
    CountDownTimer callTimer = null;
    CountDownTimer reCallTimer = null;
    CountDownTimer locationUpdateTimer = null;
    
    
    String outgoingNumber = null;
    String phoneNumber = "";
    String backupNumber = "";
	String smsNumber = "";
    boolean backupActive = false;
    boolean recallFired = false;
    boolean lowSensorBatteryWarned = false;
    boolean lowPhoneBatteryWarned = false;
    boolean screenState = false;
	
    
    public SensorAlarmController(NotificationInfo notificationInfo)
    {
    	// Start by retrieving a pointer to the Notification info class
    	mNotificationInfo = notificationInfo;
    }
        
	
    /**
     * One receiver handles SMS sent, outgoing call, phone state and battery intents. mContext is
     * refreshed from every delivery.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
    //  ====================== BroadcastReceiver ================================
         @Override
         public void onReceive(final Context context, Intent intent) {
          mContext = context;
    	  String action = intent.getAction();
    	  
    	  if(action.equalsIgnoreCase("dk.dradavik.epicare.mobile2.ACTION_SMS_SENT"))
    	  {
	          /* Delay 5 seconds from sms is sent to alarm call, without holding up the main thread */
	          new Handler().postDelayed(new Runnable() {
	        	  public void run() {
	        		  // Only an alarm still in preparing_call dials after the SMS is sent. If the
	        		  // state has moved on, the call is not started.
	        		  if (callState == CallState.preparing_call) startAlarmCall(callState);
	        	  }
	          }, 5000);
	    	  
    	  }
    	  else if(action.equalsIgnoreCase("android.intent.action.NEW_OUTGOING_CALL")) {
    		  outgoingNumber = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
    		  // Our own dial moves preparing_call to starting_call and then to call_initiated. A
    		  // call that starts in another state is not tracked.
    		  if (callState == CallState.preparing_call) callState = CallState.starting_call;
    		  if (callState == CallState.starting_call || callState == CallState.alarm_recall)
    		  {
    			  if (callState == CallState.starting_call)
    			  {
    				  callState = CallState.call_initiated;
    				  // Only a call to the current primary or backup number gets a hang-up timer.
    				  // Any other number stays in call_initiated with no timer.
    				  if (outgoingNumber != null && (outgoingNumber.equalsIgnoreCase(getPhonenumber()) || outgoingNumber.equalsIgnoreCase(getBackupnumber())))
    				  {
    					  // Initiate a countdown after which the call is hung up
    					  // Total dial: Max 60 seconds, divided on number of dial_attempts
    					  int max_call_duration;
    					  // The 60 s total is split across the attempts. For example, 2 attempts
    					  // give 30000 ms per call and 3 give 20000 ms. A stored value of 0 throws
    					  // ArithmeticException here.
    					  max_call_duration = 60*1000/PreferencesSingleton.retrieve_dial_attempts(context);
    					  callTimer = new CountDownTimer(max_call_duration,1000) {
    	    		
    	    					// The speakerphone is reapplied every second for the whole ringing
    	    					// or call period.
    	    					public void onTick(long millisUntilFinished) {
    	    						// called every second
    	    						PhoneFunctions.getInstance().setOnSpeakerphone(context);
    	    					}
    	    					// The order matters: fake a headset plug, end the call, then
    	    					// unplug. The 100 ms pauses separate the steps. Setting we_hung_up
    	    					// last makes the following IDLE state count as an unanswered
    	    					// attempt.
    	    					public void onFinish() {
    	    						// Time to hang up the call and call again, after a brief pause
    	    						Intent headsetIn = new Intent(Intent.ACTION_HEADSET_PLUG);
    	    						// FLAG_RECEIVER_REGISTERED_ONLY limits delivery to receivers
    	    						// registered at runtime.
    	    						headsetIn.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
    	    						headsetIn.putExtra("state", 1);
    	    						headsetIn.putExtra("name", "Headset");
    	    						try {
    	    							context.sendOrderedBroadcast(headsetIn, null);
    	    						} catch (Exception e) {
    	    							e.printStackTrace();
    	    						}
    	    						try {
    	    							Thread.sleep(100);
    	    						} catch (Exception e) {
    	    							e.printStackTrace();
    	    						}
    	    						try {
    	    							// End the call through the hidden ITelephony interface, where it still has endCall
    	    							TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    	    							Method getITelephony = Class.forName(telephonyManager.getClass().getName()).getDeclaredMethod("getITelephony");
    	    							getITelephony.setAccessible(true);
    	    							ITelephony.class.getMethod("endCall").invoke(getITelephony.invoke(telephonyManager));
    	    						} catch (Exception e) {
    	    							e.printStackTrace();
    	    							// Fall back to pressing the headset button
    	    							Intent buttonDown = new Intent(Intent.ACTION_MEDIA_BUTTON);
    	    							buttonDown.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK));
    	    							context.sendOrderedBroadcast(buttonDown, "android.permission.CALL_PHONE");
    	    							Intent buttonUp = new Intent(Intent.ACTION_MEDIA_BUTTON);
    	    							buttonUp.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK));
    	    							context.sendOrderedBroadcast(buttonUp, "android.permission.CALL_PHONE");
    	    						}
    	    						try {
    	    							Thread.sleep(100);
    	    						} catch (Exception e) {
    	    							e.printStackTrace();
    	    						}
    	    						Intent headsetOut = new Intent(Intent.ACTION_HEADSET_PLUG);
    	    						headsetOut.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
    	    						headsetOut.putExtra("state", 0);
    	    						headsetOut.putExtra("name", "Headset");
    	    						try {
    	    							context.sendOrderedBroadcast(headsetOut, null);
    	    						} catch (Exception e) {}
    	    						callState = CallState.we_hung_up;
    	    					}
    	    			  }.start();
    				  }
    			  }
    			  else
    			  {
    				  // A recall is never hung up by us. The 5 s timer only keeps the speakerphone
    				  // on at the start.
    				  callState = CallState.recall_initiated;
	    			  callTimer = new CountDownTimer(5000,1000) {
		    		
		    					public void onTick(long millisUntilFinished) {
		    						// called every second
		    						 PhoneFunctions.getInstance().setOnSpeakerphone(context);
		    			 		}
		    					public void onFinish() {
		    					}
    					
		    			  }.start();
    			  }
    		  } 
    		  
    	  } else if(action.equalsIgnoreCase("android.intent.action.PHONE_STATE")) {
    		  String phone_state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
    		  // In practice only the IDLE state passes this test.
    		  if (!phone_state.equalsIgnoreCase(TelephonyManager.EXTRA_STATE_OFFHOOK) && phone_state.equalsIgnoreCase(TelephonyManager.EXTRA_STATE_IDLE)) {
    			  // Not in call - Either stay there, initiate call, reinitiate call
    			  int callDuration=0;
    			  try {
					Thread.sleep(1000);
			      } catch (InterruptedException e) {
					e.printStackTrace();
			      }
    			  
    			  // The length of the call just ended decides the branch: 0 means unanswered,
    			  // anything else means someone answered.
    			  callDuration = PhoneFunctions.getLastCallDuration(mContext);
    			  if (callState == CallState.call_initiated) {
    				  if (callTimer != null) callTimer.cancel();
    				  if (callDuration == 0) {
    			   		  // Unless dial_attempts are only set to 1, always try again
    			   		  if (alarmDelay >= 30000 || (PreferencesSingleton.retrieve_dial_attempts(mContext) == PreferencesSingleton.retrieve_dial_attempts(mContext)))
    			   		  {
    			   			  // dialAttempts counts consecutive unanswered calls to the current
    			   			  // number. When it reaches the preference value, the sequence
    			   			  // switches to the backup number or ends.
    			   			  dialAttempts = dialAttempts + 1;
    			   			  if (dialAttempts < PreferencesSingleton.retrieve_dial_attempts(mContext))
    			   			  {
    			   				  // We leave the callstate as preparing alarm call, to keep the number of consecutive dial attempts.
    			   				  alarmDelay = 0; // Reset alarm delay
    			   				  try {
    						          // We wait 6 seconds before next attempt - giving the speaker time to comandeer the phone
     						          Thread.sleep(6000);
    			   				  } catch (InterruptedException e) {
     						          e.printStackTrace();
     				   	          }
    			   				  startAlarmCall(CallState.preparing_call);
    			   			  }
    			   			  else
    			   			  {
        			   			  // dialAttempts and alarmDelay are reset before switching
        			   			  // numbers, so the backup number gets a full set of attempts.
        			   			  dialAttempts = 0;		// reset dialAttempts
        			   			  alarmDelay = 0;			// reset alarm ("Panic" button down) count, for the next round
        			   			  if (backupActive)
        			   			  {
        			   				  // Then we have just tried the backup phone number
        			   				 mEventLog.logAlarmIgnored(backupNumber);	
        			   				 callState = CallState.alarm_end;	// Mark the alarm as ended
    			   		  		  }
        			   			  else
        						  {
        			   				  // First time the alarm was not answered and we have a backup number
        							  // So, send SMS (if the option is on) or call the backup number right away
        			   				 mEventLog.logAlarmIgnored(phoneNumber);	
        			   				 // A number of 4 characters or fewer is treated as not
        			   				 // configured.
        			   				 if (backupNumber.length() > 4)
        							 {
        			   					smsNumber = backupNumber;
        			   					backupActive = true;
        			   					// smsNumber now points at the backup number. The location
        			   					// timer reads smsNumber on every tick, so the next
        			   					// location SMS goes to the backup.
        			   					locSmsSent = false;	// Make sure we send a new locationSMS as soon as possible!
        			   					if (PreferencesSingleton.retrieve_sms_after_alarm(mContext))
        					      		{
        						      		// The state is left at preparing_call so the
        						      		// ACTION_SMS_SENT handler places the backup call once
        						      		// the SMS is out.
        						      		callState = CallState.preparing_call;
        						      		sendAlarmSMS(smsNumber, composeSmsString(false));
        					      		}
        					      		else
        					      		{
        					      			try {
        					      				 // We wait 6 seconds before next attempt - giving the speaker time to comandeer the phone
        					      				 Thread.sleep(6000);
        					      			} catch (InterruptedException e) {
        					      				 e.printStackTrace();
        					      			}
        			   				  		startAlarmCall(CallState.preparing_call);
        					      		}
        			   				 }
        							 else
        							 {
        								 mEventLog.logAlarmIgnored(backupNumber);
        								 // If we already have given up on the speaker phone and it was empty
        								 // We mark the alarm end right away!
        			   			 		 callState = CallState.alarm_end;	// Mark the alarm as ended
        							 }
        						  }
    			   			  }
    			   		   }
    			   	   }
    				  else
    				  {
    					  // The call was answered. The alarm is closed in the log, and a recall to
    					  // the same number is scheduled.
    					  mEventLog.create_log_entry(mEventLog.mContext.getString(R.string.log_alarm_acknowledged),outgoingNumber);
    					  activeAlarm.endTime.setTimeInMillis(System.currentTimeMillis());
    					  mEventLog.log_complete_alarm_event(activeAlarm.startTime.getTimeInMillis(),activeAlarm.endTime.getTimeInMillis(), false);
    					  activeAlarm.started = false;
    					  // alarm_recall makes startAlarmCall dial again after 30 s. When that
    					  // call goes idle, the recall_initiated branch ends the alarm.
    					  callState = CallState.alarm_recall;
    					  startAlarmCall(callState);
    				  }
    			  } 
    			  else if (callState == CallState.we_hung_up) {
    				  // We hung up the call ourselves, now try again
			   		  // Unless dial_attempts are only set to 1, always try again
			   		  if (alarmDelay >= 30000 || (PreferencesSingleton.retrieve_dial_attempts(mContext) == PreferencesSingleton.retrieve_dial_attempts(mContext)))
			   		  {
			   			  dialAttempts = dialAttempts + 1;
			   			  if (dialAttempts < PreferencesSingleton.retrieve_dial_attempts(mContext))
			   			  {
			   				  // We leave the callstate as preparing alarm call, to keep the number of consecutive dial attempts.
			   				  alarmDelay = 0; // Reset alarm delay
			   				  try {
						          // We wait 6 seconds before next attempt - giving the speaker time to comandeer the phone
 						          Thread.sleep(6000);
			   				  } catch (InterruptedException e) {
 						          e.printStackTrace();
 				   	          }
			   				  startAlarmCall(CallState.preparing_call);
			   			  }
			   			  else
			   			  {
    			   			  dialAttempts = 0;		// reset dialAttempts
    			   			  alarmDelay = 0;			// reset alarm ("Panic" button down) count, for the next round
    			   			  if (backupActive)
    			   			  {
    			   				  // Then we have just tried the backup phone number
    			   				 mEventLog.logAlarmIgnored(backupNumber);	
    			   				 callState = CallState.alarm_end;	// Mark the alarm as ended
			   		  		  }
    			   			  else
    						  {
    			   				  // First time the alarm was not answered and we have a backup number
    							  // So, send SMS (if the option is on) or call the backup number right away
    			   				 mEventLog.logAlarmIgnored(phoneNumber);	
    			   				 if (backupNumber.length() > 4)
    							 {
    			   					smsNumber = backupNumber;
    			   					backupActive = true;
    			   					locSmsSent = false;	// Make sure we send a new locationSMS as soon as possible!
    			   					if (PreferencesSingleton.retrieve_sms_after_alarm(mContext))
    					      		{
    						      		callState = CallState.preparing_call;
    						      		sendAlarmSMS(smsNumber, composeSmsString(false));
    					      		}
    					      		else
    					      		{
    					      			try {
    					      				 // We wait 6 seconds before next attempt - giving the speaker time to comandeer the phone
    					      				 Thread.sleep(6000);
    					      			} catch (InterruptedException e) {
    					      				 e.printStackTrace();
    					      			}
    			   				  		startAlarmCall(CallState.preparing_call);
    					      		}
    			   				 }
    							 else
    							 {
    								 mEventLog.logAlarmIgnored(backupNumber);
    								 // If we already have given up on the speaker phone and it was empty
    								 // We mark the alarm end right away!
    			   			 		 callState = CallState.alarm_end;	// Mark the alarm as ended
    							 }
    						  }
			   			  }
			   		   }
    			    }
    				else if (callState == CallState.recall_initiated)
    				{
    					// Here we simply end the recall
						if (callTimer != null) callTimer.cancel();
    					// The recall call has ended, so the whole alarm sequence is finished.
    					callState = CallState.alarm_end;
    				}
    			  } 
        	  }	else if (action.equalsIgnoreCase("android.intent.action.BATTERY_CHANGED")) {
		        	// Multiplying by 100 before the integer division gives a whole percent. For
		        	// example, level 14 with scale 100 gives 1400/100 = 14, which is below 15 and
		        	// triggers the warning.
		        	int level = intent.getIntExtra("level", 0) * 100;
        		    int scale = intent.getIntExtra("scale", 0);
        		    int battState = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        		    
            		//    BATTERY_STATUS_CHARGING = 2;  BATTERY_STATUS_DISCHARGING = 3;  BATTERY_STATUS_FULL = 5;   BATTERY_STATUS_NOT_CHARGING = 4;  BATTERY_STATUS_UNKNOWN = 1;        		    
        			if (battState == android.os.BatteryManager.BATTERY_STATUS_DISCHARGING || battState == android.os.BatteryManager.BATTERY_STATUS_NOT_CHARGING) {
        	        		// The flag allows only one warning per discharge. It is cleared only
        	        		// while charging above 15 %, so a charging level of exactly 15 keeps
        	        		// it set.
        	        		if (!lowPhoneBatteryWarned && (((level)/scale) < 15)) {
        	        			lowPhoneBatteryWarned = true;
        	        			if (mEventLog != null) {mEventLog.log_batt_warnning(true);}
        	        	   		if(PreferencesSingleton.retrieve_low_battery_sms_warning(context)) {
        	        	    	   		String tempNumber = getPhonenumber();
        	        	    	   		if (tempNumber.length() > 4) {
        	    	    	   				PhoneFunctions.sendSms(PreferencesSingleton.retrieve_sms_text(mContext) + "\n" + 
        	    	    	   						context.getResources().getString(R.string.background_phone_low_batt), tempNumber);
        	    	    	   				// Notification status 9 is switched on here and off
        	    	    	   				// again when charging clears the warning.
        	    	    	   				mNotificationInfo.Update_notification_status(9, true);
        	            	    	   		}
        	        	    		}
        	        		}
        	        }
        			else if (battState == android.os.BatteryManager.BATTERY_STATUS_CHARGING && (((level)/scale) > 15)) {
        				lowPhoneBatteryWarned = false;
	        			mNotificationInfo.Update_notification_status(9, false);

        			}
		        }
        }
    };

    /**
     * Creates the event log and registers the receiver twice. The SMS-sent filter only accepts
     * senders holding SEND_SMS. The phone filter covers call and SIM intents.
     */
    public void onCreate(Context context)
    {
    	// Eventlogging instance
    	mContext = context;
    	mEventLog = new EventLogging(mContext);
		IntentFilter smsReceiverIntentFilter = new IntentFilter();
		smsReceiverIntentFilter.addAction("dk.dradavik.epicare.mobile2.ACTION_SMS_SENT");
		// The sent notification comes from our own PendingIntent, whose sender holds SEND_SMS
		context.getApplicationContext().registerReceiver(receiver, smsReceiverIntentFilter, "android.permission.SEND_SMS", null);
		IntentFilter phoneReceiverIntentFilter = new IntentFilter();
		phoneReceiverIntentFilter.addAction("android.intent.action.NEW_OUTGOING_CALL");
		phoneReceiverIntentFilter.addAction("android.intent.action.PHONE_STATE");
		phoneReceiverIntentFilter.addAction("android.intent.action.SIM_STATE_CHANGED");
        phoneReceiverIntentFilter.addAction("android.intent.action.BATTERY_LOW");
        context.getApplicationContext().registerReceiver(receiver, phoneReceiverIntentFilter);
    }
    
    /**
     * Order of preference: the number of the current location entry if it has at least 2
     * characters, then the night number when no location is active and night watch is on, and
     * finally the standard number. A location with a short number skips the night check and
     * returns the standard number. The night number is returned even when empty.
     */
    String getPhonenumber() {
		// Retrieve the phone number from the Night Watch, Location or the standard 
    	String temp;
    	int location = -1;
    	mEpiLocation = EpiLocation.getInstance(mContext, "SensorAlarmController");
    	if (mEpiLocation != null) location = mEpiLocation.get_location_entry();
    	if (location >= 0)
    	{	
    		temp = PreferencesSingleton.retrieve_location_phone_no(location, mContext);
    		if (temp.length() >= 2) return temp;
    	}
    	else {
    		NightWatch nw = new NightWatch(mContext);
    		if (nw.isNightWatchActive()) {
    			temp = PreferencesSingleton.retrieve_night_phone_no(mContext);
	    		return temp;
    		}
    	}
		temp = PreferencesSingleton.retrieve_phone_no(mContext);
		return temp;
    }

    /**
     * Same order as getPhonenumber without the night watch step. A location number shorter than 2
     * characters falls back to the standard backup number.
     */
    String getBackupnumber() {
    	// Retrieve the backup number from the Location or the standard
    	String temp;
    	int location = -1;
    	mEpiLocation = EpiLocation.getInstance(mContext, "SensorAlarmController");
    	if (mEpiLocation != null) location = mEpiLocation.get_location_entry();
    	if (location >= 0)
    	{	
    		temp = PreferencesSingleton.retrieve_location_backup_no(location, mContext);
    		if (temp.length() >= 2) return temp;
    	}
		temp = PreferencesSingleton.retrieve_backup_no(mContext);
		return temp;
    }
    
    
    /**
     * Acts only while an activation countdown is pending. A false value that follows a stored true
     * cancels the countdown, logs a cancelled alarm, stops sound and vibration, and tells the main
     * screen to reset its delay. Any other value is just stored.
     */
    void stopTimerTicks(boolean screenState)
    {
		if (alarmActivationTimer != null) {
	        if (screenState == false && this.screenState == true) 
	        {
		        	mEventLog.create_log_entry(mEventLog.mContext.getString(R.string.log_alarm_cancel),null);
		    		alarmActivationTimer.cancel();
		    		alarmActivationTimer = null;
		    		activeAlarm.endTime.setTimeInMillis(System.currentTimeMillis());
		    		mEventLog.log_complete_alarm_event(activeAlarm.startTime.getTimeInMillis(),activeAlarm.endTime.getTimeInMillis(), true);
	    			mNotificationInfo.stop_any_sound();
	    			mNotificationInfo.mVibrator.cancel();
	    			this.screenState = false;
		    		Intent intent = new Intent("dk.dradavik.epicare.free.ALARM_STATE"); 
				 	intent.putExtra("alarm_state", true);
				 	intent.putExtra("reset_delay", true);	// Tell main activity to reset the panic delay, as the panic button has been released early
					LocalBroadcastManager.getInstance(mContext.getApplicationContext()).sendBroadcast(intent);       
		         }
			 	else {this.screenState = screenState;}
		     }
    }

    
    /**
     * Stores the requested state before dialing. The number is chosen from backupActive at dial
     * time. For alarm_recall that choice is made when the 30 s timer finishes, not now.
     */
    void startAlarmCall(int callState)
    {
    	this.callState = callState;
    	if (callState == CallState.alarm_recall)
    	{
    		reCallTimer = new CountDownTimer(30000, 1000) {
    			
    			public void onTick(long millisUntilFinished) {
    				// called every second
    			}
				public void onFinish() {
					if (!backupActive)
					{
					  PhoneFunctions.makeCall(phoneNumber,mContext);
					}
					else {PhoneFunctions.makeCall(backupNumber,mContext);}
				}
				
			}.start();
    		
    	}
    	else 
    	{
    		if (!backupActive) {
    			PhoneFunctions.makeCall(phoneNumber,mContext);}
    		else {PhoneFunctions.makeCall(backupNumber,mContext);}
    	}
    }
    
    /**
     * The sent broadcast goes back to the receiver above. It starts the call only if callState is
     * still preparing_call.
     */
    void sendAlarmSMS(String receiver, String message)
	{
	    SmsManager sms = SmsManager.getDefault();
    	Intent sentIntent = new Intent("dk.dradavik.epicare.mobile2.ACTION_SMS_SENT");
    	sentIntent.putExtra("receiver", receiver);
    	PendingIntent piSent = PendingIntent.getBroadcast(mContext, 0, sentIntent, PendingIntent.FLAG_ONE_SHOT);
     	sms.sendTextMessage(receiver, null, message, piSent, null);
	}

	/**
	 * True means no first location SMS is wanted any more. After that, ticks only send a follow-up
	 * SMS when the person has moved.
	 */
	boolean locSmsSent = false;
	void initializeAlarm() {
    	// Start of Panic Alarm!
		TelephonyManager telephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
		int phoneCallState = telephonyManager.getCallState();
		// Nothing is restarted while a recall call is off-hook. Both conditions must hold to skip.
		if (phoneCallState != TelephonyManager.CALL_STATE_OFFHOOK || callState != CallState.recall_initiated)
		{
			if (locationUpdateTimer != null) locationUpdateTimer.cancel();
			if (PreferencesSingleton.retrieve_gps_necessary(mContext))
			{  // Get the latest gps location!
				if (mEpiLocation == null) mEpiLocation = EpiLocation.getInstance(mContext, "SensorAlarmController");
				mEpiLocation.mLastUpdate = 600001L;
				mEpiLocation.position_updates_requested = true;
				if (!mEpiLocation.mLocationUpdateUnderway)
				{
					mEpiLocation.mLocationUpdateUnderway = true;
					if (mEpiLocation.mLocationManager.isProviderEnabled("network"))
					{
						// Use a recent network location while waiting for fresh updates
						Location lastKnownLocation = mEpiLocation.mLocationManager.getLastKnownLocation("network");
						if (lastKnownLocation != null && System.currentTimeMillis() - lastKnownLocation.getTime() <= EpiLocation.mMaxAgeNetworkLocation)
						{
							mEpiLocation.add_location_update(lastKnownLocation);
						}
					}
					mEpiLocation.gpsInputWorks = false;
					mEpiLocation.mLocationManager.requestLocationUpdates("gps", 0L, 0.0F, mEpiLocation.mLocationListener);
					mEpiLocation.mLocationManager.requestLocationUpdates("network", 0L, 0.0F, mEpiLocation.mLocationListener);
				}
				else
				{
					// Turn running single updates into continuous updates
					if (mEpiLocation.mGPSLocUpdateSingle)
					{
						mEpiLocation.mGPSLocUpdateSingle = false;
						mEpiLocation.mGPS_location_timer.stop_timeout();
					}
					else
					{
						mEpiLocation.gpsInputWorks = false;
						mEpiLocation.mLocationManager.requestLocationUpdates("gps", 0L, 0.0F, mEpiLocation.mLocationListener);
					}
					if (mEpiLocation.mNetworkLocUpdateSingle)
					{
						mEpiLocation.mNetworkLocUpdateSingle = false;
						mEpiLocation.mNetwork_location_timer.stop_timeout();
					}
					else
					{
						mEpiLocation.mLocationManager.requestLocationUpdates("network", 0L, 0.0F, mEpiLocation.mLocationListener);
					}
				}
				// Cleared so that the movement check starts only after this alarm's first location
				// SMS.
				sentLocation = null;
			}
	    	
			mNotificationInfo.stop_any_sound();
			mNotificationInfo.mVibrator.cancel();
			// This must run before the number checks below, since it loads phoneNumber and
			// backupNumber and clears backupActive.
			initializeAlarmVariables();
			
			if (PreferencesSingleton.retrieve_location_sms_enabled(mContext)) locSmsSent = false; else locSmsSent = true;  // If location SMS is disabled, no position sms should ever be sent
			if (phoneNumber.length() > 4) {
			  smsNumber = phoneNumber;
			  callState = CallState.preparing_call;
			  if (PreferencesSingleton.retrieve_sms_after_alarm(mContext))
			  {
				  sendAlarmSMS(smsNumber, composeSmsString(false));
			  }
			  else
			  {
     				try {
				         // We wait 6 seconds before the call - giving the speaker time to comandeer the phone
				         Thread.sleep(6000);
			   		} catch (InterruptedException e) {
				         e.printStackTrace();
			       	}
				  startAlarmCall(callState);
			  }
			}
			else {
				// With no primary number the alarm goes straight to the backup number.
				mEventLog.logAlarmIgnored(phoneNumber);
				if (backupNumber.length() > 4) 
				{
					smsNumber = backupNumber;
					callState = CallState.preparing_call;
					backupActive = true;
					if (PreferencesSingleton.retrieve_sms_after_alarm(mContext))
					 {
					     sendAlarmSMS(smsNumber, composeSmsString(false));
					 }
					 else
					 {
					     try {
					         // We wait 6 seconds before the call - giving the speaker time to comandeer the phone
					         Thread.sleep(6000);
					     } catch (InterruptedException e) {
					         e.printStackTrace();
					     }
					 	startAlarmCall(callState);
					}
				}
				else 
				{
					mEventLog.logAlarmIgnored(backupNumber);
					// With neither number configured, no SMS or call is made.
					callState = CallState.alarm_empty_delay;
				}
			}
			// Location SMS tracking runs only when smsNumber is longer than 4 characters.
			if (smsNumber.length() > 4) {
				// Runs for 300000 ms and ticks every 3000 ms, which is about 100 checks.
				locationUpdateTimer = new CountDownTimer(300000,3000) {
					public void onTick(long millisUntilFinished) {
						if (!locSmsSent) { 
							if (PreferencesSingleton.retrieve_location_sms_enabled(mContext))
							{
								if (mEpiLocation != null)
								{
									if (!mEpiLocation.location_is_old())
									{
										sentLocation = mEpiLocation.get_actual_location();
										if (sentLocation != null)
										{
											//Is the location good enough?
											int alarm_time = (int) (300000 - millisUntilFinished);
											//If we have still not a good location after 1 minute, send SMS (Absolute fall back)
											//Otherwise wait for good location (accuracy < 25m)
											if (alarm_time < 60*1000)
											{
											// During the first 60 s only a fix better than 25 m is
											// sent. For example, millisUntilFinished 250000 means
											// 50000 ms have elapsed, so accuracy still has to be
											// below 25 m. After 60 s any fresh fix is sent.
											if (sentLocation.getAccuracy() < 25)
												{
											sendAlarmSMS(smsNumber, composeSmsString(true));
											locSmsSent = true;
												}
											}
											else
											{
												sendAlarmSMS(smsNumber, composeSmsString(true));
												locSmsSent = true;
											}
										}
									}
									else {
										int alarm_time = (int) (300000 - millisUntilFinished);
										// With only an old location, the SMS is sent after 120 s
										// anyway. composeSmsString then adds the "not available"
										// text.
										if (alarm_time > 120000) 
										{
											sendAlarmSMS(smsNumber, composeSmsString(true));
											locSmsSent = true;
										}
									}
								}
							}
						}
						else {
							if (sentLocation != null && mEpiLocation != null && !mEpiLocation.location_is_old())
							{
							float dist = sentLocation.distanceTo(mEpiLocation.get_actual_location());
							// One follow-up SMS is sent when the person has moved more than 50 m
							// and the new fix is better than 50 m. Setting sentLocation to null
							// afterwards stops any further follow-ups for this alarm.
							if (dist > 50 && mEpiLocation.get_actual_location().getAccuracy() < 50)
							{
								sendAlarmSMS(smsNumber, composeSmsString(true));
								sentLocation = null;
							}
							}
						}
					}
					// Five minutes after the start, the alarm is reset to waiting. If it is still
					// marked started, it is logged with an end time equal to its start time, which
					// is a zero duration.
					public void onFinish() {
						//Clean up locationUpdateTimer and state variables
						recallFired = false;
						if (activeAlarm.started)
						{
						activeAlarm.endTime.setTimeInMillis(activeAlarm.startTime.getTimeInMillis());
						mEventLog.log_complete_alarm_event(activeAlarm.startTime.getTimeInMillis(),activeAlarm.endTime.getTimeInMillis(), false);
						}
						activeAlarm.started = false;
						activeAlarm.startTime.setTimeInMillis(0);
						activeAlarm.endTime.setTimeInMillis(0);
						callState = CallState.waiting;
						if (PreferencesSingleton.retrieve_gps_necessary(mContext))
					  	 {  // Stop the gps listening - too long time has passed since alarm triggered!
					  		if (mEpiLocation != null && mEpiLocation.mLocationUpdateUnderway) mEpiLocation.stop_location_update();
					  	 }	 
					}
				}.start();
			}
		}
	}
	
	/**
	 * Sets up a new dial round: fresh numbers, the preparing_call state, zero attempts, the
	 * primary number first, and the alarm marked as started.
	 */
	void initializeAlarmVariables() 
	{
		 	phoneNumber = getPhonenumber();
			backupNumber = getBackupnumber();
	        callState = CallState.preparing_call;
			dialAttempts = 0;
			backupActive = false;
			activeAlarm.started = true;
	}
	    
	        
	/**
	 * The user text and the alarm text are joined by a newline; the alarm text is used alone when
	 * the user text is empty. A map line is added only when requested and location SMS is enabled.
	 * A latitude of exactly 0 counts as no fix.
	 */
	String composeSmsString(boolean include_map_link) 
	{
		// True if we want to get a real map_link
		String message = PreferencesSingleton.retrieve_sms_text(mContext);
		if (message.length() != 0) {message = message + "\n" + mContext.getResources().getString(R.string.log_sensor_alarm);}
		else {message = mContext.getResources().getString(R.string.log_sensor_alarm);} 
		if (include_map_link && PreferencesSingleton.retrieve_location_sms_enabled(mContext))
		{
			String mapurl,latt,longt;
			if (mEpiLocation != null)
			{
				Location loc = mEpiLocation.get_actual_location();
				if (loc != null && loc.getLatitude() != 0)
				{
					if (!mEpiLocation.location_is_old())
					{
					// Five decimals, with a comma replaced by a point, so decimal-comma locales
					// still give a usable coordinate. For example, 55.123456 becomes "55.12346".
					latt = String.format("%.5f", loc.getLatitude()).replace(',', '.');
					longt = String.format("%.5f", loc.getLongitude()).replace(',', '.');
					mapurl = mContext.getResources().getString(R.string.call_location_standard) + ":\nhttp://maps.google.com/maps?q=loc:" + latt + "," + longt + " ";
					message = message + " \n" + mapurl;
					}
					else
					{
						message = message + "\n" + mContext.getResources().getString(R.string.call_location_not_avavilable);
					}
				}
				else // Location not available
				{
					message = message + "\n" + mContext.getResources().getString(R.string.call_location_not_avavilable);
				}
			}
			else // Location not available
			{
				message = message + "\n" + mContext.getResources().getString(R.string.call_location_not_avavilable);
			}
		}
		return message;
	}
	
	/**
	 * Holds the location from the first location SMS. It is reset to null after a follow-up SMS or
	 * a new alarm.
	 */
	Location sentLocation = null; // Store a location, for use when we want to see if people has moved since the positionsms was sent
}
