/*
 * Persists serialized event envelopes in SQLite through one lazily created helper instance. Table
 * im_events holds each event's JSON text with an autoincrement id and a timestamp. Table im_ts
 * keeps one row with the timestamp of the last added event, and m_latestTimeStamp caches that
 * value. addEvent caps the table size before inserting. queryEvents reads the oldest batch and
 * returns the last row's id, which removeEvents(int) deletes up to. Each method locks the instance
 * and closes the database in a finally block.
 */
package com.intuit.mobile.analytics.datacapture;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//Simple wrapper around SQLLite DB to persist a "set" of JSONObjects.

/*package*/ class DBEngine extends SQLiteOpenHelper {

	private static final String  DB_CREATE               = "CREATE TABLE im_events ( event_id INTEGER PRIMARY KEY AUTOINCREMENT, event_data STRING NOT NULL,event_timestamp INTEGER NOT NULL );";
	private static final String  DB_CREATE_TS            = "CREATE TABLE im_ts ( event_timestamp INTEGER NOT NULL );";
	private static final String  DB_DROP                 = "DROP TABLE im_events";
	private static final String  DB_DROP_TS              = "DROP TABLE im_ts";
	/**
	 * The numeric argument is appended directly, so the delete matches every row whose id is at
	 * most that value.
	 */
	private static final String  DB_DELETEBYIDS          = "event_id <= ";
	private static final String  DB_DELETEBYTS           = "event_timestamp <= ";
	/**
	 * Every row sharing the minimum timestamp is deleted, so ties remove more than one event.
	 */
	private static final String  DB_DELETEOLDESTTS       = "event_timestamp = (SELECT MIN(event_timestamp) FROM im_events)";
	private static final String  DB_INDEX_TIMESTAMP      = "CREATE INDEX IF NOT EXISTS event_timestamp ON im_events (event_timestamp);";
	private static final String  DB_NAME                 = "imanalytics";
	private static final String  DB_SELECTCOUNT          = "SELECT COUNT(*) FROM im_events";
	private static final String  DB_SELECTBYTS            = "SELECT * FROM im_events ORDER BY event_timestamp ASC LIMIT ";
	private static final String  DB_SELECTNEWBYTS        = "SELECT MAX(event_timestamp) FROM im_ts";	
	private static final String  DB_TABLE                = "im_events";
	private static final String  DB_TABLE_TS             = "im_ts";
	/**
	 * Raising this makes onUpgrade drop both tables, discarding all stored events.
	 */
	private static final int     DB_VERSION              = 3;
	private static final int     EVENT_DATA_COLUMN       = 1;
	private static final int     EVENT_ID_COLUMN         = 0;
	/**
	 * Index 0 because the MAX query returns a single column.
	 */
	private static final int     EVENT_TS_COLUMN         = 0;
	private static final String  INDEX_EVENT_TIMESTAMP   = "event_timestamp";
	private static final String  KEY_EVENT_DATA          = "event_data";
	private static final String  KEY_EVENT_ID            = "event_id";
	private static final String  KEY_EVENT_TIMESTAMP     = "event_timestamp";

	
	private static        DBEngine  INSTANCE = null;
	
	/**
	 * 0 means unknown and forces queryLatestTimestamp to read im_ts.
	 */
	private               long      m_latestTimeStamp = 0;

	
	private DBEngine(Context context)
	{
		super(context, DB_NAME, null, DB_VERSION);
	}
	
	/**
	 * Get the DBEngine instance
	 * 
	 * @return Returns DBEngine instance
	 */
	public static DBEngine getInstance(Context context) {
		synchronized(DBEngine.class) {
			if (INSTANCE == null) {
				INSTANCE = new DBEngine(context);
			}
			return INSTANCE;
		}
	}
	
	@Override
	public void onCreate(SQLiteDatabase db)
	{
		db.execSQL(DB_CREATE);
		db.execSQL(DB_INDEX_TIMESTAMP);
		db.execSQL(DB_CREATE_TS);
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// Drops both tables and recreates them empty; no stored rows are migrated.
		db.execSQL(DB_DROP);
		db.execSQL(DB_DROP_TS);
		onCreate(db);
	}
	
	public void addEvent(final String event_data, long event_ts)
	{
		synchronized (this) {
			// At or above the limit the oldest is removed first: with the limit 2000 and 2000
			// stored, one goes before the insert. A failed count returns -1, so nothing is
			// removed.
			if (queryNumberOfEvents() >= Config.getInstance().getMaxEventsStored()) {
		        removeOldestEvent();
			}
			ContentValues cv = new ContentValues();
			cv.put(KEY_EVENT_DATA, event_data);
			m_latestTimeStamp = event_ts;
			cv.put(KEY_EVENT_TIMESTAMP, m_latestTimeStamp);
			try {
				SQLiteDatabase db = getWritableDatabase();
				db.insert(DB_TABLE, null, cv);
				// Clearing im_ts before the insert keeps it at a single row. The same
				// ContentValues is reused, with only the timestamp column left.
				db.delete(DB_TABLE_TS, null, null);
				cv.remove(KEY_EVENT_DATA);
				db.insert(DB_TABLE_TS, null, cv);
			} catch (SQLiteException e) {
				Log.e(getClass().getName(),e.getMessage());
			} finally {
				getWritableDatabase().close();
			}
		}
	}
	
	public void removeOldestEvent() {
		synchronized (this) {
			try {
				getWritableDatabase().delete(DB_TABLE, DB_DELETEOLDESTTS, null);
			} catch(SQLiteException e) {
				Log.e(getClass().getName(),e.getMessage());
			} finally {
				getWritableDatabase().close();
			}
		}
	}
	
	/**
	 * Pair with queryEvents: passing its returned id removes that batch and every older id.
	 */
	public void removeEvents(final int id)
	{
		synchronized (this) {
			try {
				getWritableDatabase().delete(DB_TABLE, DB_DELETEBYIDS + Integer.toString(id), null);
			} catch(SQLiteException e) {
				Log.e(getClass().getName(), e.getMessage());
			} finally {
				getWritableDatabase().close();
			}
		}
	}
	
	/**
	 * Deletes every event whose timestamp is at or before ts.
	 */
	public void removeEvents(final long ts)
	{
		synchronized (this) {
			try {
				getWritableDatabase().delete(DB_TABLE, DB_DELETEBYTS + ts, null);
			} catch(SQLiteException e) {
				Log.e(getClass().getName(), e.getMessage());
			} finally {
				getWritableDatabase().close();
			}
		}
	}
	
	/**
	 * Resets the cache as well, so the next queryLatestTimestamp goes back to the table.
	 */
	public void removeTimestamp()
	{
		synchronized (this) {
			try {
				getWritableDatabase().delete(DB_TABLE_TS, null, null);
				m_latestTimeStamp = 0;
			} catch (SQLiteException e) {
				Log.e(getClass().getName(),e.getMessage());
			} finally {
				getWritableDatabase().close();
			}
		}
	}
	
	/**
	 * Reads up to the upload limit of rows, oldest timestamp first, and appends their parsed JSON
	 * to events. Rows that fail to parse are logged and skipped. The return value is the id of the
	 * last row read, or Integer.MAX_VALUE when no rows came back. With a limit of 50 and 120
	 * stored, it returns the 50th row's id.
	 */
	public int queryEvents(JSONArray events)
	{
		synchronized (this) {
			int id = Integer.MAX_VALUE;
			Cursor cursor = null;
			try
			{
				String query = DB_SELECTBYTS + Config.getInstance().getUploadLimit();
				cursor = getReadableDatabase().rawQuery(query, null);
				while(cursor.moveToNext())
				{
					if (cursor.isLast()) {
						id = cursor.getInt(EVENT_ID_COLUMN);
					}

					try {
						JSONObject e = new JSONObject(cursor.getString(EVENT_DATA_COLUMN));
						events.put(e);
					} catch (JSONException e) {
						Log.e(getClass().getName(), e.getMessage());
					}
				}
			} catch (SQLiteException e)
			{
				Log.e(getClass().getName(), e.getMessage());
				return id;
			} finally {
				getReadableDatabase().close();
				if (cursor != null) {
					cursor.close();
				}
			}
			return id;
		}
	}
	
	public long queryLatestTimestamp() {
		synchronized (this) {
			
			// A cached nonzero value is returned without opening the database.
			if (m_latestTimeStamp > 0)
				return m_latestTimeStamp;
			
			Cursor cursor = null;
			try {
				cursor = getReadableDatabase().rawQuery(DB_SELECTNEWBYTS, null);
				cursor.moveToFirst();
				m_latestTimeStamp = cursor.getLong(EVENT_TS_COLUMN);
			} catch (SQLiteException e) {
				Log.e(getClass().getName(), e.getMessage());
			} finally {
				if (cursor != null) {
					cursor.close();
				}
				getReadableDatabase().close();
			}
			return m_latestTimeStamp;
		}
	}
	
	public long queryNumberOfEvents()
	{
		synchronized (this) {
			// Stays -1 if the query throws, which callers see as fewer than any limit.
			int numberOfEvents = -1;
			Cursor cursor = null;
			try {
				cursor = getReadableDatabase().rawQuery(DB_SELECTCOUNT, null);
				cursor.moveToFirst();
				numberOfEvents = cursor.getInt(0);
			} catch (SQLiteException e) {
				Log.e(getClass().getName(), e.getMessage());
			} finally {
				if (cursor != null) {
					cursor.close();
				}
				getReadableDatabase().close();
			}
			return numberOfEvents;
		}
	}
}
