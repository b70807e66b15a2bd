/*
 * A lazily created shared manager that configures a WebView for in-app pages and keeps named Java
 * objects to expose to its JavaScript. addJsObject can run before or after initWebView. Each
 * object is stored in the map and, once a WebView is set, is also registered at once. initWebView
 * registers every stored object plus a WebAppDbg debug bridge. deInstance only drops the shared
 * reference, so the next getInstance builds a fresh manager with an empty object map.
 */
package com.dalretro.webapp;

import android.annotation.SuppressLint;
import android.os.Build;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.HashMap;
import java.util.Map;

/**
 * WebApp管理器
 */
public class WebAppManager {
    private static WebAppManager instance ;
    private WebView        webView ;
    private WebAppChromeClient chromeClient;
    private HashMap<String,Object>jsObjects;

    public WebAppManager(){
        chromeClient = null ;
        jsObjects = new HashMap<>();
    }
    public static WebAppManager getInstance(){
         if( instance == null ) {
             instance = new WebAppManager();
             // init creates the chrome client here, so an instance made directly with the
             // constructor keeps a null chrome client.
             instance.init();
         }
         return instance ;
    }

    public static void deInstance() {
        if( instance != null ) {
            instance = null ;
        }
    }

    private void init(){
        chromeClient = new WebAppChromeClient();
    }
    private void deinit(){
        jsObjects.clear();
    }

    public void addJsObject(String name,Object object){
        jsObjects.put(name, object);
        // Adding an existing name again replaces the map entry and registers the new object under
        // that name.
        if( webView != null )webView.addJavascriptInterface(object,name);
    }

    @SuppressLint("SetJavaScriptEnabled")
    public void initWebView(WebView wv) {

        webView = wv ;

        WebSettings settings = wv.getSettings();
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        // These two setters exist from API 16, so older devices keep the platform default.
        if( Build.VERSION.SDK_INT >= 16){
            settings.setAllowFileAccessFromFileURLs(false);
            settings.setAllowUniversalAccessFromFileURLs(false);
        }
        settings.setSaveFormData(true);
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setNeedInitialFocus(true);

        wv.requestFocus();
        wv.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        wv.setWebChromeClient(chromeClient);
        wv.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, String url) {
                // Loading the URL in the same view and returning true keeps link navigation inside
                // this WebView instead of handing it to another app.
                view.loadUrl(url);
                return true;
            }
        });

        //for h5 ban context
        wv.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View arg0) {
                return true;
            }
        });

        // This is registered before the stored objects, so a stored object named "WebAppDbg" would
        // take over that name.
        wv.addJavascriptInterface(new WebAppDebuger(),"WebAppDbg");

        for(Map.Entry<String,Object> entry : this.jsObjects.entrySet()){
            String name = entry.getKey();
            wv.addJavascriptInterface(entry.getValue(), name);
        }
    }

    public void destroyWebView(WebView wv) {
    }
}
