/*
 * Persists and reads back daily play statistics, sound records, drawn-road entries and game
 * results in a SQLCipher-encrypted database reached through StatStorage. Every method opens the
 * database with the same key, checks that it is open, runs a query or statement, and returns a
 * neutral value on failure rather than throwing: false, null, or an empty or default object. The
 * save-or-update methods all work the same way: they first look for an existing row by a lookup
 * column, then insert or update. The class keeps no state between calls, so methods can be called
 * in any order.
 */
package com.dalretro.database.dao;

import android.content.ContentValues;
import android.util.Log;

import com.dalretro.dalrelia.road.DrawRoadCfg;
import com.dalretro.dalrelia.sound.SoundRec;
import com.dalretro.dalrelia.stat.DateStat;
import com.dalretro.database.StatStorage;
import com.dalretro.database.entity.GameEntity;
import com.dalretro.database.entity.OnOffGameEntity;
import com.dalretro.database.entity.Stat;
import com.dalretro.utils.Constants;
import com.dalretro.utils.PreferenceUtil;
import com.google.gson.Gson;

import java.util.ArrayList;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

/**
 * One instance serves the whole process. All SQL uses bound parameters, and each cursor opened by
 * a method is closed before that method returns.
 */
public class StatStorageDao {

    private static final String TAG = "StatStorageDao";
    // SQLCipher database key
    private static final String DB_PASSWORD = "YOUR_DB_PASSWORD";
    /**
     * volatile makes a fully built instance visible to other threads that pass the unsynchronized
     * null check in getInstance.
     */
    private static volatile StatStorageDao mStatStorageDaoInstance = null;
    Gson gson = null;

    private StatStorageDao() {
        gson = new Gson();
    }

    /**
     * Double-checked locking: the outer check skips the lock once the instance exists, and the
     * inner check stops two threads that both saw null from each creating an instance.
     */
    public static StatStorageDao getInstance() {
        if (mStatStorageDaoInstance == null) {
            synchronized (StatStorageDao.class) {
                if (mStatStorageDaoInstance == null) {
                    mStatStorageDaoInstance = new StatStorageDao();
                }
            }
        }
        return mStatStorageDaoInstance;
    }

    /**
     * Returns the largest dayidx in stat_data. It returns 0 when the database is closed or the
     * query throws.
     */
    public int getLastSyncedDate() {
        SQLiteDatabase db = StatStorage.getInstance().getWritableDatabase(DB_PASSWORD);
        Cursor cursor = null;
        if (db.isOpen()){
            try {
                cursor = db.rawQuery("SELECT MAX(dayidx) FROM stat_data", null);
                while (cursor.moveToNext()) {
                    // An aggregate query yields exactly one row, so the loop body runs once and
                    // returns from inside the try; the finally block still closes the cursor.
                    return cursor.getInt(0);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return 0;
    }

    /**
     * Upserts one day's statistics keyed by dayidx. It returns true once the insert or update
     * statement completes, and false if the database is closed or any step throws.
     */
    public boolean saveOrUpdateStat(int dayidx, int playtime, int maxspeed, int avgspeed, int worktime, int runkm){
        SQLiteDatabase db = StatStorage.getInstance().getWritableDatabase(DB_PASSWORD);
        Cursor cursor = null;
        if(db.isOpen()) {
            try {
                cursor = db.rawQuery("SELECT dayidx FROM stat_data WHERE dayidx=?", new String[]{String.valueOf(dayidx)});
                // moveToFirst returning false means no row has this dayidx, so a full insert
                // follows. Otherwise only the five measure columns are rewritten, and dayidx stays
                // as it is.
                if (!cursor.moveToFirst()) {
                    // The lookup cursor is closed before the write. The finally block closes it
                    // again, which also covers the case where the query succeeds but a later step
                    // throws.
                    cursor.close();
                    db.execSQL("INSERT INTO stat_data(dayidx, playtime, maxspeed, avgspeed, worktime, runkm) VALUES(?,?,?,?,?,?)",
                            new Integer[]{ dayidx, playtime, maxspeed, avgspeed, worktime, runkm });
                } else {
                    cursor.close();
                    ContentValues values = new ContentValues();
                    values.put("playtime", playtime);
                    values.put("maxspeed", maxspeed);
                    values.put("avgspeed", avgspeed);
                    values.put("worktime", worktime);
                    values.put("runkm", runkm);
                    // db.update returns how many rows matched dayidx, and that number is logged.
                    // If more than one row shared the day, all of them would be changed.
                    int count = db.update("stat_data", values, "dayidx=?", new String[]{String.valueOf(dayidx)});
                    Log.d(TAG, "updatecnt:" + count);
                }
                return true;
            } catch (Exception e) {
                Log.e(TAG, e.toString());
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return false;
    }

    /**
     * Returns every stat_data row whose dayidx is at or above fromtime, in ascending dayidx order.
     * For example, with fromtime 5 and rows for days 3, 5 and 8, it returns two Stat objects, for
     * days 5 and 8.
     */
    public Stat[] getStat(int fromtime) {
        SQLiteDatabase db = StatStorage.getInstance().getWritableDatabase(DB_PASSWORD);
        Cursor cursor = null;
        if (db.isOpen()){
            try {
                // The selected column order fixes the getInt indexes below: 0 is dayidx, 1 is
                // avgspeed, 2 is playtime, 3 is worktime, 4 is runkm and 5 is maxspeed.
                cursor = db.rawQuery("SELECT dayidx,avgspeed,playtime,worktime,runkm,maxspeed FROM stat_data WHERE dayidx>=? ORDER BY dayidx",
                        new String[]{ String.valueOf(fromtime) });
                int size = cursor.getCount();
                Log.d(TAG,"get store size:"+size);
                // The array is sized from getCount, so no rows gives an empty array, not null.
                // Null is returned only when the database is closed or an exception is caught.
                Stat[] stats = new Stat[size];
                // moveToNext drives both the loop test and the row index, so i runs from 0 to
                // getCount minus 1 and fills every array slot.
                for (int i = 0; cursor.moveToNext(); i++) {
                    stats[i] = new Stat();
                    stats[i].dayIdx = cursor.getInt(0);
                    stats[i].avgSpeed = cursor.getInt(1);
                    stats[i].playTime = cursor.getInt(2);
                    stats[i].workTime = cursor.getInt(3);
                    stats[i].runKm = cursor.getInt(4);
                    stats[i].maxSpeed = cursor.getInt(5);
                }
                return stats;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return null;
    }

    /**
     * Looks up the single stat row for one dayidx. It returns null both when no such row exists
     * and when the read fails, so callers cannot tell these two cases apart.
     */
    public DateStat getStatByDate(int dayidx) {
        SQLiteDatabase db = StatStorage.getInstance().getWritableDatabase(DB_PASSWORD);
        Cursor cursor = null;
        if (db.isOpen()){
            try {
                cursor = db.rawQuery("SELECT playtime, maxspeed, avgspeed, worktime, runkm FROM stat_data WHERE dayidx=?",
                        new String[]{ String.valueOf(dayidx) });
                // When several rows share the dayidx, only the first is read.
                if (cursor.getCount() != 0) {
                    cursor.moveToFirst();
                    DateStat s = new DateStat();
                    s.setPlayTime(cursor.getInt(0));
                    s.setMaxSpeed(cursor.getInt(1));
                    s.setAvgSpeed(cursor.getInt(2));
                    s.setWorkTime(cursor.getInt(3));
                    s.setRunKm(cursor.getInt(4));
                    // dayidx is not selected, so it is copied from the argument.
                    s.setDayIdx(dayidx);
                    return s;
                } else {
                    return null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return null;
    }

    /**
     * Returns all sound_rec rows as SoundRec objects, with the ver column stored in the version
     * field. It returns an empty array for an empty table and null on failure.
     */
    public SoundRec[] getAllSound() {
        SQLiteDatabase db = StatStorage.getInstance().getWritableDatabase(DB_PASSWORD);
        Cursor cursor = null;
        if (db.isOpen()){
            try {
                cursor = db.rawQuery("SELECT id,state,ver FROM sound_rec", new String[]{});
                SoundRec[] sr = new SoundRec[cursor.getCount()];
                for (int i = 0; cursor.moveToNext(); i++) {
                    sr[i] = new SoundRec();
                    sr[i].id = cursor.getInt(0);
                    sr[i].state = cursor.getInt(1);
                    sr[i].version = cursor.getInt(2);
                }
                return sr;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return null;
    }

    /**
     * Upserts a sound_rec row keyed by id, setting state and ver. It returns true once the write
     * completes.
     */
    public boolean saveOrUpdateSound(int id, int state, int ver) {
        SQLiteDatabase db = StatStorage.getInstance().getWritableDatabase(DB_PASSWORD);
        Cursor cursor = null;
        if (db.isOpen()){
            try {
                // Only whether a row exists matters here; the selected state value is never read.
                cursor = db.rawQuery("SELECT state FROM sound_rec WHERE id=?", new String[]{String.valueOf(id)});
                if (!cursor.moveToFirst()) {
                    cursor.close();
                    db.execSQL("INSERT INTO sound_rec(id, state, ver) VALUES(?,?,?)", new Integer[]{id, state,
                            ver});
                } else {
                    cursor.close();
                    db.execSQL("UPDATE sound_rec SET state=?, ver=? WHERE id=?", new Integer[]{state, ver, id});
                }
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return false;
    }

    /**
     * Lists every draw_road row with id, name and fname only. The image column is not loaded here,
     * so the image field of each result keeps its default; use getDrawRoad when the image is
     * needed.
     */
    public DrawRoadCfg[] getAllDrawRoad() {
        SQLiteDatabase db = StatStorage.getInstance().getWritableDatabase(DB_PASSWORD);
        Cursor cursor = null;
        if (db.isOpen()){
            try {
                cursor = db.rawQuery("SELECT id,name,fname FROM draw_road", new String[]{});
                DrawRoadCfg[] dr = new DrawRoadCfg[cursor.getCount()];
                for (int i = 0; cursor.moveToNext(); i++) {
                    dr[i] = new DrawRoadCfg();
                    dr[i].id = cursor.getInt(0);
                    dr[i].name = cursor.getString(1);
                    dr[i].fname = cursor.getString(2);
                }
                return dr;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return null;
    }

    /**
     * Inserts a new draw_road row from the name, fname and image of dr. id is not in the column
     * list, so dr.id is ignored and the new row's id is not returned to the caller.
     */
    public boolean addDrawRoad(DrawRoadCfg dr) {
        SQLiteDatabase db = StatStorage.getInstance().getWritableDatabase(DB_PASSWORD);
        if (db.isOpen()){
            try {
                db.execSQL("INSERT INTO draw_road(name,fname,image) VALUES(?,?,?)", new String[]{ dr.name, dr.fname, dr.image });
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Deletes by id and returns true even when no row matched, because execSQL gives no
     * affected-row count.
     */
    public boolean deleteDrawRoad(int id) {
        SQLiteDatabase db = StatStorage.getInstance().getWritableDatabase(DB_PASSWORD);
        if (db.isOpen()){
            try {
                db.execSQL("DELETE FROM draw_road WHERE id=?", new Integer[] { id });
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Loads one draw_road row, including its image. The returned object takes its id from the
     * argument, because id is not among the selected columns.
     */
    public DrawRoadCfg getDrawRoad(Integer id) {
        SQLiteDatabase db = StatStorage.getInstance().getWritableDatabase(DB_PASSWORD);
        Cursor cursor = null;
        if (db.isOpen()){
            try {
                cursor = db.rawQuery("SELECT name,fname,image FROM draw_road WHERE id=?", new String[]{ String.valueOf(id) });
                // An empty result returns null directly; the finally block still closes the cursor
                // on this path.
                if (cursor.getCount() != 0) {
                    cursor.moveToFirst();
                    DrawRoadCfg dr = new DrawRoadCfg();
                    dr.id = id;
                    dr.name = cursor.getString(0);
                    dr.fname = cursor.getString(1);
                    dr.image = cursor.getString(2);
                    return dr;
                } else {
                    return null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return null;
    }

    /**
     * Renames a draw_road row. fname and image are left unchanged, and the method reports true
     * even if no row has that id.
     */
    public boolean updateDrawRoad(int id, String name) {
        SQLiteDatabase db = StatStorage.getInstance().getWritableDatabase(DB_PASSWORD);
        if (db.isOpen()){
            try {
                db.execSQL("UPDATE draw_road SET name=? WHERE id=?", new String[] { name, String.valueOf(id) });
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }


    /**
     * Upserts a game_data row using round as the lookup key, so a second call with the same round
     * replaces the earlier deviceId, achievement, address and stime.
     */
    public boolean saveOrUpdateGameData(String stime, int deviceId,int round,int achievement,String address) {
        SQLiteDatabase db = StatStorage.getInstance().getWritableDatabase(DB_PASSWORD);
        Cursor cursor = null;
        if (db.isOpen()){
            try {
                cursor = db.rawQuery("SELECT stime FROM game_data WHERE round=?", new String[]{String.valueOf(round)});
                if (!cursor.moveToFirst()) {
                    cursor.close();
                    db.execSQL("INSERT INTO game_data(stime, deviceId, round ,achievement,address) VALUES(?,?,?,?,?)", new Object[]{stime, deviceId,
                            round, achievement, address});
                } else {
                    cursor.close();
                    // round appears in the SET list and in the WHERE clause with the same value,
                    // so the key column keeps its value.
                    db.execSQL("UPDATE game_data SET deviceId=?, round=?, achievement=? , address=? ,stime=? WHERE round=?", new Object[]{deviceId, round, achievement, address, stime, round});
                }
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return false;
    }

    /**
     * Upserts an off_game_data row keyed by gameId. The address written is not a parameter; it is
     * read from the preference stored under Constants.CURRENTADDRESS.
     */
    public boolean saveOrUpdateOfflineGameData(String stime, int gameId, int achievement, int deviceId,int round) {
        SQLiteDatabase db = StatStorage.getInstance().getWritableDatabase(DB_PASSWORD);
        Cursor cursor = null;
        // The preference is read before the database is opened, so the current address is taken
        // once per call and used for both the insert and the update.
        String currentAddress = PreferenceUtil.getInstance().getShareData(Constants.CURRENTADDRESS);
        if (db.isOpen()){
            try {
                cursor = db.rawQuery("SELECT stime FROM off_game_data WHERE gameId=?", new String[]{String.valueOf(gameId)});
                if (!cursor.moveToFirst()) {
                    cursor.close();
                    db.execSQL("INSERT INTO off_game_data(stime, gameId ,achievement,deviceId,round,address) VALUES(?,?,?,?,?,?)", new Object[]{stime, gameId, achievement,deviceId,round,currentAddress});
                } else {
                    cursor.close();
                    db.execSQL("UPDATE off_game_data SET stime=?, achievement=? ,deviceId=? ,round=? ,address=? WHERE gameId=?", new Object[]{stime,achievement,deviceId,round,currentAddress, gameId});
                }
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return false;
    }

    /**
     * Upserts an on_game_data row keyed by gameId, adding the current address from preferences in
     * both the insert and the update.
     */
    public boolean saveOrUpdateOnlineGameData(String stime, int gameId, int achievement ) {
        String currentAddress = PreferenceUtil.getInstance().getShareData(Constants.CURRENTADDRESS);
        SQLiteDatabase db = StatStorage.getInstance().getWritableDatabase(DB_PASSWORD);
        Cursor cursor = null;
        if (db.isOpen()){
            try {
                cursor = db.rawQuery("SELECT stime FROM on_game_data WHERE gameId=?", new String[]{String.valueOf(gameId)});
                if (!cursor.moveToFirst()) {
                    cursor.close();
                    db.execSQL("INSERT INTO on_game_data(stime, gameId ,achievement,address) VALUES(?,?,?,?)", new Object[]{ stime, gameId, achievement,currentAddress});
                } else {
                    cursor.close();
                    db.execSQL("UPDATE on_game_data SET stime=?, achievement=? ,address=? WHERE gameId=?", new Object[]{stime, achievement,currentAddress, gameId});
                }
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return false;
    }

    /**
     * Reads the off_game_data row for gameId. It returns a new OnOffGameEntity in every case, so a
     * missing row, a closed database or a failed query all give an entity with default field
     * values rather than null.
     */
    public OnOffGameEntity getOfflineGameData(int gameId ) {
        OnOffGameEntity gameEntity = new OnOffGameEntity();
        SQLiteDatabase db = StatStorage.getInstance().getWritableDatabase(DB_PASSWORD);
        Cursor cursor = null;
        if (db.isOpen()){
            try {
                // SELECT * ties the column indexes below to the table's column order. Index 0 is
                // skipped, and indexes 1 to 5 are read as stime, deviceId, round, gameId and
                // achievement.
                cursor = db.rawQuery("SELECT * FROM off_game_data WHERE gameId=?", new String[]{String.valueOf(gameId)});
                // If several rows matched, each overwrites the same entity, so the last row read
                // is the one returned.
                while (cursor.moveToNext()) {
                    gameEntity.stime = cursor.getString(1);
                    gameEntity.deviceId = cursor.getInt(2);
                    gameEntity.round = cursor.getInt(3);
                    gameEntity.gameId = cursor.getInt(4);
                    gameEntity.achievement = cursor.getInt(5);
                }
                return gameEntity;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return gameEntity;
    }

    /**
     * Reads the on_game_data row for gameId the same way. Only stime, gameId and achievement are
     * filled, from positions 1 to 3 of SELECT *.
     */
    public OnOffGameEntity getOnlineGameData(int gameId ) {
        OnOffGameEntity gameEntity = new OnOffGameEntity();
        SQLiteDatabase db = StatStorage.getInstance().getWritableDatabase(DB_PASSWORD);
        Cursor cursor = null;
        if (db.isOpen()){
            try {
                cursor = db.rawQuery("SELECT * FROM on_game_data WHERE gameId=?", new String[]{String.valueOf(gameId)});
                while (cursor.moveToNext()) {
                    gameEntity.stime = cursor.getString(1);
                    gameEntity.gameId = cursor.getInt(2);
                    gameEntity.achievement = cursor.getInt(3);
                }
                return gameEntity;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return gameEntity;
    }

    /**
     * Builds one page from two tables by running the same LIMIT and OFFSET on on_game_data and
     * then on off_game_data, and appending the results. A page can therefore hold up to twice
     * pageSize entries, with online entries first, and each group sorted by stime on its own.
     */
    public ArrayList<OnOffGameEntity> getAllGameData(int page,int pageSize) {
        // Simplifies to page times pageSize, so page is zero-based. For example, page 2 with
        // pageSize 10 gives start 20, and each table skips its first 20 rows.
        int start = (page+1)*pageSize - pageSize;
        ArrayList<OnOffGameEntity> gameEntities = new ArrayList<>();
        SQLiteDatabase db = StatStorage.getInstance().getWritableDatabase(DB_PASSWORD);
        Cursor cursor = null;
        if (db.isOpen()){
            try {

                cursor = db.rawQuery("SELECT * FROM on_game_data ORDER BY stime LIMIT  ? OFFSET ?", new String[]{String.valueOf(pageSize),String.valueOf(start)});
                if (cursor.getCount() >0) {
                    while (cursor.moveToNext()) {
                        OnOffGameEntity entity = new OnOffGameEntity();
                        entity.stime = cursor.getString(1);
                        entity.gameId = cursor.getInt(2);
                        entity.achievement = cursor.getInt(3);
                        gameEntities.add(entity);
                    }
                }
                // The first cursor is closed before the variable is reassigned. Without this, only
                // the second cursor would be closed in finally.
                cursor.close();

                cursor = db.rawQuery("SELECT * FROM off_game_data ORDER BY stime LIMIT  ? OFFSET ?", new String[]{String.valueOf(pageSize),String.valueOf(start)});
                // When the offline table has nothing at this offset, the online entries collected
                // so far are returned on their own.
                if (cursor.getCount() ==0) {
                    return gameEntities;
                }
                while (cursor.moveToNext()) {
                    OnOffGameEntity entity = new OnOffGameEntity();
                    entity.stime = cursor.getString(1);
                    // Offline rows fill deviceId and round too; online rows leave those fields at
                    // their defaults, so mixed entries in the list differ in which fields are set.
                    entity.deviceId = cursor.getInt(2);
                    entity.round = cursor.getInt(3);
                    entity.gameId = cursor.getInt(4);
                    entity.achievement = cursor.getInt(5);
                    gameEntities.add(entity);
                }
                return gameEntities;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

        }
        return gameEntities;
    }



    /**
     * Like saveOrUpdateOnlineGameData, but it never writes address. An update keeps the row's
     * existing address, and an insert leaves that column out.
     */
    public boolean saveOrUpdateOnGameData(String stime, int gameId, int achievement) {
        SQLiteDatabase db = StatStorage.getInstance().getWritableDatabase(DB_PASSWORD);
        Cursor cursor = null;
        if (db.isOpen()){
            try {
                cursor = db.rawQuery("SELECT stime FROM on_game_data WHERE gameId=?", new String[]{String.valueOf(gameId)});
                if (!cursor.moveToFirst()) {
                    cursor.close();
                    db.execSQL("INSERT INTO on_game_data(stime, gameId ,achievement) VALUES(?,?,?)", new Object[]{stime, gameId, achievement});
                } else {
                    cursor.close();
                    db.execSQL("UPDATE on_game_data SET  stime=?, achievement=?  WHERE gameId=?", new Object[]{stime, achievement, gameId});
                }
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return false;
    }

    /**
     * Returns one zero-based page of game_data rows ordered by stime, using the same offset
     * arithmetic as getAllGameData. It returns an empty list when nothing is at that offset or the
     * read fails.
     */
    public ArrayList<GameEntity> getGameData(int page,int pageSize) {
        int start = (page+1)*pageSize - pageSize;
        ArrayList<GameEntity> gameEntities = new ArrayList<>();
        SQLiteDatabase db = StatStorage.getInstance().getWritableDatabase(DB_PASSWORD);
        Cursor cursor = null;
        if (db.isOpen()){
            try {

                cursor = db.rawQuery("SELECT * FROM game_data ORDER BY stime LIMIT  ? OFFSET ?", new String[]{String.valueOf(pageSize),String.valueOf(start)});
                if (cursor.getCount() ==0) {
                    return gameEntities;
                }
                while (cursor.moveToNext()) {
                    GameEntity entity = new GameEntity();
                    // Positions 1 to 5 of SELECT * are read as stime, deviceId, round, achievement
                    // and address; index 0 is not read, so the entity gets no id.
                    entity.stime = cursor.getString(1);
                    entity.deviceId = cursor.getInt(2);
                    entity.round = cursor.getInt(3);
                    entity.achievement = cursor.getInt(4);
                    entity.address = cursor.getString(5);

                    gameEntities.add(entity);
                }
                return gameEntities;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

        }
        return gameEntities;
    }
}
