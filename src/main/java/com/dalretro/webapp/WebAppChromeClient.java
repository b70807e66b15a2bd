/*
 * A chrome client that turns JavaScript alert() calls into error log lines instead of dialogs and
 * ignores load progress.
 */
package com.dalretro.webapp;

import android.util.Log;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public class WebAppChromeClient extends WebChromeClient {
    final static private String TAG = "WebApp";

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
    }

    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        view.loadUrl(url);
        return true;
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
        Log.e(TAG, message);
        // Cancelling releases the script waiting on alert(), and returning true tells the WebView
        // the client handled it, so no dialog appears.
        result.cancel();
        return true;
    }
}
