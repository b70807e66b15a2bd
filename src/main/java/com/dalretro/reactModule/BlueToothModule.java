/*
 * React Native module, registered to JavaScript as "BlueTooth", that exposes car and Bluetooth
 * controls. Each @ReactMethod forwards to a shared singleton service (Bluetooth, stats, sound,
 * settings, roads, car config or additional settings) and, where a Callback is given, hands that
 * service's return value straight back to JS. Events go the other way through the static
 * sendTransmission, which queues emits on a single-thread executor. Building a module replaces the
 * static context and executor, so any event sent before the first module exists is dropped.
 */
package com.dalretro.reactModule;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;

import com.dalretro.MainActivity;
import com.dalretro.dalrelia.UploadLocationService;
import com.dalretro.dalrelia.additional.AdditionalSetting;
import com.dalretro.dalrelia.bluetooth.BluetoothService;
import com.dalretro.dalrelia.config.CarConfig;
import com.dalretro.dalrelia.game.GameService;
import com.dalretro.dalrelia.road.DrawRoadActivity;
import com.dalretro.dalrelia.road.RoadService;
import com.dalretro.dalrelia.setting.SettingService;
import com.dalretro.dalrelia.sound.SoundService;
import com.dalretro.dalrelia.stat.StatSyncService;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BlueToothModule extends ReactContextBaseJavaModule {
    private boolean isConnected = false;
    private String TAG = "BlueToothModule";
    private static ExecutorService mSingleThreadExecutor;
    /**
     * Holds the context of the most recently built module and is used by isGpsEnable, addRoad and
     * uploadRecently.
     */
    public static ReactContext mReactContext;

    /**
     * Event name strings; these fields are public and not final.
     */
    public static String SEARCH_RESULT = "SEARCH_RESULT";
    public static String SEARCH_OVER = "SEARCH_OVER";


    @Override
    public String getName() {
        // JavaScript finds the module under this name through NativeModules.
        return "BlueTooth";
    }

    public BlueToothModule(ReactApplicationContext reactContext) {
        super(reactContext);
        // Kept static so sendTransmission and other code can use the context without a module
        // instance.
        mReactContext = reactContext;
        // A single thread keeps events to JavaScript in the order they were sent. The previous
        // module's thread ends once its queued events are sent.
        if (mSingleThreadExecutor != null) {
            mSingleThreadExecutor.shutdown();
        }
        mSingleThreadExecutor = Executors.newSingleThreadExecutor();
    }

    @ReactMethod
    public void startSearch() {
        // Calls unBond and then startScan on the same shared service, in that order.
        BluetoothService.getInstance().unBond();
        BluetoothService.getInstance().startScan();
    }

    @ReactMethod
    public void onBond(String address) {
        // Forwards the address to unCarBond, not to a bond call.
        BluetoothService.getInstance().unCarBond(address);
    }


    // 设置GPS定位信息
    @ReactMethod
    private void goToSettingGps() {
        Intent gpsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        // Opens the system location settings from the static MainActivity.activity with request
        // code 20, so the result comes back to that activity.
        MainActivity.activity.startActivityForResult(gpsIntent, 20);
    }

    @ReactMethod
    public void isVision(final Callback callback) {
        // Returns true on Android 6.0 (API 23) and later, where runtime permissions apply.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            callback.invoke(true);
        } else {
            callback.invoke(false);
        }
    }

    @ReactMethod
    public void isGpsEnable(final Callback callback) {
        LocationManager locationManager
                = (LocationManager) mReactContext.getSystemService(Context.LOCATION_SERVICE);
        boolean isGpsEnable = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean isNetWorkEnable = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        // Either provider is enough. For example, GPS off with network location on still returns
        // true; only both off gives false.
        if (isGpsEnable || isNetWorkEnable ) {
            callback.invoke(true);
        } else {
            callback.invoke(false);
        }
    }

    @ReactMethod
    public void connect(String address, String name) {
        BluetoothService.getInstance().connect(address, name);
    }

    @ReactMethod
    public void getBlutoothState(final Callback callback) {
        // Passes the Bluetooth state to JS exactly as the service returns it.
        callback.invoke(BluetoothService.getInstance().getState());
    }

    @ReactMethod
    public void isTodaySynced(final Callback callback) {
        // This getter and the stat getters below each pass one StatSyncService value to the
        // callback without converting it.
        callback.invoke(StatSyncService.getInstance().isTodaySynced());
    }

    @ReactMethod
    public void getPowerPercent(final Callback callback) {
        callback.invoke(StatSyncService.getInstance().getPowerPercent());
    }

    @ReactMethod
    public void getRunKm(final Callback callback) {
        callback.invoke(StatSyncService.getInstance().getRunKm());
    }

    @ReactMethod
    public void getMaxSpeed(final Callback callback) {
        callback.invoke(StatSyncService.getInstance().getMaxSpeed());
    }

    @ReactMethod
    public void getPlayTime(final Callback callback) {
        callback.invoke(StatSyncService.getInstance().getPlayTime());
    }

    @ReactMethod
    public void getAvgSpeed(final Callback callback) {
        callback.invoke(StatSyncService.getInstance().getAvgSpeed());
    }

    @ReactMethod
    public void sendSpeedUp(String speedUp, int demolitionMode, int researchMode, int offset, final Callback callback) {
        // Forwards all four values and returns AdditionalSetting's result, unlike the no-argument
        // sendpeedUp below.
        callback.invoke(AdditionalSetting.getInstance().sendSpeedUp(speedUp, demolitionMode, researchMode, offset));
    }

    @ReactMethod
    public void disconnect() {
        BluetoothService.getInstance().disconnect();
    }

    @ReactMethod
    public void setSelectSound(String sound, int visibility) {
        // Fire-and-forget; JS gets no result back.
        SettingService.getInstance().setSound(sound, visibility);
    }

    @ReactMethod
    public void getSoundSyncStat(int stat, final Callback callback) {
        callback.invoke(SoundService.getInstance().getSoundSyncStat(stat));
    }

    @ReactMethod
    public void playSound(int filename, final Callback callback) {
        // The sound is picked by an int id, and the callback receives whatever tryPlaySound
        // returns.
        callback.invoke(SoundService.getInstance().tryPlaySound(filename));
    }

    @ReactMethod
    public void getWriteRecPercent(final Callback callback) {
        callback.invoke(SoundService.getInstance().getWriteRecPercent());
    }

    @ReactMethod
    public void getEngineSoundPercent(final Callback callback) {
        callback.invoke(SoundService.getInstance().getEngineSoundPercent());
    }

    @ReactMethod
    public void startDateSync() {
        StatSyncService.getInstance().startDateSync();
    }

    @ReactMethod
    public void getSound(String sound, final Callback callBack) {
        callBack.invoke(SettingService.getInstance().getSound(sound));
    }

    @ReactMethod
    public void setSelectColor(String color, int visibility, final Callback callback) {
        callback.invoke(SettingService.getInstance().setColor(color, visibility));
    }

    @ReactMethod
    public void getRoadList(final Callback callBack) {
        // Whatever getDrawRoads returns must be a type the React bridge can convert, or invoke
        // fails.
        callBack.invoke(RoadService.getInstance().getDrawRoads());
    }

    @ReactMethod
    public void addRoad() {
        Intent intent = new Intent(mReactContext, DrawRoadActivity.class);
        // This flag is required because the React context is not an Activity; without it Android
        // refuses to start the activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mReactContext.startActivity(intent);
    }

    @ReactMethod
    public void updateRoadName(int id, String name, final Callback callBack) {
        // Like deleteRoad and sendRoad below, returns RoadService's result for the given road id.
        callBack.invoke(RoadService.getInstance().updateRoadName(id, name));
    }

    @ReactMethod
    public void deleteRoad(int id, final Callback callBack) {
        callBack.invoke(RoadService.getInstance().deleteRoad(id));
    }

    @ReactMethod
    public void sendRoad(int id, int status, int index, final Callback callBack) {
        callBack.invoke(RoadService.getInstance().sendRoad(id, status, index));
    }

    @ReactMethod
    public void setCarName(String name) {
        // Fire-and-forget; JS gets no result back.
        AdditionalSetting.getInstance().sendRenameCarCommand(name);
    }

    @ReactMethod
    public void setOffline(int op, final Callback callBack) {
        callBack.invoke(AdditionalSetting.getInstance().sendOffline(op));
    }

    @ReactMethod
    public void setOnline(int car_type, int car_id, final Callback callBack) {
        callBack.invoke(AdditionalSetting.getInstance().sendOnline(car_type, car_id));
    }

    @ReactMethod
    public void setLevel(int value) {
        // Setters without a callback give JS no result; read values back with getLevel or
        // getVolume.
        SettingService.getInstance().setLevel(value);
    }

    @ReactMethod
    public void setVolume(int value) {
        AdditionalSetting.getInstance().setVolume(value);
    }

    @ReactMethod
    public void sendVolume() {
        AdditionalSetting.getInstance().sendVolume();
    }

    @ReactMethod
    public void sendpeedUp() {
        // JS calls this under the name sendpeedUp; it uses AdditionalSetting's no-argument
        // sendSpeedUp.
        AdditionalSetting.getInstance().sendSpeedUp();
    }

    @ReactMethod
    public void getSpeedUp(final Callback callBack){
        // Returns a string with default "0", while volume and level below come back as ints with
        // default 0.
        callBack.invoke(CarConfig.getInstance().getCfg("speed_up", "0"));
    }

    @ReactMethod
    public void getVolume(final Callback callBack){
        callBack.invoke(CarConfig.getInstance().getCfgInt("volume",0));
    }

    @ReactMethod
    public void getLevel(final Callback callBack){
        callBack.invoke(CarConfig.getInstance().getCfgInt("level",0));
    }

    @ReactMethod
    public void getVersion(final Callback callBack){
        String category = CarConfig.getInstance().getCfg("version_category","");
        String version_name = CarConfig.getInstance().getCfg("version_number","");
        int version_number = CarConfig.getInstance().getCfgInt("version",0);
        // The callback receives three arguments in this order: category, version name and version
        // number. Missing keys give "", "" and 0.
        callBack.invoke(category,version_name,version_number);
    }

    @ReactMethod
    public void getGameData() {
        // Only sends the command; nothing is returned to JS from this call.
        GameService.getInstance().sendGameDataCommand();
    }

    @ReactMethod
    public void getOfflineData() {
        AdditionalSetting.getInstance().queryOffline();
    }

    @ReactMethod
    public void getOnlineData() {
        AdditionalSetting.getInstance().queryOnline();
    }

    @ReactMethod
    public void uploadRecently(String uptime) {
        // Hands the upload to UploadLocationService using the shared static context.
        UploadLocationService.startActionUpload(mReactContext, uptime);
    }

    @ReactMethod
    public void cleanMaxSpeed() {
        AdditionalSetting.getInstance().cleanMaxSpeed();
    }

    public static void sendTransmission(final ReactContext reactContext, final String eventName, final String params) {
        // Null until the first module is built, so earlier events are dropped silently.
        if (mSingleThreadExecutor == null) {
            return;
        }

        // The single thread runs emits in the order they were submitted and off the caller's
        // thread.
        mSingleThreadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Emits through the reactContext argument, not the static mReactContext.
                reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, params);
            }
        });
    }
}
