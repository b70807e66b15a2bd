package com.dalretro.network.common;

import android.app.Activity;

import com.dalretro.network.dialog.DialogUtils;

import io.reactivex.ObservableTransformer;
import io.reactivex.android.schedulers.AndroidSchedulers;

/**
 * Shows the progress dialog over the activity while a call runs; the dialog is shown on the main
 * thread, whichever thread subscribes.
 */
public class ProgressUtils {

    public static <T> ObservableTransformer<T, T> applyProgressBar(final Activity activity) {
        // One DialogUtils per transformer, so every stream that uses it shows and dismisses the
        // same dialog.
        final DialogUtils dialogUtils = new DialogUtils();
        return upstream -> upstream
                .doOnSubscribe(disposable -> {
                    // A finishing or missing activity gets no dialog. The call still runs.
                    if (activity != null && !activity.isFinishing()) {
                        dialogUtils.showProgress(activity);
                    }
                })
                .subscribeOn(AndroidSchedulers.mainThread())
                .doFinally(dialogUtils::dismissProgress);
    }
}
