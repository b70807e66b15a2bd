package com.dalrelia.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.dalrelia.ui.fragment.PhotoFragmnet;
import com.dalretro.AppTestBase;
import com.dalretro.MainApplication;
import com.dalretro.R;
import com.dalretro.utils.PreferenceUtil;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.time.Duration;

// The first run (guide video, skip button, countdown) is in AppStartTest.
public class SplashTest extends AppTestBase {

    @Test
    public void laterRunShowsThePhotoPageWithoutSkipAndClosesAfterThreeSeconds() {
        // A stored hasPlayed marks a run after the first one.
        PreferenceUtil.getInstance().putBooleanShareData("hasPlayed", true);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertTrue(splash.getSupportFragmentManager().getFragments().get(0) instanceof PhotoFragmnet);
        assertEquals(View.GONE, splash.findViewById(R.id.btn_skip_splash).getVisibility());
        // 2.5 s, then 0.6 s more, brackets the 3 s close: still open at 2.5 s, closing by 3.1 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertFalse(splash.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(splash.isFinishing());
    }

    @Test
    public void jdPackageShowsThePhotoPageAndSkipClosesIt() throws Exception {
        // Built first with the real application. The replacement below is never given a base
        // context, so it could not open the preferences.
        PreferenceUtil.getInstance();
        // Plays the com.dalretro.jd build: the application's package name is the flavour's.
        Field instance = MainApplication.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Sets the private static instance directly. The replacement's onCreate never runs.
        instance.set(null, new MainApplication() {
            @Override
            public String getPackageName() {
                return "com.dalretro.jd";
            }
        });
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertTrue(splash.getSupportFragmentManager().getFragments().get(0) instanceof PhotoFragmnet);
        // On this package the skip button closes the splash at once.
        splash.findViewById(R.id.btn_skip_splash).performClick();
        assertTrue(splash.isFinishing());
    }
}
