/*
 * Exercises PreferencesServiceActivity's switches and buttons against Robolectric shadows of the
 * activity manager, location manager and package manager. click reports whether a view is a
 * checked box after it is tapped, answer fills in and presses the latest dialog, and setLocation
 * switches the GPS and network providers. The tests cover stopping and starting the two services
 * behind the service switch, the SMS switches and the round trip to the location settings, the
 * Google Play services check before the location numbers screen, and how PIN protection and fixed
 * codes guard switches and hidden buttons.
 */
package dk.dradavik.epicare.mobile2;

import static android.app.AlertDialog.BUTTON_NEGATIVE;
import static android.app.AlertDialog.BUTTON_POSITIVE;
import static dk.dradavik.epicare.mobile2.PreferencesSingleton.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.content.pm.PackageInfo;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.*;

import dk.dradavik.epicare.dcblelibrary.BluetoothLeService;

@RunWith(RobolectricTestRunner.class)
public class PreferencesServiceActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Built in a field initializer, and JUnit makes a new test object for each test method, so
     * every test starts with a fresh activity.
     */
    private final PreferencesServiceActivity a = Robolectric.buildActivity(PreferencesServiceActivity.class).setup().get();

    // Clicks a view; tells whether it is then a checked box.
    private boolean click(int id) {
        View v = a.findViewById(id);
        v.performClick();
        // Views that are not Checkable always report false, so the result only matters for check
        // boxes.
        return v instanceof Checkable && ((Checkable) v).isChecked();
    }

    // Types into the latest dialog's field (if any) and presses one of its buttons.
    private static void answer(String typed, int which) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // A null text leaves the dialog untouched, for dialogs that only ask a question.
        if (typed != null) ((EditText) shadowOf(d).getView()).setText(typed);
        d.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String className(Intent i) {
        return i.getComponent().getClassName();
    }

    private void setLocation(boolean gps, boolean network) {
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, gps);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, network);
    }

    @Test
    public void serviceSwitchStopsAndStartsBothServices() {
        List<ActivityManager.RunningServiceInfo> running = new ArrayList<>();
        for (Class<?> c : new Class<?>[] {SensorActionService.class, BluetoothLeService.class}) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(app, c);
            running.add(info);
        }
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        // Both services are listed as running, so switching off has something to stop. The box
        // starts checked because the service is on by default.
        shadowOf(am).setServices(running);  // on by default, and running
        click(R.id.pref_service_checkbox);
        answer(null, BUTTON_NEGATIVE);  // the warning: keep it
        assertTrue(retrieve_service_enabled_state(app));
        // Declining the warning stops nothing and keeps the stored state on.
        assertNull(shadowOf(app).getNextStoppedService());
        click(R.id.pref_service_checkbox);
        answer(null, BUTTON_POSITIVE);
        assertFalse(retrieve_service_enabled_state(app));
        assertFalse(((Checkable) a.findViewById(R.id.pref_service_checkbox)).isChecked());
        Set<String> stopped = new HashSet<>();
        // Drains every stopped-service intent. The stop order is not checked, so the names are
        // collected into a set.
        for (Intent i; (i = shadowOf(app).getNextStoppedService()) != null; ) stopped.add(className(i));
        assertEquals(new HashSet<>(Arrays.asList(SensorActionService.class.getName(),
                BluetoothLeService.class.getName())), stopped);

        // With nothing running, switching on must start both services, BluetoothLeService first
        // and then SensorActionService.
        shadowOf(am).setServices(new ArrayList<>());
        assertTrue(click(R.id.pref_service_checkbox));
        assertTrue(retrieve_service_enabled_state(app));
        assertEquals(BluetoothLeService.class.getName(), className(shadowOf(app).getNextStartedService()));
        assertEquals(SensorActionService.class.getName(), className(shadowOf(app).getNextStartedService()));
    }

    @Test
    public void eachSmsSwitchStoresItsPreferenceAndLocationSmsNeedsGpsAndNetwork() {
        // After one click each, low battery, out of range and alarm SMS are stored off, while
        // night watch is checked and stored on.
        assertFalse(click(R.id.pref_lowbatt_checkbox));
        click(R.id.pref_oor_sms_checkbox);
        click(R.id.pref_alarm_sms_checkbox);
        assertTrue(click(R.id.pref_night_watch_checkbox));
        assertFalse(retrieve_low_battery_sms_warning(app));
        assertFalse(retrieve_out_of_range_sms(app));
        assertFalse(retrieve_sms_after_alarm(app));
        assertTrue(retrieve_night_mode(app));

        // The first round has GPS off and network on, the second GPS on and network off, so either
        // missing provider must block the switch.
        for (boolean gps : new boolean[] {false, true}) {  // GPS off, then only network off
            setLocation(gps, !gps);
            // Stays unchecked while a provider is off, and the dialog's positive button sends the
            // user to the location source settings for a result.
            assertFalse(click(R.id.pref_loc_sms_checkbox));
            answer(null, BUTTON_POSITIVE);
            IntentForResult settings = shadowOf(a).getNextStartedActivityForResult();
            assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.getAction());
            setLocation(true, true);  // the user turns both on there
            // The returned result makes the screen check again. With both providers on, location
            // SMS is stored on, and SMS after an alarm, switched off above, is stored on along
            // with it.
            shadowOf(a).receiveResult(settings.intent, 0, null);
            assertTrue(retrieve_location_sms_enabled(app));
            assertTrue(retrieve_sms_after_alarm(app));
            assertFalse(click(R.id.pref_loc_sms_checkbox));  // off needs no check
            assertFalse(retrieve_location_sms_enabled(app));
        }
    }

    @Test
    public void locationNumbersButtonNeedsPlayServices() {
        // Google Play services are not installed at first, so the button asks to install them and
        // the positive answer opens their market page.
        click(R.id.pref_loc_based_call);
        answer(null, BUTTON_POSITIVE);  // install them?
        assertEquals("market://details?id=com.google.android.gms", shadowOf(a).getNextStartedActivity().getDataString());

        PackageInfo play = new PackageInfo();
        play.packageName = "com.google.android.gms";
        // Once the package is known to the package manager, the same button opens
        // CallLocationActivity directly.
        shadowOf(app.getPackageManager()).installPackage(play);
        click(R.id.pref_loc_based_call);
        assertEquals(CallLocationActivity.class.getName(), className(shadowOf(a).getNextStartedActivity()));
    }

    @Test
    public void pinProtectGuardsTheSwitchesAndFixedCodesOpenScanAndAutoOpen() {
        // Turning PIN protection on asks for the code twice, and both entries must match before it
        // is stored.
        click(R.id.pref_pin_checkbox);
        answer("4321", BUTTON_POSITIVE);
        answer("4321", BUTTON_POSITIVE);  // typed twice
        assertTrue(retrieve_pin_protect_settings(app));
        assertEquals("4321", retrieve_pin_code(app));

        // While protection is on, each switch asks for the PIN. The wrong code leaves low-battery
        // SMS on, and the right one lets the click turn it off.
        click(R.id.pref_lowbatt_checkbox);
        answer("1111", BUTTON_POSITIVE);
        assertTrue(retrieve_low_battery_sms_warning(app));
        click(R.id.pref_lowbatt_checkbox);
        answer("4321", BUTTON_POSITIVE);
        assertFalse(retrieve_low_battery_sms_warning(app));

        // The fullscreen switch takes the PIN and then a second code, 9876, before app focus is
        // stored as enabled.
        click(R.id.pref_fullscreen_checkbox);
        answer("4321", BUTTON_POSITIVE);
        answer("9876", BUTTON_POSITIVE);
        assertTrue(AppInFocusService.getAppFocusEnabled(app));

        // The hidden scan button rejects 2557 without starting anything and opens ScanActivity for
        // 2558.
        click(R.id.pref_start_sensor_scan);  // hidden button
        answer("2557", BUTTON_POSITIVE);
        assertNull(shadowOf(a).getNextStartedActivity());
        click(R.id.pref_start_sensor_scan);
        answer("2558", BUTTON_POSITIVE);
        assertEquals(ScanActivity.class.getName(), className(shadowOf(a).getNextStartedActivity()));
    }
}
