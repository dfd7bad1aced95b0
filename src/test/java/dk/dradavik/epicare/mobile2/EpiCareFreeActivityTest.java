/*
 * Checks the main screen. Its areas and a hidden PIN entry open other screens, and sensor reports
 * on the local broadcast manager set its image, texts and tint. Each resume prompts for missing
 * setup in a fixed order, the sensor image's menu sends commands, and night mode follows the
 * night-watch window. setUp clears the shared singletons and the reset-alarm delay, and start
 * drains the screens the main screen launches on its own, so started() sees only what a test
 * triggers.
 */
package dk.dradavik.epicare.mobile2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.UiModeManager;
import android.content.Context;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.*;

import com.android.internal.view.menu.ContextMenuBuilder;

import dk.dradavik.epicare.dcblelibrary.BleReceiver;

import java.util.Calendar;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class EpiCareFreeActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(BleReceiver.class, "instance", null);
        ReflectionHelpers.setStaticField(NotificationInfo.class, "instance", null);
        // resetAlarmDelay is static, so it is set to 0 again before every test.
        EpiCareFreeActivity.resetAlarmDelay = 0;
    }

    private EpiCareFreeActivity start() {
        EpiCareFreeActivity main = Robolectric.buildActivity(EpiCareFreeActivity.class).setup().get();
        while (shadowOf(app).getNextStartedActivity() != null) ; // the battery-optimisation request
        return main;
    }

    private String started() {
        // Throws NullPointerException when nothing was started, so a missing launch fails the
        // test.
        return shadowOf(app).getNextStartedActivity().getComponent().getClassName();
    }

    private void sensorReports(Intent intent) {
        // Reports go to the local manager, where the screen's receiver listens. The idle then
        // delivers them.
        LocalBroadcastManager.getInstance(app).sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent battery(int level) {
        return new Intent("dk.dradavik.epicare.free.BATTERY_LEVEL").putExtra("device_battery_level", level);
    }

    private static String text(EpiCareFreeActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    public void areasAndHiddenPinOpenTheirScreens() {
        EpiCareFreeActivity main = start();
        int[] areas = {R.id.main_area_alarm, R.id.main_area_events, R.id.main_area_settings, R.id.main_area_about};
        Class<?>[] screens = {PreferencesAlarmActivity.class, LogActivity.class, PreferencesServiceActivity.class, About.class};
        for (int i = 0; i < areas.length; i++) {
            // Each click is followed by a check of the next started screen, so the areas and
            // screens arrays must stay in step.
            main.findViewById(areas[i]).performClick();
            assertEquals(screens[i].getName(), started());
        }
        // the hidden way in: a long press on the phone image and PIN 0000
        for (String pin : new String[]{"1234", "0000"}) {
            main.findViewById(R.id.imageViewOfPhone).performLongClick();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) shadowOf(dialog).getView()).setText(pin);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(Telecare24Adaptation.class.getName(), started());
        assertNull("a wrong PIN opens nothing", shadowOf(app).getNextStartedActivity());
    }

    /** The sensor's battery and alarm reports, relayed by BleReceiver, set the image, texts and colour. */
    @Test
    public void sensorReportsSetImageTextsAndColour() {
        EpiCareFreeActivity main = start();
        ImageView sensor = main.findViewById(R.id.imageViewOfSensor), tint = main.findViewById(R.id.imageViewOfSensorOnTop);

        sensorReports(battery(200)); // 4.0 V: full
        assertEquals(main.getString(android.R.string.ok), text(main, R.id.informationBarLeft));
        assertEquals("100%", text(main, R.id.informationBarRight));
        // A full battery shows the top battery image with no tint.
        assertEquals(R.drawable.sensor_batt_4, shadowOf(sensor.getDrawable()).getCreatedFromResId());
        assertNull(tint.getColorFilter());

        sensorReports(battery(150)); // 3.0 V: low
        assertEquals("10%", text(main, R.id.informationBarRight));
        // A low battery tints the sensor yellow with MULTIPLY, and the alarm report then turns it
        // red.
        assertEquals(tinted(main, R.color.sensor_yellow), tint.getColorFilter());

        sensorReports(new Intent("dk.dradavik.epicare.free.ALARM_STATE").putExtra("alarm_state", true));
        assertEquals(tinted(main, R.color.sensor_red), tint.getColorFilter());
    }

    private static PorterDuffColorFilter tinted(EpiCareFreeActivity main, int colour) {
        // Built with the same colour and mode the screen uses, so the filters compare equal.
        return new PorterDuffColorFilter(main.getResources().getColor(colour), PorterDuff.Mode.MULTIPLY);
    }

    private static void assertPrompt(EpiCareFreeActivity main, int title) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(main.getString(title), shadowOf(dialog).getTitle().toString());
    }

    /** Each resume shows the prompt for the first missing thing only. */
    @Test
    public void startPromptsAskForTheFirstMissingThing() {
        // Bluetooth is on, and 600000 ms puts the last activity ten minutes in the past.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        PreferencesSingleton.store_last_activity_time(app, System.currentTimeMillis() - 600000);
        // One controller is kept, so each pause and resume re-runs the checks on the same screen.
        ActivityController<EpiCareFreeActivity> controller = Robolectric.buildActivity(EpiCareFreeActivity.class).setup();
        EpiCareFreeActivity main = controller.get();
        assertPrompt(main, R.string.alert_pair_new_sensor_title);

        // Each value stored from here on clears one prompt, and the next missing thing is asked
        // for instead.
        PreferencesSingleton.store_bluetooth_adr("00:11:22:33:44:55", app);
        controller.pause().resume();
        assertPrompt(main, R.string.alert_alarm_no_not_set_title);

        PreferencesSingleton.store_phone_no("12345678", app);
        PreferencesSingleton.store_night_toggle(app, true);
        controller.pause().resume();
        assertPrompt(main, R.string.alert_night_no_not_set_title);

        PreferencesSingleton.store_night_phone_no("87654321", app);
        controller.pause().resume();
        assertPrompt(main, R.string.alert_night_time_not_set_title);

        // Start is the current hour plus 2 and end the hour after that, both mod 24. At 23 h this
        // gives 1 to 2, so the window never holds the current hour.
        int later = (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) + 2) % 24; // a watch not active now
        PreferencesSingleton.set_start_hour(app, later);
        PreferencesSingleton.set_end_hour(app, (later + 1) % 24);
        controller.pause().resume();
        assertPrompt(main, R.string.alert_disable_batt_saver_title);

        controller.pause().resume();
        assertFalse("battery saving is told once", ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    /** Picks a sensor-menu item; returns the command it sent as a short intent URI. */
    private String menuCommand(EpiCareFreeActivity main, int item) {
        // The sensor image's context menu is built by hand, so the items it offers depend on the
        // status set just before.
        ContextMenuBuilder menu = new ContextMenuBuilder(main);
        main.findViewById(R.id.imageViewOfSensor).createContextMenu(menu);
        assertNotNull("menu offers item " + item, menu.findItem(item));
        main.onContextItemSelected(menu.findItem(item));
        // The last broadcast the app sent is the command. toUri(0) with the library prefix removed
        // gives a short form to compare.
        Intent sent = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        return sent.toUri(0).replace("dk.dradavik.epicare.dcblelibrary.", "");
    }

    /** The sensor image's menu: close and blink while charging, scan while not connected. */
    @Test
    public void sensorMenuSendsItsCommands() {
        EpiCareFreeActivity main = start();
        NotificationInfo info = NotificationInfo.getInstance(app);
        // Items 1 and 3 must be offered while charging, and the assertNotNull in menuCommand
        // checks that they are.
        info.Update_notification_status(2, true, false, false); // charging
        assertEquals("#Intent;action=SET_LED;B.CLOSE_SENSOR_EXTRA=true;end", menuCommand(main, 1));
        assertEquals("#Intent;action=SET_LED;B.SET_LED_EXTRA=true;end", menuCommand(main, 3));

        // The charging flag is cleared before status 4 is set. Item 2 then sends DISCONNECT and
        // also opens the scan screen.
        info.Update_notification_status(2, false, false, false);
        info.Update_notification_status(4, false, false, false); // not connected
        assertEquals("#Intent;action=DISCONNECT;end", menuCommand(main, 2));
        assertEquals(ScanActivity.class.getName(), started());
    }

    /** The screen follows the night-watch window: night mode inside it, day mode once it is off. */
    @Test
    public void dayAndNightFollowNightWatch() {
        Calendar now = Calendar.getInstance();
        PreferencesSingleton.store_night_toggle(app, true);
        // The window runs from one hour back at minute 0 to one hour ahead at minute 59, so now
        // lies inside it even across midnight. At 0 h, for example, it runs from 23:00 to 1:59.
        PreferencesSingleton.set_start_hour(app, (now.get(Calendar.HOUR_OF_DAY) + 23) % 24);
        PreferencesSingleton.set_start_min(app, 0);
        PreferencesSingleton.set_end_hour(app, (now.get(Calendar.HOUR_OF_DAY) + 1) % 24);
        PreferencesSingleton.set_end_min(app, 59);
        UiModeManager uiMode = (UiModeManager) app.getSystemService(Context.UI_MODE_SERVICE);
        uiMode.setNightMode(UiModeManager.MODE_NIGHT_NO); // a phone's default
        start();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(UiModeManager.MODE_NIGHT_YES, uiMode.getNightMode());

        PreferencesSingleton.store_night_toggle(app, false);
        // After the toggle is cleared, 2 s of idling lets the screen's next check switch back to
        // day mode.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        assertEquals(UiModeManager.MODE_NIGHT_NO, uiMode.getNightMode());
    }
}
