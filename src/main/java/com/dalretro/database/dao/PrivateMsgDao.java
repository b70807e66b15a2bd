/*
 * Stores one-to-one chat messages in the private table of a per-user SQLCipher database, which
 * each call opens through MQDBHelper with DB_PWD. Each message is parsed from JSON and inserted
 * only if no row shares its seq and timestamp. The sender's own messages can later have their
 * state changed by seq. A conversation can be cleared by roomId or read back a page at a time,
 * newest first. The single lazily created instance keeps one Gson for parsing, and errors surface
 * only as log output, false or an empty list.
 */
package com.dalretro.database.dao;

import android.util.Log;

import com.dalretro.database.MQDBHelper;
import com.dalretro.database.entity.PrivateEntity;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

public class PrivateMsgDao {

    /**
     * volatile, so a thread that sees the instance set also sees its Gson field initialized.
     */
    private static volatile PrivateMsgDao mPrivateMsgDaoInstance;

    private static String TAG = "PrivateMsgDao"; // 获取当前日志的标记

    Gson gson = null;

    private PrivateMsgDao() {
        gson = new Gson();
    }

    /**
     * The lock is taken only while the instance is still null. The second null test inside it
     * keeps concurrent first callers from creating two instances.
     */
    public static PrivateMsgDao getInstance() {
        if (mPrivateMsgDaoInstance == null) {
            synchronized (PrivateMsgDao.class) {
                if (mPrivateMsgDaoInstance == null) {
                    mPrivateMsgDaoInstance = new PrivateMsgDao();
                }
            }
        }
        return mPrivateMsgDaoInstance;
    }


    /**
     * 插入消息
     * */
    public boolean insertSingleMsg( String json, String userId){
        Type type = new TypeToken<PrivateEntity>(){}.getType();
        // If json is null Gson returns null, the obj.seq access below throws within the try, and
        // the call ends with false.
        PrivateEntity obj = gson.fromJson(json,type);//把Json字符串转换为对象
        // 获取数据库的helper对象，调用getWritableDatabase 开启数据库连接
        SQLiteDatabase db = MQDBHelper.getInstance(userId).getWritableDatabase(MQDBHelper.DB_PWD);
        //数据库连接成功
        if (db.isOpen()){
            Cursor cursor=null;
            try{
                // 查询是否已经存在了
                cursor = db.rawQuery("SELECT * FROM private WHERE seq=? AND timestamp=?",new String[]{""+obj.seq, "" + obj.timestamp});
                if (cursor.moveToFirst()){
                    return true;
                }else {
                    // The twelve values bind to the named columns in the order listed, independent
                    // of the table's column positions.
                    db.execSQL("INSERT INTO private (seq, contentType, fromId, fromName, headUrl,isread,roomName,text,roomId,isFromMe,timestamp,state) VALUES(?,?,?,?,?,?,?,?,?,?,?,?)", new Object[]{obj.seq,
                            obj.contentType, obj.fromId, obj.fromName, obj.headUrl, obj.isread, obj.roomName, obj.text, obj.roomId, obj.isFromMe, obj.timestamp, obj.state});
                    return true;
                }
            }
            catch (Exception e){
                Log.e(TAG,e.toString());
            }
            finally {
                if (cursor != null){
                    cursor.close();
                }
            }
        }
        return false;
    }


    // 更新自己发出的消息的发送状态
    public boolean updateMessageState(long seq, String state, String userId){

        // 获取数据库的helper对象，调用getWritableDatabase 开启数据库连接
        SQLiteDatabase db = MQDBHelper.getInstance(userId).getWritableDatabase(MQDBHelper.DB_PWD);
        //数据库连接成功
        if (db.isOpen()){
            Cursor cursor=null;
            try{
                // 查询是否已经存在了
                cursor = db.rawQuery("SELECT * FROM private WHERE seq=? AND isFromMe=? ",new String[]{""+ seq, "true"});
                if (cursor.moveToFirst()){
                    db.execSQL("UPDATE private SET state=? WHERE seq=? AND isFromMe=?", new Object[]{state, seq, "true"});
                }
                return true;
            }
            catch (Exception e){
                Log.e(TAG,e.toString());
            }
            finally {
                if (cursor != null){
                    cursor.close();
                }
            }
        }
        return false;
    }

    //清空一个私聊会话的消息
    public boolean deleteAllMsg(String userId, String roomId){
        boolean result = false;
        SQLiteDatabase db = MQDBHelper.getInstance(userId).getWritableDatabase(MQDBHelper.DB_PWD);
        //数据库连接成功
        if (db.isOpen()){
            try{
                // No row count is checked, so clearing an empty conversation also returns true.
                db.execSQL("DELETE FROM private WHERE roomId=?",new Object[]{roomId});
                result = true;
            }catch (Exception e){
                Log.e(TAG,e.toString());
            }
        }
        return result;
    }

    public ArrayList<PrivateEntity> queryByLimit(String userId, String roomId,  int page, int count) {
        ArrayList<PrivateEntity> entities = new ArrayList<>();
        // Same as page*count: page 0 gives offset 0, and page 1 with count 30 gives 60-30 = 30.
        int start = (page + 1) * count - count;
        // 获取数据库的helper对象，调用getWritableDatabase 开启数据库连接
        SQLiteDatabase db = MQDBHelper.getInstance(userId).getWritableDatabase(MQDBHelper.DB_PWD);
        // 数据库连接成功
         if (db.isOpen()) {
            Cursor cursor = null;
            try {
                // Sorting by _id descending makes page 0 the most recently inserted messages of
                // the conversation.
                cursor = db.rawQuery("SELECT * FROM private WHERE roomId=?" + " ORDER BY _id DESC" + " LIMIT  ? OFFSET ?",new String[]{String.valueOf(roomId),String.valueOf(count),String.valueOf(start)});
                if(cursor.getCount() == 0){
                    return entities;
                }
                PrivateEntity entity;
                while (cursor.moveToNext()) {
                    entity = new PrivateEntity();
                    // Each field is taken by column index 1 to 12, so this mapping breaks if the
                    // private table's column order changes. The first column is skipped.
                    entity.fromName = cursor.getString(1);
                    entity.fromId = cursor.getString(2);
                    entity.seq = cursor.getLong(3);
                    entity.roomId = cursor.getString(4);
                    entity.roomName = cursor.getString(5);
                    entity.text = cursor.getString(6);
                    entity.headUrl = cursor.getString(7);
                    entity.contentType = cursor.getString(8);
                    entity.isread = cursor.getString(9);
                    entity.isFromMe = cursor.getString(10);
                    entity.timestamp = cursor.getLong(11);
                    entity.state = cursor.getString(12);
                    entities.add(entity);
                }
            }catch (Exception e){
                e.printStackTrace();
            }finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return entities;
    }


}
