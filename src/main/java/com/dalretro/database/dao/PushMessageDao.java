/*
 * Stores, pages and clears push notifications in the push_message table of the encrypted database
 * that MQDBHelper returns for a user id. Every method opens that database with the shared key, and
 * one lazily created instance holds the single Gson used for parsing. insertSingleMsg turns a JSON
 * string into a row and then tells the React side a message arrived. queryByLimit reads rows back
 * newest first, and deleteAllMsg empties the table. Database errors are logged and become false or
 * a short list instead of being thrown.
 */
package com.dalretro.database.dao;

import android.util.Log;

import com.dalretro.database.MQDBHelper;
import com.dalretro.database.entity.PushMessageEntity;
import com.dalretro.reactModule.BlueToothModule;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

public class PushMessageDao {
    private volatile static PushMessageDao mPushMessageDaoInstance;
    Gson gson = null;
    private static String TAG = "PushMessageDao";
    /**
     * Key passed to every getWritableDatabase call, taken from MQDBHelper so these methods open
     * the database with the helper's own password.
     */
    private static final String SECURITY_KEY = MQDBHelper.DB_PWD;
    private PushMessageDao(){
        gson = new Gson();
    }
    public static PushMessageDao getInstance(){
        if(mPushMessageDaoInstance == null){
            mPushMessageDaoInstance = new PushMessageDao();
        }
        return mPushMessageDaoInstance;
    }

    public boolean insertSingleMsg(String pushMessage, String userId){
        // Parsing happens before the try, so malformed JSON throws to the caller. A null result,
        // as Gson gives for empty input, fails on the field reads inside the try and returns
        // false.
        PushMessageEntity message = gson.fromJson(pushMessage,new TypeToken<PushMessageEntity>(){}.getType());
        SQLiteDatabase db = MQDBHelper.getInstance(userId).getWritableDatabase(SECURITY_KEY);
        if(db.isOpen()){
            try {
                db.execSQL("INSERT INTO push_message (photo,content,msgType,seq,title,url) VALUES(?,?,?,?,?,?)",new Object[]{message.photo,message.content,message.msgType,message.seq,message.title,message.url});
                // Runs only after the insert succeeded, so listeners see the event only when a row
                // exists. Without a set-up React context there is no one to tell, and the stored
                // row still counts as success.
                if(BlueToothModule.mReactContext != null && BlueToothModule.mReactContext.hasActiveCatalystInstance())
                    BlueToothModule.mReactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("NEW_PUSH",true);
            } catch (Exception e){
                e.printStackTrace();
                Log.e(TAG,e.toString());
                return false;
            }
        } else return false;
        return true;
    }

    public boolean deleteAllMsg(String userId){
        SQLiteDatabase db = MQDBHelper.getInstance(userId).getWritableDatabase(SECURITY_KEY);
        if(db.isOpen()){
            try {
                db.execSQL("DELETE FROM push_message", new Object[0]);

            } catch (Exception e){
                Log.e(TAG,e.toString());
                return false;
            }
        } else return false;
        return true;
    }

    public ArrayList<PushMessageEntity> queryByLimit(String userId, int pageIndex, int pageSize){
        ArrayList<PushMessageEntity> messages = new ArrayList<PushMessageEntity>();
        // Same as pageIndex * pageSize, so pageIndex counts from 0: pageIndex 2 with pageSize 10
        // gives offset 20, which is rows 21 to 30 in newest-first order.
        int offset = (pageIndex + 1) * pageSize - pageSize;
        SQLiteDatabase db = MQDBHelper.getInstance(userId).getWritableDatabase(SECURITY_KEY);
        if(db.isOpen()){
            Cursor cursor = null;
            try {
                cursor = db.rawQuery("SELECT * FROM push_message ORDER BY _id DESC LIMIT  ? OFFSET ?", new String[]{String.valueOf(pageSize),String.valueOf(offset)});
                // The early return still runs the finally block, so the cursor is closed here too.
                if(cursor.getCount()==0){
                    return messages;
                }
                while (cursor.moveToNext()){
                    PushMessageEntity message = new PushMessageEntity();
                    // Relies on SELECT * column order: position 0 (_id) is skipped and 1 to 6 must
                    // match the insert's column order, so adding or reordering table columns
                    // shifts these reads.
                    message.photo = cursor.getString(1);
                    message.content = cursor.getString(2);
                    message.msgType = cursor.getInt(3);
                    message.seq = cursor.getString(4);
                    message.title = cursor.getString(5);
                    message.url = cursor.getString(6);

                    messages.add(message);
                }
                Log.e(TAG, gson.toJson(messages));
            } catch (Exception e){
                // An exception partway through keeps the rows already added, so the caller may get
                // a partial page with no error sign.
                e.printStackTrace();
            } finally {
                if(cursor != null){
                    cursor.close();
                }
            }
        }
        return messages;
    }

}
