/*
 * A VideoView that always fills the size its parent offers, with a one-call way to start a single,
 * non-looping playback of a URI while absorbing playback errors.
 */
package com.dalretro.view;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.VideoView;

public class CustomVideoView extends VideoView {

    public CustomVideoView(Context context) {
        super(context);
    }

    public CustomVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CustomVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // super runs first because onMeasure must end with a measured size; the next call then
        // replaces the aspect-ratio size VideoView computed with the raw spec sizes.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        int height = View.MeasureSpec.getSize(heightMeasureSpec);
        //强制让播放器全屏显示
        setMeasuredDimension(width, height);
    }
    public void playVideo(Uri uri){
        // Null is rejected before any player state changes.
        if(uri==null){
            throw new IllegalArgumentException("Uri can not be null");
        }
        setVideoURI(uri);
        start();

        setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.setLooping(false);
            }
        });

        setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // Returning true marks the error as handled, so VideoView shows no error dialog
                // and does not call its completion listener.
                return true;
            }
        });

    }
}
