/*
 * Base service that gives subclasses timers keyed by id, one-shot or repeating, plus a message
 * queue, both run through one Handler, so onTimer and onMessage are called on the thread whose
 * looper that Handler was created with. Subclasses override onTimer and onMessage; startTimer and
 * sendMessage only enqueue work. Timers are kept in a map from id to node, and every pending timer
 * is cancelled when the service is destroyed.
 */
package com.dalretro.updater;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ServiceBase extends Service {
    private class TimerNode implements Runnable {
        public boolean repeat = false;
        public int timerId = -1;
        public int delay = 0;

        @Override
        public void run() {
            // A repeating node reposts itself before onTimer runs, so killTimer inside onTimer
            // still cancels the next run; a one-shot node leaves the map first, so onTimer may
            // start the same id again.
            if (repeat)
                mHandler.postDelayed(this, delay);
            else
                timers.remove(timerId);
            onTimer(timerId);
        }
    }

    /**
     * Bound to the looper of the thread that constructs the service.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            onMessage(msg.what, msg.arg1, msg.arg2, msg.obj);
            super.handleMessage(msg);
        }
    };

    private HashMap<Integer, TimerNode> timers = new HashMap<Integer, TimerNode>();

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        clearTimers();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onTimer(int timerId) {
    }

    public void onMessage(int what, int arg1, int arg2, Object obj) {
    }

    public void startTimer(int timerId, int interval, boolean repeat) {
        TimerNode node = timers.get(timerId);
        if (node == null) {
            node = new TimerNode();
            node.timerId = timerId;
            node.delay = interval;
            node.repeat = repeat;
            timers.put(timerId, node);
        } else {
            // Restarting an existing id drops its pending run, so the new delay counts from this
            // call.
            mHandler.removeCallbacks(node);
            node.delay = interval;
            node.repeat = repeat;
        }
        mHandler.postDelayed(node, node.delay);
    }

    public void killTimer(int timerId) {
        TimerNode node = timers.remove(timerId);
        if (node == null)
            return;
        mHandler.removeCallbacks(node);
    }

    private void clearTimers() {
        // Walks a copy because killTimer removes entries from the map being iterated.
        for (Map.Entry<Integer, TimerNode> entry : new ArrayList<Map.Entry<Integer, TimerNode>>(timers.entrySet()))
            killTimer(entry.getKey());
    }

    public void sendMessage(int what, int arg1, int arg2, Object obj) {
        // Example: sendMessage(1001, 0, 0, p) later calls onMessage(1001, 0, 0, p) on the handler
        // thread.
        Message msg = mHandler.obtainMessage(what, arg1, arg2, obj);
        mHandler.sendMessage(msg);
    }
}
