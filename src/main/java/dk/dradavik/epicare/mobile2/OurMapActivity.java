/*
 * Lets the user pick a point on the map and a radius around it, and returns them to the caller
 * through the activity result. Launched with extras, it loads a stored position, radius and entry
 * index and draws the marker and circle at once. Without extras it shows a welcome dialog,
 * requests location updates, and uses the countdown timer to wait for a fix before centring the
 * map. Map taps set a pending position (newPosition) and the seek bar a pending radius
 * (new_radius), while here and current_radius hold the committed values that settingChanged
 * compares against. The confirm, back and close handlers copy the pending values into returnIntent
 * and finish.
 */
package dk.dradavik.epicare.mobile2;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolygonOptions;

public class OurMapActivity extends AppCompatActivity {

	private final String TAG = "mapActivity";
	
	/**
	 * Seek bar span in metres; with the 200 offset used throughout, the radius runs from 200 m
	 * (progress 0) to 900 m (progress 700).
	 */
	private final int MAX_RADIUS = 700;
	/**
	 * current_radius is the committed radius in metres and new_radius the pending one the seek bar
	 * edits; a save copies new_radius back into current_radius.
	 */
	private int current_radius = 200;
	private int new_radius = current_radius;
	
	/**
	 * Index of the stored entry being edited; onMapClick skips this index in its collision check,
	 * so an entry never collides with itself.
	 */
	int storageNumber = 6;
	Context mCont;
    private GoogleMap map;

    /**
     * Non-null once a position exists, from extras or from a map tap; the handlers use it as the
     * test for whether a position has been set.
     */
    private MarkerOptions positionMarker = null;
    
    LatLng here = null;
    LatLng newPosition = null;
    
    LocationManager locationManager = null;
    Bundle extras = null;
    Intent returnIntent = null;

    /**
     * Each fix overwrites here; checkLocReceived and the countdown timer poll that field rather
     * than reacting to the callback.
     */
    LocationListener locationListener = new LocationListener(){

				
				@Override
			public final void onLocationChanged(Location location) {
					here = new LatLng(location.getLatitude(), location.getLongitude());
					
				}

				@Override
			public final void onStatusChanged(String provider, int status, Bundle extras) {
					
				}

				@Override
			public final void onProviderEnabled(String provider) {
					
				}

				@Override
			public final void onProviderDisabled(String provider) {
					
				}
			

			
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	AppInFocusService.setViewToFullscreen(this);		
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_our_map);
        mCont = this;
		// Null extras means no stored position, and setupMap uses that to choose between searching
		// for the current location and showing the stored one.
		extras = getIntent().getExtras();
		returnIntent = new Intent();
	}
	
	@Override
	public void onRestart(){
		super.onRestart();
		setupMap();

			// Resumes the wait for a fix after onStop cancelled the timer; onResume runs
			// afterwards and calls setupMap again.
			countDownTimer.start();
	}
	
	@Override
	public void onBackPressed() {
		// With no marker, no result is set here, so the result set earlier stands (RESULT_CANCELED
		// from setupMap when extras were given).
		if(null != positionMarker){//Position have been set explicitly
			if(!settingChanged()){
				setResult(RESULT_OK);
			}else{
				// Pending changes are dropped: only a toast shows and the earlier result stays.
				Toast.makeText(mCont, getString(R.string.pref_not_saved), Toast.LENGTH_LONG).show();
			}
		}
		super.onBackPressed();
	}
	
	/**
	 * Radius is checked first. Positions are compared only when a marker exists; a marker with
	 * no position found (here is null) counts as a change.
	 */
	private boolean settingChanged(){
		boolean change = false;
			if(current_radius != new_radius){
				change = true;
			}else{
				if(null != positionMarker){//Position set explicitly
					// Coordinates are compared exactly, so a tap on any new point counts as a
					// change even when the radius is unchanged.
					if(null == here || here.latitude != newPosition.latitude){
						change = true;
					}else if(here.longitude != newPosition.longitude){
						change = true;
					}
				}
			}
		return change;
	}
	
    @Override
    public void onResume() {
    	super.onResume();

       setupMap();
    }

    /**
     * Runs on every resume. Without extras it prompts the user and starts location updates; with
     * extras it restores and draws the stored state. In both cases it then binds the confirm
     * button and the seek bar.
     */
    private void setupMap(){
    	
    	if(extras == null){
			AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(mCont);
    		dlgAlert.setMessage(getString(R.string.call_location_map_wel_wall));
    		dlgAlert.setTitle(getString(R.string.call_location_map_wel_title));
    		dlgAlert.setPositiveButton("OK", checkLocReceived);
    		// Not cancelable, so OK, and with it checkLocReceived, is the only way out of the
    		// dialog.
    		dlgAlert.setCancelable(false);
    		dlgAlert.create().show();

    		/* Ask for location updates only if a location permission is granted */
			if (ActivityCompat.checkSelfPermission(this,
					Manifest.permission.ACCESS_FINE_LOCATION)
					== PackageManager.PERMISSION_GRANTED ||
					ActivityCompat.checkSelfPermission(this,
							Manifest.permission.ACCESS_COARSE_LOCATION) ==
					PackageManager.PERMISSION_GRANTED) {

				this.locationManager = (LocationManager) this.getSystemService(LOCATION_SERVICE);
				// Both providers feed the same listener with no minimum time or distance, so
				// whichever answers first sets here; startMap removes the updates once here is
				// set.
				locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
			}

    	}else{
    		// The longitude key is spelled mapLongtitude here and in every returnIntent, so the
    		// caller must use the same spelling.
    		here = new LatLng(extras.getDouble("mapLatitude"), extras.getDouble("mapLongtitude"));
    		// Pending and committed values start equal, so settingChanged stays false until the
    		// user taps the map or moves the bar.
    		newPosition = here;
    		current_radius = extras.getInt("mapRadius");
    		new_radius = current_radius;
    		storageNumber = extras.getInt("storeEntry");
    		this.startMap();
    		if(null == positionMarker){
    			positionMarker = new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_place));
    			}
    		positionMarker.position(here);
			map.clear();
    		map.addMarker(positionMarker);
    		// The radius is converted from metres to kilometres for addCircle, e.g. 200 becomes
    		// 0.2.
    		addCircle(here, current_radius/1000.0);
    		setResult(RESULT_CANCELED);
    	}
        Button confirm = (Button) findViewById(R.id.loc_select_area);
        // A touch listener rather than a click listener, so confirmLocationListener runs on the
        // first touch event instead of a completed click.
        confirm.setOnTouchListener(confirmLocationListener);
        SeekBar bar = (SeekBar) findViewById(R.id.mapBar1);
        bar.setMax(MAX_RADIUS);
        // Progress is the radius minus the 200 offset, e.g. 350 m gives 150.
        bar.setProgress(current_radius - 200);
        bar.setOnSeekBarChangeListener(mySeekbarListener);
    }
    
    
    DialogInterface.OnClickListener checkLocReceived = new DialogInterface.OnClickListener() {
		    @Override
		    public final void onClick(DialogInterface dialog, int which) {
		    	// If a fix arrived while the welcome dialog was open, the map starts at once;
		    	// otherwise the timer waits for one.
		    	if(here == null){
			        countDownTimer.start();
		    	} else {
		    		startMap();
		    	}
		    }
		};

        /**
         * Created on the first tick that has no fix and never reset to null, so later ticks only
         * watch here.
         */
        Dialog loadingDialog = null;
	 /**
	  * Waits up to 30 s for a fix, polling each second. A progress dialog shows while here is null;
	  * once it is set the dialog is dismissed and the map starts. On finish the map starts whether
	  * or not a fix arrived, and the not-found alert shows when none did.
	  */
	 CountDownTimer countDownTimer = new CountDownTimer(30000, 1000) {
		    @Override
            public final void onTick(long millisUntilFinished) {
		    		// A fix that arrives before the first tick leaves loadingDialog null, so
		    		// neither branch runs and the map starts only at onFinish.
		    		if(null != here && null != loadingDialog){
			        	loadingDialog.dismiss();
			        	// cancel stops further ticks and prevents onFinish, so startMap does not
			        	// run twice.
			        	cancel();
			        	startMap();
		    		}else if(loadingDialog == null && here == null){
			        	loadingDialog = ProgressDialog.show(mCont, getString(R.string.please_wait), getString(R.string.call_location_pos_searching),true);
					}
		    }

		    @Override
            public final void onFinish() {
		    	if(null != loadingDialog){
		        	loadingDialog.dismiss();

		        	AlertDialog.Builder locNotFoundDialog  = new AlertDialog.Builder(mCont);
		        	locNotFoundDialog.setTitle(getString(R.string.alert_loc_not_found_title));
		        	locNotFoundDialog.setMessage(getString(R.string.alert_loc_not_found_msg));
		        	// The alert shows only when the progress dialog was shown and no fix came;
		        	// startMap still runs but leaves the camera alone without a position.
		        	if(null == here) locNotFoundDialog.show();

		    	}
		        startMap();
		    }
		    
	 };

	    private View.OnClickListener backClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// With a marker and pending changes it offers to save through
				// saveDialogClickListener; otherwise it finishes with RESULT_OK and no data.
				if(null != positionMarker){

					if(settingChanged()){
						AlertDialog.Builder saveDialog  = new AlertDialog.Builder(mCont);
						saveDialog.setTitle(getString(R.string.pref_not_saved));
						saveDialog.setMessage(getString(R.string.pref_save_settings_offer));
						saveDialog.setNegativeButton(getString(R.string.no), saveDialogClickListener);
						saveDialog.setPositiveButton(getString(R.string.yes), saveDialogClickListener);
						saveDialog.show();
					}else{
						OurMapActivity.this.setResult(RESULT_OK);
						OurMapActivity.this.finish();
					}
				}else{
					OurMapActivity.this.setResult(RESULT_OK);
					OurMapActivity.this.finish();
				}
			}
	    };

		DialogInterface.OnClickListener saveDialogClickListener = new DialogInterface.OnClickListener() {
		    @Override
            public final void onClick(DialogInterface dialog, int which) {
		    	// Yes commits the pending values and returns them with RESULT_OK. No finishes
		    	// without setting a result here, so the earlier one stands.
		    	if(DialogInterface.BUTTON_POSITIVE == which){
					returnIntent.putExtra("mapLatitude", newPosition.latitude);
					returnIntent.putExtra("mapLongtitude", newPosition.longitude);
					returnIntent.putExtra("mapRadius", new_radius);
		    		here = newPosition;
		    		current_radius = new_radius;
		    		OurMapActivity.this.setResult(RESULT_OK, returnIntent);
		    		OurMapActivity.this.finish();
		    	}else{
		        	Toast.makeText(mCont, getString(R.string.pref_not_saved), Toast.LENGTH_LONG).show();
		    		OurMapActivity.this.finish();
		    	}
		    }
		};

		private View.OnClickListener closeClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Same flow as backClickListener, but every exit uses code 3455 instead of
				// RESULT_OK.
				if(null != positionMarker){

					if(settingChanged()){
						AlertDialog.Builder saveDialog  = new AlertDialog.Builder(mCont);
						saveDialog.setTitle(getString(R.string.pref_not_saved));
						saveDialog.setMessage(getString(R.string.pref_save_settings_offer));
						saveDialog.setNegativeButton(getString(R.string.no), saveCloseDialogClickListener);
						saveDialog.setPositiveButton(getString(R.string.yes), saveCloseDialogClickListener);
						saveDialog.show();
					}else{
						// Result code telling the caller that the area was closed
						OurMapActivity.this.setResult(3455);
						OurMapActivity.this.finish();
					}
				}else{
					OurMapActivity.this.setResult(3455);
					OurMapActivity.this.finish();
				}
			}
	    };

		DialogInterface.OnClickListener saveCloseDialogClickListener = new DialogInterface.OnClickListener() {
		    @Override
            public final void onClick(DialogInterface dialog, int which) {
		    	if(DialogInterface.BUTTON_POSITIVE == which){
					returnIntent.putExtra("mapLatitude", newPosition.latitude);
					returnIntent.putExtra("mapLongtitude", newPosition.longitude);
					returnIntent.putExtra("mapRadius", new_radius);
		    		here = newPosition;
		    		current_radius = new_radius;
		    		// Saved values also travel with code 3455, so close and confirm differ by
		    		// result code and not by the data returned.
		    		OurMapActivity.this.setResult(3455, returnIntent);
		    	}else{
		        	Toast.makeText(mCont, getString(R.string.pref_not_saved), Toast.LENGTH_LONG).show();
		    		OurMapActivity.this.setResult(3455);
		    	}
	    		OurMapActivity.this.finish();
		    }
		};
    
	/**
	 * Gets the map from the fragment. Once a position is known, it stops location updates and
	 * centres the camera there. The tap listener is attached in either case.
	 */
	private void startMap(){
        map = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
        
        if(null != here){
        	
        	if(null != locationManager){
        		locationManager.removeUpdates(locationListener);
        		// Nulling the manager marks updates as stopped, so onStop does not remove them
        		// again.
        		locationManager = null;
        	}
        	
        	CameraPosition cameraPosition = new CameraPosition.Builder()
        	.target(here)      // Sets the center of the map to the current position
        	.zoom(0)                   // Sets the zoom
        	.build();                   // Creates a CameraPosition from the builder
        	map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        }
        map.setOnMapClickListener(onMapClick);
	}

    /* Draws a circle of the given radius (km) around the position as a polygon */
    private void addCircle(LatLng position, double radius){
        double earth_radius = 6371.0;   // Earth's radius (km)

	    	// Converts the radius to an angular distance in radians, e.g. 0.2 km / 6371 km ≈
	    	// 3.14e-5.
	    	radius = radius / earth_radius;
	        
	    	double cLat = Math.toRadians(position.latitude);
	    	double cLng = Math.toRadians(position.longitude);

	        PolygonOptions polygonOptions = new PolygonOptions();

	        // Builds 361 points from bearing 360 down to 0; the first and last points coincide,
	        // which closes the ring.
	        for (int x=360;x>=0;x--){ 
	        	double brng = Math.toRadians(x);
	        	// Destination-point formula on a sphere: the latitude reached by moving the
	        	// angular distance from the centre along bearing brng.
	        	double latT = Math.asin(Math.sin(cLat) * Math.cos(radius) +
	        			Math.cos(cLat) * Math.sin(radius) * Math.cos(brng) );
	             // The longitude offset comes from atan2, which keeps the correct quadrant for
	             // every bearing.
	             double lonT = cLng + Math.atan2(Math.sin(brng) * Math.sin(radius) * Math.cos(cLat), 
	                         Math.cos(radius) - Math.sin(cLat) * Math.sin(latT) );

	             polygonOptions.add(new LatLng(Math.toDegrees(latT),Math.toDegrees(lonT)));
	        }
	        // An ARGB colour of black with alpha 0x40, roughly 25% opaque, so the map stays
	        // visible under the fill.
	        polygonOptions.fillColor(0x40000000);
	        polygonOptions.strokeWidth(2);
	        map.addPolygon(polygonOptions);
    }
    
    private SeekBar.OnSeekBarChangeListener mySeekbarListener = new SeekBar.OnSeekBarChangeListener(){
    //Things to be done when the user change the seekbar
    	
        @Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser){
        	
           	// Before a marker exists, dragging changes nothing; onStopTrackingTouch then snaps the
           	// bar back.
           	if(null != positionMarker){
	                  //Update the current radius
	                  new_radius = 200 + seekBar.getProgress();
	                  // The map is cleared and the marker redrawn first, because addCircle adds a
	                  // new polygon on every call.
	                  map.clear();
		              map.addMarker(positionMarker);
	                  addCircle(newPosition, new_radius/1000.0);
           	}
        }

        @Override
	public void onStartTrackingTouch(SeekBar seekBar){

        }

        @Override
	public void onStopTrackingTouch(SeekBar seekBar){
        	
	           if(null != positionMarker){
	                  //Update the current radius
	                  new_radius = 200 + seekBar.getProgress();
		              map.clear();
		              map.addMarker(positionMarker);
	                  addCircle(newPosition, new_radius/1000.0);
	           }else{
					Toast.makeText(mCont, getString(R.string.call_location_map_marker_missing), Toast.LENGTH_LONG).show();
					// Returns the bar to the last pending radius, e.g. new_radius 200 gives
					// progress 0.
					seekBar.setProgress(new_radius - 200);
	           }
        }
    };

   	private View.OnTouchListener confirmLocationListener = new View.OnTouchListener(){

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if(positionMarker != null){
				returnIntent.putExtra("mapLatitude", newPosition.latitude);
				returnIntent.putExtra("mapLongtitude", newPosition.longitude);
				returnIntent.putExtra("mapRadius", new_radius);
	    		// Committing here and current_radius makes settingChanged false for anything that
	    		// checks it before the activity closes.
	    		here = newPosition;
	    		current_radius = new_radius;
				setResult(RESULT_OK, returnIntent);
				finish();
			}else{
				Toast.makeText(mCont, getString(R.string.call_location_map_marker_missing), Toast.LENGTH_LONG).show();
			}
			// Returning false leaves the button's own touch handling in place.
			return false;
		}
	};
	
    public GoogleMap.OnMapClickListener onMapClick = new GoogleMap.OnMapClickListener() {
		@Override
		public final void onMapClick(LatLng point) {
			boolean collision = false;
			int locNumber = 0;

			Location loc = new Location("");
			Location storedLoc = new Location("");
			loc.setLatitude(point.latitude);
			loc.setLongitude(point.longitude);
			
			// Reject points closer than 1 km to another stored location
			for(int i = 0; i < 5; i++){
				storedLoc = PreferencesSingleton.retrieve_location_location(i, mCont);
				if(storedLoc.distanceTo(loc) < 1000 && i != storageNumber){
					collision = true;
					locNumber = i;
					break;
				}
				
			}
			if(!collision){
				if(null == positionMarker){
					positionMarker = new MarkerOptions().icon(BitmapDescriptorFactory
							.fromResource(R.drawable.ic_place));
					}
				// Only a point clear of the other stored entries moves the marker and newPosition;
				// the circle uses the pending radius.
				positionMarker.position(point);
				map.clear();
				map.addMarker(positionMarker);
				newPosition = point;
				addCircle(point, new_radius/1000.0);
			}else{
				AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(mCont);
				// The message names the entry that is too close by its stored text.
				dlgAlert.setMessage(getString(R.string.call_location_map_coll_wall_1) + "\n" + PreferencesSingleton.retrieve_location_text(locNumber, mCont) + "\n" + getString(R.string.call_location_map_coll_wall_2));
				dlgAlert.setTitle(getString(R.string.call_location_map_coll_title));
				dlgAlert.setPositiveButton("OK", null);
				dlgAlert.setCancelable(true);
				dlgAlert.create().show();
			}
		}
    };

    @Override
    public void onStop(){
    	super.onStop();
    	// Updates and the timer stop while the activity is hidden; onRestart starts the timer
    	// again and setupMap requests updates again.
    	if(null != locationManager)
    	{
    		locationManager.removeUpdates(locationListener);
    		}
    	if(null != countDownTimer)
    		countDownTimer.cancel();
    		
    }
}
