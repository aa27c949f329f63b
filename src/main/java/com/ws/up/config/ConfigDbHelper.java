/*
 * Stores named text contents in a SQLite table Files keyed by fileName, like a small file store.
 * The constructor creates that table at once and throws if it cannot, and the open-helper
 * callbacks do no schema work. readFile, ensureTable and writeFile are synchronized, and each
 * opens the database on demand and closes it before returning.
 */
package com.ws.up.config;

import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.content.ContentValues;
import android.database.Cursor;

import com.ws.up.frame.CoreData;

import java.util.concurrent.Semaphore;

/**
 * A handy SQLite db operation helper.
 *
 */
public class ConfigDbHelper extends SQLiteOpenHelper
{
	private static final String								TAG	= ConfigDbHelper.class.getSimpleName();

	DatabaseErrorHandler									errorHandler
																= new DatabaseErrorHandler() {
																	@Override
																	public void onCorruption(SQLiteDatabase sqLiteDatabase)
																	{
																		}
																};
	/**
	 * writeFile is also synchronized, so within this helper at most one of the hundred permits is
	 * held at a time.
	 */
	private final Semaphore									writePermits
																= new Semaphore(100, true);

	public ConfigDbHelper()
	{
		// SQLiteOpenHelper opens the db file lazily
		super(CoreData.application, "WsSysSdk", null, SysConfig.updateInfo.formatVersion, null);
		if (!this.ensureTable()) { throw new RuntimeException("Create SQLite DB failed..."); }
	}

	public synchronized String readFile(String fName)
	{
		String r = null;
		SQLiteDatabase db = null;
		Cursor c = null;
		try
		{
			if (fName != null)
			{
				db = this.openReadable();
				if (db == null) return r;
				// fileName is the primary key, so at most one row matches; the loop takes the
				// first row's content and stops, leaving null when there is none or fName is null.
				c = db.query(true, "Files", new String[] {"fileName", "fileContent"}, "fileName=?",
						new String[] {fName}, "fileName", null, "fileName", null);
				while (c.moveToNext())
				{
					String curr = c.getString(1);
					r = curr;
					break;
				}
			}
		}
		finally
		{
			if (c != null) c.close();
			if (db != null) db.close();
		}

		return r;
	}

	protected synchronized boolean ensureTable()
	{
		SQLiteDatabase db = null;
		try
		{
			db = this.openWritable();
			if (db == null) return false;

			db.execSQL("CREATE TABLE IF NOT EXISTS " + "Files"
					+ "(fileName VARCHAR PRIMARY KEY,fileContent VARCHAR);");

			return true;
		}
		finally
		{
			if (db != null) db.close();
		}
	}

	public synchronized boolean writeFile(String fName, String content)
	{
		if (fName == null || content == null) return false;
		SQLiteDatabase db = null;
		boolean acquired = false;
		try
		{
			writePermits.acquire();
			acquired = true;
			db = this.openWritable();	// Open on demand
			if (db == null) return false;

			ContentValues cv = new ContentValues();
			cv.put("fileName", fName);
			cv.put("fileContent", content);
			// replace inserts or overwrites the row for fName and returns its row id, or -1 on
			// failure, so any id of 1 or more counts as written.
			long r = db.replace("Files", null, cv);
			return r >= 1;
		}
		catch (InterruptedException e) { e.printStackTrace(); }
		finally
		{
			if (db != null) db.close();

			// Released only when acquire succeeded, so an interrupt while waiting does not hand
			// back a permit never taken.
			if (acquired) writePermits.release();
		}

		return false;
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		// Nothing to do
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{}

	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
	}

	@Override
	public void onOpen(SQLiteDatabase db)
	{
		super.onOpen(db);
	}

	protected SQLiteDatabase openWritable()
	{
		return super.getWritableDatabase();
	}

	protected SQLiteDatabase openReadable()
	{
		return super.getReadableDatabase();
	}
}
