/*
 * Keeps one progress dialog per helper instance and shows or hides it. The first showProgress call
 * builds the dialog, and later calls reuse it, so a message or context passed after that first
 * build is ignored.
 */
package com.dalretro.network.dialog;

import android.content.Context;

import com.dalretro.R;

public class DialogUtils {

    private CustomProgressDialog mProgressDialog;


    /**
     * 显示进度条
     *
     * @param context
     * @param message
     */
    public void showProgress(Context context, String message) {
        // Built lazily, so the theme and message are fixed at the first call.
        if (mProgressDialog == null) {
            mProgressDialog = new CustomProgressDialog.Builder(context)
                    .setTheme(R.style.ProgressDialogStyle)
                    .setMessage(message)
                    .build();
        }
        // Skipping show while already visible keeps repeated calls from re-showing.
        if (mProgressDialog != null && !mProgressDialog.isShowing()) {
            mProgressDialog.show();
        }
    }

    public void showProgress(Context context) {
        if (mProgressDialog == null) {
            mProgressDialog = new CustomProgressDialog.Builder(context)
                    .setTheme(R.style.ProgressDialogStyle)
                    .build();
        }
        if (mProgressDialog != null && !mProgressDialog.isShowing()) {
            mProgressDialog.show();
        }
    }

    /**
     * 隐藏进度条
     */
    public void dismissProgress() {
        // Calling this before any showProgress, or twice in a row, does nothing.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }
}
