/*
 * Wraps an SQLiteOpenHelper built from a DbInfo and counts nested opens, so that several callers
 * share one handle; subclasses use the protected db between open and close.
 */
package cn.wap3.base.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the database that a DbInfo describes, creating its tables. Opens nest: the database
 * closes when each open has had its close, a close with nothing open does nothing, and a handle
 * that a caller closed directly is opened anew by the next open.
 */
public class DbProvider {

	protected SQLiteDatabase db;

	private final SQLiteOpenHelper helper;

	private int opened;

	public DbProvider(Context context, final DbInfo dbInfo) {
		helper = new SQLiteOpenHelper(context, dbInfo.name, null, dbInfo.version) {
			@Override
			public void onCreate(SQLiteDatabase database) {
				for (String createSql : dbInfo.tables.values()) {
					database.execSQL(createSql);
				}
			}

			@Override
			public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
				// An upgrade reruns every table's CREATE statement on the existing database rather
				// than migrating it.
				onCreate(database);
			}
		};
	}

	public synchronized void open() {
		if (db == null || !db.isOpen()) {
			db = helper.getWritableDatabase();
			// A fresh handle restarts the count. Example: open, open, close leaves the database
			// open; the second close closes it.
			opened = 0;
		}
		opened++;
	}

	public synchronized void close() {
		if (opened > 0 && --opened == 0) {
			helper.close();
		}
	}
}
