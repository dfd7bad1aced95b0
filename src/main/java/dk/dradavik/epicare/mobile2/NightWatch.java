package dk.dradavik.epicare.mobile2;

import android.content.Context;

import java.util.Calendar;
import java.util.Locale;

public final class NightWatch {

	Context context;
	
	public NightWatch(Context context){

		this.context = context;
	}
	
	//Checks if the night watch function is activated, 
	//returns a boolean if it is true or false.
	public final boolean isNightWatchActive(){
		
		boolean active = false;
		Calendar current_time;
		boolean night_mode;
		int curr_time, start_time, end_time, max_time;
		
		// Times are minutes since midnight, so curr_time runs from 0 to 1439 and never reaches
		// max_time.
		max_time = 1440; //number of minutes in a day (24*60)
		night_mode = PreferencesSingleton.retrieve_night_mode(context);
		
		if (night_mode){	
			
			current_time = Calendar.getInstance(Locale.getDefault());
	
			curr_time = (current_time.get(Calendar.HOUR_OF_DAY)*60) + current_time.get(Calendar.MINUTE);
			
			start_time = PreferencesSingleton.get_start_hour(context)*60 + PreferencesSingleton.get_start_min(context);
			end_time = PreferencesSingleton.get_end_hour(context)*60 + PreferencesSingleton.get_end_min(context);
			
			// Equal start and end times mean the watch is never active, which is also the case
			// isNightWatchSetCorrectly rejects.
			if (end_time != start_time) {
				if (start_time < end_time){

					// Strict comparisons: the start minute itself and the end minute itself are
					// outside the window.
					if (curr_time > start_time && curr_time < end_time){
						
						active = true;			
					}
				}
				else { //if start time is more than end time e.g start 22:30 end 6:30 
					
					// Start 22:30 is 1350 and end 6:30 is 390, so the watch is active for minutes
					// 1351 to 1439 and 0 to 389.
					if (curr_time > start_time && curr_time <= max_time){
						
						active = true;		
					}
					else if (curr_time >= 0 && curr_time < end_time){
						
						active = true;
					}
				}	
			}
		}
		
		return active;
	}
	
	public final boolean isNightWatchSetCorrectly(){
		
		final int start_time = PreferencesSingleton.get_start_hour(context)*60 + PreferencesSingleton.get_start_min(context);
		final int end_time = PreferencesSingleton.get_end_hour(context)*60 + PreferencesSingleton.get_end_min(context);
		
		//if both start and end time are in the earliest hour in the first AM, or they are set to the same time, this will not work nicely
		if ((end_time == 0 && start_time == 0) || (end_time == start_time)){
			return false;
		}
		else{
			return true;
		}	
	}
}
