package com.dalretro.network.dialog;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import com.dalretro.R;

/**
 * A spinner with an optional message, built by DialogUtils.
 */
public class CustomProgressDialog extends Dialog {

    /**
     * Private, so the dialog is only built through Builder.
     */
    private CustomProgressDialog(Context context, int theme, String message) {
        super(context, theme);
        setContentView(R.layout.dialog_custom_progress);
        // Back and outside taps cannot close it. Only dismiss does.
        setCancelable(false);
        // With a null message, the layout's own text stays.
        if (message != null) {
            ((TextView) findViewById(R.id.tv_loading_msg)).setText(message);
        }
    }

    public static class Builder {
        private Context context;
        /**
         * Stays 0 unless setTheme is called, and Dialog then uses the context's default dialog
         * theme.
         */
        private int theme;
        private String message;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTheme(int theme) {
            this.theme = theme;
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public CustomProgressDialog build() {
            return new CustomProgressDialog(context, theme, message);
        }
    }
}
