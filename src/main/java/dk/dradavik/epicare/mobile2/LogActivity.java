/*
 * Shows the stored event log in a list, lets the user filter it, open single entries, mail it as a
 * tab-separated text file, or clear it. The string field contentSelector holds the filter: all
 * device entries, a fixed set of standard event types, or one event type. Every filter change,
 * return from an entry or resume runs fillMenuList, which queries LogDBFrontend off the UI thread
 * and rebuilds the ListView. That task stores the fetched array and its last index in
 * tempContainer and DBSize, and the row click handler reads both to find the tapped entry. A
 * result code of 3455 from a child screen, or from closeClickListener, is passed up to the caller
 * and closes this screen too.
 */
package dk.dradavik.epicare.mobile2;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class LogActivity extends AppCompatActivity
{
    /**
     * Entries from the last fillMenuList run, indexed 0..DBSize; the row click handler maps list
     * positions back into this array.
     */
    private LogDBFrontend.LogContainer[] tempContainer;

    private Context cont;
    /**
     * Compared by string equality against localized resource strings, so the same resources must
     * be used wherever it is set and tested.
     */
    private String contentSelector = "";
    /**
     * Last valid index of tempContainer, that is, the row count minus one; it is -1 when the query
     * returned nothing.
     */
    private int DBSize = 0;
    /**
     * Only wires the buttons and sets the default filter; the list itself is first loaded by
     * onResume, which always follows onCreate.
     */
    public void onCreate(Bundle savedInstanceState)
    {
        AppInFocusService.setViewToFullscreen(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_log);

        cont = this;
        contentSelector=getString(R.string.log_select_standard);

        Button bLayout;
        bLayout = (Button) findViewById(R.id.pref_log_email);
        bLayout.setOnClickListener(emailClickListener);
        // The long-press menu on the mail button offers clearing the log, handled as group 1 in
        // onContextItemSelected.
        registerForContextMenu(bLayout);
        bLayout = (Button) findViewById(R.id.log_sort_list_button);
        bLayout.setOnClickListener(sortClickListener);
    }

    /**
     * Result 3455 makes the parent screen, through its own onActivityResult, close as well.
     */
    private View.OnClickListener closeClickListener = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            setResult(3455);
            finish();
        }
    };
    private View.OnClickListener backClickListener = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            finish();
        }
    };
    private View.OnClickListener emailClickListener = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            new sendLogEmail().execute();
        }
    };
    /**
     * Toggles between two filters and shows the other choice on the button, then reloads the list
     * with the new filter.
     */
    private View.OnClickListener sortClickListener = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            Button bt = (Button) findViewById(R.id.log_sort_list_button);
            if(bt.getText().equals(getString(R.string.log_select_standard)))
            {
                contentSelector=getString(R.string.log_select_standard);
                bt.setText(getString(R.string.log_select_alarm));
            }
            else
            {
                contentSelector=getString(R.string.log_sensor_alarm);
                bt.setText(getString(R.string.log_select_standard));
            }

            new fillMenuList().execute();
        }
    };

    /**
     * 3455 from any child closes this screen and passes the code upward; request 24 is
     * ShowLogActivity, and only RESULT_OK from it triggers a reload, so cancelling keeps the
     * current list.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (resultCode == 3455)
        {
            setResult(3455);
            finish();
        }
        else if(requestCode ==24)
        {
            if(resultCode==RESULT_OK)
                new fillMenuList().execute();
        }
    }
    /**
     * Group 0 holds the filter choices for the list or the empty-state image; group 1 holds the
     * clear action for the mail button. The group id is how onContextItemSelected tells them
     * apart, since both use item id 1.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        if(v.getId()==R.id.log_menu_list || v.getId()==R.id.log_menu_empty_img)
        {
            menu.setHeaderTitle(getString(R.string.log_select_show));
            menu.add(0, 1, 1, getString(R.string.log_select_all));
            menu.add(0, 2, 1, getString(R.string.log_select_standard));
            menu.add(0, 3, 1, getString(R.string.log_sensor_alarm));

        }
        else if(v.getId()==R.id.pref_log_email)
        {
            menu.add(1,1,1,getString(R.string.pref_log_clear));
        }

    }


    /**
     * Always returns true, so the selection is treated as consumed even for ids not matched below.
     */
    public boolean onContextItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        if(item.getGroupId() == 0)
        {
            switch (id) {
                case 1:
                    contentSelector = getString(R.string.log_select_all);
                    break;
                case 2:
                    contentSelector = getString(R.string.log_select_standard);
                    break;
                case 3:
                    contentSelector = getString(R.string.log_sensor_alarm);
                    break;
            }

            // Runs for any group 0 item, so an unknown id reloads the list with the filter
            // unchanged.
            new fillMenuList().execute();
        }
        if(item.getGroupId()==1)
        {
            switch (id)
            {
                case 1:
                    AlertDialog.Builder dlgAlert = new AlertDialog.Builder(cont);
                    dlgAlert.setMessage(R.string.log_clear_warning);
                    dlgAlert.setTitle(R.string.log_clear_warning_title);

                    // Clearing only happens after confirmation through the clearlog listener; "no"
                    // or cancel does nothing.
                    dlgAlert.setPositiveButton(getString(R.string.yes),   clearlog);
                    dlgAlert.setNegativeButton(getString(R.string.no),      null);

                    dlgAlert.setCancelable(true);
                    dlgAlert.create().show();
                    break;
            }
        }
        return true;
    }

    /**
     * The table cleared depends on the current filter: the device entries for "all", otherwise the
     * regular entries. The view is switched to the empty state directly rather than reloaded.
     */
    DialogInterface.OnClickListener clearlog = new DialogInterface.OnClickListener()
    {
        public void onClick(DialogInterface dialog, int which)
        {
            if (DialogInterface.BUTTON_POSITIVE == which)
            {
                LogDBFrontend mDB = new LogDBFrontend(cont);
                if (contentSelector.equals(getString(R.string.log_select_all)))
                    mDB.deleteAllDev();
                else
                    mDB.deleteAll();
                ImageView tImg = (ImageView) findViewById(R.id.log_menu_empty_img);
                ListView list = (ListView) findViewById(R.id.log_menu_list);
                TextView temptext = (TextView) findViewById(R.id.log_no_log_text);
                list.setVisibility(View.GONE);
                tImg.setVisibility(View.VISIBLE);
                // The empty image takes over the filter context menu, because the hidden list can
                // no longer be long-pressed.
                registerForContextMenu(tImg);
                temptext.setText(getString(R.string.log_empty));
            }
        }
    };

    /**
     * Raw AsyncTask: doInBackground builds the rows, then onPostExecute installs them on the UI
     * thread. The query writes the activity fields tempContainer and DBSize from the background
     * thread, and they are read later by row clicks.
     */
    private class fillMenuList extends AsyncTask
    {
        private ProgressDialog mDialog;
        /**
         * One map per row, keyed "event", "time" and "img" to match the SimpleAdapter column
         * binding.
         */
        ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
        @Override
        protected Object doInBackground(Object[] params)
        {
            LogDBFrontend mDB = new LogDBFrontend(cont);

            if (contentSelector.equals(getString(R.string.log_select_all)))
            {
                tempContainer = mDB.getAllLogDevEntries();
                DBSize = mDB.getDevDBSize() - 1;
            }
            else if (contentSelector.equals(getString(R.string.log_select_standard)))
            {
                // The "standard" view is this fixed set of nine event types, passed to both the
                // entry query and the count query so that the array and DBSize agree.
                String[] whitelist = {getString(R.string.log_sensor_connected), getString(R.string.log_sensor_disconnected), getString(R.string.log_sensor_alarm), getString(R.string.log_sens_error), getString(R.string.log_sensor_false_alarm), getString(R.string.log_sensor_charging), getString(R.string.log_sim_problem), getString(R.string.log_gsm_sig_problem), getString(R.string.log_batt_saver)};
                tempContainer = mDB.getAllLogEntriesOfType(whitelist);
                DBSize = mDB.getEntryDBSize(whitelist) - 1;
            }
            else
            {
                tempContainer = mDB.getAllLogEntriesOfType(contentSelector);
                DBSize = mDB.getEntryDBSize(contentSelector) - 1;
            }
            // Skips the loop when the count was zero and DBSize is -1.
            if (DBSize >= 0)
            {
                // Walks from the last index down, so the entry at DBSize is shown first and
                // numbered 1. For example, with DBSize 4, index 4 becomes "1." and index 0 becomes
                // "5.".
                for (int i = DBSize; i >= 0; i--)
                {
                    // A null entry is left out without a placeholder, so it gets no row.
                    if (tempContainer[i] != null)
                    {
                        HashMap<String, String> map = new HashMap<String, String>();
                        map.put("event", Integer.toString(DBSize - i+1)+". "+tempContainer[i].event);
                        // An endTime longer than one character means the event has an end, shown
                        // as a date-time range; otherwise only the start is shown.
                        if(tempContainer[i].endTime.length()>1)
                            map.put("time", LogDBFrontend.decodeDateAndTimeStringFromDB(tempContainer[i].startTime)+" - "+LogDBFrontend.decodeOnlyTimeStringFromDB(tempContainer[i].endTime));
                        else
                            map.put("time", LogDBFrontend.decodeDateAndTimeStringFromDB(tempContainer[i].startTime));
                        map.put("img", Integer.toString(R.drawable.ic_arrow_forward_white_36dp));
                        list.add(map);
                    }
                }
            }
            // The return value is not used by onPostExecute.
            return false;
        }

        protected void onPostExecute(Object object)
        {
            try
            {
                mDialog.dismiss();
                ImageView tImg = (ImageView) findViewById(R.id.log_menu_empty_img);
                ListView logList = (ListView) findViewById(R.id.log_menu_list);
                TextView temptext = (TextView) findViewById(R.id.log_no_log_text);
                // An empty result hides the list and shows the empty image and text instead, with
                // the filter menu moved to the image.
                if (list.size() > 0)
                {
                    tImg.setVisibility(View.GONE);
                    logList.setVisibility(View.VISIBLE);
                    temptext.setText("");
                    SimpleAdapter mAdapter = new SimpleAdapter
                            (
                                    cont,
                                    list,
                                    R.layout.loglist,
                                    new String[]{"event", "time", "img"},
                                    new int[]{R.id.log_event_line, R.id.log_event_time, R.id.log_event_img}
                            );
                    // In the "all" view rows are not clickable, so ShowLogActivity is only opened
                    // for the regular entries.
                    if (contentSelector.equals(getString(R.string.log_select_all)))
                        logList.setOnItemClickListener(null);
                    else
                        logList.setOnItemClickListener(menuClickListener);
                    logList.setAdapter(mAdapter);

                    // Lets a long press on the list open the filter menu.
                    registerForContextMenu(logList);
                }
                else
                {
                    logList.setVisibility(View.GONE);
                    tImg.setVisibility(View.VISIBLE);
                    registerForContextMenu(tImg);
                    temptext.setText(getString(R.string.log_empty));

                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        protected void onPreExecute()
        {
            try
            {
                // Indeterminate dialog, dismissed in onPostExecute.
                mDialog = ProgressDialog.show(cont, getString(R.string.please_wait), getString(R.string.retrieving_data), true);
            }
            catch (Exception e)
            {

            }
        }
    }
    /**
     * Builds a report with the app version, sensor version and API level, then one line per entry.
     * It writes the report to the cache file and opens a chooser with a send intent that attaches
     * the file. It runs its own query into local variables, so it leaves the list's tempContainer
     * and DBSize untouched.
     */
    private class sendLogEmail extends AsyncTask
    {
        private ProgressDialog mDialog;
        String mailString = "";

        @Override
        protected Object doInBackground(Object[] params)
        {
            LogDBFrontend mDB = new LogDBFrontend(cont);
            // These locals shadow the activity fields of the same names.
            LogDBFrontend.LogContainer[] tempContainer;
            int DBSize;
            if (contentSelector.equals(getString(R.string.log_select_all)))
            {
                tempContainer = mDB.getAllLogDevEntries();
                DBSize = mDB.getDevDBSize() - 1;
            }
            else if (contentSelector.equals(getString(R.string.log_select_standard)))
            {
                String[] whitelist = {getString(R.string.log_sensor_connected), getString(R.string.log_sensor_disconnected), getString(R.string.log_sensor_alarm), getString(R.string.log_sens_error), getString(R.string.log_sensor_false_alarm), getString(R.string.log_sensor_charging), getString(R.string.log_sim_problem), getString(R.string.log_gsm_sig_problem), getString(R.string.log_batt_saver)};
                tempContainer = mDB.getAllLogEntriesOfType(whitelist);
                DBSize = mDB.getEntryDBSize(whitelist) - 1;
            }
            else
            {
                tempContainer = mDB.getAllLogEntriesOfType(contentSelector);
                DBSize = mDB.getEntryDBSize(contentSelector) - 1;
            }

            String temp = "";
            try
            {
                // If the version lookup fails, the header carries an empty version string and the
                // mail is still built.
                temp = cont.getPackageManager().getPackageInfo(cont.getPackageName(), 0).versionName;
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            mailString = getString(R.string.main_menu_about_text) + " " + temp + "\r\n";
            mailString += getString(R.string.about_sensor_ver) + " " + Integer.toString(PreferencesSingleton.retrieve_sensor_version(cont)) + "\r\n";
            mailString += "API: " + Build.VERSION.SDK_INT + "\r\n\r\n";
            mailString += getString(R.string.log_mail_header) + "\r\n";

            File ourLog = null;
            // More than 101 entries (DBSize above 100) switches to chunked writing, which keeps
            // the string being built bounded.
            if(DBSize > 100)
            {
                // Large logs go to the file in chunks of up to 500 entries; the first chunk
                // overwrites the file, later ones are appended
                int offset = 0;
                int dex;
                do
                {
                    // Each pass takes indexes DBSize-offset down to just above DBSize-offset-500,
                    // never below 0. For DBSize 1200 this gives 1200..701, then 700..201, then
                    // 200..0, after which dex is -1 and the loop ends.
                    for (dex = DBSize-offset  ; dex >= 0 && dex > DBSize-offset-500; dex--)
                    {
                        mailString += LogDBFrontend.decodeDateAndTimeStringFromDB(tempContainer[dex].startTime) + "\t";
                        if (tempContainer[dex].endTime.length() > 1)
                            mailString += LogDBFrontend.decodeOnlyTimeStringFromDB(tempContainer[dex].endTime) + "\t";
                        else
                            mailString += "\t";
                        mailString += tempContainer[dex].event + "\t";
                        if (tempContainer[dex].eventInformation.length() > 1)
                            mailString += tempContainer[dex].eventInformation + "\t";
                        else
                            mailString += "\t";
                        mailString += "\r\n";
                    }
                    // The else branch runs only on the last short chunk, where dex already went
                    // below 0, so its offset value does not affect the result.
                    if(DBSize-offset >= 500)
                        offset+=500;
                    else
                        offset = DBSize-offset;
                    // The first chunk, which holds the header, overwrites the file; later chunks
                    // append. If a write fails, ourLog becomes null and the next chunk starts a
                    // new file.
                    ourLog = (ourLog == null) ? writeLog(mailString) : writeLogAppending(mailString);
                    // Because it is emptied after each chunk, the mail body text of a large log is
                    // empty and the entries travel only in the attachment.
                    mailString = "";

                }
                while(dex>=0);
            }

            else
            {
                // Small logs, from newest index down, go into both the body text and the
                // attachment; with DBSize -1 only the header is written.
                for(int dex=DBSize;  dex>=0; dex--)
                {
                    mailString += LogDBFrontend.decodeDateAndTimeStringFromDB(tempContainer[dex].startTime) + "\t";
                    if (tempContainer[dex].endTime.length() > 1)
                        mailString += LogDBFrontend.decodeOnlyTimeStringFromDB(tempContainer[dex].endTime) + "\t";
                    else
                        mailString += "\t";
                    mailString += tempContainer[dex].event + "\t";
                    if (tempContainer[dex].eventInformation.length() > 1)
                        mailString += tempContainer[dex].eventInformation + "\t";
                    else
                        mailString += "\t";
                    mailString += "\r\n";
                }
                ourLog = writeLog(mailString);

            }
            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.setType("text/plain");

            // The subject adds the stored SMS text preference to a fixed product name.
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Epi-Care mobile " + PreferencesSingleton.retrieve_sms_text(cont));
            emailIntent.putExtra(Intent.EXTRA_TEXT, mailString);
            // Attachment is skipped when writing failed; the mail then carries only the body text.
            if(ourLog!=null)
            {
                // A content URI from FileProvider under the authority package name plus
                // ".fileprovider"; the read-grant flag lets the chosen mail app open it.
                emailIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(cont, getPackageName() + ".fileprovider", ourLog));
                emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            startActivity(Intent.createChooser(emailIntent, "Email..."));

            return false;
        }

        /**
         * Overwrites ecmlog.txt with the given text plus a line break. It returns the file, or
         * null if the write threw.
         */
        private File writeLog(String state)
        {
            // The app's own cache: other apps read the file only through the mail's content URI
            File file = new File(getCacheDir(),"ecmlog.txt");
            if(file.exists() == false)
            {
                try
                {
                    file.createNewFile();
                } catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
            // The append flag false truncates any report left from an earlier mailing.
            try (BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(file, false)))
            {
                bufferedWriter.write(state); // write user data
                bufferedWriter.newLine();
            }
            catch (IOException e)
            {
                file = null;
                e.printStackTrace();
            }

            return file;
        }
        /**
         * Same as writeLog but opens with append true, so chunks after the first are added after
         * the text already written.
         */
        private File writeLogAppending(String state)
        {
            // The app's own cache: other apps read the file only through the mail's content URI
            File file = new File(getCacheDir(),"ecmlog.txt");
            if(file.exists() == false)
            {
                try
                {
                    file.createNewFile();
                } catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
            try (BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(file, true)))
            {
                bufferedWriter.write(state); // write user data
                bufferedWriter.newLine();
            }
            catch (IOException e)
            {
                file = null;
                e.printStackTrace();
            }

            return file;
        }

        /**
         * Checks for null and isShowing before dismissing, since the dialog might not be up.
         */
        protected void onPostExecute(Object result)
        {
            if ((mDialog != null) && mDialog.isShowing())
            {
                mDialog.dismiss();
            }
        }

        protected void onPreExecute()
        {
            mDialog = ProgressDialog.show(cont, getString(R.string.please_wait), getString(R.string.retrieving_data), true);
        }

    }
    private AdapterView.OnItemClickListener menuClickListener = new AdapterView.OnItemClickListener()
    {

        // Position p maps to index DBSize - p, the inverse of the descending fill in fillMenuList;
        // this holds when no null entry was skipped there.
        public void onItemClick(AdapterView<?> av, View v, int position, long id)
        {
            // The list shows the newest entry first, so positions count down from DBSize
            Intent myIntent = new Intent(v.getContext(), ShowLogActivity.class);
            // Passes the row id, not the array index, so ShowLogActivity can load the entry by
            // itself; request code 24 brings a RESULT_OK back into onActivityResult to reload.
            myIntent.putExtra(getString(R.string.log_selected_entry_extra), tempContainer[DBSize - position].rowID);
            startActivityForResult(myIntent, 24);
        }
    };

    @Override
    public void onResume()
    {
        // Reloading on every resume keeps the list current after clearing or after returning from
        // other screens.
        new fillMenuList().execute();
        super.onResume();
    }
}
