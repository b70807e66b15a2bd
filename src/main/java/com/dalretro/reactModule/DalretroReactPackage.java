package com.dalretro.reactModule;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class DalretroReactPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // Modules are created anew for each React context. ThirdLoginModule also stores its
        // context statically, so the latest one wins.
        return Arrays.<NativeModule>asList(new BlueToothModule(reactContext), new ValrelixModule(reactContext),
                new ThirdLoginModule(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.<ViewManager>singletonList(new FrescoImageManager());
    }
}
