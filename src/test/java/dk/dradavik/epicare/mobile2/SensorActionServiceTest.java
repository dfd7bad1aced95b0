/*
 * Robolectric tests for SensorActionService that play the sensor by posting local broadcasts and
 * play the phone through system broadcasts, shadowed SMS, telephony, location and battery state.
 * After each step they advance the main looper's clock to run delayed work, then check the sent
 * SMS, started calls, log database entries, the ongoing notification and stored preferences. setUp
 * clears the singletons kept in statics, grants the phone permissions and stores a primary and a
 * backup number. Each test starts the service itself, after adjusting any preferences it needs.
 */
package dk.dradavik.epicare.mobile2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.ServiceState;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SensorActionServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The shadow of the default SmsManager is taken when the test instance is built and records
     * the last text sent.
     */
    private final ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
    private SensorActionService service;

    @Before
    public void setUp() {
        // The app keeps these singletons in statics, which outlive one test's application
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(NotificationInfo.class, "instance", null);
        ReflectionHelpers.setStaticField(EpiLocation.class, "instance", null);
        // The cached location is cleared too, so a fix from an earlier test cannot end up in a
        // location SMS.
        ReflectionHelpers.setStaticField(EpiLocation.class, "mActualLocation", null);
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS, Manifest.permission.CALL_PHONE,
                Manifest.permission.READ_PHONE_STATE);
        // Clears any leftover SMS, so the null checks below see only messages sent in this test.
        sms.clearLastSentTextMessageParams();
        // 11111111 is the primary alarm number and 22222222 the backup number in every test.
        PreferencesSingleton.store_phone_no("11111111", app);
        PreferencesSingleton.store_backup_no("22222222", app);
    }

    private void start() {
        // Only onCreate runs; onStartCommand is never called here.
        service = Robolectric.buildService(SensorActionService.class).create().get();
    }

    private void idle(long seconds) {
        // idleFor moves the paused looper's clock forward and runs every delayed task that falls
        // due in that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private void sensor(String action, Object... extras) {
        Intent intent = new Intent("dk.dradavik.epicare.free." + action);
        // Extras come as key/value pairs. An odd count throws ArrayIndexOutOfBoundsException, and
        // a value that is not Boolean, Long or String is cast to Integer.
        for (int i = 0; i < extras.length; i += 2) {
            if (extras[i + 1] instanceof Boolean) intent.putExtra((String) extras[i], (Boolean) extras[i + 1]);
            else if (extras[i + 1] instanceof Long) intent.putExtra((String) extras[i], (Long) extras[i + 1]);
            else if (extras[i + 1] instanceof String) intent.putExtra((String) extras[i], (String) extras[i + 1]);
            else intent.putExtra((String) extras[i], (Integer) extras[i + 1]);
        }
        LocalBroadcastManager.getInstance(app).sendBroadcast(intent);
        // Zero seconds runs only the tasks already due, such as the receiver delivery.
        idle(0);
    }

    private void system(String action, String key, String value) {
        // A global broadcast on the application, unlike the local sensor broadcasts.
        app.sendBroadcast(new Intent(action).putExtra(key, value));
        idle(0);
    }

    /** Returns the SMS sent last (and forgets it), asserting its receiver. */
    private ShadowSmsManager.TextSmsParams smsTo(String number) {
        // If nothing was sent, p is null and the next line throws, so this also asserts that an
        // SMS went out.
        ShadowSmsManager.TextSmsParams p = sms.getLastSentTextMessageParams();
        assertEquals(number, p.getDestinationAddress());
        sms.clearLastSentTextMessageParams();
        return p;
    }

    /** Reports the SMS as sent, as the radio does through the app's PendingIntent. */
    private void sent(ShadowSmsManager.TextSmsParams p) throws Exception {
        // Fires the app's sent PendingIntent with RESULT_OK, the signal the service waits for
        // before it dials.
        p.getSentIntent().send(app, Activity.RESULT_OK, null);
        idle(5); // the call follows the SMS after 5 s
    }

    private void assertCalled(String number) {
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:" + number, call.getDataString());
    }

    private int entries(int event) {
        int n = 0;
        while (new LogDBFrontend(app).getAllLogEntriesOfType(app.getString(event))[n] != null) n++;
        return n;
    }

    private LogDBFrontend.LogContainer entry(int event) {
        // Takes the first slot of the returned entries.
        return new LogDBFrontend(app).getAllLogEntriesOfType(app.getString(event))[0];
    }

    private String notificationText() {
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(5037);
        // Reads the text of the notification posted under this id.
        return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void alarmSendsSmsThenCallsAndGoesOnToTheBackupNumber() throws Exception {
        // With one dial attempt, a single unanswered call moves on to the backup number.
        PreferencesSingleton.store_dial_attempts(1, app);
        start();
        sensor("BLE_ALARM_STATE", "alarm_state", true, "reset_delay", 30);
        ShadowSmsManager.TextSmsParams alarmSms = smsTo("11111111");
        assertTrue(alarmSms.getText().contains(app.getString(R.string.log_sensor_alarm)));
        // No call starts until the alarm SMS is reported as sent.
        assertNull(shadowOf(app).getNextStartedActivity());

        sent(alarmSms);
        assertCalled("11111111");

        // The call is placed and ends unanswered (nothing in the call log)
        system(Intent.ACTION_NEW_OUTGOING_CALL, Intent.EXTRA_PHONE_NUMBER, "11111111");
        system(TelephonyManager.ACTION_PHONE_STATE_CHANGED, TelephonyManager.EXTRA_STATE,
                TelephonyManager.EXTRA_STATE_IDLE);
        // The no-answer log entry records the number that did not answer.
        assertEquals("11111111", entry(R.string.background_alarm_no_ans).eventInformation);
        sent(smsTo("22222222"));
        assertCalled("22222222");
    }

    @Test
    public void screenOnOffCancelsADelayedAlarmOnlyWhileItWaits() throws Exception {
        // A 5 s alarm delay opens a window in which screen events can cancel the alarm.
        PreferencesSingleton.store_alarm_delay_seconds(5, app);
        start();
        sensor("BLE_ALARM_STATE", "alarm_state", true, "reset_delay", 30);
        // Screen on then off, inside the delay, cancels the waiting alarm.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // 10 s is well past the 5 s delay, so an uncancelled alarm would have sent its SMS by now.
        idle(10);
        assertNull(sms.getLastSentTextMessageParams());
        // The cancel is logged once as a cancel and once as a false alarm.
        assertEquals(1, entries(R.string.log_alarm_cancel));
        assertEquals(1, entries(R.string.log_sensor_false_alarm));

        // The next alarm waits out its delay, then alarms; screen events after that cancel nothing
        sensor("BLE_ALARM_STATE", "alarm_state", false, "reset_delay", 0);
        sensor("BLE_ALARM_STATE", "alarm_state", true, "reset_delay", 30);
        // At 3 s of the 5 s delay nothing is sent; the next 2 s reach the delay.
        idle(3);
        assertNull(sms.getLastSentTextMessageParams());
        idle(2);
        sent(smsTo("11111111"));
        assertCalled("11111111");
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle(0);
        // Both counts are still 1, so screen events after the alarm has fired cancel nothing.
        assertEquals(1, entries(R.string.log_alarm_cancel));
        assertEquals(1, entries(R.string.log_sensor_false_alarm));
    }

    @Test
    public void alarmWithLocationSmsSendsAMapLinkOnceTheFixIsGood() {
        // Fine location permission is needed for the service to take fixes.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        PreferencesSingleton.store_location_sms_enabled(true, app);
        start();
        sensor("BLE_ALARM_STATE", "alarm_state", true, "reset_delay", 30);
        // The first alarm SMS goes out at once, without waiting for a location.
        smsTo("11111111");
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // The same fix is fed seven times before the map link is expected.
        for (int i = 0; i < 7; i++) shadowOf(lm).simulateLocation(at(55.676));
        idle(3);
        // Both coordinates are written with five decimals, so 55.676 gives 55.67600 and 12.0 gives
        // 12.00000, with a trailing space after the link.
        assertTrue(smsTo("11111111").getText().endsWith("http://maps.google.com/maps?q=loc:55.67600,12.00000 "));
    }

    @Test
    public void lowSensorBatteryWarnsOncePerLowPeriodAndChargingIsOneLogEntry() {
        start();
        // 180 / 50 = 3.6 V, below the 30 % limit
        sensor("BLE_BATTERY_LEVEL", "device_battery_level", 180);
        assertTrue(smsTo("11111111").getText().contains(app.getString(R.string.background_sensor_low_batt)));
        assertEquals(app.getString(R.string.log_sensor), entry(R.string.log_low_batt).eventInformation);
        assertEquals(app.getString(R.string.Noti_low_batt), notificationText());
        // A second low reading in the same low period sends no SMS and adds no log entry.
        sensor("BLE_BATTERY_LEVEL", "device_battery_level", 180);
        assertNull(sms.getLastSentTextMessageParams());
        assertEquals(1, entries(R.string.log_low_batt));

        // A repeated charging-true report still leaves one open entry, and its empty end time
        // marks it as open.
        sensor("BLE_CHARGING_STATE", "device_charger_connection_state", true);
        sensor("BLE_CHARGING_STATE", "device_charger_connection_state", true);
        assertEquals(1, entries(R.string.log_sensor_charging));
        assertEquals("", entry(R.string.log_sensor_charging).endTime);
        // 210 / 50 = 4.2 V, a charged battery, which ends the low period.
        sensor("BLE_BATTERY_LEVEL", "device_battery_level", 210);  // charged
        // Charging false closes the open entry by filling in its end time.
        sensor("BLE_CHARGING_STATE", "device_charger_connection_state", false);
        assertEquals(1, entries(R.string.log_sensor_charging));
        assertTrue(entry(R.string.log_sensor_charging).endTime.length() > 1);

        // the next low period warns again
        sensor("BLE_BATTERY_LEVEL", "device_battery_level", 180);
        assertTrue(smsTo("11111111").getText().contains(app.getString(R.string.background_sensor_low_batt)));
        assertEquals(2, entries(R.string.log_low_batt));
    }

    @Test
    public void knownSensorLostForTwoMinutesSendsTheOutOfRangeSms() {
        start();
        // The sensor is known (not new), has disconnected and has SMS sending enabled.
        sensor("BLE_CONNECTION_STATE", "device_connection_state", false, "device_new", false, "send_sms", true);
        // After 119 s nothing is sent yet; two more seconds reach 121 s, past two minutes.
        idle(119);
        assertNull(sms.getLastSentTextMessageParams());
        idle(2);
        assertTrue(smsTo("11111111").getText().contains(app.getString(R.string.sms_missing_sensor)));
        assertEquals(1, entries(R.string.log_sensor_disconnected));
        assertEquals(app.getString(R.string.Noti_missing_sensor), notificationText());
    }

    @Test
    public void majorSensorErrorRaisesTheErrorStateMinorDoesNot() {
        start();
        // This code is expected to count as minor: no error is logged and the notification stays
        // normal.
        sensor("BLE_VERSION_AND_ERRORS", "error_code", 0x00008080L, "version", 7);
        assertEquals(0, entries(R.string.log_sens_error));
        assertEquals(app.getString(R.string.Noti_normal), notificationText());
        sensor("BLE_VERSION_AND_ERRORS", "error_code", 0x00000180L, "version", 7);
        // The error code is logged as "0x" followed by eight hex digits.
        assertEquals("0x00000180", entry(R.string.log_sens_error).eventInformation);
        assertEquals(app.getString(R.string.Noti_sens_err), notificationText());
    }

    @Test
    public void losingGsmServiceForAMinuteIsLoggedUntilServiceReturns() {
        // The listener's static connected flag is set before the service starts.
        ConnectionStateListener.connected = true;
        start();
        ServiceState none = new ServiceState();
        none.setState(ServiceState.STATE_OUT_OF_SERVICE);
        ShadowTelephonyManager tm = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
        tm.setServiceState(none);
        // 61 s without service passes the one-minute limit, which opens a SIM-problem entry and
        // sets the stored flag.
        idle(61);
        assertEquals("", entry(R.string.log_sim_problem).endTime);
        assertTrue(PreferencesSingleton.retrieve_sim_error(app));
        ServiceState back = new ServiceState();
        back.setState(ServiceState.STATE_IN_SERVICE);
        // Service returning closes the entry with an end time and clears the stored flag.
        tm.setServiceState(back);
        idle(0);
        assertTrue(entry(R.string.log_sim_problem).endTime.length() > 1);
        assertFalse(PreferencesSingleton.retrieve_sim_error(app));
    }

    private void phoneBattery(int percent, int status) {
        // A sticky broadcast with scale 100, so the level is the percentage itself.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, percent)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_STATUS, status));
        idle(0);
    }

    @Test
    public void phoneBatteryBelow15PercentWarnsOncePerDischarge() {
        start();
        // 200 / 50 = 4.0 V keeps the sensor battery out of its low warning, so the only SMS is the
        // phone's.
        sensor("BLE_BATTERY_LEVEL", "device_battery_level", 200);
        // 14 % is below the 15 % limit while discharging.
        phoneBattery(14, BatteryManager.BATTERY_STATUS_DISCHARGING);
        assertTrue(smsTo("11111111").getText().endsWith(app.getString(R.string.background_phone_low_batt)));
        assertEquals(app.getString(R.string.log_phone), entry(R.string.log_low_batt).eventInformation);
        assertEquals(app.getString(R.string.Noti_phon_low_batt), notificationText());
        // A lower reading in the same discharge sends nothing more.
        phoneBattery(10, BatteryManager.BATTERY_STATUS_DISCHARGING);
        assertNull(sms.getLastSentTextMessageParams());
        // Charging above 15 % clears the warning and re-arms it for the next discharge
        phoneBattery(16, BatteryManager.BATTERY_STATUS_CHARGING);
        assertEquals(app.getString(R.string.Noti_normal), notificationText());
        // The re-armed warning fires again, giving a second log entry.
        phoneBattery(14, BatteryManager.BATTERY_STATUS_DISCHARGING);
        smsTo("11111111");
        assertEquals(2, entries(R.string.log_low_batt));
    }

    @Test
    public void noReadySimAtTheTwoMinuteCheckRaisesTheSimError() {
        // The SIM reports absent from the start.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setSimState(TelephonyManager.SIM_STATE_ABSENT);
        start();
        // A connected sensor shows the error; its data also keeps the no-data watchdog quiet
        idle(60);
        sensor("BLE_BATTERY_LEVEL", "device_battery_level", 200);
        // At 60 s no SIM error is raised yet.
        assertFalse(PreferencesSingleton.retrieve_sim_error(app));
        // 121 s in total passes the two-minute check.
        idle(61);
        assertTrue(PreferencesSingleton.retrieve_sim_error(app));
        assertEquals(app.getString(R.string.Noti_sim_problem), notificationText());
    }

    private List<Integer> rediscoveries() {
        List<Integer> counts = new ArrayList<>();
        // Gathers the count extra of each rediscover request (0 when the extra is missing), then
        // clears the broadcasts so the next call sees only new ones.
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if ("dk.dradavik.epicare.dcblelibrary.REDISCOVER_SERVICES".equals(i.getAction())) {
                counts.add(i.getIntExtra("dk.dradavik.epicare.dcblelibrary.REDISCOVER_COUNT", 0));
            }
        }
        shadowOf(app).clearBroadcastIntents();
        return counts;
    }

    @Test
    public void connectedSensorWithoutItsDescriptorsIsAskedToRediscoverServices() {
        start();
        sensor("BLE_CONNECTION_STATE", "device_connection_state", true, "device_new", false);
        // Within 30 s of connecting without descriptors, two requests go out, counted 1 and 2.
        idle(30);
        assertEquals(List.of(1, 2), rediscoveries());
        // Once every descriptor the service needs is subscribed, no further rediscover requests
        // are sent.
        for (String d : SensorActionService.neededDescriptors) sensor("BLE_DESCRIPTOR_SUBSCRIBED", "descriptor_name", d);
        idle(15);
        assertEquals(List.of(), rediscoveries());
    }

    @Test
    public void twoMinutesWithoutSensorDataRestartTheServices() {
        start();
        // Clears the starts made while the service was created, so the queue holds only the
        // restart.
        shadowOf(app).clearStartedServices();
        idle(100);
        // Sensor data at 100 s resets the no-data timer.
        sensor("BLE_BATTERY_LEVEL", "device_battery_level", 200);
        // 119 s after the data nothing has stopped; two more seconds pass two minutes.
        idle(119);
        assertEquals(0, entries(R.string.log_service_stop));
        idle(2);
        assertEquals(1, entries(R.string.log_service_stop));
        assertEquals(1, entries(R.string.log_service_start));
        // The restart starts the BLE service first, then SensorActionService.
        assertEquals("dk.dradavik.epicare.dcblelibrary.BluetoothLeService",
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(SensorActionService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    private static Location at(double latitude) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(latitude);
        l.setLongitude(12.0);
        // A 10 m accuracy, used for every test fix.
        l.setAccuracy(10);
        return l;
    }

    @Test
    public void alarmNumberComesFromNearestCallLocationThenNightWatchThenStandard() {
        start();
        // Two call-location slots at latitudes 55.0 and 55.004, each with its own number.
        PreferencesSingleton.store_location_location(at(55.0), 0, app);
        PreferencesSingleton.store_location_phone_no(0, "33333333", app);
        PreferencesSingleton.store_location_location(at(55.004), 1, app);
        PreferencesSingleton.store_location_phone_no(1, "44444444", app);
        PreferencesSingleton.store_night_phone_no("55555555", app);
        PreferencesSingleton.store_night_toggle(app, true);
        Calendar now = Calendar.getInstance();
        int minute = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        // (minute + 1380) mod 1440 is one hour before now; for example, 600 (10:00) gives 540, so
        // 9:00. The end is one hour after now, so the night window is open.
        PreferencesSingleton.set_start_hour(app, (minute + 1380) % 1440 / 60);
        PreferencesSingleton.set_start_min(app, (minute + 1380) % 60);
        PreferencesSingleton.set_end_hour(app, (minute + 60) % 1440 / 60);
        PreferencesSingleton.set_end_min(app, (minute + 60) % 60);
        SensorAlarmController controller = service.sensorAlarmController;
        // No fix has arrived yet, so the night number is used.
        assertEquals("55555555", controller.getPhonenumber());
        // Latitude steps of 0.001 are about 111 m; both slots have the default 200 m radius
        double[] fixes = {55.0018, 55.0065, 55.0072};
        String[] numbers = {"33333333", "44444444", "55555555"};
        for (int i = 0; i < 3; i++) {
            // Each fix is fed seven times straight into the location listener before the number is
            // checked.
            for (int n = 0; n < 7; n++) EpiLocation.getInstance(app, "").mLocationListener.onLocationChanged(at(fixes[i]));
            assertEquals(numbers[i], controller.getPhonenumber());
        }
        PreferencesSingleton.store_night_toggle(app, false);
        // With the night toggle off and the last fix matching neither slot, the standard number is
        // used.
        assertEquals("11111111", controller.getPhonenumber());
    }
}
