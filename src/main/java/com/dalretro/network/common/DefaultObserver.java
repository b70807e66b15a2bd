package com.dalretro.network.common;

import android.util.Log;
import android.widget.Toast;

import com.dalretro.MainApplication;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

/**
 * Hands each answer to onSuccess; an error is logged and shown to the user.
 */
public abstract class DefaultObserver<T> implements Observer<T> {
    private static final String TAG = "DefaultObserver";

    /**
     * The Disposable is not kept, so this observer cannot cancel its call.
     */
    @Override
    public void onSubscribe(Disposable d) {
    }

    @Override
    public void onNext(T response) {
        onSuccess(response);
    }

    /**
     * The error must arrive on a thread with a looper, normally the main thread, for the toast to
     * be shown.
     */
    @Override
    public void onError(Throwable e) {
        Log.e(TAG, e.toString());
        Toast.makeText(MainApplication.getInstance(), "网络请求失败", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onComplete() {
    }

    public abstract void onSuccess(T response);
}
