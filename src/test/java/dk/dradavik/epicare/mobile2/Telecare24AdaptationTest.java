/*
 * Robolectric test of the Telecare24Adaptation screen's dial-attempt setting. It drags the
 * attempts seek bar to its end with synthetic touch events. It then checks that both labels change
 * at once while the stored preference keeps its old value until the save button is clicked. Saving
 * also sets RESULT_OK. A second, freshly built activity then proves that the saved value is read
 * back into the seek bar.
 */
package dk.dradavik.epicare.mobile2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Telecare24AdaptationTest {

    /**
     * The same Application the activities run in, so PreferencesSingleton reads here the store the
     * save button writes.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    // Drags the seek bar's thumb to its right end with a finger.
    private static void dragToEnd(SeekBar bar) {
        // All three events share timestamp t. DOWN lands mid-bar; MOVE and UP land on the last
        // pixel column, width - 1, which the bar maps to its maximum progress.
        long t = SystemClock.uptimeMillis();
        float y = bar.getHeight() / 2f;
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            float x = action == MotionEvent.ACTION_DOWN ? bar.getWidth() / 2f : bar.getWidth() - 1;
            MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
            bar.dispatchTouchEvent(e);
            e.recycle();
        }
    }

    @Test
    public void seekBarShowsSecondsPerAttemptAndSaveStoresTheAttempts() {
        Telecare24Adaptation a = Robolectric.buildActivity(Telecare24Adaptation.class).setup().get();
        String seconds = " " + a.getString(R.string.pref_call_seconds);
        // The expected pairs, 2 attempts at 30 seconds and 10 attempts at 6 seconds, both equal 60
        // seconds split over the attempts.
        assertEquals("2", text(a, R.id.pref_serv_att_number));  // the default
        assertEquals("30" + seconds, text(a, R.id.pref_serv_dur_number));

        dragToEnd((SeekBar) a.findViewById(R.id.pref_alarm_att_seekbar));
        assertEquals("10", text(a, R.id.pref_serv_att_number));
        assertEquals("6" + seconds, text(a, R.id.pref_serv_dur_number));
        // Dragging only updates the labels; the stored value is still the default 2.
        assertEquals(2, PreferencesSingleton.retrieve_dial_attempts(app));

        a.findViewById(R.id.pref_call_save_settings).performClick();
        assertEquals(10, PreferencesSingleton.retrieve_dial_attempts(app));
        // The save handler set this result on the activity itself.
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        Telecare24Adaptation b = Robolectric.buildActivity(Telecare24Adaptation.class).setup().get();
        // Progress 9 for 10 stored attempts: the bar's progress is one below the attempt count, so
        // progress 0 stands for one attempt.
        assertEquals(9, ((SeekBar) b.findViewById(R.id.pref_alarm_att_seekbar)).getProgress());
    }
}
