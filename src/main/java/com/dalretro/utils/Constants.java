package com.dalretro.utils;

import java.util.Locale;

public class Constants {
    // Preference keys
    public static final String USERID = "userId";
    public static final String TOKEN = "token";
    public static final String CURRENTADDRESS = "currentAddress";

    // DownloadService intent extras
    public static final String APK_DOWNLOAD_URL = "apkDownloadUrl";
    public static final String APK_MD5 = "apkMd5";
    public static final String APK_FILESIZE = "apkFileSize";

    /**
     * The app server's base URLs; Api's paths are relative to them. Settings: a run may point them
     * at another server.
     */
    public static String HOST = "http://app.example:3001/";
    public static String ENGLISHHOST = "http://app.example:3001/";

    /**
     * The lower-case language code of the default locale, for example "en" or "zh".
     */
    public static String getLanguages() {
        return Locale.getDefault().getLanguage();
    }
}
