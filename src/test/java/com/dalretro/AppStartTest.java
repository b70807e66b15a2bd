package com.dalretro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.fragment.app.Fragment;

import com.dalrelia.ui.activity.SplashActivity;
import com.dalretro.utils.PreferenceUtil;
import com.facebook.soloader.SoLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void appStartsAndOpensTheSplash() {
        // Robolectric has already run MainApplication.onCreate, so wxApi is set.
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        assertNotNull(MainApplication.wxApi);
        // Host step: React Native's native loader cannot load on the JVM.
        SoLoader.setInTestMode();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(main, MainActivity.activity);

        // The application's shadow records startActivity without opening anything. The splash is
        // then built from that same intent.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), next.getComponent().getClassName());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, next).setup().get();
        View skip = splash.findViewById(R.id.btn_skip_splash);
        TextView seconds = splash.findViewById(R.id.tv_skip_splash_second);
        Object page = splash.getSupportFragmentManager().getFragments().get(0);
        // Printed so that the run's log shows what the first page looked like.
        System.out.println("splash: page " + page.getClass().getSimpleName() + ", skip button "
                + (skip.getVisibility() == View.VISIBLE ? "shown" : "hidden") + ", countdown \"" + seconds.getText() + "\"");
        assertEquals(View.VISIBLE, skip.getVisibility());
        assertTrue(seconds.getText().toString().endsWith("s"));
        // The first run stores hasPlayed as soon as the splash is shown.
        assertTrue(PreferenceUtil.getInstance().getBooleanShareData("hasPlayed"));
        // The guide page plays the raw video that the app ships.
        String played = shadowOf((VideoView) ((Fragment) page).getView()).getVideoURIString();
        // The video URI ends with the resource id, which is looked up here to get its name.
        assertEquals("com.dalretro:raw/guide_video", app.getResources().getResourceName(
                Integer.parseInt(Uri.parse(played).getLastPathSegment())));
        // The first run counts down from 6 s, then closes the splash.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5500));
        // 5.5 s, then 0.6 s more: still open before the 6 s mark, closing just after it.
        assertFalse(splash.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(splash.isFinishing());
    }
}
