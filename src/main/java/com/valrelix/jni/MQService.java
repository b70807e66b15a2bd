/*
 * Android service that holds a partial wake lock for its lifetime and runs the native MQ client
 * for a bound client. onBind stores host, port, uid and token from the binding intent, and the
 * client then calls startMqService on the returned binder with a listener. That call tears down
 * any running instance, registers the listener and starts the native connection only when the
 * credentials pass a format check, then saves them, opens the per-user database helper and starts
 * push. onDestroy disconnects and releases the lock.
 */
package com.valrelix.jni;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.IBinder;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;

import com.dalretro.database.MQDBHelper;
import com.dalretro.utils.Constants;
import com.dalretro.utils.PreferenceUtil;
import com.umeng.message.PushAgent;

public class MQService extends Service {

    public static final String TAG = "MQService";
    private String mqHost;
    private int mqPort;
    private String uid;
    private String token;

    PowerManager.WakeLock wakeLock = null;

    public MQService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        MyBinder binder = new MyBinder();
        mqHost = intent.getStringExtra("mqHost");
        // Port defaults to 0 when the intent carries no such extra.
        mqPort = intent.getIntExtra("mqPort", 0);
        uid = intent.getStringExtra("uid");
        token= intent.getStringExtra("token");

        return binder;
    }

    @Override
    public void onCreate() {
        releaseWakeLock();

        acquireWakeLock();

        super.onCreate();
    }

    private void startMqLib(MqEventListener listener) {
        // Stops any earlier instance and blanks the stored user id first, so if the checks below
        // fail the stored id stays empty.
        disconnectValrelix();
        Log.i(TAG, "startValrelix");
        ValreLix.getInstance();
        ValreLix.setMqEventListener(listener);
        // The listener is set even when these checks fail; start needs a non-empty uid of at most
        // 12 characters and a token of exactly 32, e.g. a 13-character uid is rejected.
        if(!TextUtils.isEmpty(token)&&!TextUtils.isEmpty(uid)&&uid.length()<=12&&token.length()==32){
            ValreLix.getInstance().start(mqHost, mqPort, uid, token);
            PreferenceUtil.getInstance().putShareData(Constants.USERID,uid);
            PreferenceUtil.getInstance().putShareData(Constants.TOKEN,token);
            MQDBHelper.getInstance(uid);
            //初始化友盟推送
            initUM();
        }
    }
    //初始化友盟推送
    public void initUM() {
        // Push starts only when a user id has been saved, as startMqLib does just before calling
        // here.
        String userId  = PreferenceUtil.getInstance().getShareData(Constants.USERID);
        if(!TextUtils.isEmpty(userId)) {
            PushAgent mPushAgent = PushAgent.getInstance(this);
            mPushAgent.onAppStart();
        }
    }

    //申请设备电源锁

    @SuppressLint("InvalidWakeLockTag")
    private void acquireWakeLock() {

        // Acquires only when no lock is held, so repeated calls never stack acquisitions.
        if (null == wakeLock) {

            PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);

            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "PostLocationService");

            if (null != wakeLock) {

                wakeLock.acquire();
            }

        }

    }

    //释放设备电源锁

    private void releaseWakeLock() {

        if (null != wakeLock) {
            wakeLock.release();
            wakeLock = null;
        }

    }

    @Override
    public void unbindService(ServiceConnection conn) {

        super.unbindService(conn);

    }

    public class MyBinder extends Binder {
        public void startMqService(MqEventListener listener) {
            MQService.this.startMqLib(listener);
        }
    }

    private void disconnectValrelix() {

        Log.i(TAG, "disconnectValrelix");
        ValreLix.deInstance();
        PreferenceUtil.getInstance().putShareData(Constants.USERID,"");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        return super.onStartCommand(intent, flags, startId);

    }

    @Override
    public void onDestroy() {

        super.onDestroy();
        disconnectValrelix();
        releaseWakeLock();

    }
}
