/*
 * Drives PreferencesAlarmActivity the way a user would. Fields and the seek bar are set directly,
 * the night-watch times go through TimePickerDialog, and the back line saves and closes the
 * screen. Results are read back through PreferencesSingleton's static getters. open() may be
 * called again to check that stored values fill a new screen. The second test shows that a phone
 * number that is too short, or a wrong PIN, keeps the screen open and stores none of the fields.
 */
package dk.dradavik.epicare.mobile2;

import static android.app.AlertDialog.BUTTON_POSITIVE;
import static dk.dradavik.epicare.mobile2.PreferencesSingleton.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Looper;
import android.widget.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PreferencesAlarmActivityTest {

    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Replaced on every open(), so the helpers always act on the latest screen.
     */
    private Activity a;

    private void open() {
        a = Robolectric.buildActivity(PreferencesAlarmActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void click(int id) {
        a.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private TextView view(int id) {
        return (TextView) a.findViewById(id);
    }

    private String shown(int id) {
        return view(id).getText().toString();
    }

    // Opens a night-watch time picker with its button and sets the time as the user's OK does.
    private void pickTime(int buttonId, int hour, int minute) {
        click(buttonId);
        // The cast relies on the time button having just opened a TimePickerDialog, making it the
        // latest dialog.
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        // updateTime only moves the picker, so the positive button is pressed to deliver the time
        // as the user's OK would.
        picker.getButton(BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void enterPin(String pin) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(d).getView()).setText(pin);
        d.getButton(BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void enteredSettingsAreStoredAndShownAgain() {
        store_night_toggle(app, true);
        open();
        view(R.id.pref_edit_phone_number).setText("12345678");
        view(R.id.pref_edit_backup_number).setText("87654321");
        view(R.id.pref_edit_sms_text).setText("Help needed");
        view(R.id.pref_edit_night_number).setText("55555555");
        ((SeekBar) a.findViewById(R.id.pref_alarm_delay_seekbar)).setProgress(12);
        assertEquals("12 " + a.getString(R.string.pref_seconds_string), shown(R.id.pref_serv_delay_number));
        pickTime(R.id.pref_alarm_night_time_text1, 22, 30);
        pickTime(R.id.pref_alarm_night_time_text2, 6, 15);
        click(R.id.pref_alarm_back_line);

        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals("12345678", retrieve_phone_no(app));
        assertEquals("87654321", retrieve_backup_no(app));
        assertEquals("Help needed", retrieve_sms_text(app));
        assertEquals("55555555", retrieve_night_phone_no(app));
        assertEquals(12, retrieve_alarm_delay_seconds(app));
        // Compared as minutes since midnight, so 22:30 must give 22 * 60 + 30 = 1350.
        assertEquals(22 * 60 + 30, get_start_hour(app) * 60 + get_start_min(app));
        assertEquals(6 * 60 + 15, get_end_hour(app) * 60 + get_end_min(app));

        open();  // again
        assertEquals("12345678", shown(R.id.pref_edit_phone_number));
        assertEquals("55555555", shown(R.id.pref_edit_night_number));
        assertEquals(12, ((SeekBar) a.findViewById(R.id.pref_alarm_delay_seekbar)).getProgress());
        assertEquals("22:30", shown(R.id.pref_alarm_night_time_text1));
        // Times are shown as zero-padded hours and minutes, so 6:15 reads "06:15".
        assertEquals("06:15", shown(R.id.pref_alarm_night_time_text2));
    }

    @Test
    public void invalidNumberAndPinHoldTheSave() {
        open();
        // Four digits are rejected here, while the eight-digit number used later is accepted.
        view(R.id.pref_edit_phone_number).setText("1234");  // too short
        view(R.id.pref_edit_sms_text).setText("Fall");
        click(R.id.pref_alarm_back_line);
        assertFalse(a.isFinishing());
        assertEquals(a.getString(R.string.pref_alarm_invalid_number),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Even the valid SMS text was not stored, because the save stops as a whole on one invalid
        // field.
        assertEquals("", retrieve_sms_text(app));

        // Switched on in the stored preferences while the screen is open, so the next save asks
        // for the PIN first.
        store_pin_protect_settings(true, app);
        store_pin_code("4321", app);
        view(R.id.pref_edit_phone_number).setText("12345678");
        click(R.id.pref_alarm_back_line);
        // A wrong PIN stores nothing and leaves the screen open.
        enterPin("1111");
        assertEquals("", retrieve_phone_no(app));
        assertFalse(a.isFinishing());
        click(R.id.pref_alarm_back_line);
        // The right PIN saves every pending field, including the SMS text typed before, and closes
        // the screen.
        enterPin("4321");
        assertEquals("12345678", retrieve_phone_no(app));
        assertEquals("Fall", retrieve_sms_text(app));
        assertTrue(a.isFinishing());
    }
}
