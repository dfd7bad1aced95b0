/*
 * Shows one stored call location on a map, with a marker titled by its text and a shaded circle
 * for its radius, centred at zoom 15. The slot index arrives in the "loclocloc" extra. The edit
 * button passes the same index to EditCallLocationActivity and redraws from preferences when it
 * returns. The delete button asks for confirmation, then zeroes the slot and finishes. A result of
 * 3455 means close the whole chain: it is passed on to this activity's caller and the activity
 * finishes.
 */
package dk.dradavik.epicare.mobile2;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolygonOptions;

public class LocationOverview extends AppCompatActivity {

	private final String TAG = "locationOverview";
	private final boolean D = false;
	private final int EDIT_REQ_CODE=244;
	
	private int selected_location=0;
	/**
	 * Zone radius in metres, converted to kilometres before drawing.
	 */
	private int current_radius=200;
	private GoogleMap map;
	int storageNumber = 6;
	Context mCont;

	
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		AppInFocusService.setViewToFullscreen(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_location_overview);
		
		mCont = this;
		Bundle extras = getIntent().getExtras();



		Button editButton = (Button) findViewById(R.id.edit_text);
		editButton.setOnClickListener(editClickListener);

		Button clearButton = (Button) findViewById(R.id.delete_text);
		clearButton.setOnClickListener(clearClickListener);

		// OK is the default result unless a close path replaces it with 3455.
		setResult(RESULT_OK);

		// Without extras there is no slot to show, so the activity finishes and draws nothing.
		if(extras == null){
			finish();
		}
		else{
			selected_location=extras.getInt("loclocloc");
			here = new LatLng(PreferencesSingleton.retrieve_location_location(this.selected_location, mCont).getLatitude(),
					PreferencesSingleton.retrieve_location_location(this.selected_location, mCont).getLongitude());
			current_radius = PreferencesSingleton.retrieve_location_radius(this.selected_location, mCont);
			// startMap must run before map is used, because it assigns map, and it needs here
			// already set for the camera.
			startMap();
			map.clear();
			map.addMarker(
					new MarkerOptions()
					.position(here)
					.title(PreferencesSingleton.retrieve_location_text(this.selected_location, mCont))
					.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_place))
					.visible(true)).showInfoWindow();
			// Example: a stored radius of 500 becomes 0.5 km.
			addCircle(here, current_radius/1000.0);
		}
	}
	
	private View.OnClickListener editClickListener = new View.OnClickListener() {
		public void onClick(View v) {

			Intent myIntent = new Intent(v.getContext(), EditCallLocationActivity.class);

			myIntent.putExtra("loclocloc", selected_location);
			startActivityForResult(myIntent, EDIT_REQ_CODE);

		}
	};
	
	

	/**
	 * Writes zeroed coordinates and empty text and numbers into the slot; latitude 0 is what
	 * EpiLocation.get_location_entry treats as an empty slot.
	 */
	DialogInterface.OnClickListener clearLocation
	= new DialogInterface.OnClickListener()
	{
		public void onClick(DialogInterface dialog, int which)
		{
			Location location = new Location("");
			location.setLatitude(0);
			location.setLongitude(0);
			location.setAccuracy(0);
			
			PreferencesSingleton.store_location_location(location, selected_location,mCont);
			PreferencesSingleton.store_location_radius(0, selected_location,mCont);
			PreferencesSingleton.store_location_text(selected_location,"",mCont);
			PreferencesSingleton.store_location_phone_no(selected_location,"",mCont);
			PreferencesSingleton.store_location_backup_no(selected_location,"",mCont);

			// Runs after the slot is emptied, so the cleared slot is already stored.
			PreferencesSingleton.update_number_of_locations(mCont);
			
			finish();
		}
	};
	
	private View.OnClickListener clearClickListener = new View.OnClickListener() {
		public void onClick(View v) {
  			// Deletion only happens through clearLocation on Yes; No or cancelling leaves the slot
  			// unchanged.
  			AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(mCont);

            dlgAlert.setMessage(R.string.call_location_delete_location);
            dlgAlert.setTitle(R.string.call_location_delete_location_title);
            dlgAlert.setPositiveButton(getString(R.string.yes),clearLocation);
            dlgAlert.setNegativeButton(getString(R.string.no),null);
            dlgAlert.setCancelable(true);
            dlgAlert.create().show();
		}
	};




	/*
	 * Handle close button clicks
	 */
	private View.OnClickListener closeClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			// 3455 tells the calling screen to close as well, as onActivityResult here does.
			setResult(3455);
			finish();
		}
	};

	/*
	 * Handle back button clicks
	 */
	private View.OnClickListener backClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			finish();
		}
	};
	
	///\cond HIDDEN_SYMBOLS

// Google maps
	LatLng here=null;
	LocationManager locationManager=null;
	

	/**
	 * radius is in kilometres, matching EARTH_RADIUS_KM. Example: a 200 m zone gives 0.2 km and
	 * an angular distance of 0.2/6371 ≈ 3.1e-5 rad.
	 */
	private void addCircle(LatLng point, double radius) {
		// Radius of earth in KM
		final int EARTH_RADIUS_KM = 6371;

		// The centre is converted to radians for the spherical destination-point formula below.
		double lat = Math.toRadians(point.latitude);
		double lon = Math.toRadians(point.longitude);
		
		//create Radius
		PolygonOptions polygonOptions = new PolygonOptions();

		//step across all 360 degrees, create a point on the rim of the circle from the GPS point provided
		for (int i = 360; i >= 0; i--) {
		    // convert degrees to radians
		    double az = Math.toRadians(i);
		    // Point on circle:
		    final double circleLat = Math.asin(Math.sin(lat)*
		            Math.cos(radius/EARTH_RADIUS_KM) + Math.cos(lat)*
		            Math.sin(radius/EARTH_RADIUS_KM)*Math.cos(az));
		    // atan2 keeps each rim point on the correct side east or west of the centre.
		    final double circleLon = lon + Math.atan2(Math.sin(az)*Math.sin(radius/EARTH_RADIUS_KM)*Math.cos(lat),Math.cos(radius/EARTH_RADIUS_KM)-Math.sin(lat)*Math.sin(circleLat));
		    // 361 points are added, from 360 down to 0 degrees, so the first and last coincide and
		    // close the polygon.
		    polygonOptions.add(new LatLng(Math.toDegrees(circleLat), Math.toDegrees(circleLon)));
		}

		//set formating
		polygonOptions.fillColor(0x40000000);
		polygonOptions.strokeWidth(2);
		map.addPolygon(polygonOptions);
	}
	
	private void startMap(){
		// Reuses the map fragment from the layout; the camera centres on here, so here must be set
		// before this call.
		SupportMapFragment fm = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
		map = fm.getMap();
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(here, 15f));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any other result, including a cancelled edit, reloads the slot from preferences and
		// redraws, since the edit screen may have changed the position, radius or text.
		if (resultCode == 3455) {
			setResult(3455);
			finish();
		}
		else{
			here = new LatLng(PreferencesSingleton.retrieve_location_location(selected_location, mCont).getLatitude(),
					PreferencesSingleton.retrieve_location_location(selected_location, mCont).getLongitude());
			current_radius = PreferencesSingleton.retrieve_location_radius(selected_location, mCont);
			startMap();
			map.clear();
			map.addMarker(
					new MarkerOptions()
					.position(here)
					.title(PreferencesSingleton.retrieve_location_text(selected_location, mCont))
					.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_place))
					.visible(true)).showInfoWindow();
			addCircle(here, current_radius/1000.0);
		}
	}

	//* /\endcond */


}
