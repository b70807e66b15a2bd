/*
 * Robolectric tests for the web layer: WebAppManager.initWebView must enable JavaScript, register
 * the debug bridge and every added object (before or after setup), install its chrome client and
 * block cross-file access from file pages. JSEventHelper must turn each connected callback into a
 * javascript: URL, with the parameter passed as one JSON-escaped string.
 */
package com.dalretro.webapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.dalretro.AppTestBase;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class WebAppTest extends AppTestBase {

    @Test
    public void initWebViewAddsTheDebugObjectAndEveryAddedObject() {
        // Resets the shared manager so objects added in earlier tests do not carry over and "Car"
        // is checked on a fresh instance.
        WebAppManager.deInstance();
        WebAppManager manager = WebAppManager.getInstance();
        Object car = new Object();
        manager.addJsObject("Car", car);
        WebView view = new WebView(app());
        manager.initWebView(view);
        assertTrue(view.getSettings().getJavaScriptEnabled());
        assertTrue(shadowOf(view).getJavascriptInterface("WebAppDbg") instanceof WebAppDebuger);
        assertSame(car, shadowOf(view).getJavascriptInterface("Car"));
        // Added after initWebView, this object must still reach the already prepared view, so the
        // manager is expected to push later additions to views it has set up.
        Object later = new Object();
        manager.addJsObject("Later", later);
        assertSame(later, shadowOf(view).getJavascriptInterface("Later"));
        assertTrue(shadowOf(view).getWebChromeClient() instanceof WebAppChromeClient);
    }

    @Test
    public void filePagesMayNotReadOtherFilesOrOrigins() {
        WebView view = new WebView(app());
        WebAppManager.getInstance().initWebView(view);
        assertFalse(view.getSettings().getAllowFileAccessFromFileURLs());
        assertFalse(view.getSettings().getAllowUniversalAccessFromFileURLs());
    }

    @Test
    public void eventsCallEachConnectedCallbackWithQuotedParameters() {
        List<String> urls = new ArrayList<>();
        // loadUrl is overridden to record the URLs instead of loading them, so the test sees
        // exactly what callEventCb sends.
        WebView view = new WebView(app()) {
            @Override
            public void loadUrl(String url) {
                urls.add(url);
            }
        };
        JSEventHelper events = new JSEventHelper();
        events.setWebView(view);
        events.eventConnect("speed", "onSpeed");
        // The duplicate connection does not make onSpeed fire twice per event (see the expected
        // list below), but it still counts toward disconnecting.
        events.eventConnect("speed", "onSpeed");
        events.eventConnect("speed", "log");
        // Callbacks run in connection order. The text say "hi"/ plus a newline arrives as "say
        // \"hi\"\/\n": quotes, slash and newline are escaped, then wrapped in quotes.
        events.callEventCb("speed", "say \"hi\"/\n");
        // A map is sent as JSON, {"kmh":12}, and then quoted again as a string argument.
        events.callEventCb("speed", Collections.singletonMap("kmh", 12));
        assertEquals(Arrays.asList("javascript:onSpeed(\"say \\\"hi\\\"\\/\\n\")", "javascript:log(\"say \\\"hi\\\"\\/\\n\")",
                "javascript:onSpeed(\"{\\\"kmh\\\":12}\")", "javascript:log(\"{\\\"kmh\\\":12}\")"), urls);

        // Connected twice, onSpeed needs two disconnects.
        events.eventDisconnect("speed", "log");
        events.eventDisconnect("speed", "onSpeed");
        urls.clear();
        // With no parameter the callback is called with empty parentheses.
        events.callEventCb("speed");
        assertEquals(Collections.singletonList("javascript:onSpeed()"), urls);
        events.eventDisconnect("speed", "onSpeed");
        urls.clear();
        events.callEventCb("speed");
        assertTrue(urls.isEmpty());
    }
}
