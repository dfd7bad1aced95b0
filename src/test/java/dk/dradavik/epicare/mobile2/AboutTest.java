/*
 * Checks the About screen's version lines and its SOS button, which asks before it dials. answer
 * clicks a button on the newest dialog and then idles the main looper, so the click handling
 * finishes before the next assertion.
 */
package dk.dradavik.epicare.mobile2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AboutTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private static void answer(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void showsVersionsAndTheSosButtonCalls112AfterAskingWithoutTheFocusService() {
        // The sensor version is stored and the focus service enabled before the screen is built,
        // because the checks below need both in place.
        PreferencesSingleton.store_sensor_version(7, app);
        AppInFocusService.setAppFocusEnabled(app, true);
        About a = Robolectric.buildActivity(About.class).setup().get();
        // The app version shows as 1.0 after the about text. The sensor line ends with CR LF after
        // the 7.
        assertEquals(a.getString(R.string.main_menu_about_text) + " 1.0", ((TextView) a.findViewById(R.id.about_line_1)).getText().toString());
        assertEquals(a.getString(R.string.about_sensor_ver) + " 7\r\n", ((TextView) a.findViewById(R.id.about_line_2)).getText().toString());

        View sos = a.findViewById(R.id.main_call_911_btn);
        assertEquals(View.VISIBLE, sos.getVisibility());
        sos.performClick();
        // Declining leaves no started activity, so nothing was dialled.
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertNull(shadowOf(app).getNextStartedActivity());

        sos.performClick();
        assertEquals(a.getString(R.string.about_sos_dialog_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        answer(AlertDialog.BUTTON_POSITIVE);
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, call.getAction()); // no app may call 112 directly
        assertEquals("tel:112", call.getDataString());
        // the app lets the call screen stay in front for 30 s
        assertFalse(AppInFocusService.getAppFocusEnabled(app));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertTrue(AppInFocusService.getAppFocusEnabled(app));
    }
}
