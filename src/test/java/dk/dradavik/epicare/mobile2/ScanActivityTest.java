/*
 * Robolectric tests that drive ScanActivity, alone or opened from EpiCareFreeActivity, by posting
 * fake sensor intents through LocalBroadcastManager and then idling the main looper so the
 * screen's receivers run. After each step they check the list rows, the latest dialog and the
 * commands the screen broadcast. The static singletons are cleared before every test, so no
 * receiver or state carries over from an earlier test's application.
 */
package dk.dradavik.epicare.mobile2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ListView;
import android.widget.TextView;

import dk.dradavik.epicare.dcblelibrary.BleReceiver;

import java.time.Duration;
import java.util.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ScanActivityTest {
    private static final String BLE = "dk.dradavik.epicare.dcblelibrary.";
    private static final String S1 = "AA:00:00:00:00:01", S2 = "AA:00:00:00:00:02", S3 = "AA:00:00:00:00:03";
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // These instances live in statics that outlive one test's application, so receivers
        // registered in an earlier test would otherwise still get these broadcasts.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(BleReceiver.class, "instance", null);
        ReflectionHelpers.setStaticField(NotificationInfo.class, "instance", null);
    }

    private void sensorSends(Intent intent) {
        LocalBroadcastManager.getInstance(app).sendBroadcast(intent);
        // LocalBroadcastManager delivers through a handler on the main looper, so nothing reaches
        // the screen until the paused looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void scanFinds(List<String> addresses, List<Integer> rssis) {
        // The two lists are parallel: the address at index i is paired with the signal strength at
        // index i.
        sensorSends(new Intent("dk.dradavik.epicare.free.SCAN_RESULT")
                .putExtra("device_address", new ArrayList<>(addresses))
                .putExtra("device_rssi", new ArrayList<>(rssis)));
    }

    private static void click(int button) {
        // The click only queues work on the main looper, so idling is needed before the result is
        // visible.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void sensorAnswers() { // the first alarm-state report of the linked sensor
        sensorSends(new Intent("dk.dradavik.epicare.free.ALARM_STATE").putExtra("alarm_state", false));
    }

    private static void tap(ScanActivity scan, int row) {
        ListView list = scan.findViewById(R.id.listView);
        // Builds a fresh row view for the click and passes the row as both position and id.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A command the screen broadcast, counted back from the last one. */
    private Intent sent(int back) {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // sent(0) is the last broadcast and sent(1) the one before it; asking further back than
        // were sent throws IndexOutOfBoundsException.
        return sent.get(sent.size() - 1 - back);
    }

    private static String dialogTitle() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Gives null once the latest dialog has been dismissed, so a closed dialog does not report
        // its old title.
        return dialog.isShowing() ? shadowOf(dialog).getTitle().toString() : null;
    }

    /** SCAN_RESULT lists the sensors strongest first; a tap sends CONNECT for that row's address. */
    @Test
    public void sensorsListStrongestFirstAndTapConnects() {
        ScanActivity scan = Robolectric.buildActivity(ScanActivity.class).setup().get();
        // -50 is stronger than -60, which is stronger than -70, so S3 should come first, then S1,
        // then S2.
        scanFinds(Arrays.asList(S1, S2, S3), Arrays.asList(-60, -70, -50));

        ListView list = scan.findViewById(R.id.listView);
        List<String> shown = new ArrayList<>();
        for (int row = 0; row < list.getAdapter().getCount(); row++) {
            shown.add(((TextView) list.getAdapter().getView(row, null, list).findViewById(R.id.scan_address)).getText().toString());
        }
        assertEquals(Arrays.asList(S3, S1, S2), shown);

        tap(scan, 0);
        assertEquals(BLE + "CONNECT", sent(0).getAction());
        assertEquals(S3, sent(0).getStringExtra(BLE + "ADDRESS_EXTRA"));
        // The default is false, so the assertion passes only if the screen set the LED extra to
        // true.
        assertTrue(sent(0).getBooleanExtra(BLE + "SET_LED_EXTRA", false));
    }

    /** Main screen's pair prompt -> scan -> tap -> the sensor answers -> blink check -> Yes -> main screen. */
    @Test
    public void blinkCheckYesReturnsTheSensorToTheMainScreen() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        NotificationInfo.getInstance(app).Update_notification_status(4, false, false, false);
        EpiCareFreeActivity main = Robolectric.buildActivity(EpiCareFreeActivity.class).setup().get();
        while (shadowOf(main).getNextStartedActivity() != null) ; // the battery-optimisation request
        click(DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult opened = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(ScanActivity.class.getName(), opened.intent.getComponent().getClassName());

        // The scan screen is built from the intent the main screen sent, so it runs as a screen
        // started for a result.
        ScanActivity scan = Robolectric.buildActivity(ScanActivity.class, opened.intent).setup().get();
        scanFinds(Arrays.asList(S1), Arrays.asList(-55));
        tap(scan, 0);
        // The charger state arrives before the alarm state, and the result intent later carries it
        // as "charging".
        sensorSends(new Intent("dk.dradavik.epicare.free.CHARGER_CONNECTION_STATE").putExtra("device_charger_connection_state", true));
        sensorAnswers();
        assertEquals(scan.getString(R.string.alert_sensor_select_verification_title), dialogTitle());
        // The blink check asks the sensor to flash its LED, so SET_LED is the last command sent.
        assertEquals(BLE + "SET_LED", sent(0).getAction());

        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(scan.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(scan).getResultCode());
        assertTrue(shadowOf(scan).getResultIntent().getBooleanExtra("charging", false));

        TextView status = main.findViewById(R.id.informationBarLeft);
        // The main screen shows stopped until the scan result is fed back, which proves the result
        // itself changes the status.
        assertEquals(main.getString(R.string.main_menu_status_stopped), status.getText().toString());
        shadowOf(main).receiveResult(opened.intent, Activity.RESULT_OK, shadowOf(scan).getResultIntent());
        assertEquals(main.getString(android.R.string.ok), status.getText().toString());
    }

    /** No answer within 10 s shows the failure; No at the blink check resets and searches again. */
    @Test
    public void silentSensorFailsAndNoStartsOver() {
        ActivityController<ScanActivity> controller = Robolectric.buildActivity(ScanActivity.class).setup();
        ScanActivity scan = controller.get();
        scanFinds(Arrays.asList(S1), Arrays.asList(-55));
        tap(scan, 0);
        // 11 s is past the 10 s answer timeout, so the failure dialog should be showing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertEquals(scan.getString(R.string.alert_sensor_select_failed_title), dialogTitle());

        // The list still holds S1, so the same row is tapped again.
        tap(scan, 0);
        sensorAnswers();
        click(DialogInterface.BUTTON_NEGATIVE);
        // RESET_ADDRESS is sent first and DISCONNECT right after it.
        assertEquals(BLE + "RESET_ADDRESS", sent(1).getAction());
        assertEquals(BLE + "DISCONNECT", sent(0).getAction());
        // The list is emptied for the new search, and the screen stays open rather than finishing.
        assertEquals(0, ((ListView) scan.findViewById(R.id.listView)).getAdapter().getCount());
        assertFalse(scan.isFinishing());

        scanFinds(Arrays.asList(S1), Arrays.asList(-55));
        tap(scan, 0);
        controller.pause(); // the screen leaves while connecting: the timeout must not fire on it
        // No assertion follows: the test fails only if the pending timeout throws after the screen
        // has paused.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
    }
}
