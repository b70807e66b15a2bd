package com.dalretro;

import android.app.Application;

import com.dalretro.dalrelia.additional.AdditionalSetting;
import com.dalretro.dalrelia.config.CarConfig;
import com.dalretro.dalrelia.game.GameService;
import com.dalretro.dalrelia.hexupdate.HexUpdate;
import com.dalretro.dalrelia.road.RoadService;
import com.dalretro.dalrelia.setting.SettingService;
import com.dalretro.dalrelia.sound.SoundService;
import com.dalretro.dalrelia.stat.StatSyncService;
import com.dalretro.reactModule.DalretroReactPackage;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.shell.MainReactPackage;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.Arrays;
import java.util.List;

public class MainApplication extends Application implements ReactApplication {
    /**
     * The same id both creates and registers the WeChat API, so the two must match.
     */
    private static final String APP_ID = "YOUR_WECHAT_APP_ID";
    private static MainApplication instance;
    public static IWXAPI wxApi;

    private final ReactNativeHost mReactNativeHost = new ReactNativeHost(this) {
        @Override
        public boolean getUseDeveloperSupport() {
            // Developer support is off, so the JavaScript is never loaded from a development
            // server.
            return false;
        }

        @Override
        protected List<ReactPackage> getPackages() {
            return Arrays.<ReactPackage>asList(new MainReactPackage(), new DalretroReactPackage());
        }

        @Override
        protected String getJSMainModuleName() {
            return "index";
        }
    };

    /**
     * Null until onCreate has run. PreferenceUtil and StatStorage read it in their constructors.
     */
    public static MainApplication getInstance() {
        return instance;
    }

    @Override
    public ReactNativeHost getReactNativeHost() {
        return mReactNativeHost;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Each service gets the application context before any of the singletons below is created.
        CarConfig.getInstance().init(this);
        RoadService.getInstance().attachContext(this);
        SoundService.getInstance().attachContext(this);
        // Each service registers its packet types with the dispatcher on the main thread.
        AdditionalSetting.getInstance();
        GameService.getInstance();
        SettingService.getInstance();
        StatSyncService.getInstance();
        HexUpdate.getInstance();
        // wxApi stays null until this line has run. ThirdLoginModule sends the login request
        // through it.
        wxApi = WXAPIFactory.createWXAPI(this, APP_ID, true);
        wxApi.registerApp(APP_ID);
    }
}
