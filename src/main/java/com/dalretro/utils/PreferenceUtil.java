package com.dalretro.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.dalretro.MainApplication;

public class PreferenceUtil {
    private static final String FILE_NAME = "share_data";
    private static PreferenceUtil instance;
    private SharedPreferences preferences;

    /**
     * MainApplication.onCreate must have run first.
     */
    private PreferenceUtil() {
        preferences = MainApplication.getInstance().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public static PreferenceUtil getInstance() {
        if (instance == null) {
            instance = new PreferenceUtil();
        }
        return instance;
    }

    public String getShareData(String key) {
        // An absent key reads as the empty string.
        return getShareData(key, "");
    }

    public String getShareData(String key, String defValue) {
        return preferences.getString(key, defValue);
    }

    public void putShareData(String key, String value) {
        // commit writes before returning, so the value survives even if the process ends straight
        // after.
        preferences.edit().putString(key, value).commit();
    }

    public boolean getBooleanShareData(String key) {
        return getBooleanShareData(key, false);
    }

    public boolean getBooleanShareData(String key, boolean defValue) {
        return preferences.getBoolean(key, defValue);
    }

    public void putBooleanShareData(String key, boolean value) {
        preferences.edit().putBoolean(key, value).commit();
    }
}
