package com.dalretro;

import android.content.Intent;
import android.os.Bundle;

import com.dalrelia.ui.activity.SplashActivity;
import com.facebook.react.ReactActivity;

/**
 * The React root. On create it records itself in activity and opens the splash on top of itself.
 */
public class MainActivity extends ReactActivity {
    public static MainActivity activity;

    @Override
    protected String getMainComponentName() {
        return "dalretro";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        startActivity(new Intent(this, SplashActivity.class));
    }
}
