/*
 * Shows a one-page splash pager and closes itself when a countdown ends or the skip control is
 * tapped. onCreate picks the timer length from the "hasPlayed" preference and the package name,
 * then starts it. It then wires the views, builds the single fragment and attaches the adapter.
 * initData is the only place that sets "hasPlayed", so the reads in onCreate and initId both see
 * the value from before this launch. MyCount updates the seconds label on each tick and finishes
 * the activity at the end, and onDestroy cancels it.
 */
package com.dalrelia.ui.activity;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.view.animation.Animation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.dalretro.MainApplication;
import com.dalretro.R;
import com.dalretro.utils.PreferenceUtil;
import com.dalrelia.ui.fragment.GuildFragment;
import com.dalrelia.ui.fragment.PhotoFragmnet;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class SplashActivity extends AppCompatActivity implements View.OnClickListener {
    private static final String TAG = "SplashActivity";
    /**
     * Holds exactly one fragment once initData has run, since every branch there adds one;
     * MyPageAdapter reads it.
     */
    private List<Fragment> fragments;
    private MyCount mMyCount;
    private ViewPager mVp;
    private RelativeLayout mSkipSplash;
    private TextView mSkipSecond;
    private Animation mAnimation;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        // A first run gets 6000 ms and later runs get 3000 ms, while the "com.dalretro.jd" package
        // always gets 3000 ms; the 1000 ms interval gives one label update per second.
        if (!PreferenceUtil.getInstance().getBooleanShareData("hasPlayed")) {
            mMyCount = new MyCount(6000, 1000);
            if(MainApplication.getInstance().getPackageName().equals("com.dalretro.jd")){
                mMyCount = new MyCount(3000, 1000);
            }
        } else {
            mMyCount = new MyCount(3000, 1000);
        }
        mMyCount.start();
        // initId must run before initData: it reads "hasPlayed" to decide whether to show the skip
        // control, and initData sets that flag on a first run.
        initId();
        initData();
        initView();
    }

    private void initId() {
        mSkipSplash = findViewById(R.id.btn_skip_splash);
        mSkipSecond = findViewById(R.id.tv_skip_splash_second);
        mVp = findViewById(R.id.vp);
        mSkipSplash.setOnClickListener(this);
        // In the "com.dalretro.jd" package initData never sets "hasPlayed", so the skip control
        // shows on every launch there.
        if (!PreferenceUtil.getInstance().getBooleanShareData("hasPlayed")) {
            mSkipSplash.setVisibility(View.VISIBLE);
        } else {
            mSkipSplash.setVisibility(View.GONE);
        }
    }

    private void initData() {
        fragments = new ArrayList<>();
        Fragment fragment;
        if(MainApplication.getInstance().getPackageName().equals("com.dalretro.jd")){
            fragment = new PhotoFragmnet();
            Bundle bundle = new Bundle();
            bundle.putInt("index", 2);
            fragment.setArguments(bundle);
            fragments.add(fragment);
        }else {
            if (!PreferenceUtil.getInstance().getBooleanShareData("hasPlayed")) {
                // The flag is written before the guide fragment is built, so every later launch
                // takes the 3000 ms timer and the photo fragment.
                PreferenceUtil.getInstance().putBooleanShareData("hasPlayed", true);
                fragment = new GuildFragment();
                Bundle bundle = new Bundle();
                bundle.putInt("index", 1);
                fragment.setArguments(bundle);
                fragments.add(fragment);
            } else {
                fragment = new PhotoFragmnet();
                Bundle bundle = new Bundle();
                bundle.putInt("index", 2);
                fragment.setArguments(bundle);
                fragments.add(fragment);
            }
        }

    }

    private void initView() {
        mVp.setOffscreenPageLimit(3);
        mVp.setAdapter(new MyPageAdapter(getSupportFragmentManager()));
    }

    @Override
    public void onClick(View view) {
        // Only the skip control registers this listener; cancelling first keeps onFinish from
        // calling finish a second time.
        mMyCount.cancel();
        finish();
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Reports the page session to the Umeng analytics SDK and must stay paired with the call
        // in onPause.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
    public class MyPageAdapter extends FragmentPagerAdapter {

        public MyPageAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {
            return fragments.get(i);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }
    }
    public class MyCount extends CountDownTimer {

        public MyCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division truncates, so 4500 ms left shows "4s".
            mSkipSecond.setText(millisUntilFinished / 1000+"s");
        }

        @Override
        public void onFinish() {
            finish();
        }
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops pending ticks so onTick and onFinish don't touch a destroyed activity.
        mMyCount.cancel();
        fragments.clear();
    }
}
