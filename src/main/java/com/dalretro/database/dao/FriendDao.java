/*
 * Keeps a per-user table of friends in a SQLCipher database, which each method opens again through
 * MQDBHelper for the given user id with the shared DB_PWD. A single lazily built instance owns a
 * Gson that turns incoming JSON into FriendEntity lists. In refreshFriendFromNetWork the same Gson
 * turns a server reply back into JSON for insertFriend. Writes add friends whose uid is not yet
 * stored and remove friends by uid. Reads page through the table newest first or test one uid.
 * Errors are logged or printed and come back as false or an empty list, never thrown.
 */
package com.dalretro.database.dao;

import android.util.Log;

import com.dalretro.MainActivity;
import com.dalretro.bean.FriendDaoBean;
import com.dalretro.database.MQDBHelper;
import com.dalretro.database.entity.FriendEntity;
import com.dalretro.network.RetrofitHelper;
import com.dalretro.network.common.DefaultObserver;
import com.dalretro.network.common.ProgressUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.lang.reflect.Type;
import java.util.ArrayList;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

public class FriendDao {

    /**
     * volatile, so a thread that reads a non-null reference in getInstance also sees the Gson the
     * constructor assigned.
     */
    private static volatile FriendDao mFriendDaoInstance;

    private static String TAG = "FriendDao"; // 获取当前日志的标记

    Gson gson = null;

    private FriendDao() {
        gson = new Gson();
    }

    /**
     * Double-checked locking: the outer test skips the lock once the instance exists, and the
     * inner test stops two threads that both saw null from each building one.
     */
    public static FriendDao getInstance() {
        if (mFriendDaoInstance == null) {
            synchronized (FriendDao.class) {
                if (mFriendDaoInstance == null) {
                    mFriendDaoInstance = new FriendDao();
                }
            }
        }
        return mFriendDaoInstance;
    }


    /**
     * 将friend信息插入数据库
     * @param friendStr list转换为Json字符串
     * @return true 插入成功
     **/
    public boolean insertFriend(String friendStr, String uid){
        // The anonymous TypeToken subclass keeps the generic element type at runtime, so Gson
        // builds FriendEntity objects rather than maps.
        Type type = new TypeToken<ArrayList<FriendEntity>>(){}.getType();
        ArrayList<FriendEntity> friendEntities = gson.fromJson(friendStr,type);//把Json字符串转换为对象
        // 获取数据库的helper对象，调用getWritableDatabase 开启数据库连接
        SQLiteDatabase db = MQDBHelper.getInstance(uid).getWritableDatabase(MQDBHelper.DB_PWD);

        //数据库连接成功
        if (db.isOpen()){
            Cursor cursor = null;
            try{
                // Null JSON makes Gson return a null list, and iterating it throws inside the try,
                // so the method logs and returns false. No transaction wraps the loop, so friends
                // inserted before a failing row stay stored.
                for (FriendEntity obj:friendEntities) {
                    // 插入朋友
                    cursor = db.rawQuery("SELECT * FROM friends WHERE uid=?",new String[]{""+obj.uid});
                    // A uid that is already present is skipped rather than updated, and it still
                    // counts toward a true result.
                    if (cursor.moveToFirst()){
                        cursor.close();
                    }else {
                        cursor.close();
                        db.execSQL("INSERT INTO friends (uid, name, nickname) VALUES(?,?,?)", new Object[]{obj.uid, obj.name, obj.nickname});
                    }
                }
                return true;
            }
            catch (Exception e){
                Log.e(TAG,e.toString());
            }
            finally {
                if (cursor!=null ){
                    cursor.close();
                }
            }
        }
        return false;
    }

    public boolean deleteFriend(String userId, String uid){
        boolean result = false;
        SQLiteDatabase db = MQDBHelper.getInstance(userId).getWritableDatabase(MQDBHelper.DB_PWD);
        //数据库连接成功
        if (db.isOpen()){
            try{
                db.execSQL("DELETE FROM friends WHERE uid=?",new Object[]{uid});
                result = true;
            }catch (Exception e){
                e.printStackTrace();
                Log.e(TAG,e.toString());
            }
        }
        return result;
    }

    public ArrayList<FriendEntity> queryFriend( String userId, int page,int count ){
        ArrayList<FriendEntity> entities = new ArrayList<>();
        // This equals page*count, so pages count from zero: page 2 with count 20 gives 60-20 = 40
        // rows skipped, and page 0 starts at the first row.
        int start = (page+1)*count-count;
        SQLiteDatabase db = MQDBHelper.getInstance(userId).getWritableDatabase(MQDBHelper.DB_PWD);
        // 数据库连接成功
        if (db.isOpen()){
            Cursor cursor = null;
            try {
                // ORDER BY _id DESC puts the most recently inserted friends first.
                cursor = db.rawQuery("SELECT * FROM friends " + " ORDER BY _id DESC " + " LIMIT  ? OFFSET ?",new String[]{String.valueOf(count),String.valueOf(start)});
                if(cursor.getCount() == 0){
                    return entities;
                }
                FriendEntity entity;
                while (cursor.moveToNext()){
                    entity = new FriendEntity();
                    // Values are read by position from SELECT *, so uid, name and nickname must
                    // stay the table's second to fourth columns. Column 0 is not read.
                    entity.uid = cursor.getLong(1);
                    entity.name = cursor.getString(2);
                    entity.nickname = cursor.getString(3);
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

    public boolean queryFriendSingle(String userId, String uid){
        boolean result = false;
        SQLiteDatabase db = MQDBHelper.getInstance(userId).getWritableDatabase(MQDBHelper.DB_PWD);
        // 数据库连接成功
        if (db.isOpen()){
            Cursor cursor = null;
            try {
                cursor = db.rawQuery("SELECT * FROM friends " + " WHERE uid=?",new String[]{String.valueOf(uid)});
                // Any matching row makes the result true. The early return still runs the finally
                // block, which closes the cursor.
                int count = cursor.getCount();
                if(count == 0){
                    return false;
                }
                result = true;
            }catch (Exception e){
                e.printStackTrace();
            }finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return result;
    }


    //从网络更新
    public void refreshFriendFromNetWork(String token, final String userId){
        // The request runs on the io scheduler behind a progress bar tied to
        // MainActivity.activity, and results arrive on the main thread, so insertFriend also runs
        // there.
        RetrofitHelper.getApi().getFriends(1000,0)
                .subscribeOn(Schedulers.io())
                .compose(ProgressUtils.applyProgressBar(MainActivity.activity))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DefaultObserver<FriendDaoBean>() {
                    @Override
                    public void onSuccess(FriendDaoBean friendDaoBean) {
                        // The friend list is serialized because insertFriend takes a JSON string,
                        // which it parses back into FriendEntity objects before inserting.
                        insertFriend(gson.toJson(friendDaoBean.getFriends()),userId);
                    }
                });
    }

}
