/*
 * Saves and pages system messages in the system_message table of the encrypted database that
 * MQDBHelper returns for a user id. Each message arrives as JSON, is parsed by the one shared Gson
 * into a SystemMsg, and is written as one row. Rows can be read back a page at a time, newest
 * first, or deleted for one sender. The single instance is created under a double-checked lock.
 * Database errors are logged and become false or an empty or partial list.
 */
package com.dalretro.database.dao;

import android.util.Log;

import com.dalretro.database.MQDBHelper;
import com.dalretro.database.entity.SystemMsg;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

public class SystemMsgDao {
    private volatile static SystemMsgDao mSystemMsgDaoInstance;
    Gson gson = null;
    private static String TAG = "SystemMsgDao";
    private static final String SECURITY_KEY = MQDBHelper.DB_PWD;
    private static final String READ = "1";
    private static final String AGREE = "2";
    private static final String REJECT = "3";

    private SystemMsgDao() {
        gson = new Gson();
    }

    /**
     * The volatile field and the second null check inside the lock together make sure only one
     * instance is created when threads race.
     */
    public static SystemMsgDao getInstance() {
        if (mSystemMsgDaoInstance == null) {
            synchronized (SystemMsgDao.class) {
                if (mSystemMsgDaoInstance == null) {
                    mSystemMsgDaoInstance = new SystemMsgDao();
                }
            }
        }
        return mSystemMsgDaoInstance;
    }

    public boolean insertSingleMsg(String systemMsg, String userId) {
        // Malformed JSON throws here, before the try, and reaches the caller. A null parse result
        // fails inside the try and returns false.
        SystemMsg msg = gson.fromJson(systemMsg, new TypeToken<SystemMsg>() {
        }.getType());
        SQLiteDatabase db = MQDBHelper.getInstance(userId).getWritableDatabase(SECURITY_KEY);
        if (db.isOpen()) {
            try {
                db.execSQL("INSERT INTO system_message (msgType, seq, sender, recver, msg) VALUES(?,?,?,?,?)",
                        new Object[]{msg.msgType, msg.seq, msg.sender, msg.recver, msg.msg});
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, e.toString());
                return false;
            }
        } else return false;
        return true;
    }

    public boolean deleteMsg(String userId, String sender) {
        SQLiteDatabase db = MQDBHelper.getInstance(userId).getWritableDatabase(SECURITY_KEY);
        if (db.isOpen()) {
            try {
                // Deletes every message from that sender, not only one. A sender with no rows
                // still gives true.
                db.execSQL("DELETE FROM system_message  WHERE sender= ?", new Object[]{sender});
            } catch (Exception e) {
                Log.e(TAG, e.toString());
                return false;
            }
        } else return false;
        return true;
    }

    public ArrayList<SystemMsg> queryByLimit(String userId, int pageIndex, int pageSize) {
        ArrayList<SystemMsg> messages = new ArrayList<SystemMsg>();
        // Works out to pageIndex * pageSize, so pages count from 0: pageIndex 1 with pageSize 20
        // skips the 20 newest rows.
        int offset = (pageIndex + 1) * pageSize - pageSize;
        SQLiteDatabase db = MQDBHelper.getInstance(userId).getWritableDatabase(SECURITY_KEY);
        if (db.isOpen()) {
            Cursor cursor = null;
            try {
                cursor = db.rawQuery("SELECT * FROM system_message " +
                        " ORDER BY _id " +
                        " DESC LIMIT  ? OFFSET ? ", new String[]{String.valueOf(pageSize), String.valueOf(offset)});
                if (cursor.getCount() == 0) {
                    return messages;
                }
                while (cursor.moveToNext()) {
                    SystemMsg msg = new SystemMsg();
                    // Positions follow the table's column order after _id at 0. msgType is read as
                    // an int and seq as a long, so stored text in those columns would not come
                    // back unchanged.
                    msg.msgType = cursor.getInt(1);
                    msg.seq = cursor.getLong(2);
                    msg.sender = cursor.getString(3);
                    msg.recver = cursor.getString(4);
                    msg.msg = cursor.getString(5);
                    messages.add(msg);
                }
            } catch (Exception e) {
                // Rows read before the exception stay in the list, so the caller may get a partial
                // page.
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return messages;
    }
}
