/*
 * Started, unbound service that plays a bundled mp3 asset each time it receives a start command,
 * unless the "playSound" preference is off (it defaults to on). onCreate makes a single
 * MediaPlayer. Each start command resets it, loads the asset and plays it from the beginning.
 * onDestroy releases the player. Playback errors are only logged, and the service keeps running.
 */
package com.dalretro.playsound;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.util.Log;

import com.dalretro.utils.PreferenceUtil;

import java.io.IOException;

public class MusicService extends Service {

    public static final String TAG = "MusicService";
    private MediaPlayer mMediaPlayer;

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients can only start this service, not bind to it.
        return null;
    }

    @Override
    public void onCreate() {
        // onCreate runs once per service instance, so all start commands share this player.
        if (mMediaPlayer == null)
            mMediaPlayer = new MediaPlayer();
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With alerts turned off nothing is played.
        if (!PreferenceUtil.getInstance().getBooleanShareData("playSound", true))
            return super.onStartCommand(intent, flags, startId);
        // reset returns the player to its idle state, so setDataSource is legal again even if the
        // previous sound is still playing or has finished.
        mMediaPlayer.reset();
        AssetFileDescriptor assetFileDescriptor;
        try {
            // The offset and length place the sound inside the APK's packaged assets. openFd works
            // only on assets stored uncompressed.
            assetFileDescriptor = getAssets().openFd("sound/8400.mp3");
            mMediaPlayer.setDataSource(assetFileDescriptor.getFileDescriptor(), assetFileDescriptor.getStartOffset(), assetFileDescriptor.getLength());
            // prepare is synchronous and runs on the main thread, where onStartCommand is called.
            mMediaPlayer.prepare();
            mMediaPlayer.start();
        } catch (IllegalArgumentException e) {
            Log.e(TAG, e.getMessage());
        } catch (IllegalStateException e) {
            Log.e(TAG, e.getMessage());
        } catch (IOException e) {
            Log.e(TAG, e.getMessage());
        }
        // Failures land here too, so a sound that fails to load leaves nothing playing without
        // telling the caller.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
        }
    }

}
