package com.dalretro.reactModule;

import com.dalretro.MainApplication;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

/**
 * Bridge exposed to JavaScript as "ThirdLogin"; the WeChat answer comes back through WXEntryActivity.
 */
public class ThirdLoginModule extends ReactContextBaseJavaModule {
    /**
     * Null until the package creates the module. sendTransmission needs the context it stores.
     */
    public static ThirdLoginModule instance;
    private static ReactApplicationContext mReactContext;

    public ThirdLoginModule(ReactApplicationContext reactContext) {
        super(reactContext);
        mReactContext = reactContext;
        instance = this;
    }

    @Override
    public String getName() {
        return "ThirdLogin";
    }

    @ReactMethod
    public void loginWechat() {
        SendAuth.Req req = new SendAuth.Req();
        // Asks WeChat for access to the user's profile, not only a login.
        req.scope = "snsapi_userinfo";
        // WXEntryActivity accepts only an answer that carries this state back.
        req.state = mReactContext.getPackageName() + ".wechat";
        // wxApi is set in MainApplication.onCreate.
        MainApplication.wxApi.sendReq(req);
    }

    /**
     * JavaScript listeners for eventName receive param as the event's data.
     */
    public static void sendTransmission(String eventName, String param) {
        mReactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, param);
    }
}
