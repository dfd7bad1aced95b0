/*
 * Checks that AppInFocusService brings the main screen to the front on its polls, but only while
 * focus is enabled and no phone call is on. Phone states arrive as ACTION_PHONE_STATE_CHANGED
 * broadcasts. pushed runs one second of polling and returns the first screen that was started.
 */
package dk.dradavik.epicare.mobile2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;

import java.time.Duration;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AppInFocusServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Runs a second of polls and returns the screen brought to front, if any. */
    private Intent pushed() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent first = shadowOf(app).getNextStartedActivity();
        // Clearing the rest means each call sees only the pushes made during its own second.
        shadowOf(app).clearNextStartedActivities();
        return first;
    }

    private void phone(String state) {
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state));
    }

    @Test
    public void mainScreenIsBroughtToFrontOnlyWhenEnabledAndNoCallIsOn() {
        // callOngoing is static and would otherwise carry a call state over from another test.
        ReflectionHelpers.setStaticField(AppInFocusService.class, "callOngoing", false);
        // The app is in the background
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.emptyList());
        // The service is only created, yet it still polls. With focus off, the first second pushes
        // nothing.
        Robolectric.buildService(AppInFocusService.class).create();
        assertNull(pushed());

        AppInFocusService.setAppFocusEnabled(app, true);
        Intent front = pushed();
        assertEquals(EpiCareFreeActivity.class.getName(), front.getComponent().getClassName());
        // NEW_TASK is needed because the start comes from a service context, and CLEAR_TOP reuses
        // a main screen that already exists.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK, front.getFlags());

        // Going off-hook stops the pushes, and returning to idle starts them again.
        phone(TelephonyManager.EXTRA_STATE_OFFHOOK);
        assertNull(pushed());
        phone(TelephonyManager.EXTRA_STATE_IDLE);
        assertEquals(EpiCareFreeActivity.class.getName(), pushed().getComponent().getClassName());

        // A call leaves the user's choice as it was
        AppInFocusService.setAppFocusEnabled(app, false);
        // A ringing call that ends must not turn focus back on by itself.
        phone(TelephonyManager.EXTRA_STATE_RINGING);
        phone(TelephonyManager.EXTRA_STATE_IDLE);
        assertNull(pushed());
    }
}
