/*
 * Keeps a local SQLite cache of entities (identity, label, timestamp), with each label copied in
 * lowercase into an FTS3 table for search, and serves search suggestion cursors from it. Writes go
 * through one transaction: updatePrepare, an optional updateReset, updateEntity per entity, then
 * updateFinish or updateFinishSafe, which prunes stale and orphaned rows and commits. match turns
 * user text into FTS prefix terms, joins text rows to entities and projects them into
 * SearchManager suggestion columns through a column map cached for 20 seconds. The secondary
 * suggestion text is a resource string loaded in the constructor or on a background thread.
 */
package com.ralvolio.UCMobile;

import android.app.SearchManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.provider.BaseColumns;
import android.util.Log;

import com.esna.log.UcLog;
import com.ralvolio.UCMobile.sys.UncaughtExHandler;

import java.util.HashMap;

public class SearchDb
{
	public static final String TABLE_ENTITIES = "entities";
	public static final String FIELD_ENTITIES_IDENTITY = "identity";
	public static final String FIELD_ENTITIES_LABEL = "label";
	public static final String FIELD_ENTITIES_TIMESTAMP = "timestamp";
	/**
	 * Rowid of the entities_text row holding this entity's lowercased label; UNIQUE, so a text row
	 * belongs to at most one entity.
	 */
	public static final String FIELD_ENTITIES_LINK2TEXT = "text_rowid";

	public static final String TABLE_ENTITIESTEXT = "entities_text";
	public static final String FIELD_ENTITIESTEXT_TEXT = "text_to_search";
	
	private static final String DATABASE_NAME = "uccache_db";
	
	/**
	 * Milliseconds a built column map is reused before it is rebuilt.
	 */
	private static final long mapLifetime = 20000;
	
	public static final int DATABASE_VERSION = 1;

	private DbOpenHelper mDatabaseOpenHelper = null;
	
	/**
	 * Cached projection map; it is valid while the current time is below _columnMapValid.
	 */
	private volatile HashMap<String, String> _columnMap = null;
	private volatile long _columnMapValid = System.currentTimeMillis();
	/**
	 * SQL-quoted literal shown as the second suggestion line for every row; replaced once
	 * loadDefaultRc runs.
	 */
	private volatile String strRcMailboxDefault = DatabaseUtils.sqlEscapeString("");
	
	/**
	 * SQL-quoted resource URI used as the same icon for every suggestion.
	 */
	private static final String icoMailbox = DatabaseUtils.sqlEscapeString ("android.resource://com.ralvolio.UCMobile/" + R.drawable.nw_people32);
	
	/**
	 * Non-null exactly while an update transaction is open; the update methods check it to enforce
	 * call order.
	 */
	private SQLiteDatabase _dbUpdate = null;  

	private static class DbOpenHelper extends SQLiteOpenHelper
	{
		/**
		 * Last database handed to onCreate, onUpgrade or onDowngrade; drop and close act on it.
		 */
		private SQLiteDatabase _database = null; 
		
		DbOpenHelper(Context context)
		{
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}
		
		@Override
		public void close ()
		{
			try {
				if (_database != null)
					_database.close();
			} catch (Exception e)
			{
			}
			super.close ();
		}

		@Override
		public void onCreate(SQLiteDatabase db)
		{
			_database = db;
			_database.execSQL("CREATE TABLE " + TABLE_ENTITIES//
					+ " (" + FIELD_ENTITIES_IDENTITY + " TEXT UNIQUE,"//
					+ FIELD_ENTITIES_LABEL + " TEXT,"//
					+ FIELD_ENTITIES_TIMESTAMP + " INTEGER,"//
					+ FIELD_ENTITIES_LINK2TEXT + " INTEGER UNIQUE);");
			// The FTS3 table's implicit rowid is the join key that entities.text_rowid points to.
			_database.execSQL("CREATE VIRTUAL TABLE " + TABLE_ENTITIESTEXT//
					+ " USING fts3 (" + FIELD_ENTITIESTEXT_TEXT + ");");
		}
		
		public void drop ()
		{
			UcLog.w(strIdentity, "Dropping tables if any");
			if (_database != null)
			{
				_database.execSQL("DROP TABLE IF EXISTS " + TABLE_ENTITIES);
				_database.execSQL("DROP TABLE IF EXISTS " + TABLE_ENTITIESTEXT);
			}
		}

		/**
		 * Any version change drops both tables and recreates them empty, so cached data is rebuilt
		 * by later updates.
		 */
		@Override
		public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
			_database = db;
			UcLog.w(strIdentity, "Downgrading database from version " + oldVersion + " to "
					+ newVersion + ", " + "which will destroy all old data");
			drop ();
			onCreate(db);
		}
		
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
			_database = db;
			UcLog.w(strIdentity, "Upgrading database from version " + oldVersion + " to "
					+ newVersion + ", " + "which will destroy all old data");
			drop ();
			onCreate(db);
		}
		
	}

	/**
	 * Now minus 7 or 10 days in milliseconds, e.g. 7 * 3600 * 24 * 1000 = 604,800,000; even the
	 * 10-day product fits in an int.
	 */
	public long getDbEntityTimeLimit (boolean longLimit)
	{
		return System.currentTimeMillis() - (longLimit ? 10 : 7) * 3600 * 24 * 1000; 
	}
	
	/**
	 * Opens the writable database and begins a transaction; a second call before updateFinish
	 * throws.
	 */
	public void updatePrepare ()
	{
		if (_dbUpdate != null)
			throw new RuntimeException("Already updating");

		_dbUpdate = mDatabaseOpenHelper.getWritableDatabase();
		_dbUpdate.beginTransaction();
	}
	
	/**
	 * Empties both tables inside the open transaction, so nothing is lost unless the transaction
	 * commits.
	 */
	public void updateReset ()
	{
		if (_dbUpdate == null)
			throw new RuntimeException("Not updating");

		_dbUpdate.execSQL("DELETE FROM " + TABLE_ENTITIES);
		_dbUpdate.execSQL("DELETE FROM " + TABLE_ENTITIESTEXT);
	}
	
	/**
	 * An existing identity with an unchanged label only has its timestamp refreshed. A new
	 * identity or a changed label gets a fresh text row that the entity then links to; the old
	 * text row is left orphaned until updateFinish deletes it.
	 */
	public void updateEntity (String identity, String label)
	{
		if (_dbUpdate == null)
			throw new RuntimeException("Not updating");
		
		String[] columns = { FIELD_ENTITIES_LABEL, FIELD_ENTITIES_TIMESTAMP };
		String[] argConditions = { identity };
		boolean boolUpdate = false;
		Cursor c = _dbUpdate.query(TABLE_ENTITIES, columns, FIELD_ENTITIES_IDENTITY + " = ?", argConditions, null, null, null);
		if (c != null)
		{
			boolUpdate = c.moveToFirst();
			if (boolUpdate)
			{
				if  (c.getString(0).equals(label)) // Label is same...
				{
					// The timestamp is rewritten only when it is older than 7 days, so entities
					// seen again within a week cost no write, while those unseen for 10 days are
					// removed by updateFinish(true).
					if (c.getLong(1) < getDbEntityTimeLimit (false))
					{
						ContentValues values = new ContentValues();
						values.put(FIELD_ENTITIES_TIMESTAMP, System.currentTimeMillis());
						_dbUpdate.update(TABLE_ENTITIES, values, FIELD_ENTITIES_IDENTITY + " = ?", argConditions);
					}
					c.close ();
					return;
				}
			}
			
			c.close();
		}

		// Mostly ready to write

		String text = label.toLowerCase();
		
		// Insert new text row
		
		ContentValues values = new ContentValues();
		values.put(FIELD_ENTITIESTEXT_TEXT, text);
		
		// The new row's rowid becomes the entity's link.
		long textId = _dbUpdate.insert(TABLE_ENTITIESTEXT, null, values);
		values = new ContentValues();
		values.put(FIELD_ENTITIES_LABEL, label);
		// On update the WHERE clause selects the row by identity, so identity is not rewritten.
		if (!boolUpdate)
			values.put(FIELD_ENTITIES_IDENTITY, identity);
		values.put(FIELD_ENTITIES_TIMESTAMP, System.currentTimeMillis());
		values.put(FIELD_ENTITIES_LINK2TEXT, textId);

		if (boolUpdate)
			_dbUpdate.update(TABLE_ENTITIES, values, FIELD_ENTITIES_IDENTITY + " = ?", argConditions);
		else
			_dbUpdate.insert(TABLE_ENTITIES, null, values);
	}
	
	/**
	 * Does nothing when no update is open, unlike updateFinish, which throws.
	 */
	public void updateFinishSafe (boolean boolDeleteOld)
	{
		if (_dbUpdate == null)
			return;	// No error
	
		updateFinish (boolDeleteOld);
	}
	
	public void updateFinish (boolean boolDeleteOld)
	{
		if (_dbUpdate == null)
			throw new RuntimeException("Not updating");
		
		if (boolDeleteOld)
		{
			long timeLimit = getDbEntityTimeLimit (true);
			
			// Deletes entities whose timestamp is older than 10 days.
			int rows = _dbUpdate.delete(TABLE_ENTITIES, FIELD_ENTITIES_TIMESTAMP + "<" + timeLimit, null);
			Log.d(strIdentity, "Entity table, old rows deleted: " + String.valueOf(rows));			
		}
		
		// Removes text rows that no entity links to, such as those replaced by a label change or
		// whose entity was just deleted.
		int rows = _dbUpdate.delete(TABLE_ENTITIESTEXT, //
				"NOT EXISTS (SELECT * FROM entities WHERE entities_text.rowid=" + FIELD_ENTITIES_LINK2TEXT + ")", null);
		Log.d(strIdentity, "Text table, orphaned rows deleted: " + String.valueOf(rows));

		// Commits, closes and clears _dbUpdate so the next updatePrepare is allowed.
		_dbUpdate.setTransactionSuccessful();
		_dbUpdate.endTransaction();
		_dbUpdate.close ();
		_dbUpdate = null;
	}

	private static String strIdentity = "UC.SearchDb";
	
	/**
	 * A UCBaseService context supplies its resources at once; otherwise a background thread tries
	 * Rt.rt.rc and then falls back to UCMobileRC.instance, with the language taken from a loaded
	 * Cfg.
	 */
	public SearchDb(Context c)
	{
		UcLog.init (c, "iLinkPro");
		mDatabaseOpenHelper = new DbOpenHelper (c);
		if (c instanceof UCBaseService)
		{
			try {
				loadDefaultRc(((UCBaseService) c).rc);
				return;
			} catch (Exception e)	{
				UcLog.ex(e);
			}
		}
		new Thread() {
			public void run() {
				UncaughtExHandler.set(c);
				try {
					if (Rt.rt != null && Rt.rt.rc != null) {
						loadDefaultRc(Rt.rt.rc);
						return;
					}
				} catch (Exception e)
				{
				}
				
				UCMobileRC rc = UCMobileRC.instance;
				try {
					Cfg cfg = new Cfg(c);
					// The language is switched only when the configuration loads, before string
					// 141 is read.
					if (cfg.loadEx(true))
						rc.langCurrent = cfg.langCurrent;
				}
				catch (Exception e) { }

				loadDefaultRc(rc);
			}
		}.start();
	}

	/**
	 * Resource string 141 in the given language, SQL-escaped so it can sit as a literal in the
	 * projection.
	 */
	private void loadDefaultRc(UCMobileRC rc_lang)
	{
		strRcMailboxDefault = DatabaseUtils.sqlEscapeString (rc_lang.str (141));		
	}
	
	/**
	 * Safe to call twice; the helper is nulled after closing.
	 */
	public void close ()
	{
		if (mDatabaseOpenHelper != null)
		{
			mDatabaseOpenHelper.close();
			mDatabaseOpenHelper = null;
		}
	}

	/**
	 * Returns the cached map until it expires. After expiry it reloads the resource string when
	 * Rt.rt is available; without Rt.rt it keeps the old map if there is one. Otherwise it builds
	 * a new map valid for 20 seconds, e.g. a map built at time t is reused until t + 20000.
	 * Returns null on an exception.
	 */
	private synchronized HashMap<String, String> buildColumnMap()
	{
		try {
			if (_columnMap != null)
			{
				if (System.currentTimeMillis() < _columnMapValid)
					return _columnMap;
			}
			
			try {
				if (Rt.rt != null && Rt.rt.rc != null)
					loadDefaultRc(Rt.rt.rc);
				else
				if (_columnMap != null)
					return _columnMap;
			} catch (Exception e)
			{
			}

			_columnMapValid = System.currentTimeMillis() + mapLifetime;
			
			_columnMap = new HashMap<String, String> ();
			
			// Maps each requested suggestion column to an SQL expression: the label, the constant
			// icon URI, the constant second line, and the identity as both _id and intent data id.
			_columnMap.put(SearchManager.SUGGEST_COLUMN_TEXT_1, FIELD_ENTITIES_LABEL + " AS " + SearchManager.SUGGEST_COLUMN_TEXT_1);
			_columnMap.put(SearchManager.SUGGEST_COLUMN_ICON_1, icoMailbox + " AS " + SearchManager.SUGGEST_COLUMN_ICON_1);
			_columnMap.put(SearchManager.SUGGEST_COLUMN_TEXT_2, strRcMailboxDefault + " AS " + SearchManager.SUGGEST_COLUMN_TEXT_2);
			_columnMap.put("_id", FIELD_ENTITIES_IDENTITY + " AS _id");
			_columnMap.put(SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID, FIELD_ENTITIES_IDENTITY + " AS " + SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID);

			return _columnMap;
		} catch (Exception e)
		{
			UcLog.e(strIdentity, e.toString());
			return null;
		}
	}

	/**
	 * Returns null for null or blank input, no hits or any exception; otherwise returns a cursor
	 * already on its first row, which the caller must close.
	 */
	public Cursor match(String query)
	{
		if (query == null)
			return null;
		
		try {
			query = query.trim().toLowerCase();
	
			if (query.length() == 0)
				return null;
			
			// Each pass halves runs of spaces, e.g. four spaces become two, then one.
			while (query.indexOf("  ") >= 0) // if we have double spaces
				query = query.replace("  ", " ");
			
			// Escapes '*' and turns every word into a prefix term, e.g. "jo sm*th" becomes "jo*
			// sm\*th*".
			query = query.replace("*", "\\*").replace(" ", "* ") + "*"; 
			
			String[] columns = { BaseColumns._ID, SearchManager.SUGGEST_COLUMN_TEXT_1, SearchManager.SUGGEST_COLUMN_TEXT_2,
					SearchManager.SUGGEST_COLUMN_ICON_1, SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID };
			
			String[] argConditions  = { query };
			SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
	
			builder.setTables(TABLE_ENTITIESTEXT//
					+ " INNER JOIN " + TABLE_ENTITIES//
					+ " ON (" + TABLE_ENTITIESTEXT//
					+ ".rowid"//
					  + " = " + TABLE_ENTITIES//
					+ "." + FIELD_ENTITIES_LINK2TEXT//
					+ ")");
			builder.setProjectionMap(buildColumnMap());
	
			// The query text is bound as an argument to MATCH on the FTS column, not concatenated
			// into the SQL.
			Cursor cursor = builder.query(
					mDatabaseOpenHelper.getReadableDatabase(),
					columns,
					FIELD_ENTITIESTEXT_TEXT + " MATCH ?", argConditions,
					null, null, null);
			
			if (cursor == null)
				return null;
			else
			if (!cursor.moveToFirst())
			{
				cursor.close();
				return null;
			}
			else
				return cursor;
		} catch (Exception e)
		{
			UcLog.e (strIdentity, "Ex: " + e.toString());
			return null;
		}
	}

	/**
	 * Mutable identity and title pair; init and update return this, so one instance can be reused
	 * and calls chained.
	 */
	public static class Entity
	{
		public String identity;
		public String title;
		
		public Entity (String identity, String descr)
		{
			this.identity = identity;
			this.title = descr;
		}
		
		public Entity init (String identity, String descr)
		{
			this.identity = identity;
			this.title = descr;
			return this;
		}
		
		public Entity update (String descr)
		{
			this.title = descr;
			return this;
		}
	}
}
