/*
 * Keeps one shared best-known device position for the app and finds which stored call location, if
 * any, the device is inside. A periodic caller drives new_time_tick, which runs three Timeout
 * objects: a period timer that starts one-shot requests (network first, GPS as fallback) and two
 * per-request timers that end requests that run too long. Every fix from the shared listener goes
 * through add_location_update. That method accepts a position only when the seven most recent
 * fixes with accuracy of 100 m or better all lie within 50 m of the newest. It then publishes the
 * position under the class lock and ends the active request. Only one request runs at a time,
 * tracked by mLocationUpdateUnderway.
 */
package dk.dradavik.epicare.mobile2;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import java.util.LinkedList;

 public class EpiLocation {

	 /**
	  * Last accepted fix, shared through the class and read via get_actual_location; null until
	  * the first fix is accepted.
	  */
	 private static Location mActualLocation = null;
	 static final Boolean D = true;

	 static Long mMaxAgeNetworkLocation = (long) (2.0*60*1000);

	 
	 private static EpiLocation instance=null;

	 LocationManager mLocationManager=null;
	 /**
	  * True while a one-shot network or GPS request is active; it blocks new requests and is
	  * cleared only by stop_location_update.
	  */
	 public Boolean mLocationUpdateUnderway=false;
	 
	 
	 /**
	  * Records whether the listener is registered, so stop_location_update calls removeUpdates
	  * only once per request.
	  */
	 boolean position_updates_requested=false;

	 private String TAG = "EpiLocation";
	 private String defaultTAG = "EpiLocation";
	 
	 private long mLocation_timeout =  5*60*1000; //5 minutes.	 
	 /**
	  * Maximum wait for a one-shot network fix before new_time_tick falls back to GPS.
	  */
	 private long mLocation_network_timeout=5*1000;
	
	 //Once the location is found once, update the location every
	 private final long mTimeBetweenUpdates = 10*60*1000; //10 minute
	
	 
	 //In order to find a first position, try to force an update every 10 seconds until a position is found.  
	 private long mTimeBeforeForcedLocUpdate=10*1000;
	 
	 /**
	  * Milliseconds since the last accepted fix, counted by new_time_tick rather than read from a
	  * clock; add_location_update resets it to 0.
	  */
	 long mLastUpdate=0;

	 /**
	  * Reports old when the tick counter has passed ten minutes or no fix has been accepted yet.
	  */
	 public boolean location_is_old(){

		 if( (mLastUpdate>mLastUpdateIsOld) || (mActualLocation==null))
			 return true;
		 else
			 return false;
	 }
	 
	 
	 /**
	  * Scans the five stored call-location slots and picks the nearest one whose radius plus a 100
	  * m margin contains the current fix. Slots with latitude 0 count as empty, because cleared
	  * slots are written with 0. Example: a slot with radius 200 at 250 m qualifies, since 250 <
	  * 300; if another slot qualifies at 120 m, that one wins.
	  */
	 public int get_location_entry(){//Returns -1, if here is NOT a stored location.  
		int nearestLocation=-1;
		
		float distance;
        // Starts far beyond any realistic distance, so the first qualifying slot becomes the
        // nearest.
        float shortest_distance=10000000;
	    Location actualLoc = get_actual_location();
	        if(actualLoc==null){
	         return -1;
	        }
	    for(int i=0; i< 5;i++){
	          Location tmpLoc=PreferencesSingleton.retrieve_location_location(i, mContext);
	          if(tmpLoc.getLatitude()!=0){
		          distance=tmpLoc.distanceTo(actualLoc);
	          if(distance<(PreferencesSingleton.retrieve_location_radius(i, mContext)+100)){
	           if(distance<shortest_distance){
	            nearestLocation=i;
	            shortest_distance=distance;
	           }
	          }
	          }
	        }
	       return nearestLocation;
	 }
	 private final long mLastUpdateIsOld =  10*60*1000; // Hvis sidste update ligger mere end 10 minutter tilbage
	  /**
	   * Bounds a one-shot GPS request; it is re-armed with the current mLocation_timeout each time
	   * a GPS request starts.
	   */
	  Timeout mGPS_location_timer=new Timeout(mLocation_timeout,"GpsLocTimeout", D);
	  /**
	   * Bounds a one-shot network request; it is re-armed with mLocation_network_timeout when a
	   * network request starts.
	   */
	  Timeout mNetwork_location_timer=new Timeout(mLocation_timeout,"NetworkLocTimeout", D);
	  /**
	   * Period timer that triggers new requests; its interval changes whenever
	   * update_timeout_values or new_time_tick re-arms it.
	   */
	  private Timeout mLocation_timer=new Timeout(mTimeBetweenUpdates,"LocUpdatePeriod", D);
    
	  /**
	   * Mark which kind of one-shot request is active, so an accepted fix or a lost provider stops
	   * the right one.
	   */
	  Boolean mNetworkLocUpdateSingle=false;
	  Boolean mGPSLocUpdateSingle=false;
	  public static Location get_actual_location(){
		  synchronized (EpiLocation.class) {
			  return mActualLocation;
		  }
	  }

	  private EpiLocation(Context aContext, String extraTag) {
	    // Constructeur privé
	    mContext=aContext;
	    TAG = TAG+extraTag;
	    mLocationManager=(LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
	  }
	  
	  /**
	   * Creates the instance on the first call with the application context, so no activity is
	   * kept alive; extraTag only takes effect on that first call.
	   */
	  public static EpiLocation getInstance(Context context, String extraTag) {
	    if (instance == null){ 
	       instance = new EpiLocation(context.getApplicationContext(), extraTag);   
	    }
	    return instance;
	  }

	  
	  /**
	   * After success, GPS requests get 120 s and the next forced update waits the full 10-minute
	   * period. After failure, a timeout of exactly 60000 becomes 61000 with a 5-minute wait, and
	   * any other value becomes 120 s with the 10-minute wait. In every case the period timer is
	   * re-armed with the new wait.
	   */
	  private void update_timeout_values(boolean locationUpdatedSuccesfully) {
		  EventLogging evLog = new EventLogging(mContext);
		  if(locationUpdatedSuccesfully){
			  mLocation_timeout= 120000; //When we have a position, lower location timeout in order to see if position is "real"
			  mTimeBeforeForcedLocUpdate= mTimeBetweenUpdates;
		  }
		  else{
			  if(mLocation_timeout==60000){
				  if(D) evLog.logDevString("loc fail");
				  mLocation_timeout= 61000;
				  mTimeBeforeForcedLocUpdate= 300000;
				  
			  }
			  else{
				  if(D) evLog.logDevString("loc fail");
				  mLocation_timeout=120000;
				  mTimeBeforeForcedLocUpdate= mTimeBetweenUpdates;
			  }
		  }
		  mLocation_timer.reset_timeout(mTimeBeforeForcedLocUpdate);
	  }
	  



	/**
	 * Window of recent accurate fixes, trimmed to at most seven entries.
	 */
	private LinkedList<Location> currentLocations = new LinkedList<Location>();
	LinkedList<Location> nmeaList = new LinkedList<Location>();
	/**
	 * Accepts a fix only when the window holds seven accurate fixes and the six earlier ones all
	 * lie within 50 m of the newest. Example: six clustered fixes plus a seventh 80 m away gives
	 * no acceptance; the oldest is dropped and six remain for the next fix. Fixes worse than 100 m
	 * accuracy are ignored without clearing the window.
	 */
	final void add_location_update(Location loc)
	  {
		if(loc!=null){
			boolean accepted=false;
			if(sufficient_accuracy(loc)){
				if(currentLocations.add(loc))
					if(currentLocations.size()>=(5+2)){
						boolean farAway = false;
						for(int i = 0; i<(currentLocations.size()-1);++i){
							if(loc.distanceTo(currentLocations.get(i))>50.0F){ // acceptable distance = 50 m
								farAway=true;
							}
						}
						if(!farAway)
							accepted=true;
						
						// Drops the oldest so the window holds six; the next accurate fix brings
						// it back to seven for the next check.
						currentLocations.removeFirst();
					}
				while(currentLocations.size()>(5+2)){ // 5+2
					currentLocations.removeFirst();
				}
			}
	
			if(accepted){
				mLastUpdate=0;
	
	            synchronized (EpiLocation.class) {
	              mActualLocation=loc;
	            }
	            // The GPS request is checked first, and only the active one-shot request is
	            // stopped; the success timeout values are applied before stopping.
	            if(mGPSLocUpdateSingle){
	                update_timeout_values(true);
	            	stop_single_gps_loc_update();
	            }
		        else if(mNetworkLocUpdateSingle){
		        		update_timeout_values(true);
			            stop_single_network_location_update();
		        }
   	            
	  	    }
		}
	  }
	
	
	  /**
	   * Does nothing while any request is active.
	   */
	  private void start_single_gps_loc_update(){
		  if(!mLocationUpdateUnderway){
			  mGPSLocUpdateSingle=true;
			  mGPS_location_timer.reset_timeout(mLocation_timeout);
			  mLocationUpdateUnderway=true;
			  position_updates_requested=true;
			  gpsInputWorks = false; // wird true, sobald eine GPS-Position kommt
			  // Zero interval and distance ask for every fix; the request lasts until a fix is
			  // accepted, the GPS timer expires or a provider is disabled.
			  mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L,0.0F, mLocationListener);
		  }
	  }
	  
	  private void stop_single_gps_loc_update(){
		  mGPS_location_timer.stop_timeout();
		  mGPSLocUpdateSingle=false;
		  stop_location_update();
	  }

	
	boolean gpsInputWorks=false;

    LocationListener mLocationListener = new LocationListener(){

		@Override
		public final void onLocationChanged(Location loc) {
			// Flags that GPS delivered a fix, then passes every fix from any provider into the
			// acceptance window.
			if(loc.getProvider().equals(LocationManager.GPS_PROVIDER))
				gpsInputWorks = true;
   	  		 
           add_location_update(loc);

         }
   		
         
		@Override
   		public final void onStatusChanged(String aProvider, int status,Bundle extras) {
         }
   		
          @Override
          public final void onProviderEnabled(String provider){
          	  	// Re-enabling GPS clears notification status 6 and the stored GPS error.
          	  	if(provider.equalsIgnoreCase("gps")){
		        	NotificationInfo.getInstance(mContext).Update_notification_status(6, false);
		        	PreferencesSingleton.store_gps_error(mContext,false);
          	  	}  
          }
          
          
          @Override
          public final void onProviderDisabled(String provider){

              // Disabling any provider ends the active one-shot request, network first; only
              // losing GPS sets the error, and only when GPS is required.
              if(mNetworkLocUpdateSingle){
            	  stop_single_network_location_update();
              }
              else if(mGPSLocUpdateSingle){
            	  stop_single_gps_loc_update();
              }

        	  if(provider.equalsIgnoreCase("gps")){
        		  if(PreferencesSingleton.retrieve_gps_necessary(mContext)){
		        	NotificationInfo.getInstance(mContext).Update_notification_status(6, true);
		        	PreferencesSingleton.store_gps_error(mContext,true);
        		  }
        	  }  
          }

    };
    
	/**
	 * An accuracy of exactly 100 m still passes; null counts as insufficient.
	 */
	private static Boolean sufficient_accuracy(Location loc){
		if(loc!=null){
			if(loc.getAccuracy()>100)
				return false;
			else
				return true;
		}
		else return false;
	}

	/**
	 * Each call adds 5000 ms to mLastUpdate until it passes mLastUpdateIsOld, so after 121 calls
	 * the location counts as old.
	 */
	public final void new_time_tick() {
		if(mLastUpdate<=mLastUpdateIsOld)
			mLastUpdate= mLastUpdate+5000L;
		
		// When GPS is required, the notification and the stored error follow the GPS provider
		// state on every tick.
		if(PreferencesSingleton.retrieve_gps_necessary(mContext)){
			if(mLocationManager!=null){
				if(!mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) { 
					NotificationInfo.getInstance(mContext).Update_notification_status(6, true);
					PreferencesSingleton.store_gps_error(mContext,true);
				}
				else{
					NotificationInfo.getInstance(mContext).Update_notification_status(6, false);
					PreferencesSingleton.store_gps_error(mContext,false);
				}
			}
		}
		
		// When the period expires, the timer is re-armed for 10 minutes. If GPS is required and
		// nothing is running, a network request is tried first, falling back to GPS when the
		// network provider is off.
		if(mLocation_timer.has_timed_out()){
			mLocation_timer.reset_timeout(mTimeBetweenUpdates);

			if(!mLocationUpdateUnderway){
				if(PreferencesSingleton.retrieve_gps_necessary(mContext)){
					// Clears any leftover one-shot state and timers before choosing a provider.
					stop_single_gps_loc_update();
					stop_single_network_location_update();
		        	  LocationManager locManager=(LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
		        	  int networkStatus = 0;
		        	  if(locManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)){
		        		  networkStatus = 1;
		        	  }
		        	  if(networkStatus == 1)
		        	  {
		        		  mNetworkLocUpdateSingle=true;
		        		  if(!mLocationUpdateUnderway){
		        			  mNetwork_location_timer.reset_timeout(mLocation_network_timeout);
		        			  mLocationUpdateUnderway=true;
		        			  position_updates_requested=true;
		        			  mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0L,0.0F, mLocationListener);
		        		  }
		        	  }
		        	  else{
		        		  LocationManager locationManager=(LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
		        		  int gpsStatus = 0;
		        		  if(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)){
		        			  gpsStatus = 1;
		        		  }
		        		  if(gpsStatus == 1)
		        		  { 
		        			  start_single_gps_loc_update();
		        		  }
		        	  }
				}
			}
		}
		
		// A GPS request that ran out is ended and the failure timeout values are applied.
		if(mGPS_location_timer.has_timed_out()){
			if(mGPSLocUpdateSingle){
				stop_single_gps_loc_update();
				update_timeout_values(false);
			}
		}

		
		// A network request that ran out is replaced by a GPS request.
		if(mNetwork_location_timer.has_timed_out()){
			stop_single_network_location_update();
			start_single_gps_loc_update();
		}

		
		// If the period timer is not running, as when ticks first start, it is armed with the
		// forced-update wait (10 s at first) and both request timers are stopped.
		if(!mLocation_timer.mTimer_started){ 
			mLocation_timer.reset_timeout(mTimeBeforeForcedLocUpdate);
			mNetwork_location_timer.stop_timeout();
			mGPS_location_timer.stop_timeout();
		}
	}


	/**
	 * Always clears the busy flag, but removes the listener only if updates were requested, so
	 * repeated calls skip removeUpdates.
	 */
	public final void stop_location_update() {
		mLocationUpdateUnderway=false;
	    if(position_updates_requested){
			position_updates_requested=false;
			mLocationManager.removeUpdates(mLocationListener);
		}
	}



	  protected Context mContext;

       
        private void stop_single_network_location_update(){
      		mNetwork_location_timer.stop_timeout();
      		mNetworkLocUpdateSingle=false;
        	stop_location_update();
        }

 }
