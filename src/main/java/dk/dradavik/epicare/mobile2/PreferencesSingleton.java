/*
 * Stores the app's settings and runtime state as typed key/value pairs in one private
 * SharedPreferences file, reached through static store/retrieve pairs that each reopen the file
 * from the caller's Context. Setters write with commit, and getters return a fixed default when a
 * key has never been written. Location data lives in five numbered slots whose keys are a prefix
 * plus the slot number, and a slot counts as empty when both coordinates are zero. The setters for
 * location coordinates, text, phone numbers, the location SMS flag and the location count then
 * call determine_gps_necessary, so the derived "gps_necessary" flag is current once they return.
 */
package dk.dradavik.epicare.mobile2;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;

/**
 * Holds no fields, and every method is static, so any component with a Context can call them. The
 * file name and MODE_PRIVATE are repeated in each method, so renaming the file means changing
 * every method or stored values are no longer found.
 */
public final class PreferencesSingleton extends Application {
	
	
	// Store time values to shared preferences
	public static void set_start_hour(Context cont, int val) {	
		// commit() writes synchronously and blocks the calling
		// thread until the file is written; every setter in this class does the same.
		SharedPreferences settings = cont.getSharedPreferences("dk_dradavik_ECF_prefs_file", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		// No range check is made, so any int is stored as given, including values outside 0–23;
		// get_start_hour reads the same key back.
		editor.putInt("period_start_hh", val);
		editor.commit();
	}

	public static void set_start_min(Context cont, int val) {	
		SharedPreferences settings = cont.getSharedPreferences("dk_dradavik_ECF_prefs_file", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("period_start_mm", val);
		editor.commit();
	}

	public static void set_end_hour(Context cont, int val) {	
		SharedPreferences settings = cont.getSharedPreferences("dk_dradavik_ECF_prefs_file", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("period_end_hh", val);
		editor.commit();
	}    

	public static void set_end_min(Context cont, int val) {	
		SharedPreferences settings = cont.getSharedPreferences("dk_dradavik_ECF_prefs_file", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("period_end_mm", val);
		editor.commit();
	}
	
	// Restore time values from shared preferences
	public static int get_start_hour(Context cont) {
		SharedPreferences settings = cont.getSharedPreferences("dk_dradavik_ECF_prefs_file", Context.MODE_PRIVATE);
		// Returns 0 when nothing was stored, so together with get_start_min an unset start reads
		// back as 0:00.
		return(settings.getInt("period_start_hh", 0));
	}

	public static int get_start_min(Context cont) {
		SharedPreferences settings = cont.getSharedPreferences("dk_dradavik_ECF_prefs_file", Context.MODE_PRIVATE);
		return(settings.getInt("period_start_mm", 0));
	}
	
	public static int get_end_hour(Context cont) {
		SharedPreferences settings = cont.getSharedPreferences("dk_dradavik_ECF_prefs_file", Context.MODE_PRIVATE);
		// Also defaults to 0, so with nothing stored the start and end read back identical, 0:00
		// and 0:00.
		return(settings.getInt("period_end_hh", 0));
	}

	public static int get_end_min(Context cont) {
		SharedPreferences settings = cont.getSharedPreferences("dk_dradavik_ECF_prefs_file", Context.MODE_PRIVATE);
		return(settings.getInt("period_end_mm", 0));
	}
	
	// Store and extract preference string/value
	public static String retrieve_night_phone_no(Context cont) {
		SharedPreferences settings = cont.getSharedPreferences("dk_dradavik_ECF_prefs_file", Context.MODE_PRIVATE);
		// The empty-string default means a caller cannot tell a never-stored number from one
		// stored as "".
		return(settings.getString("night_no",""));
	}
	
	public static void store_night_phone_no(String phone_no, Context cont) {
		SharedPreferences settings = cont.getSharedPreferences("dk_dradavik_ECF_prefs_file", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("night_no",phone_no);
		editor.commit();
	}
	
	// Get night toggle preference
    public static boolean retrieve_night_mode(Context context) {          
        SharedPreferences settings = context.getSharedPreferences("dk_dradavik_ECF_prefs_file", Context.MODE_PRIVATE);
        // Defaults to false, so the night toggle reads as off until store_night_toggle has run.
        return(settings.getBoolean("night_toggle", false));
    }
        

    // Store night toggle preference
	public static void store_night_toggle(Context context, boolean mode) {
        SharedPreferences settings = context.getSharedPreferences("dk_dradavik_ECF_prefs_file", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("night_toggle", mode);     
        editor.commit();
	} 

	// Get notification return value
	public static int retrieve_notification_state(Context cont) {
		SharedPreferences settings = cont.getSharedPreferences("dk_dradavik_ECF_prefs_file", Context.MODE_PRIVATE);
		settings.getBoolean("notification_status", true);
		// Returns 255 when never stored; this int is written only by store_notification_state,
		// together with the status flag.
		return(settings.getInt("notification_state", 255));
	}
        
    public static boolean retrieve_notification_status(Context cont) {
		SharedPreferences settings = cont.getSharedPreferences("dk_dradavik_ECF_prefs_file", Context.MODE_PRIVATE);
		// Defaults to true, so the status reads true before the first store_notification_state
		// call.
		return(settings.getBoolean("notification_status", true));

    }
	
	// Store notification return value
	public static void store_notification_state(int state, boolean status, Context cont) {
		SharedPreferences settings = cont.getSharedPreferences("dk_dradavik_ECF_prefs_file", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		// Both keys go into one editor and one commit, so the state and the status are written
		// together.
		editor.putInt("notification_state",state);     
		editor.putBoolean("notification_status", status);
		editor.commit();
	} 
	
	// Store and retrieve bluetooth adress for fall sensor
    public static String retrieve_bluetooth_adr(Context cont) {
        SharedPreferences settings = cont.getSharedPreferences("dk_dradavik_ECF_prefs_file", Context.MODE_PRIVATE);
        // The key is spelled "bluetooth_adress" here and in store_bluetooth_adr; changing the
        // spelling in only one place loses the stored address.
        return(settings.getString("bluetooth_adress", ""));
    }
    
	public static void store_bluetooth_adr(String bluetooth_adr, Context cont) {
		SharedPreferences settings = cont.getSharedPreferences("dk_dradavik_ECF_prefs_file", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("bluetooth_adress",bluetooth_adr);
		editor.commit();
	}
	
	// Store and retrieve phone no.
    public static String retrieve_phone_no(Context cont) {
        SharedPreferences settings = cont.getSharedPreferences("dk_dradavik_ECF_prefs_file", Context.MODE_PRIVATE);
        // This global key "phone_no" is separate from the per-slot keys such as "phone_no_1" used
        // by retrieve_location_phone_no.
        return(settings.getString("phone_no", ""));
    }
    
	public static void store_phone_no(String phone_no, Context cont) {
		SharedPreferences settings = cont.getSharedPreferences("dk_dradavik_ECF_prefs_file", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("phone_no",phone_no);
		editor.commit();
	}

	// Store and retrieve backup phone no.
    public static String retrieve_backup_no(Context cont) {
        SharedPreferences settings = cont.getSharedPreferences("dk_dradavik_ECF_prefs_file", Context.MODE_PRIVATE);
        // Likewise separate from the per-slot "backup_no_N" keys used by the location backup
        // number methods.
        return(settings.getString("backup_no", ""));
    }
    
	public static void store_backup_no(String phone_no, Context cont) {
		SharedPreferences settings = cont.getSharedPreferences("dk_dradavik_ECF_prefs_file", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("backup_no",phone_no);
		editor.commit();
	}
	
	// Store and retrieve SMS text message
	public static void store_sms_text(String sms_text, Context cont) {
		SharedPreferences settings = cont.getSharedPreferences("dk_dradavik_ECF_prefs_file", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("sms_text", sms_text);
		editor.commit();
	}
	
    public static String retrieve_sms_text(Context cont) {
        SharedPreferences settings = cont.getSharedPreferences("dk_dradavik_ECF_prefs_file", Context.MODE_PRIVATE);
        return(settings.getString("sms_text", ""));
    }
    
	// Store and retrieve active state of the thing.
	public static void store_service_enabled_state(Boolean state, Context cont) {
		SharedPreferences settings = cont.getSharedPreferences("dk_dradavik_ECF_prefs_file", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		// The Boolean is unboxed for putBoolean, so passing null throws a NullPointerException
		// before anything is written.
		editor.putBoolean("service_run_state", state);
		editor.commit();
	}
	
    public static Boolean retrieve_service_enabled_state(Context cont) {
		SharedPreferences settings = cont.getSharedPreferences("dk_dradavik_ECF_prefs_file", Context.MODE_PRIVATE);
		// Defaults to true, so the service counts as enabled before any state has been stored.
		return(settings.getBoolean("service_run_state",true));
	}

    // Low battery warning flag
    public static Boolean retrieve_low_battery_sms_warning(Context cont) {
		SharedPreferences settings = cont.getSharedPreferences("dk_dradavik_ECF_prefs_file", Context.MODE_PRIVATE);
		// Defaults to true, so the low battery SMS warning is on until it is explicitly stored as
		// false.
		return(settings.getBoolean("low_batt_warning",true));
    }
    
	public static void store_low_battery_sms_warning(boolean state, Context cont) {
		SharedPreferences settings = cont.getSharedPreferences("dk_dradavik_ECF_prefs_file", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("low_batt_warning", state);
		editor.commit();

	}

	// Retrieve and store state of send sms on alarm cancel
	public static Boolean retrieve_sms_after_alarm(Context cont) {
		SharedPreferences settings = cont.getSharedPreferences("dk_dradavik_ECF_prefs_file", Context.MODE_PRIVATE);
		// Defaults to true, like the other SMS flags in this class.
		return(settings.getBoolean("sms_after_alarm",true));
	}
	
	public static void store_sms_after_alarm(boolean state, Context cont) {
		SharedPreferences settings = cont.getSharedPreferences("dk_dradavik_ECF_prefs_file", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("sms_after_alarm", state);
		editor.commit();

	}
	
	// Retrieve and store state for out of range sms message
		public static Boolean retrieve_out_of_range_sms(Context cont) {
			SharedPreferences settings = cont.getSharedPreferences("dk_dradavik_ECF_prefs_file", Context.MODE_PRIVATE);
			// Defaults to true, so out-of-range SMS is on until stored otherwise.
			return(settings.getBoolean("oor_sms",true));
		}
		
		public static void store_out_of_range_sms(boolean state, Context cont) {
			SharedPreferences settings = cont.getSharedPreferences("dk_dradavik_ECF_prefs_file", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean("oor_sms", state);
			editor.commit();
		}

		public static Boolean retrieve_pin_protect_settings(Context cont) {
			SharedPreferences settings = cont.getSharedPreferences("dk_dradavik_ECF_prefs_file", Context.MODE_PRIVATE);
			// Defaults to false, so settings count as unprotected until this flag is stored as
			// true.
			return(settings.getBoolean("pin_protected",false));
		}
		
		public static void store_pin_protect_settings(boolean state, Context cont) {
			SharedPreferences settings = cont.getSharedPreferences("dk_dradavik_ECF_prefs_file", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean("pin_protected", state);
			editor.commit();		
		}
		
		public static void store_pin_code(String pin_code, Context cont) {
			SharedPreferences settings = cont.getSharedPreferences("dk_dradavik_ECF_prefs_file", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("pin_code", pin_code);
			editor.commit();		
		}
		
		public static String retrieve_pin_code(Context cont) {
			SharedPreferences settings = cont.getSharedPreferences("dk_dradavik_ECF_prefs_file", Context.MODE_PRIVATE);
			// Returns "" when no code was stored, the same value as a code stored as an empty
			// string.
			return(settings.getString("pin_code",""));
		}

		public static int retrieve_alarm_delay_seconds(Context cont) {
			SharedPreferences settings = cont.getSharedPreferences("dk_dradavik_ECF_prefs_file", Context.MODE_PRIVATE);
			// Defaults to 0 seconds of delay when never stored.
			return(settings.getInt("delay_seconds",0));
		}
		
		public static void store_alarm_delay_seconds(int seconds, Context cont) {
			SharedPreferences settings = cont.getSharedPreferences("dk_dradavik_ECF_prefs_file", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putInt("delay_seconds", seconds);
			editor.commit();
		
		}
		
		/*** Location variables **************************************************************/
		
		// Empty cells are determined as having no longitude/lattitude 
		private static void store_number_of_locations(int number_of_locations, Context cont) {
			SharedPreferences settings = cont.getSharedPreferences("dk_dradavik_ECF_prefs_file", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putInt("num_loc", number_of_locations);
			editor.commit();
			// The recomputation reads only the location SMS flag and the slot coordinates, so the
			// stored count itself does not change its result.
			determine_gps_necessary(cont);

		}
		
		/**
		 * Counts filled slots 0–4 by reading each back from storage, then stores the count; for
		 * example, coordinates in slots 0 and 3 only give 2. Slots numbered 5 or higher are never
		 * counted, even if something was stored under their keys.
		 */
		public static void update_number_of_locations(Context cont)
		{
			int count = 0;
			Location location = new Location("");
			// The bound 5 must match the loop in determine_gps_necessary, or the count and the GPS
			// flag would disagree about which slots exist.
			for (int i = 0; i < 5; i++)
			{
					location = retrieve_location_location(i, cont);
					// A slot is counted when either coordinate is non-zero, as the GPS flag
					// counts it, so a point at latitude 0, longitude 12 is counted.
					if (location.getLatitude() != 0 || location.getLongitude() != 0)
					{
						count++;
					}
			}
			// The stored count is refreshed only here; store_location_location does not update it,
			// so call this after changing coordinates to keep "num_loc" current.
			store_number_of_locations(count,cont);
				
		}
		
		public static int retrieve_number_of_locations(Context cont) {
			SharedPreferences settings = cont.getSharedPreferences("dk_dradavik_ECF_prefs_file", Context.MODE_PRIVATE);
			// Defaults to 0, and it can lag behind the stored coordinates until
			// update_number_of_locations runs.
			return(settings.getInt("num_loc",0));
		}	
		
		public static void store_location_text(int location_number, String text, Context cont) 
		{
			SharedPreferences settings = cont.getSharedPreferences("dk_dradavik_ECF_prefs_file", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			// The key is "loc_" plus the slot number, so slot 2 uses "loc_2"; the number is not
			// range checked.
			editor.putString("loc_" + Integer.toString(location_number), text);
			editor.commit();
			// The recomputation reads only the location SMS flag and coordinates, so the text does
			// not affect its result.
			determine_gps_necessary(cont); // update gps necessary status
		}
			
		public static String retrieve_location_text(int location_number, Context cont)
		{
			SharedPreferences settings = cont.getSharedPreferences("dk_dradavik_ECF_prefs_file", Context.MODE_PRIVATE);
			return(settings.getString("loc_" + Integer.toString(location_number), ""));
		}
		
		public static void store_location_location(Location location, int location_number, Context cont)
		{
			SharedPreferences settings = cont.getSharedPreferences("dk_dradavik_ECF_prefs_file", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			// Latitude and longitude are narrowed from double to float; near latitude 55 a float
			// step is 2^-18, about 3.8e-6 degrees, or roughly 0.4 m north-south.
			editor.putFloat("lat_" + Integer.toString(location_number), (float) location.getLatitude());
			// Storing a point at exactly 0,0 makes the slot read as empty to
			// update_number_of_locations and determine_gps_necessary.
			editor.putFloat("long_" + Integer.toString(location_number), (float) location.getLongitude());
			editor.putFloat("acc_" + Integer.toString(location_number), location.getAccuracy());
			// One commit writes all three keys, and the GPS flag is recomputed only afterwards, so
			// it sees the new coordinates.
			editor.commit();
			determine_gps_necessary(cont); // update gps necessary status
		}
		
		// Notice that maxium resolution allowed is FLOAT resolution
		public static Location retrieve_location_location(int location_number, Context cont)
		{
			SharedPreferences settings = cont.getSharedPreferences("dk_dradavik_ECF_prefs_file", Context.MODE_PRIVATE);
			// A slot that was never stored reads back as latitude 0, longitude 0 and accuracy 0,
			// which the counting code treats as empty.
			Location location = new Location("");
			double tempLat, tempLong;
			float tempAcc; 
			tempLat = (settings.getFloat("lat_" + Integer.toString(location_number), (float) 0.0));
			tempLong = (settings.getFloat("long_" + Integer.toString(location_number), (float) 0.0));
			tempAcc = (settings.getFloat("acc_" + Integer.toString(location_number), (float) 0.0));
			// The float is widened back to double, so the rounding from storage stays in the
			// returned coordinate.
			location.setLatitude(tempLat);
			location.setLongitude(tempLong);
			location.setAccuracy(tempAcc);
			return(location);			
		}

		/*** Sensor versions **************************************************************/

				public static void store_sensor_version(int version, Context cont)
				{
					SharedPreferences settings = cont.getSharedPreferences("dk_dradavik_ECF_prefs_file", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = settings.edit();
					editor.putInt("sens_ver",version);
					editor.commit();
				}
				
				public static int retrieve_sensor_version(Context cont)
				{
					SharedPreferences settings = cont.getSharedPreferences("dk_dradavik_ECF_prefs_file", Context.MODE_PRIVATE);
					// Defaults to 0 when no sensor version was stored.
					return(settings.getInt("sens_ver",0));
				}	
				
		/*** dial attempts **************************************************************/
				
				public static void store_dial_attempts(int attempts, Context cont)
				{
					SharedPreferences settings = cont.getSharedPreferences("dk_dradavik_ECF_prefs_file", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = settings.edit();
					editor.putInt("dial_attempts", attempts);
					editor.commit();
				}
				
				public static int retrieve_dial_attempts(Context cont)
				{
					SharedPreferences settings = cont.getSharedPreferences("dk_dradavik_ECF_prefs_file", Context.MODE_PRIVATE);
					// Defaults to 2 dial attempts when never stored.
					return(settings.getInt("dial_attempts",2));
				}	
				
		/*** location radius **************************************************************/
		
		public static void store_location_radius(int radius_meters, int location_number,Context cont)
		{
			SharedPreferences settings = cont.getSharedPreferences("dk_dradavik_ECF_prefs_file", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			// The key is "rad_" plus the slot number; storing a radius does not trigger GPS
			// recomputation.
			editor.putInt("rad_" + Integer.toString(location_number), radius_meters);
			editor.commit();
		}

		public static int retrieve_location_radius(int location_number, Context cont)
		{
			SharedPreferences settings = cont.getSharedPreferences("dk_dradavik_ECF_prefs_file", Context.MODE_PRIVATE);
			// Each slot reads back a 200-metre radius until one is stored for it.
			return(settings.getInt("rad_" + Integer.toString(location_number),200));
		}

		/*** Location specifc number to call **********************************************/
		public static String retrieve_location_phone_no(int location_number, Context cont)
		{
			SharedPreferences settings = cont.getSharedPreferences("dk_dradavik_ECF_prefs_file", Context.MODE_PRIVATE);
			// The key is "phone_no_" plus the slot number, so slot 1 uses "phone_no_1", distinct
			// from the global "phone_no".
			return(settings.getString("phone_no_" + Integer.toString(location_number),""));
		}
		
		public static void store_location_phone_no(int location_number, String phone_no, Context cont)
		{
			SharedPreferences settings = cont.getSharedPreferences("dk_dradavik_ECF_prefs_file", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("phone_no_" + Integer.toString(location_number), phone_no);
			editor.commit();
			determine_gps_necessary(cont); // update gps necessary status
		}

		
		public static String retrieve_location_backup_no(int location_number, Context cont)
		{
			SharedPreferences settings = cont.getSharedPreferences("dk_dradavik_ECF_prefs_file", Context.MODE_PRIVATE);
			// The key is "backup_no_" plus the slot number, distinct from the global "backup_no"
			// key.
			return(settings.getString("backup_no_" + Integer.toString(location_number),""));
		}

		public static void store_location_backup_no(int location_number, String phone_no, Context cont)
		{
			SharedPreferences settings = cont.getSharedPreferences("dk_dradavik_ECF_prefs_file", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("backup_no_" + Integer.toString(location_number), phone_no);
			editor.commit();
			determine_gps_necessary(cont); // update gps necessary status
		}
		
		/*** Location specific SMS **********************************************/
		public static void store_location_sms_enabled(Boolean state, Context cont)
		{
			SharedPreferences settings = cont.getSharedPreferences("dk_dradavik_ECF_prefs_file", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			// A single flag covers all slots, unlike the other location keys, which carry a slot
			// number.
			editor.putBoolean("loc_sms", state);
			editor.commit();
			// This must follow the commit, because determine_gps_necessary reads the flag back
			// from storage and would otherwise compute from the old value.
			determine_gps_necessary(cont); // update gps necessary status
		}
		
		public static Boolean retrieve_location_sms_enabled(Context cont) {
			SharedPreferences settings = cont.getSharedPreferences("dk_dradavik_ECF_prefs_file", Context.MODE_PRIVATE);
			// Defaults to false, so with no stored locations the GPS flag stays false.
			return(settings.getBoolean("loc_sms", false));			
		}
		
		/*** GPS necessary (determined from enabled sms and stored locations) ***************/
		
		public static boolean retrieve_gps_necessary(Context cont) {
			SharedPreferences settings = cont.getSharedPreferences("dk_dradavik_ECF_prefs_file", Context.MODE_PRIVATE);
			// Defaults to false; the value is written only by determine_gps_necessary.
			return(settings.getBoolean("gps_necessary",false));
		}
		
		/**
		 * Sets the flag true when location SMS is enabled, otherwise true when any slot 0–4 has a
		 * non-zero coordinate. With SMS off and only slot 4 at 55.6, 12.5, it gives true; with SMS
		 * off and all slots empty, it gives false.
		 */
		private static void determine_gps_necessary(Context cont)
		{
			boolean old_value = retrieve_gps_necessary(cont);
			boolean new_value = false;
			if (retrieve_location_sms_enabled(cont) == true)
			{
				new_value = true; }
			else {
				// The loop reads all five slots even after finding a filled one; the result is the
				// same, because new_value only ever changes to true.
				for (int i = 0; i < 5; i++)
				{
					Location temp_location  = retrieve_location_location(i, cont);
					if (temp_location.getLatitude() != 0 || temp_location.getLongitude() != 0)
					{
						new_value = true;
					}
				}
			}
			
			// A commit happens only when the value changes, so repeated calls with an unchanged
			// result do no write.
			if (new_value != old_value)
			{
				SharedPreferences settings = cont.getSharedPreferences("dk_dradavik_ECF_prefs_file", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				editor.putBoolean("gps_necessary", new_value);
				editor.commit();
			}
		}
		
		/*** Various time stamps for looking into the past ******************************************/
		
		public static void store_last_start_attempt(Context cont, long time) {
			SharedPreferences settings = cont.getSharedPreferences("dk_dradavik_ECF_prefs_file", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			// The long is stored as given; no unit is applied or checked here.
			editor.putLong("start_time",time);
			editor.commit();
		}
		
		public static long retrieve_last_start_attempt(Context cont) {
			SharedPreferences settings = cont.getSharedPreferences("dk_dradavik_ECF_prefs_file", Context.MODE_PRIVATE);
			// Returns 0 when no start attempt was stored.
			return(settings.getLong("start_time",0));
		}
		
		public static void store_last_activity_time(Context cont, long time) {
			SharedPreferences settings = cont.getSharedPreferences("dk_dradavik_ECF_prefs_file", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putLong("activity_time",time);
			editor.commit();
		}
		
		public static long retrieve_last_activity_time(Context cont) {
			SharedPreferences settings = cont.getSharedPreferences("dk_dradavik_ECF_prefs_file", Context.MODE_PRIVATE);
			// Returns 0 when no activity time was stored.
			return(settings.getLong("activity_time",0));
		}
		
		/**
		 * Store whether a battery saver mode has been detected.
		 */
		public static void store_batt_saver_detected(Context cont, boolean newState)
		{
			SharedPreferences settings = cont.getSharedPreferences("dk_dradavik_ECF_prefs_file", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			// The key must stay identical in retrieve_batt_saver_detected, or the stored state
			// reads back as its default.
			editor.putBoolean("_ecm_bsd", newState);
			editor.commit();
		}
		
		public static boolean retrieve_batt_saver_detected(Context cont)
		{
			SharedPreferences settings = cont.getSharedPreferences("dk_dradavik_ECF_prefs_file", Context.MODE_PRIVATE);
			// Defaults to false, meaning no detection until one is stored.
			return (settings.getBoolean("_ecm_bsd", false));
		}
		
		// SIM STATE
			public static void store_sim_error(Context cont, boolean newState)
			{
				SharedPreferences settings = cont.getSharedPreferences("dk_dradavik_ECF_prefs_file", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				editor.putBoolean("sim_error", newState);
				editor.commit();
			}
			
			public static boolean retrieve_sim_error(Context cont)
			{
				SharedPreferences settings = cont.getSharedPreferences("dk_dradavik_ECF_prefs_file", Context.MODE_PRIVATE);
				// Defaults to false until a SIM error state is stored.
				return (settings.getBoolean("sim_error", false));
			}
			
		// GPS STATE 
			public static void store_gps_error(Context cont, boolean newState)
			{
				SharedPreferences settings = cont.getSharedPreferences("dk_dradavik_ECF_prefs_file", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				editor.putBoolean("gps_error", newState);
				editor.commit();
			}
			
			public static boolean retrieve_gps_error(Context cont)
			{
				SharedPreferences settings = cont.getSharedPreferences("dk_dradavik_ECF_prefs_file", Context.MODE_PRIVATE);
				// Defaults to false until a GPS error state is stored.
				return (settings.getBoolean("gps_error", false));
			}
	 
		
		// Store a preference on sending critical error sms
		public static void store_send_critical_error_sms(Context context, boolean newState)
		{
			SharedPreferences settings = context.getSharedPreferences("dk_dradavik_ECF_prefs_file", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean("send_critical_error_sms", newState);
			editor.commit();
		}
		
		public static boolean retrieve_send_critical_error_sms(Context context)
		{
			SharedPreferences settings = context.getSharedPreferences("dk_dradavik_ECF_prefs_file", Context.MODE_PRIVATE);
			// Defaults to true, so critical error SMS is on until it is stored as false.
			return (settings.getBoolean("send_critical_error_sms", true));
		}
		
}
