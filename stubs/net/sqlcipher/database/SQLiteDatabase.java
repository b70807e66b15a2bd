// Stand-in for SQLCipher's net.sqlcipher.database.SQLiteDatabase: hands each call on to an
// unencrypted android.database.sqlite.SQLiteDatabase.
package net.sqlcipher.database;

import android.content.ContentValues;

import net.sqlcipher.Cursor;
import net.sqlcipher.SQLException;

public class SQLiteDatabase {

	/**
	 * Only named by callers (always as null); never used.
	 */
	public interface CursorFactory {
	}

	private final android.database.sqlite.SQLiteDatabase db;

	SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
		this.db = db;
	}

	android.database.sqlite.SQLiteDatabase getWrapped() {
		return db;
	}

	public boolean isOpen() {
		return db.isOpen();
	}

	public void close() {
		db.close();
	}

	public Cursor rawQuery(String sql, String[] selectionArgs) {
		return new WrappedCursor(db.rawQuery(sql, selectionArgs));
	}

	public void execSQL(String sql) {
		try {
			db.execSQL(sql);
		} catch (android.database.SQLException e) {
			throw new SQLException(e.getMessage(), e);
		}
	}

	public void execSQL(String sql, Object[] bindArgs) {
		try {
			db.execSQL(sql, bindArgs);
		} catch (android.database.SQLException e) {
			throw new SQLException(e.getMessage(), e);
		}
	}

	public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
		return db.update(table, values, whereClause, whereArgs);
	}

	private static class WrappedCursor extends android.database.CursorWrapper implements Cursor {

		WrappedCursor(android.database.Cursor cursor) {
			super(cursor);
		}
	}
}
