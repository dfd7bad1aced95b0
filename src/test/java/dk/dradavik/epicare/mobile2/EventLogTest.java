/*
 * Robolectric checks of the event log screens. setUp stores the SMS text "Anna" and writes three
 * events through EventLogging: a sensor-connected entry with information "first", a service-start
 * entry and an alarm with no information. Each test then builds LogActivity or ShowLogActivity and
 * drives it by clicks, idling the main looper after each step so that posted work and dialogs have
 * settled before anything is asserted. sentMail unwraps the chooser that every e-mail button
 * starts. Between them the tests cover list order and numbering, mail subject, body and
 * attachment, clearing the log through the context menu, and switching an alarm to a false alarm.
 */
package dk.dradavik.epicare.mobile2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

/** Event log: entries in LogActivity's list, e-mail, clear via context menu, ShowLogActivity. */
@RunWith(RobolectricTestRunner.class)
public class EventLogTest {
    /**
     * Fetched again in setUp before every test, so each test writes into that test's own
     * application.
     */
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The screens load and mail the log in AsyncTasks; run them on the calling thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The file provider keeps its roots in a static, which outlives one test's data folder
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        // Every mail subject asserted below ends in this text, once with a space before it and
        // once without.
        PreferencesSingleton.store_sms_text("Anna", app);
        EventLogging log = new EventLogging(app);
        log.create_log_entry(app.getString(R.string.log_sensor_connected), "first");
        log.logServiceStart(); // not a standard event: stays out of the standard list
        // The null information still yields a tab after the event name in the mail body, as the
        // first test asserts.
        log.create_log_entry(app.getString(R.string.log_sensor_alarm), null);
    }

    /**
     * Fails the test unless the started intent is a chooser wrapping an ACTION_SEND, and returns
     * that inner send intent so callers can read its extras.
     */
    private static Intent sentMail(Intent chooser) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        return mail;
    }

    @Test
    public void listShowsStandardEntriesMailsThemAndContextMenuClearsTheLog() {
        LogActivity activity = Robolectric.buildActivity(LogActivity.class).setup().get();
        // Lets the log load finish and fill the list before the adapter is inspected.
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = activity.findViewById(R.id.log_menu_list);
        assertEquals(View.VISIBLE, list.getVisibility());
        // Only two rows, because the service-start entry is not a standard event. Rows run newest
        // first, so the alarm written last is row 0 and is numbered "1.".
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("1. " + app.getString(R.string.log_sensor_alarm), ((Map<?, ?>) list.getAdapter().getItem(0)).get("event"));
        assertEquals("2. " + app.getString(R.string.log_sensor_connected), ((Map<?, ?>) list.getAdapter().getItem(1)).get("event"));

        activity.findViewById(R.id.pref_log_email).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedActivity removes the intent it returns, so each mail can be read only
        // once.
        Intent mail = sentMail(shadowOf(activity).getNextStartedActivity());
        assertEquals("Epi-Care mobile Anna", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(body, body.contains(app.getString(R.string.log_sensor_alarm) + "\t"));
        // Body fields are tab-separated, with the entry's information directly after its event
        // name.
        assertTrue(body, body.contains(app.getString(R.string.log_sensor_connected) + "\tfirst\t"));

        // Long press on the e-mail button, pick "Clear log" (group 1, id 1), confirm with Yes.
        activity.findViewById(R.id.pref_log_email).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The context menu opened by the long press is read back as the latest alert dialog, and
        // its first row must be the clear-log item.
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.pref_log_clear), menu.getListView().getAdapter().getItem(0).toString());
        shadowOf(menu).clickOnItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        // Picking the item opens a second dialog asking for confirmation, which becomes the latest
        // one.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // After clearing, the first slot of the returned array is null, which marks an empty log.
        assertNull(new LogDBFrontend(app).getAllLogEntries()[0]);
        // The empty log hides the list and shows the empty-log text instead.
        assertEquals(View.GONE, list.getVisibility());
        assertEquals(app.getString(R.string.log_empty), ((TextView) activity.findViewById(R.id.log_no_log_text)).getText().toString());
    }

    /**
     * Counts how often part occurs in text. part is a regular expression for String.split, and the
     * limit of -1 keeps trailing empty pieces, so a match at the very end still counts. For
     * example, splitting "a\tb\t" on "\t" gives "a", "b" and "", so the count is 3 - 1 = 2.
     */
    private static int count(String text, String part) {
        return text.split(part, -1).length - 1;
    }

    @Test
    public void largeLogMailedTwiceAttachesEachEntryOnce() throws Exception {
        // With the two standard events from setUp, the log holds 500 alarm rows and one
        // sensor-connected row.
        EventLogging log = new EventLogging(app);
        // 501 entries: the last index, 500, ends a chunk of 500 at the oldest entry
        for (int i = 0; i < 499; i++) log.create_log_entry(app.getString(R.string.log_sensor_alarm), "#" + i);
        LogActivity activity = Robolectric.buildActivity(LogActivity.class).setup().get();
        // Holds the attachment from the last round only.
        String attached = null;
        // Mails twice in the same activity, so a second mail that kept or re-appended the first
        // mail's entries would show up as duplicate lines.
        for (int round = 0; round < 2; round++) {
            activity.findViewById(R.id.pref_log_email).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            Intent mail = sentMail(shadowOf(activity).getNextStartedActivity());
            // Lent through the app's file provider, not left world-readable on shared storage
            Uri file = mail.getParcelableExtra(Intent.EXTRA_STREAM);
            assertEquals("content", file.getScheme());
            assertTrue((mail.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
            // Reads the file from the app's cache folder under the URI's last path segment, which
            // relies on the provider exposing the file there under that name.
            attached = new String(Files.readAllBytes(new File(app.getCacheDir(), file.getLastPathSegment()).toPath()), "UTF-8");
        }
        // The header occurs once and each numbered alarm occurs once, so the second round's
        // attachment holds neither a repeated header nor repeated entries.
        assertEquals(1, count(attached, app.getString(R.string.log_mail_header)));
        assertEquals(500, count(attached, app.getString(R.string.log_sensor_alarm) + "\t"));
        for (int i = 0; i < 499; i++) assertEquals(1, count(attached, "\t#" + i + "\t"));
        assertEquals(1, count(attached, app.getString(R.string.log_sensor_connected) + "\tfirst"));
    }

    @Test
    public void listTapOpensTheEntryInShowLogActivityWhichMailsAndTogglesIt() {
        LogActivity logActivity = Robolectric.buildActivity(LogActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = logActivity.findViewById(R.id.log_menu_list);
        // A tap on row 0 must start ShowLogActivity, and the intent it starts carries the selected
        // entry.
        shadowOf(list).performItemClick(0); // the newest entry: the alarm
        Intent open = shadowOf(logActivity).getNextStartedActivity();
        assertEquals(ShowLogActivity.class.getName(), open.getComponent().getClassName());

        // Built from the intent LogActivity started, so it shows the entry whose id travels in the
        // selected-entry extra.
        ShowLogActivity show = Robolectric.buildActivity(ShowLogActivity.class, open).setup().get();
        assertEquals(app.getString(R.string.log_sensor_alarm), ((TextView) show.findViewById(R.id.log_event_happened)).getText().toString());
        TextView toggle = show.findViewById(R.id.log_switch_alarm);
        // For a real alarm, the toggle offers to mark it as false.
        assertEquals(app.getString(R.string.log_mark_as_false), toggle.getText().toString());

        show.findViewById(R.id.pref_log_email).performClick();
        Intent mail = sentMail(shadowOf(show).getNextStartedActivity());
        // The subject here is "Epi-Care free" followed directly by the SMS text, with no space,
        // unlike the list screen's subject.
        assertEquals("Epi-Care freeAnna", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(body, body.endsWith(": " + app.getString(R.string.log_sensor_alarm)));

        // The toggle rewrites the stored event to a false alarm, and the button then offers to
        // mark it as true. The entry id travels as a string, so it is parsed to a long for the
        // lookup.
        toggle.performClick();
        String id = open.getStringExtra(app.getString(R.string.log_selected_entry_extra));
        assertEquals(app.getString(R.string.log_sensor_false_alarm), new LogDBFrontend(app).getSingleLogEntry(Long.parseLong(id)).event);
        assertEquals(app.getString(R.string.log_mark_as_true), toggle.getText().toString());
    }
}
