/*
 * Lazily created singleton that loads the bundled sound into a SoundPool once and plays it
 * whenever the "playSound" preference is on, which is the default.
 */
package com.dalretro.playsound;

import android.media.AudioManager;
import android.media.SoundPool;

import com.dalretro.MainApplication;
import com.dalretro.utils.PreferenceUtil;

import java.io.IOException;

public class PlaySound {
    static PlaySound instance;

    private SoundPool pool;
    /**
     * Stays -1 when the asset cannot be opened, because the IOException is swallowed.
     */
    private int sourceid = -1;

    public PlaySound() {
        // Up to 10 simultaneous streams on the system audio stream.
        pool = new SoundPool(10, AudioManager.STREAM_SYSTEM, 5);
        try {
            sourceid = pool.load(MainApplication.getInstance().getAssets().openFd("sound/8400.mp3"), 1);
        } catch (IOException e) {

        }
    }

    public static PlaySound getInstance() {
        if (instance == null) {
            instance = new PlaySound();
        }
        return instance;
    }


    public void play() {
        if (PreferenceUtil.getInstance().getBooleanShareData("playSound", true))
            pool.play(sourceid, 1.0f, 1.0f, 0, 0, 1.0f);

    }


}
