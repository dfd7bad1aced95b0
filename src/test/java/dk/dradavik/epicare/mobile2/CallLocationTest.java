/*
 * Walks the call-location screens end to end. The list starts the map picker for a result, the
 * picker's result starts the editor, the editor stores the slot, and the overview shows the slot
 * and deletes it. Each step builds the next activity from the intent the previous one started and
 * feeds its result back with receiveResult, so the call order mirrors the real navigation.
 * Positions, radius and phone number are read back from the PreferencesSingleton slots, numbered
 * from 0.
 */
package dk.dradavik.epicare.mobile2;

import static dk.dradavik.epicare.mobile2.PreferencesSingleton.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.*;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.*;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.*;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolygonOptions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class CallLocationTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void answerYes() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String latestTitle() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
    }

    /**
     * Builds a GPS-provider fix with only latitude and longitude set.
     */
    private static Location at(double lat, double lng) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        return l;
    }

    private static void touch(View v, int action, float x, float y) {
        // The down time and event time are 0 and there is no meta state. The caller must pass
        // coordinates in the view's own pixels.
        MotionEvent e = MotionEvent.obtain(0, 0, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    // A finger tap dx pixels right of the map view's centre.
    private static void tapMap(View v, float dx) {
        // Sends down and up at the same point, then idles so the map's click handling finishes.
        touch(v, MotionEvent.ACTION_DOWN, v.getWidth() / 2f + dx, v.getHeight() / 2f);
        touch(v, MotionEvent.ACTION_UP, v.getWidth() / 2f + dx, v.getHeight() / 2f);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static SupportMapFragment map(AppCompatActivity a) {
        // Finds the map fragment by its layout id, which is the same in every screen that hosts a
        // map.
        return (SupportMapFragment) a.getSupportFragmentManager().findFragmentById(R.id.map);
    }

    @Test
    public void locationPickedOnTheMapIsStoredInTheFreeSlotShownAndCleared() {
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Slots 0 to 3 get fixed positions, so the new pick must land in slot 4.
        double[][] used = {{55.6761, 12.5683}, {40, -3}, {48, 2}, {52, 13}};  // slot 0 is home
        for (int i = 0; i < 4; i++) store_location_location(at(used[i][0], used[i][1]), i, app);
        CallLocationActivity list = Robolectric.buildActivity(CallLocationActivity.class).setup().get();

        click(list, R.id.new_call_loc_button);
        answerYes();
        // The list started the picker for a result. Building the picker from that intent gives it
        // the same extras.
        IntentForResult toMap = shadowOf(list).getNextStartedActivityForResult();
        OurMapActivity picker = Robolectric.buildActivity(OurMapActivity.class, toMap.intent).setup().get();
        shadowOf(lm).simulateLocation(at(55.6761, 12.5683));  // the phone is at home
        shadowOf(Looper.getMainLooper()).idle();
        answerYes();  // welcome
        GoogleMap gm = map(picker).getMap();
        tapMap(map(picker).getView(), 0);  // within 1 km of home: refused
        assertEquals(picker.getString(R.string.call_location_map_coll_title), latestTitle());
        assertTrue(gm.getMarkers().isEmpty());
        // A tap ten pixels right of centre is accepted. Its longitude is past 20, far from every
        // used slot.
        tapMap(map(picker).getView(), 10);
        LatLng picked = gm.getMarkers().get(0).getPosition();
        assertTrue(picked.longitude > 20);
        ((SeekBar) picker.findViewById(R.id.mapBar1)).setProgress(300);
        // A touch on the selection area confirms the pick with the radius from the bar. Progress
        // 300 is stored below as 500, so the bar's value is not the radius itself.
        touch(picker.findViewById(R.id.loc_select_area), MotionEvent.ACTION_DOWN, 1, 1);
        // The picker's result intent is handed to the list by hand, and the list then starts the
        // editor.
        shadowOf(list).receiveResult(toMap.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());

        IntentForResult toEdit = shadowOf(list).getNextStartedActivityForResult();
        Activity edit = Robolectric.buildActivity(EditCallLocationActivity.class, toEdit.intent).setup().get();
        edit.getWindow().getDecorView().requestLayout();  // the buttons stay shown without a keyboard
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, edit.findViewById(R.id.edit_loc_back_line).getVisibility());
        ((TextView) edit.findViewById(R.id.edit_loc_loc_name)).setText("Work");
        ((TextView) edit.findViewById(R.id.loc_edit_phone_number)).setText("22334455");
        click(edit, R.id.edit_loc_back_line);
        // Going back with a name and phone filled in finishes the editor, with slot 4 already
        // stored.
        assertTrue(edit.isFinishing());
        Location stored = retrieve_location_location(4, app);
        // The 1e-4 degree tolerance keeps small rounding on the way through storage from failing
        // the check.
        assertEquals(picked.latitude, stored.getLatitude(), 1e-4);
        assertEquals(picked.longitude, stored.getLongitude(), 1e-4);
        assertEquals(500, retrieve_location_radius(4, app));
        assertEquals("22334455", retrieve_location_phone_no(4, app));

        // The editor's result code is passed with no data. The list then shows the new name in row
        // 4.
        shadowOf(list).receiveResult(toEdit.intent, shadowOf(edit).getResultCode(), null);
        assertEquals("Work", ((TextView) list.findViewById(R.id.location_4_text)).getText().toString());
        click(list, R.id.new_call_loc_button);  // all five slots are used now
        assertEquals(list.getString(R.string.call_location_max_locations_title), latestTitle());

        // Tapping row 4 opens the overview for that slot.
        click(list, R.id.location_4_view);
        IntentForResult toOverview = shadowOf(list).getNextStartedActivityForResult();
        LocationOverview overview = Robolectric.buildActivity(LocationOverview.class, toOverview.intent).setup().get();
        gm = map(overview).getMap();
        assertEquals("Work", gm.getMarkers().get(0).getTitle());
        assertEquals(picked.longitude, gm.getMarkers().get(0).getPosition().longitude, 1e-4);
        PolygonOptions zone = gm.getPolygons().get(0);  // the zone circle shows
        assertTrue(Color.alpha(zone.getFillColor()) > 0 && zone.getStrokeWidth() > 0);
        click(overview, R.id.delete_text);
        answerYes();
        // Deleting leaves latitude 0.0 in the slot and drops the count from 5 to 4. Row 4 hides
        // only after the result reaches the list.
        assertEquals(0.0, retrieve_location_location(4, app).getLatitude(), 0);
        assertEquals(4, retrieve_number_of_locations(app));
        shadowOf(list).receiveResult(toOverview.intent, shadowOf(overview).getResultCode(), null);
        assertEquals(View.GONE, list.findViewById(R.id.location_4_view).getVisibility());
    }

    @Test
    public void backAfterAPickOnTheMapWithNoFixReturnsWithTheNotSavedToast() {
        // Permission is granted, but no provider is enabled and no location is simulated.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        CallLocationActivity list = Robolectric.buildActivity(CallLocationActivity.class).setup().get();
        click(list, R.id.new_call_loc_button);
        answerYes();
        IntentForResult toMap = shadowOf(list).getNextStartedActivityForResult();
        OurMapActivity picker = Robolectric.buildActivity(OurMapActivity.class, toMap.intent).setup().get();
        answerYes();  // welcome; indoors no fix comes, and the map starts after 30 s
        // 31 s passes the wait with one second to spare.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        tapMap(map(picker).getView(), 10);
        assertEquals(1, map(picker).getMap().getMarkers().size());
        // Back after a pick, but before the area was confirmed, finishes the picker and shows the
        // not-saved toast.
        picker.onBackPressed();
        assertTrue(picker.isFinishing());
        assertEquals(picker.getString(R.string.pref_not_saved), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutLocationPermissionAPickOnTheMapIsConfirmedWithItsRadius() {
        // Built with no intent and no permission granted, the picker still offers the map once the
        // wait is over.
        OurMapActivity picker = Robolectric.buildActivity(OurMapActivity.class).setup().get();
        answerYes();  // welcome; no fix comes, and the map starts after 30 s
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        tapMap(map(picker).getView(), 10);
        PolygonOptions zone = map(picker).getMap().getPolygons().get(0);  // the radius circle shows
        assertTrue(Color.alpha(zone.getFillColor()) > 0 && zone.getStrokeWidth() > 0);
        ((SeekBar) picker.findViewById(R.id.mapBar1)).setProgress(300);
        touch(picker.findViewById(R.id.loc_select_area), MotionEvent.ACTION_DOWN, 1, 1);
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // Progress 300 again comes out as radius 500 in the result extra.
        assertEquals(500, shadowOf(picker).getResultIntent().getIntExtra("mapRadius", 0));
    }

    @Test
    public void editorOfASlotWithNoPositionGoesBackAndKeepsAPositionPickedOnTheMap() {
        // Slot 0 is empty in a fresh test, so the editor opens with no position.
        Intent toEdit = new Intent(app, EditCallLocationActivity.class).putExtra("loclocloc", 0);
        EditCallLocationActivity edit = Robolectric.buildActivity(EditCallLocationActivity.class, toEdit).setup().get();
        edit.onBackPressed();  // slot 0 holds no position and nothing was typed
        assertTrue(edit.isFinishing());

        edit = Robolectric.buildActivity(EditCallLocationActivity.class, toEdit).setup().get();
        // The current-location button starts the map picker. Its result is faked below with a
        // position and radius 300.
        click(edit, R.id.edit_loc_curr_loc);
        // The radius of 300 passed here is stored as it is, unlike the bar progress in the picker,
        // as the check below shows.
        Intent picked = new Intent().putExtra("mapLatitude", 55.7).putExtra("mapLongtitude", 12.6).putExtra("mapRadius", 300);
        // receiveResult matches on the exact intent the editor started.
        shadowOf(edit).receiveResult(shadowOf(edit).getNextStartedActivity(), Activity.RESULT_OK, picked);
        ((TextView) edit.findViewById(R.id.loc_edit_phone_number)).setText("22334455");
        click(edit, R.id.edit_loc_back_line);
        assertEquals(55.7, retrieve_location_location(0, app).getLatitude(), 1e-4);
        assertEquals(300, retrieve_location_radius(0, app));
    }
}
