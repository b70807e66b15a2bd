package com.dalretro.database;

import com.dalretro.MainApplication;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

/**
 * The car's data: daily stats, recorded sounds, drawn tracks and game records.
 */
public class StatStorage extends SQLiteOpenHelper {
    private static final String DB_NAME = "stat.db";
    private static final int VERSION = 1;
    /**
     * volatile together with the double check means no thread ever sees a half-built instance.
     */
    private static volatile StatStorage instance;

    public static StatStorage getInstance() {
        if (instance == null) {
            synchronized (StatStorage.class) {
                if (instance == null) {
                    instance = new StatStorage();
                }
            }
        }
        return instance;
    }

    private StatStorage() {
        // MainApplication.onCreate must have run first, since the application is the database's
        // context.
        super(MainApplication.getInstance(), DB_NAME, null, VERSION);
    }

    /**
     * Runs only when the file is new. An installed database changes only through onUpgrade, which
     * does nothing, so raising VERSION alone alters no table.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS stat_data (id INTEGER PRIMARY KEY AUTOINCREMENT, dayidx INTEGER,"
                + " playtime INTEGER, maxspeed INTEGER, avgspeed INTEGER, worktime INTEGER, runkm INTEGER)");
        // The id here is not autoincrement: the caller supplies it.
        db.execSQL("CREATE TABLE IF NOT EXISTS sound_rec (id INTEGER PRIMARY KEY, state INTEGER, ver INTEGER)");
        db.execSQL("CREATE TABLE IF NOT EXISTS draw_road (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT,"
                + " fname TEXT, image TEXT)");
        // Columns in the order StatStorageDao reads them with SELECT *.
        db.execSQL("CREATE TABLE IF NOT EXISTS game_data (id INTEGER PRIMARY KEY AUTOINCREMENT, stime TEXT,"
                + " deviceId INTEGER, round INTEGER, achievement INTEGER, address TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS off_game_data (id INTEGER PRIMARY KEY AUTOINCREMENT, stime TEXT,"
                + " deviceId INTEGER, round INTEGER, gameId INTEGER, achievement INTEGER, address TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS on_game_data (id INTEGER PRIMARY KEY AUTOINCREMENT, stime TEXT,"
                + " gameId INTEGER, achievement INTEGER, address TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
