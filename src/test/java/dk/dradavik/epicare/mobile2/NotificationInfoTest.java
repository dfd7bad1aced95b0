/*
 * Checks that the NotificationInfo singleton shows the text of the most severe state that is
 * active. Update_notification_status switches single states by code, and assertShown reads the
 * text of notification 5037 from the shadow notification manager. The steps raise charging, a
 * sensor error and an alarm in turn, then lower them one at a time, so each assertion shows which
 * state outranks which.
 */
package dk.dradavik.epicare.mobile2;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class NotificationInfoTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The text argument is a string resource id, compared with the notification's EXTRA_TEXT.
     */
    private void assertShown(int text) {
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(5037);
        assertEquals(app.getString(text), n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void notificationShowsTheWorstState() {
        // The singleton lives on across tests in the same process, so it is cleared to start from
        // a new instance.
        ReflectionHelpers.setStaticField(NotificationInfo.class, "instance", null);
        NotificationInfo info = NotificationInfo.getInstance(app);
        info.Update_notification_status(2, true);   // charging
        assertShown(R.string.Noti_charging);
        info.Update_notification_status(8, true);   // major sensor error
        assertShown(R.string.Noti_sens_err);
        info.Update_notification_status(3, true);   // alarm
        assertShown(R.string.Noti_alarm);
        // For code 4 the flag is inverted: false means the sensor is missing and true means it is
        // present again.
        info.Update_notification_status(4, false);  // a shown alarm is not replaced
        assertShown(R.string.Noti_alarm);
        info.Update_notification_status(3, false);
        assertShown(R.string.Noti_sens_err);
        info.Update_notification_status(4, false);  // sensor missing
        assertShown(R.string.Noti_missing_sensor);
        // The sensor is present again, so once the sensor error is lowered, only charging is left
        // to show.
        info.Update_notification_status(4, true);
        info.Update_notification_status(8, false);
        assertShown(R.string.Noti_charging);
        info.Update_notification_status(2, false);
        assertShown(R.string.Noti_normal);
    }
}
