/*
 * A bridge object whose debug method lets page JavaScript write messages to logcat under the tag
 * "WebApp".
 */
package com.dalretro.webapp;

import android.util.Log;
import android.webkit.JavascriptInterface;

/**
 * WebApp调试默认设置对象
 */
public class WebAppDebuger {
    final static private String TAG = "WebApp";

    @JavascriptInterface
    public void debug(String msg) {
        Log.d(TAG,msg);
    }
}
