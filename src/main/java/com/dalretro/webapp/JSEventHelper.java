/*
 * Keeps a registry from event names to JavaScript callback names, each with a reference count, and
 * fires those callbacks in a WebView. Page script calls eventConnect and eventDisconnect through
 * the JavaScript bridge. Java code calls callEventCb, which quotes the argument as a JSON-style
 * string literal and loads one "javascript:" URL per registered callback. setWebView must be
 * called before any event that has callbacks is fired. The synchronized methods share the map,
 * because bridge calls arrive on a WebView background thread while Java callers run on other
 * threads.
 */
package com.dalretro.webapp;

import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JSEventHelper {
    private WebView webView = null;
    private HashMap<String,List<JSEventCb>> eventCallbacks = new HashMap<>();

    public JSEventHelper(){
    }

    public void setWebView(WebView webView){
        this.webView = webView;
    }

    private class JSEventCb {
        public String cbName;
        /**
         * Counts how many times the same name was connected for one event; the entry is dropped
         * when the count returns to 0.
         */
        public int ref = 0;
    }

    @JavascriptInterface
    public synchronized void eventConnect(String eventName,String cbName){
        List<JSEventCb> tmp;

        tmp = eventCallbacks.get(eventName);
        if( tmp ==null )
        {
            //不存在
            List<JSEventCb> sets = new ArrayList<>();
            JSEventCb eventCb = new JSEventCb();
            eventCb.cbName = cbName ;
            eventCb.ref++;
            sets.add(eventCb);
            eventCallbacks.put(eventName,sets);
        }
        else
        {
            //存在Key
            int i;
            JSEventCb eventCb;
            int size = tmp.size();
            for( i = 0; i < size; i++ )
            {
                eventCb = tmp.get(i);
                // Connecting "onMsg" twice for one event leaves one entry with ref 2, so two
                // disconnects are needed before it stops firing.
                if( cbName.compareTo(eventCb.cbName) == 0 )
                {
                    eventCb.ref++;///找到回调
                    return;
                }
            }

            eventCb = new JSEventCb();
            eventCb.cbName = cbName ;
            eventCb.ref=1;
            tmp.add(eventCb);
        }

    }

    @JavascriptInterface
    public synchronized void eventDisconnect(String eventName,String cbName){
        List<JSEventCb> tmp;

        tmp = eventCallbacks.get(eventName );
        // Disconnecting an unknown event or callback name does nothing.
        if( tmp == null )return;

        int i;
        JSEventCb eventCb;
        int size = tmp.size();
        for( i = 0; i < size; i++ )
        {
            eventCb = tmp.get(i);
            int ret = cbName.compareTo(eventCb.cbName);  ///找到回调
            if( ret == 0 ){
                eventCb.ref--;
                // An emptied list stays in the map, which is why callEventCb also checks for size
                // 0.
                if( eventCb.ref == 0 )tmp.remove(i);
                return;
            }
        }

    }

    public static String quote(String s) {
        // Null and empty both produce a pair of double quotes, so the caller gets a valid empty
        // literal rather than a missing argument.
        if (s == null || s.length() == 0) {
            return "\"\"";
        }

        char         c;
        int          i;
        int          len = s.length();
        StringBuilder    sb = new StringBuilder(len + 4);
        String       t;

        sb.append('"');
        for (i = 0; i < len; i += 1) {
            c = s.charAt(i);
            switch (c) {
                case '\\':
                case '"':
                    sb.append('\\');
                    sb.append(c);
                    break;
                // Forward slashes are escaped too, so the input a/b becomes "a\/b".
                case '/':
                    sb.append('\\');
                    sb.append(c);
                    break;
                case '\b':
                    sb.append("\\b");
                    break;
                case '\t':
                    sb.append("\\t");
                    break;
                case '\n':
                    sb.append("\\n");
                    break;
                case '\f':
                    sb.append("\\f");
                    break;
                case '\r':
                    sb.append("\\r");
                    break;
                default:
                    if (c < ' ') {
                        t = "000" + Integer.toHexString(c);
                        sb.append("\\u" + t.substring(t.length() - 4));
                    } else {
                        sb.append(c);
                    }
            }
        }
        sb.append('"');
        return sb.toString();
    }

    public void callEventCb(String eventName){
        callEventCb(eventName,(String)null );
    }

    public synchronized void callEventCb(String eventName,String param){
       List<JSEventCb> tmp;

        tmp = eventCallbacks.get(eventName);
        if( tmp == null || tmp.size()==0 )return;

        StringBuilder str = new StringBuilder();

        // 参数只转义一次，所有回调共用
        String quoted = param == null ? null : quote(param);

        int i;
        JSEventCb event;
        int size = tmp.size();
        for( i = 0; i < size; i++ )
        {
            event = tmp.get(i);
            str.append("javascript:");

            str.append( event.cbName);
            // With a param, callback onMsg and the text a"b produce javascript:onMsg("a\"b");
            // without a param the URL is javascript:onMsg().
            if( quoted == null )str.append("()");
            else {
                str.append("(").append( quoted).append(")");
            }

            Log.d("webapp",str.toString());
            webView.loadUrl(str.toString());
            // The builder is reused, so it is emptied before the next callback's URL is built.
            str.setLength(0);
        }
    }

    public   void callEventCb(String eventName,Map params) {

        Gson gson = new Gson();
        String str = "";
        try{
            // The JSON is then quoted as a string, so page callbacks receive text such as
            // "{\"k\":1}" and must parse it themselves.
            str = gson.toJson(params);
        }
        catch (Exception e){
            // If serialization fails, no callback is invoked.
            return;
        }

        callEventCb(eventName,str);

    }

    public   void callEventCb(String eventName,List params) {
        Gson gson = new Gson();
        String str = "";
        try{
            str = gson.toJson(params);
        }
        catch (Exception e){
            return;
        }

        callEventCb(eventName,str);

    }

}
