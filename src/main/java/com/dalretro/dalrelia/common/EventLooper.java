package com.dalretro.dalrelia.common;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Hands messages sent from any thread to onMessage on the main thread.
 */
public abstract class EventLooper {
    /**
     * The handler is bound to the main looper, so onMessage always runs on the main thread,
     * whichever thread sent the message.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            onMessage(msg.what, msg.arg1, msg.arg2, msg.obj);
        }
    };

    public void sendMessage(int what, int arg1, int arg2, Object obj) {
        mHandler.obtainMessage(what, arg1, arg2, obj).sendToTarget();
    }

    /**
     * Does nothing unless a subclass overrides it.
     */
    public void onMessage(int what, int arg1, int arg2, Object obj) {
    }

    public abstract void onTimer(int timerId);
}
