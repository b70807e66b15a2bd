/*
 * Keeps the list of chat rooms in the room_list table of the encrypted database that MQDBHelper
 * returns for a user id. Callers pass each room as a JSON string, which Gson turns into a
 * RoomListEntity before it is written. Rooms can be appended, upserted by room id, deleted by room
 * id, or all read back in one pass. One instance is built under a double-checked lock and shares
 * one Gson. Database errors are logged and become false or an empty or partial list.
 */
package com.dalretro.database.dao;

import android.util.Log;

import com.dalretro.database.MQDBHelper;
import com.dalretro.database.entity.RoomListEntity;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

public class RoomListDao {
    private volatile static RoomListDao mRoomListDaoInstance;
    Gson gson = null;
    private static String TAG = "RoomListDao";
    private static final String SECURITY_KEY = MQDBHelper.DB_PWD;
    private RoomListDao(){
        gson = new Gson();
    }
    /**
     * Double-checked locking: the second null check inside the lock stops two threads that both
     * passed the first check from each building an instance. The volatile field makes sure other
     * threads see a fully built one.
     */
    public static RoomListDao getInstance(){
        if(mRoomListDaoInstance == null){
            synchronized (RoomListDao.class){
                if(mRoomListDaoInstance == null){
                    mRoomListDaoInstance = new RoomListDao();
                }
            }
        }
        return mRoomListDaoInstance;
    }

    public boolean insertSingleMsg(String roomListEntityStr, String userId){
        RoomListEntity roomListEntity = gson.fromJson(roomListEntityStr,new TypeToken<RoomListEntity>(){}.getType());
        SQLiteDatabase db = MQDBHelper.getInstance(userId).getWritableDatabase(SECURITY_KEY);
        if(db.isOpen()){
            try {
                // The entity field imgurl is written to the headUrl column. This plain insert does
                // not look for an existing roomId, so repeated calls can store the same room more
                // than once.
                db.execSQL("INSERT INTO room_list (lastMsgTime, roomId, roomName, isprivate, admin,adminUid,text,headUrl,isNewMessage,battleId,state) VALUES(?,?,?,?,?,?,?,?,?,?,?)",
                        new Object[]{roomListEntity.lastMsgTime,roomListEntity.roomId,roomListEntity.roomName,roomListEntity.isprivate,roomListEntity.admin,roomListEntity.adminUid,roomListEntity.text,roomListEntity.imgurl,roomListEntity.isNewMessage,roomListEntity.battleId,roomListEntity.state});
            } catch (Exception e){
                e.printStackTrace();
                Log.e(TAG,e.toString());
                return false;
            }
        } else return false;
        return true;
    }

    public boolean deleteChat(String userId, String roomId){
        SQLiteDatabase db = MQDBHelper.getInstance(userId).getWritableDatabase(SECURITY_KEY);
        if(db.isOpen()){
            try {
                // Removes every row with that roomId. Matching no rows is still reported as true.
                db.execSQL("DELETE FROM room_list WHERE roomId=?", new Object[]{roomId});
            } catch (Exception e){
                e.printStackTrace();
                Log.e(TAG,e.toString());
                return false;
            }
        } else return false;
        return true;
    }

    public ArrayList<RoomListEntity> queryAll(String userId){
        ArrayList<RoomListEntity> roomListEntities = new ArrayList<RoomListEntity>();
        SQLiteDatabase db = MQDBHelper.getInstance(userId).getWritableDatabase(SECURITY_KEY);
        if(db.isOpen()){
            Cursor cursor = null;
            try {
                // Rows come back in whatever order the table returns them, because no ORDER BY is
                // given.
                cursor = db.rawQuery("SELECT * FROM room_list", new String[]{});
                if(cursor.getCount()==0){
                    return roomListEntities;
                }
                while (cursor.moveToNext()){
                    RoomListEntity roomListEntity = new RoomListEntity();
                    //下标为0的是db中的_id
                    roomListEntity.lastMsgTime = cursor.getLong(1);
                    roomListEntity.roomId = cursor.getString(2);
                    roomListEntity.roomName = cursor.getString(3);
                    roomListEntity.isprivate = cursor.getString(4);
                    roomListEntity.admin = cursor.getString(5);
                    roomListEntity.adminUid = cursor.getString(6);
                    roomListEntity.text = cursor.getString(8);
                    // Reads headUrl back into imgurl, which reverses the mapping used on insert.
                    roomListEntity.imgurl = cursor.getString(9);
                    roomListEntity.isNewMessage = cursor.getString(10);
                    roomListEntity.battleId = cursor.getString(11);
                    roomListEntity.state = cursor.getString(12);
                    roomListEntities.add(roomListEntity);
                }

            } catch (Exception e){
                e.printStackTrace();
            } finally {
                if(cursor != null){
                    cursor.close();
                }
            }
        }
        return roomListEntities;
    }

    public boolean updateOrInsertRoom(String userId, String roomId, String roomListEntityStr){
        // Parsing is outside the try, so malformed JSON throws to the caller instead of returning
        // false.
        RoomListEntity roomListEntity = gson.fromJson(roomListEntityStr,new TypeToken<RoomListEntity>(){}.getType());
        SQLiteDatabase db = MQDBHelper.getInstance(userId).getWritableDatabase(SECURITY_KEY);
        if(db.isOpen()){
            Cursor cursor = null;
            try {
                // The existence check uses the roomId argument, but the UPDATE matches on the
                // parsed entity's roomId. The two must agree for the update to reach the row that
                // was found.
                cursor = db.rawQuery("SELECT * FROM room_list WHERE roomId=?", new String[]{roomId});
                if(cursor.moveToFirst()){
                    // Closes the lookup cursor before writing. The finally block closes it again,
                    // which covers the case where rawQuery or moveToFirst throws.
                    cursor.close();
                    // Neither branch writes battleId or state. An update keeps the stored values,
                    // and an insert leaves them to whatever the table gives by default.
                    db.execSQL("UPDATE room_list SET lastMsgTime=?, roomId=?, roomName=? , isprivate=?  , admin=? , adminUid=? , text=? , headUrl=? , isNewMessage=?" +
                                    "WHERE roomId=?",
                            new Object[]{roomListEntity.lastMsgTime,roomListEntity.roomId,roomListEntity.roomName,roomListEntity.isprivate,roomListEntity.admin,roomListEntity.adminUid,roomListEntity.text,roomListEntity.imgurl,roomListEntity.isNewMessage,roomListEntity.roomId});

                } else {
                    cursor.close();
                    db.execSQL("INSERT INTO room_list (lastMsgTime, roomId, roomName, isprivate, admin,adminUid,text,headUrl,isNewMessage) VALUES(?,?,?,?,?,?,?,?,?)",
                            new Object[]{roomListEntity.lastMsgTime,roomListEntity.roomId,roomListEntity.roomName,roomListEntity.isprivate,roomListEntity.admin,roomListEntity.adminUid,roomListEntity.text,roomListEntity.imgurl,roomListEntity.isNewMessage});

                }
            } catch (Exception e){
                e.printStackTrace();
                return false;
            } finally {
                if(cursor != null){
                    cursor.close();
                }
            }
        } else return false;
        return true;
    }

}
