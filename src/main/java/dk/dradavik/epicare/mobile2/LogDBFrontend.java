/*
 * Stores sensor events in a local SQLite database with two tables of identical columns, EventLog
 * and EventLogDev. Each database method takes the shared static lock, opens a fresh helper and
 * writable database, runs its queries and closes both again, so no connection stays open between
 * calls. Inserts first trim their table to a fixed cap by deleting rows one at a time. Read
 * methods copy rows into LogContainer objects, and two static helpers turn stored time strings
 * into display text.
 */
package dk.dradavik.epicare.mobile2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.format.Time;

import java.util.LinkedList;

public final class LogDBFrontend {
	/**
	 * Both connection fields are replaced on every openWriteAble and are only valid until the
	 * matching close in the same method.
	 */
	private DBHelper mDBHelper;
	private SQLiteDatabase mDatabase;
    private final Context mContext;
    /**
     * A boxed Integer shared by every instance; each method that opens the database holds it, so
     * opens and closes from different LogDBFrontend objects never interleave, which the
     * per-instance synchronized alone would not ensure.
     */
    private final static Object myLock = 2;

    /**
     * One row with every column as a string; rowID is filled only by the array readers,
     * getSingleLogEntry leaves it null.
     */
    public final class LogContainer {
        public String rowID;
    	public String sensorAddress;
    	public String event;
    	public String eventInformation;
    	public String startTime;
    	public String endTime;
    }
    
    public LogDBFrontend(Context context) {
        mContext = context;
    }
    
    /**
     * Builds a new helper on every call; getWritableDatabase runs onCreate or onUpgrade when the
     * file is missing or older than DATABASE_VERSION. The returned this is not used by callers.
     */
    private synchronized LogDBFrontend openWriteAble() {
    	mDBHelper = new DBHelper(mContext); 
    	mDatabase = mDBHelper.getWritableDatabase();
    	return this;
    }

    /**
     * Must follow an openWriteAble in the same lock; called first it fails with a
     * NullPointerException because both fields start null.
     */
    private synchronized void close() {
        mDBHelper.close();
        mDatabase.close();
    }
    
    /**
     * Counts EventLogDev rows by running a full query and reading the cursor's count; returns 0
     * when the query gives no cursor.
     */
    public synchronized int getDevDBSize() {
        synchronized (myLock){
            openWriteAble();
            Cursor cursor = null;
            int temp=0;
            String[] names = new String[] {"_id", "sensor_address", "event", "event_information", "start_time", "end_time"};
            cursor = mDatabase.query("EventLogDev", names, null, null, null, null, null);
            if (cursor != null) {
                temp=cursor.getCount();
                cursor.close();
            }
            close();
            return temp;
        }
    }

    /**
     * Counts EventLog rows whose event equals any of the given types.
     */
    public synchronized int getEntryDBSize(String[] eventTypes)
    {
        synchronized (myLock){
            openWriteAble();
            Cursor cursor = null;
            int i;
            String comp="event=?";
            // Builds one "event=?" placeholder per element of eventTypes, e.g. three types give
            // "event=? OR event=? OR event=?", matching the bound arguments.
            for (i=1;i<eventTypes.length;i++)
            {
                comp=comp+" OR event=?";
            }
            // Without a cursor the loop counter is returned
            int temp=i;

            String[] names = new String[] {"_id", "sensor_address", "event", "event_information", "start_time", "end_time"};
            // The eventTypes array is bound positionally to the placeholders in comp, so its
            // length must equal the number of "?" built above.
            cursor = mDatabase.query("EventLog", names, comp, eventTypes, null, null,  null);
            if (cursor != null) {
                temp=cursor.getCount();
                cursor.close();
            }
            close();
            return temp;
        }

    }

    public synchronized int getEntryDBSize(String eventType) {

        return getEntryDBSize(new String[] {eventType});
    }
    
        	//Oldest events are deleted to make room for new ones
        	//Via ID control column. The events are deleted only if the
        	//database reaches the MAXEVENTS limit.
    public synchronized long createEntry(String sensorAddr, String eve, String evInf, String strTime, String endTime) {
        long temp=0;
        synchronized (myLock){
            openWriteAble();
            // With more than 1000 rows already stored the loop below deletes until the count falls
            // under the cap; for example 1002 rows take three deletes to reach 999, and the insert
            // then brings it to 1000.
            int MAXEVENTS = 1000;
            long tempLong;
            Cursor cursor = null;
            ContentValues values;
            String[] names = new String[] {"_id", "sensor_address", "event", "event_information", "start_time", "end_time"};
            cursor = mDatabase.query("EventLog", names, null, null, null, null, null);

            if (cursor != null) {
                // The table is queried again after each single-row delete so getCount reflects the
                // current size; the row removed is the first one the unordered query returns.
                while (cursor.getCount() >= MAXEVENTS) {
                    cursor.moveToFirst();
                    // The _id column is read as text and parsed, so a non-numeric value would
                    // throw NumberFormatException.
                    tempLong = Long.parseLong(cursor.getString(cursor.getColumnIndex("_id")));
                    mDatabase.delete("EventLog", "_id=" + tempLong, null);
                    cursor.close();
                    cursor = mDatabase.query("EventLog", names, null, null, null, null, null);
                }
                values = new ContentValues();
                // Null arguments are stored as empty strings because every column is declared NOT
                // NULL and the insert would otherwise fail.
                values.put("sensor_address", (sensorAddr != null) ? sensorAddr : "");
                values.put("event", (eve != null) ? eve : "");
                values.put("event_information", (evInf != null) ? evInf : "");
                values.put("start_time", (strTime != null) ? strTime : "");
                values.put("end_time", (endTime != null) ? endTime : "");
                cursor.close();
                // Returns the new row ID, or -1 if the insert fails; temp stays 0 when the first
                // query gave no cursor.
                temp=mDatabase.insert("EventLog", null, values);
            }
            close();
            return temp;
        }
    }
    
    	//Oldest events are deleted to make room for new ones
    	//Via ID control column. The events are deleted only if the
    	//database reaches the MAXEVENTS limit.
    public synchronized long createDevEntry(String sensorAddr, String eve, String strTime) {
        long temp=0;
        synchronized (myLock){
            openWriteAble();
            // EventLogDev keeps up to 10000 rows, ten times the EventLog cap, trimmed by the same
            // delete-and-requery loop.
            final int MAXEVENTS = 10000;
            long tempLong;
            Cursor cursor = null;
            ContentValues values;
            String[] names = new String[] {"_id", "sensor_address", "event", "event_information", "start_time", "end_time"};
            cursor = mDatabase.query("EventLogDev", names, null, null, null, null, null);

            if (cursor != null) {
                while (cursor.getCount() >= MAXEVENTS) {
                    cursor.moveToFirst();
                    tempLong = Long.parseLong(cursor.getString(cursor.getColumnIndex("_id")));
                    mDatabase.delete("EventLogDev", "_id=" + tempLong, null);
                    cursor.close();
                    cursor = mDatabase.query("EventLogDev", names, null, null, null, null, null);
                }
                values = new ContentValues();
                values.put("sensor_address", (sensorAddr != null) ? sensorAddr : "");
                values.put("event", (eve != null) ? eve : "");
                // Dev entries carry no event information or end time, so those columns are always
                // stored empty.
                values.put("event_information", "");
                values.put("start_time", (strTime != null) ? strTime : "");
                values.put("end_time", "");
                cursor.close();
                temp=mDatabase.insert("EventLogDev", null, values);
            }
            close();
            return temp;
        }
    }

    /**
     * Rewrites every column of one EventLog row from its current values, replacing only event and
     * end_time when the matching argument is non-null. Returns the number of rows updated, or -1
     * when no row has that ID; a null entryNumber becomes "_id=null", which matches nothing and so
     * gives -1.
     */
    public synchronized long editEntry(Long entryNumber, String newEventType, String newEndStr){
        long temp=-1;

        synchronized (myLock){
            openWriteAble();
            ContentValues values;
            String[] names = new String[] {"_id", "sensor_address", "event", "event_information", "start_time", "end_time"};
            Cursor cursor = mDatabase.query("EventLog", names, "_id="+entryNumber, null, null, null, null);
            if(cursor!=null && cursor.getCount()>0){
                cursor.moveToFirst();
                values = new ContentValues();
                values.put("sensor_address", cursor.getString(cursor.getColumnIndex("sensor_address")));
                if(newEventType!=null){
                    values.put("event", newEventType);
                }
                else{
                    values.put("event", cursor.getString(cursor.getColumnIndex("event")));
                }
                values.put("event_information", cursor.getString(cursor.getColumnIndex("event_information")));
                values.put("start_time", cursor.getString(cursor.getColumnIndex("start_time")));
                if(newEndStr!=null){
                    values.put("end_time", newEndStr);
                }
                else{
                    values.put("end_time", cursor.getString(cursor.getColumnIndex("end_time")));
                }
                temp = mDatabase.update("EventLog", values, "_id=" + entryNumber, null);
            }
            cursor.close();
            close();
            return temp;
        }
    }
    
    /**
     * Returns null when no EventLog row has the given ID.
     */
    public synchronized LogContainer getSingleLogEntry(long rowID) {
        synchronized (myLock){
            LogContainer entry = null;
            openWriteAble();
            Cursor cursor = null;
            String[] names = new String[] {"_id", "sensor_address", "event", "event_information", "start_time", "end_time"};
            cursor = mDatabase.query("EventLog", names, "_id=" + rowID, null, null, null, null);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    entry = new LogContainer();
                    entry.sensorAddress = cursor.getString(cursor.getColumnIndex("sensor_address"));
                    entry.event = cursor.getString(cursor.getColumnIndex("event"));
                    entry.eventInformation = cursor.getString(cursor.getColumnIndex("event_information"));
                    entry.startTime = cursor.getString(cursor.getColumnIndex("start_time"));
                    entry.endTime = cursor.getString(cursor.getColumnIndex("end_time"));
                }
                cursor.close();
            }

            close();
            return entry;
        }
    }

    /**
     * Returns an array of MAXEVENTS+1 slots whose first null marks the end of the data. With three
     * matching rows, entry[0..2] hold them, entry[3] is null, entry[4..999] are empty containers
     * and entry[1000] is null.
     */
    public synchronized LogContainer[] getAllLogEntriesOfType(String[] eventType) {
        synchronized (myLock){
            LogContainer[] entry;
            openWriteAble();
            Cursor cursor = null;
            int i;
            final int MAXEVENTS = 1000;
            entry = new LogContainer[MAXEVENTS+1];
            String comp="event=?";
            // Builds one placeholder per requested type, the same way as in getEntryDBSize.
            for(i=1; i<eventType.length; i++){
                comp=comp+" OR event=?";
            }
            String[] names = new String[] {"_id", "sensor_address", "event", "event_information", "start_time", "end_time"};
            cursor = mDatabase.query("EventLog", names, comp, eventType, null, null, null);

            if (cursor != null) {
                for ( i = 0; i < MAXEVENTS; i++) { entry[i] = new LogContainer(); }
                // Column indexes are looked up once so the copy loop does not look them up again
                // for every row.
                final int iRowID = cursor.getColumnIndex("_id");
                final int iSensor = cursor.getColumnIndex("sensor_address");
                final int iEvent = cursor.getColumnIndex("event");
                final int iEvInf = cursor.getColumnIndex("event_information");
                final int iStrTime = cursor.getColumnIndex("start_time");
                final int iEndTime = cursor.getColumnIndex("end_time");
                cursor.moveToFirst();
                i=0;
                while (cursor.isAfterLast() == false) {
                    entry[i].rowID = cursor.getString(iRowID);
                    entry[i].sensorAddress = cursor.getString(iSensor);
                    entry[i].event = cursor.getString(iEvent);
                    entry[i].eventInformation = cursor.getString(iEvInf);
                    entry[i].startTime = cursor.getString(iStrTime);
                    entry[i].endTime = cursor.getString(iEndTime);
                    i++;
                    cursor.moveToNext();
                }
                cursor.close();
            }
            // Writes the end marker after the last copied row.
            entry[i]=null;
            close();
            return entry;
        }
    }

    public synchronized LogContainer[] getAllLogEntriesOfType(String eventType) {

        return getAllLogEntriesOfType(new String[] {eventType});
    }
    
    /**
     * Empties EventLog while holding the shared lock; this method is not synchronized on the
     * instance.
     */
    public int deleteAll() {
        synchronized (myLock){
            openWriteAble();
            int temp = mDatabase.delete("EventLog", null, null);
            close();
            return temp;
        }
    }
    /**
     * Empties EventLogDev under the same shared lock.
     */
    public int deleteAllDev() {
        synchronized(myLock){
            openWriteAble();
            int temp = mDatabase.delete("EventLogDev", null, null);
            close();
            return temp;
        }
    }
    
    /**
     * Same layout as getAllLogEntriesOfType, a null after the last row, but over every EventLog
     * row; if the query gives no cursor, every slot stays null.
     */
    public synchronized LogContainer[] getAllLogEntries() {
        synchronized (myLock){
            LogContainer[] entry;
            openWriteAble();
            Cursor cursor = null;
            int i;
            final int MAXEVENTS = 1000;
            entry = new LogContainer[MAXEVENTS + 1];
            String[] names = new String[] {"_id", "sensor_address", "event", "event_information", "start_time", "end_time"};
            cursor = mDatabase.query("EventLog", names, null, null, null, null, null);

            if (cursor != null) {
                for (i = 0; i < MAXEVENTS; i++) { entry[i] = new LogContainer(); }
                final int iRowID = cursor.getColumnIndex("_id");
                final int iSensor = cursor.getColumnIndex("sensor_address");
                final int iEvent = cursor.getColumnIndex("event");
                final int iEvInf = cursor.getColumnIndex("event_information");
                final int iStrTime = cursor.getColumnIndex("start_time");
                final int iEndTime = cursor.getColumnIndex("end_time");
                cursor.moveToFirst();
                i=0;
                while (cursor.isAfterLast() == false) {
                    entry[i].rowID = cursor.getString(iRowID);
                    entry[i].sensorAddress = cursor.getString(iSensor);
                    entry[i].event = cursor.getString(iEvent);
                    entry[i].eventInformation = cursor.getString(iEvInf);
                    entry[i].startTime = cursor.getString(iStrTime);
                    entry[i].endTime = cursor.getString(iEndTime);
                    i++;
                    cursor.moveToNext();
                }
                entry[i]=null;
                cursor.close();
            }

            close();
            return entry;
        }
    }

    /**
     * Reads EventLogDev in pages of 100 rows, moving the offset forward by the number of rows each
     * page returned and stopping after a page comes back empty. With 250 rows the offsets are 0,
     * 100, 200 and 250, giving pages of 100, 100, 50 and 0 rows. Rows go into a list, so the
     * result has no fixed size or null marker.
     */
    public synchronized LogContainer[] getAllLogDevEntries() {
        synchronized (myLock){
            openWriteAble();
            Cursor cursor;
            LinkedList<LogContainer> currentList = new LinkedList<LogContainer>();
            LogContainer currentContainer;
            int i=0;
            boolean lastRun=false;
            do {
                // Only rows with _id from 0 to 1000000 are read.
                String query ="SELECT * from EventLogDev WHERE _id BETWEEN 0 AND 1000000 limit 100 offset " + i;
                cursor = mDatabase.rawQuery(query, null);
                if (cursor != null) {
                    int temp = cursor.getCount();
                    i += temp;
                    lastRun = temp<1;
                    final int iRowID = cursor.getColumnIndex("_id");
                    final int iSensor = cursor.getColumnIndex("sensor_address");
                    final int iEvent = cursor.getColumnIndex("event");
                    final int iEvInf = cursor.getColumnIndex("event_information");
                    final int iStrTime = cursor.getColumnIndex("start_time");
                    final int iEndTime = cursor.getColumnIndex("end_time");
                    if (cursor.moveToFirst() != false) {
                        do {
                            currentContainer = new LogContainer();
                            currentContainer.rowID = cursor.getString(iRowID);
                            currentContainer.sensorAddress = cursor.getString(iSensor);
                            currentContainer.event = cursor.getString(iEvent);
                            currentContainer.eventInformation = cursor.getString(iEvInf);
                            currentContainer.startTime = cursor.getString(iStrTime);
                            currentContainer.endTime = cursor.getString(iEndTime);
                            currentList.add(currentContainer);
                        } while (cursor.moveToNext() != false);
                    }
                }
                // Each page's cursor is closed before the next page is queried.
                if (cursor.isClosed() == false) {
                    cursor.close();
                }
            }while(lastRun==false);

                close();
            return currentList.toArray(new LogContainer[currentList.size()]);
        }
    }
    
    /**
     * Parses with android.text.format.Time and builds day/month/year followed by HH:MM:SS; day,
     * month and year are not zero-padded, while hour, minute and second are padded to two digits.
     * Null input or input of one character or less gives an empty string.
     */
    public static String decodeDateAndTimeStringFromDB(String original) {
        String temp = "";
        if (original != null) {
            Time tempTime = new Time();
            if (original.length() > 1) {
            	tempTime.parse(original);
            	temp += Integer.toString(tempTime.monthDay) + "/";
                // Time.month counts from zero, so one is added for display.
                temp += Integer.toString(tempTime.month + 1) + "/";
                temp += Integer.toString(tempTime.year) + " ";
                if(tempTime.hour<10) { temp+="0"; }
                temp += Integer.toString(tempTime.hour) + ":";
                if(tempTime.minute<10) { temp+="0"; }
                temp += Integer.toString(tempTime.minute) + ":";
                if(tempTime.second<10) { temp+="0"; }
                temp += Integer.toString(tempTime.second);
            }
        }
        
        return temp;
    }

    /**
     * Like decodeDateAndTimeStringFromDB but returns only the time part; hour 7, minute 5 and
     * second 30 give "07:05:30".
     */
    public static String decodeOnlyTimeStringFromDB(String original) {
        String temp = "";
        if (original != null) {
            Time tempTime = new Time();
            if (original.length() > 1) {
                tempTime.parse(original);
                if(tempTime.hour<10) { temp+="0"; }
                temp += Integer.toString(tempTime.hour) + ":";
                if(tempTime.minute<10) { temp+="0"; }
                temp += Integer.toString(tempTime.minute) + ":";
                if(tempTime.second<10) { temp+="0"; }
                temp += Integer.toString(tempTime.second);
            }
        }

        return temp;
    }
    
    /**
     * Names the database file and schema version that SQLiteOpenHelper compares against the stored
     * version to decide between onCreate and onUpgrade.
     */
    private static final class DBHelper extends SQLiteOpenHelper {
    	
    	private static final int DATABASE_VERSION = 2;
    	  private static final String DATABASE_NAME = "EpicareFreeLog";
    
        public DBHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public final void onCreate(SQLiteDatabase db) {
            // EventLog uses IF NOT EXISTS so the onCreate call after an upgrade that dropped only
            // the dev table keeps it; every column is NOT NULL, which is why callers store empty
            // strings instead of nulls.
            db.execSQL("CREATE TABLE IF NOT EXISTS EventLog (_id INTEGER PRIMARY KEY AUTOINCREMENT, sensor_address TEXT NOT NULL, event TEXT NOT NULL, event_information TEXT NOT NULL, start_time TEXT NOT NULL, end_time TEXT NOT NULL);");
            // This statement has no IF NOT EXISTS, so EventLogDev must already be dropped whenever
            // onCreate runs on an existing database.
            db.execSQL("CREATE TABLE EventLogDev (_id INTEGER PRIMARY KEY AUTOINCREMENT, sensor_address TEXT NOT NULL, event TEXT NOT NULL, event_information TEXT NOT NULL, start_time TEXT NOT NULL, end_time TEXT NOT NULL);");
        }

        @Override
        public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Moving from a version below 2 to 2 drops only the dev table, so the kept EventLog is
            // left alone by onCreate. Any other upgrade drops both tables, discarding all logged
            // events. onCreate then creates what is missing.
            if(oldVersion<2&&newVersion==2){
                db.execSQL("DROP TABLE IF EXISTS EventLogDev");
            }
            else {
                db.execSQL("DROP TABLE IF EXISTS EventLog");
                db.execSQL("DROP TABLE IF EXISTS EventLogDev");
            }
            onCreate(db);
        }
    }
}
