/*
 * Opens a per-user SQLCipher database, named by the user id plus DB_DATABASE_NAME, and builds its
 * chat, friend and battle tables. getInstance caches one helper and replaces it when a different
 * uid is passed. onCreate creates the base tables and then runs onUpgrade from version 1, so new
 * and upgraded databases end up with the same schema.
 */
package com.dalretro.database;

import android.content.Context;
import android.util.Log;

import com.dalretro.MainApplication;

import net.sqlcipher.Cursor;
import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

public class MQDBHelper extends SQLiteOpenHelper implements
		MQDBHelperDB {
	public static final String DB_PWD = "YOUR_DB_PASSWORD";
	private static final String TAG = "MQDBHelper";
	private static volatile MQDBHelper helper;
	public static String uid = "";

	public static MQDBHelper getInstance(String uid) {

		// A helper is built on first use and whenever uid changes. A repeat call with the same uid
		// returns the cached one.
		if (helper == null || !MQDBHelper.uid.equals(uid)) {
			MQDBHelper.uid = uid;
			helper = new MQDBHelper(uid);
		}
		return helper;
	}

	private MQDBHelper(String uid) {
		this(MainApplication.getInstance(), uid + DB_DATABASE_NAME, null,
				VERSION);
	}

	private MQDBHelper(Context cxt, String dbName,
			SQLiteDatabase.CursorFactory factory, int version) {
		super(cxt, dbName, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase sqLiteDatabase) {
		createTable(sqLiteDatabase);
		onUpgrade(sqLiteDatabase, 1, VERSION);
	}

	private void createTable(SQLiteDatabase db) {
		// All statements share one try block, so a failure logs the error and skips the remaining
		// tables.
		try {
			db.execSQL(privateChatSql);
			db.execSQL(groupChatSql);
			db.execSQL(chatListSql);
			db.execSQL(systemMessageSql);
			db.execSQL(friendsSql);
			db.execSQL(battlesSql);

		} catch (SQLException e) {
			Log.e(TAG, "onCreate Error" + e.toString());
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion,
			int newVersion) {

		// 表新增列state,记录消息发送状态
		if (newVersion > 1) {

			// These steps test newVersion rather than oldVersion, so every upgrade runs them
			// again. The column check and IF NOT EXISTS keep reruns from failing or duplicating.
			if (!checkColumnExists(sqLiteDatabase, "private", "state")) {
				String sql = "ALTER TABLE " + "private" + " ADD COLUMN "
						+ "state" + " TEXT";
				sqLiteDatabase.execSQL(sql);
			}
			if (!checkColumnExists(sqLiteDatabase, "groupchat", "state")) {
				String sql = "ALTER TABLE " + "groupchat" + " ADD COLUMN "
						+ "state" + " TEXT";
				sqLiteDatabase.execSQL(sql);
			}
			if (!checkColumnExists(sqLiteDatabase, "room_list", "state")) {
				String sql = "ALTER TABLE " + "room_list" + " ADD COLUMN "
						+ "state" + " TEXT";
				sqLiteDatabase.execSQL(sql);
			}
		}
		 if (newVersion > 2) {
			 sqLiteDatabase.execSQL(pushMessageSql);
		}

	}

	/**
	 * 检查表中是否存在指定列
	 */
	private boolean checkColumnExists(SQLiteDatabase db, String tableName,
                                      String columnName) {
		boolean result = false;
		Cursor cursor = null;
		try {
			// Matches the table's stored CREATE statement as text, so any occurrence of columnName
			// in it counts, not only a column of that exact name.
			String sql = "select * from sqlite_master where name = ? and sql like ?";
			String[] selectionArgs = { tableName, "%" + columnName + "%" };
			cursor = db.rawQuery(sql, selectionArgs);
			if (null != cursor && cursor.moveToFirst()) {
				result = true;
			}
		} catch (Exception e) {
			// Errors are logged and reported as a missing column.
			Log.e(TAG, "checkColumnExists2..." + e.getMessage());
		} finally {
			if (null != cursor && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return result;
	}

}
