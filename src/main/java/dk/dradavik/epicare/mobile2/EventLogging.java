/*
 * Writes timestamped event rows to the log database, each tagged with the stored Bluetooth
 * address. Every method opens its own LogDBFrontend and formats times with Time.format2445.
 * create_log_entry writes a row with no end time and keeps its row number in mLast_create_log_no.
 * edit_log_end_time can later close such a row with the current time.
 */
package dk.dradavik.epicare.mobile2;

import android.content.Context;
import android.text.format.Time;

public final class EventLogging {
	
	static final Boolean D = false;
	Context mContext;

	/**
	 * Row number returned by the latest create_log_entry or logDevString call; -1 before any.
	 */
	Long mLast_create_log_no;
	long mLast_disconnect_log_no;
	long mLast_batt_log_no;


	public EventLogging(Context context) {
		mContext=context;
		mLast_create_log_no=-1L;
		mLast_disconnect_log_no=-1L;
		mLast_batt_log_no=-1L;
	}

	public final void logServiceStart() 			{ create_log_entry(mContext.getString(R.string.log_service_start), null); }
	public final void logAlarmIgnored(String phone_number) 	{ create_log_entry(mContext.getString(R.string.background_alarm_no_ans), phone_number); }


	/**
	 * Writes a developer row stamped with the current time; it also overwrites
	 * mLast_create_log_no.
	 */
	public final void logDevString(String event)	{

	Time time = new Time();
	time.setToNow();
	LogDBFrontend mDB = new LogDBFrontend(mContext);
	mLast_create_log_no=mDB.createDevEntry(PreferencesSingleton.retrieve_bluetooth_adr(mContext),event, time.format2445());

	}


	
	/**
	 * Uses the same low-battery text either way; the detail says whether the phone or the sensor
	 * is low.
	 */
	final void log_batt_warnning(boolean phone) {
		if(phone){
		      create_log_entry(mContext.getString(R.string.log_low_batt), mContext.getString(R.string.log_phone));
		  }
		else{
		      create_log_entry(mContext.getString(R.string.log_low_batt), mContext.getString(R.string.log_sensor));
		}
	  }
//*******************************************************
	//*** Alarm logging specifics ***


	public final void log_complete_alarm_event(long start_time,long stop_time, boolean Cancelled){

		  // Start and stop are epoch milliseconds. A cancelled alarm is logged under the
		  // false-alarm text, otherwise as a sensor alarm, both with empty detail.
		  LogDBFrontend mDB = new LogDBFrontend(mContext);
        	  Time start = new Time();
        	  start.set(start_time);
        	  Time stop = new Time();
        	  stop.set(stop_time);
	  	if(Cancelled==false){
	  		mDB.createEntry(PreferencesSingleton.retrieve_bluetooth_adr(mContext),mContext.getString(R.string.log_sensor_alarm), "", start.format2445(), stop.format2445());
	  	}
	  	else{
		  mDB.createEntry(PreferencesSingleton.retrieve_bluetooth_adr(mContext),mContext.getString(R.string.log_sensor_false_alarm), "", start.format2445(), stop.format2445());
     	  }

	}


	  //**********************************************
	  // *** General log entry handling ***

	  final void edit_log_end_time(Long log_no) {
		  // Non-positive numbers, including the initial -1, are ignored; otherwise only the end
		  // time is set to now and the info is passed as null.
		  if(log_no>0){
		  Time now = new Time();
		  now.setToNow();
		  LogDBFrontend mDB = new LogDBFrontend(mContext);
		  mDB.editEntry(log_no,null, now.format2445());
		  }
	  }

	 final void create_log_entry(String info,String additional_information) {
	  Time now = new Time();
	  now.setToNow();
	  LogDBFrontend mDB = new LogDBFrontend(mContext);
	  // The end time is left null, so the entry stays open until edit_log_end_time closes it.
	  mLast_create_log_no=mDB.createEntry(PreferencesSingleton.retrieve_bluetooth_adr(mContext),info, additional_information, now.format2445(), null);
    	  }

}
