/*
 * Unit checks of rules the app's jobs depend on: BatteryStatus state changes, NightWatch windows,
 * Timeout tick counting, the event log's row cap across a database upgrade, and the alarm SMS text
 * from SensorAlarmController. Several of these touch process-wide state, namely the default time
 * zone, Timeout's static ticks and the EpiLocation singleton, and the tests put back the parts
 * they change in finally blocks.
 */
package dk.dradavik.epicare.mobile2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/** Rules the jobs rest on: battery states, night-watch windows, Timeout, log cap, alarm SMS text. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Scales a raw reading by 6.6 / 255, so 143 gives 943.8 / 255, about 3.701 V.
     */
    private static double volts(int raw) {
        return raw * 6.6 / 255.0;
    }

    @Test
    public void batteryStateOnlyFallsWhileDischargingAndOnlyRisesWhileCharging() {
        BatteryStatus b = new BatteryStatus();
        // The first reading sets the state directly. act_state counts from 1, so it is shifted to
        // index mPercentageIndex.
        assertFalse(b.update_state(volts(143))); // exactly at a limit: that limit's state
        assertEquals(40, b.mPercentageIndex[b.act_state - 1]);
        assertFalse(b.update_state(volts(154))); // a higher reading does not raise it
        assertEquals(7, b.act_state);
        // A true return means the new state counts as low.
        assertTrue(b.update_state(volts(143) - 1e-9)); // just below: state 8, 30 %, low
        assertEquals(30, b.mPercentageIndex[b.act_state - 1]);

        b.mCharging = true;
        // While charging, the reading of 0 keeps state 8 and is not reported as low.
        assertFalse(b.update_state(0)); // charging is never low, and a drop is ignored
        assertEquals(8, b.act_state);
        // Charging uses other limits: 152 lifts the state from 8 to 6, while 154 did not raise it
        // while discharging.
        assertFalse(b.update_state(volts(152))); // charging limits: 152 is state 6
        assertEquals(6, b.act_state);

        BatteryStatus flat = new BatteryStatus();
        // A reading below every limit goes to the 0 % state and is reported as low.
        assertTrue(flat.update_state(-0.1)); // below every limit
        assertEquals(0, flat.mPercentageIndex[flat.act_state - 1]);
    }

    /** Makes Calendar's local time hh:mm:30 now, through the default time zone's offset. */
    private static void clockAt(int hh, int mm) {
        long day = 24 * 3600 * 1000L;
        // Offset that makes UTC now plus the offset fall on hh:mm:30 modulo a day, read half a
        // minute into the minute so a quick check does not cross into the next one. If the offset
        // reaches half a day it is moved back one day, keeping it within about plus or minus 12
        // hours: for example, 10:00:00 UTC with a target of 22:30 gives 12 h 30 min 30 s, which
        // becomes -11 h 29 min 30 s.
        long offset = Math.floorMod((hh * 60 + mm) * 60000L + 30000L - new Date().getTime(), day);
        if (offset >= day / 2) offset -= day;
        TimeZone.setDefault(new SimpleTimeZone((int) offset, "test"));
    }

    /**
     * Each case is {hour, minute, 1 if the watch must be active}, and the message names the time
     * that failed.
     */
    private void assertWindow(NightWatch nw, int[][] cases) {
        for (int[] c : cases) {
            clockAt(c[0], c[1]);
            assertEquals(c[0] + ":" + c[1], c[2] == 1, nw.isNightWatchActive());
        }
    }

    @Test
    public void nightWatchWindowsAcrossMidnightAndWithinADay() {
        // Saved because clockAt replaces the default zone for the whole process.
        TimeZone zone = TimeZone.getDefault();
        try {
            NightWatch nw = new NightWatch(app);
            PreferencesSingleton.store_night_toggle(app, true);
            PreferencesSingleton.set_start_hour(app, 22);
            PreferencesSingleton.set_start_min(app, 30);
            PreferencesSingleton.set_end_hour(app, 6);
            PreferencesSingleton.set_end_min(app, 30);
            assertTrue(nw.isNightWatchSetCorrectly());
            // The start time itself is outside the window and the end time is outside too. From
            // 22:30 to 6:30, 22:31 through 6:29 are active, including midnight.
            assertWindow(nw, new int[][] {{22, 30, 0}, {22, 31, 1}, {23, 59, 1}, {0, 0, 1},
                    {6, 29, 1}, {6, 30, 0}, {12, 0, 0}});

            PreferencesSingleton.set_start_hour(app, 8);
            PreferencesSingleton.set_start_min(app, 0);
            PreferencesSingleton.set_end_hour(app, 16);
            PreferencesSingleton.set_end_min(app, 0);
            // A window within one day keeps the same borders, so 8:01 through 15:59 are active.
            assertWindow(nw, new int[][] {{8, 0, 0}, {8, 1, 1}, {15, 59, 1}, {16, 0, 0}, {23, 0, 0}});

            PreferencesSingleton.store_night_toggle(app, false);
            // With the toggle off, the watch is not active even at a time inside the stored
            // window.
            assertWindow(nw, new int[][] {{12, 0, 0}});

            PreferencesSingleton.store_night_toggle(app, true);
            PreferencesSingleton.set_end_hour(app, 8);
            // An end time equal to the start, 8:00 to 8:00, is reported as set wrong, and the
            // watch is then never active.
            assertFalse(nw.isNightWatchSetCorrectly());
            assertWindow(nw, new int[][] {{8, 0, 0}, {20, 0, 0}});
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void timeoutFiresAtItsBorderAndNotWhenStopped() {
        // Each increment_time_ticks adds 5000 ms to one static clock shared by every Timeout.
        Timeout.initialise_timer(5000L);
        Timeout t = new Timeout(60000L, "test", false);
        assertFalse(t.has_timed_out()); // never started
        t.reset_timeout(10000L); // the border comes from this period, not the constructor's
        Timeout.increment_time_ticks(); // 5000
        assertFalse(t.has_timed_out());
        assertFalse(t.has_timed_out());
        // The clock reaches 10000, the border, and a timeout already holds at equality. Reading it
        // does not clear it, so it stays true on repeated checks and after later ticks.
        Timeout.increment_time_ticks(); // 10000: the border
        assertTrue(t.has_timed_out());
        assertTrue(t.has_timed_out());
        Timeout.increment_time_ticks();
        assertTrue(t.has_timed_out());

        // The clock stands at 15000 after three ticks, so the new border is 15000 + 5000 = 20000.
        t.reset_timeout(5000L); // border 20000
        assertFalse(t.has_timed_out());
        t.stop_timeout();
        Timeout.increment_time_ticks();
        Timeout.increment_time_ticks();
        // After stop_timeout, two ticks go past the border to 25000 without a timeout.
        assertFalse(t.has_timed_out());
        assertFalse(t.has_timed_out());
    }

    @Test
    public void eventLogKeepsTheNewestThousandRows() {
        // A version 1 log, whose events stay when the app opens it as version 2
        SQLiteDatabase raw = app.openOrCreateDatabase("EpicareFreeLog", 0, null);
        raw.execSQL("CREATE TABLE EventLog (_id INTEGER PRIMARY KEY AUTOINCREMENT, sensor_address TEXT NOT NULL, event TEXT NOT NULL, event_information TEXT NOT NULL, start_time TEXT NOT NULL, end_time TEXT NOT NULL);");
        // Version 1 also had this table, so the upgrade must cope with it being there.
        raw.execSQL("CREATE TABLE EventLogDev (_id INTEGER PRIMARY KEY AUTOINCREMENT)");
        raw.setVersion(1);
        // One transaction around the 1000 inserts.
        raw.beginTransaction();
        ContentValues row = new ContentValues();
        // Every NOT NULL column gets an empty string, so the inserts satisfy the constraints.
        for (String column : new String[] {"sensor_address", "event_information", "start_time", "end_time"}) {
            row.put(column, "");
        }
        row.put("event", "oldest");
        raw.insert("EventLog", null, row);
        row.put("event", "filler");
        for (int i = 0; i < 999; i++) {
            raw.insert("EventLog", null, row);
        }
        raw.setTransactionSuccessful();
        raw.endTransaction();
        raw.close();
        LogDBFrontend db = new LogDBFrontend(app);
        assertEquals(1, db.getEntryDBSize("oldest"));

        long newest = db.createEntry("", "newest", "", "20240101T110000", null);
        // Ids keep counting after the 1000 upgraded rows, so the new row is 1001.
        assertEquals(1001L, newest);
        LogDBFrontend.LogContainer[] all = db.getAllLogEntries();
        // This array runs oldest first. Adding row 1001 deleted the single oldest row, leaving
        // 1000 rows from filler to newest, with null in the slot after the last.
        assertEquals("filler", all[0].event); // the oldest row made room
        assertEquals("newest", all[999].event);
        assertNull(all[1000]);
        assertEquals(0, db.getEntryDBSize("oldest"));
    }

    @Test
    public void alarmSmsCarriesAMapLineOnlyWithAFreshLocation() throws Exception {
        String alarm = app.getString(R.string.log_sensor_alarm);
        String none = "\n" + app.getString(R.string.call_location_not_avavilable);
        // Built without its constructor argument, so the context is set directly.
        SensorAlarmController c = new SensorAlarmController(null);
        c.mContext = app;
        // Without user text, the SMS is just the alarm string.
        assertEquals(alarm, c.composeSmsString(true)); // no user text, location SMS off
        PreferencesSingleton.store_sms_text("Anna", app);
        assertEquals("Anna\n" + alarm, c.composeSmsString(true));

        PreferencesSingleton.store_location_sms_enabled(true, app);
        // The location line is added only when the argument is true.
        assertEquals("Anna\n" + alarm, c.composeSmsString(false));
        // With no EpiLocation set, the text says no location is available.
        assertEquals("Anna\n" + alarm + none, c.composeSmsString(true)); // no EpiLocation

        // The position is kept in a static field, so a reflected handle is taken to clear it
        // afterwards.
        Field actual = EpiLocation.class.getDeclaredField("mActualLocation");
        actual.setAccessible(true);
        c.mEpiLocation = EpiLocation.getInstance(app, "test");
        try {
            for (int i = 0; i < 7; i++) { // seven close fixes make an accepted position
                Location fix = new Location("gps");
                fix.setLatitude(55.6760984);
                fix.setLongitude(12.5683371);
                fix.setAccuracy(10);
                c.mEpiLocation.add_location_update(fix);
            }
            // Coordinates are printed with five decimals, so 55.6760984 becomes 55.67610 and
            // 12.5683371 becomes 12.56834. Note the space before the line break and the space
            // after the link.
            assertEquals("Anna\n" + alarm + " \n" + app.getString(R.string.call_location_standard)
                    + ":\nhttp://maps.google.com/maps?q=loc:55.67610,12.56834 ", c.composeSmsString(true));
            // 121 ticks of 5 s make 605 s, one tick past 600 s, after which the position counts as
            // stale.
            for (int i = 0; i < 121; i++) { // 5 s ticks: past ten minutes without a fix
                c.mEpiLocation.new_time_tick();
            }
            assertEquals("Anna\n" + alarm + none, c.composeSmsString(true));
        } finally {
            actual.set(null, null); // EpiLocation is a process-wide singleton: leave no position
            // mLastUpdate is reset as well, so a later test starts with no recent fix.
            c.mEpiLocation.mLastUpdate = 0;
        }
    }
}
