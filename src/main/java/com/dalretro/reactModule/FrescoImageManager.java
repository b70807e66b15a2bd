/*
 * React Native view manager, registered as "MFresco", that builds FrescoView instances and applies
 * two props. setUri parses the "uri" entry of a map, can evict that image from Fresco's caches
 * first so it loads fresh, attaches a click listener and then loads the image. Clicks go back to
 * JS as a "topChange" event whose type is "onClick" and whose params are an empty map. The URI and
 * React context fields are shared by every view this manager creates, so they always hold the
 * values from the latest update or view.
 */
package com.dalretro.reactModule;

import android.net.Uri;
import android.util.Log;
import android.view.View;

import com.dalrelia.view.FrescoView;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipeline;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.facebook.react.uimanager.events.RCTEventEmitter;

public class FrescoImageManager extends SimpleViewManager<FrescoView> {
    public static final String REACT_CLASS = "MFresco";
    private static final String TAG = "FrescoImageManager";

    /**
     * Shared by every view of this manager and overwritten on each setUri, so it only ever holds
     * the last URI set.
     */
    Uri muri;

    /**
     * Always null, and getCallerContext returns it as is.
     */
    private final Object mCallerContext = null;

    public Object getCallerContext() {
        return mCallerContext;
    }

    /**
     * Overwritten each time a view is created, so every view's events go through the context of
     * the latest view.
     */
    private ThemedReactContext mReactContext;

    @Override
    public String getName() {
        return REACT_CLASS;
    }

    @Override
    protected FrescoView createViewInstance(ThemedReactContext reactContext) {
        mReactContext = reactContext;
        return new FrescoView(reactContext);
    }

    @ReactProp(name = "roundAsCircle")
    public void setRoundAsCircle(FrescoView view, Boolean roundAsCircle) {
        Log.d(TAG, "setImageURI: "+roundAsCircle);
        view.setRoundAsCircle(roundAsCircle);
    }

    @ReactProp(name = "setUri")
    public void setImageURI(FrescoView view, ReadableMap rmap) {
        Log.d(TAG, "setImageURI: "+rmap);
        // The map must carry both "uri" and "deleteCache"; React Native's ReadableMap throws when
        // a requested key is missing.
        muri = Uri.parse(rmap.getString("uri"));
        if(rmap.getBoolean("deleteCache")){
            // Evicting before setImageURI makes Fresco fetch the image again instead of serving it
            // from its memory or disk cache.
            ImagePipeline imagePipeline = Fresco.getImagePipeline();
            if(muri!=null){
                imagePipeline.evictFromCache(muri);
            }
        }
        // Replaced on every setUri update, so each view keeps one click listener.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendEvent(v, "onClick", Arguments.createMap());
            }
        });
        view.setImageURI(muri);
    }

    private void sendEvent(View view, String type, WritableMap params) {
        WritableMap event = Arguments.createMap();
        event.putMap("params", params);
        event.putString("type", type);
        // Sent to this view's id under React Native's built-in "topChange" event, which JS
        // receives through the onChange prop as {params, type}.
        mReactContext.getJSModule(RCTEventEmitter.class).receiveEvent(view.getId(), "topChange", event);
    }
}
