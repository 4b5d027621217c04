/*
 * Plays one short sound at a time from the app's assets through a single MediaPlayer held by a
 * lazily built singleton. play is synchronized, so the reset, load and start steps of two calls
 * never interleave on the shared player.
 */
package com.baidu.idl.main.facesdk.utils;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.util.Log;

/**
 * 提示音播放：播放 assets 中的音频文件
 */
public class MediaPlayerUtil {

    private static final String TAG = MediaPlayerUtil.class.getSimpleName();
    /**
     * volatile lets the double-checked lock in getInstance hand other threads a fully built
     * instance.
     */
    private static volatile MediaPlayerUtil instance;
    private final Context context;
    private MediaPlayer mediaPlayer;

    private MediaPlayerUtil(Context context) {
        // Keeps the application context, so the singleton never holds an Activity; contexts passed
        // to later getInstance calls are ignored.
        this.context = context.getApplicationContext();
    }

    public static MediaPlayerUtil getInstance(Context context) {
        if (instance == null) {
            synchronized (MediaPlayerUtil.class) {
                if (instance == null) {
                    instance = new MediaPlayerUtil(context);
                }
            }
        }
        return instance;
    }

    /**
     * Stops any sound still playing and plays the asset once. A sound that cannot be played is
     * only logged, so a beep never breaks the caller.
     */
    public synchronized void play(String assetName) {
        try {
            if (mediaPlayer == null) {
                mediaPlayer = new MediaPlayer();
            } else {
                // reset returns the player to its idle state and stops the previous sound;
                // setDataSource is only allowed in that state.
                mediaPlayer.reset();
            }
            AssetFileDescriptor afd = context.getAssets().openFd(assetName);
            try {
                mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            } finally {
                // Closing the descriptor is left to the caller of setDataSource and may happen
                // once the call returns.
                afd.close();
            }
            // prepare loads the asset synchronously, blocking the calling thread until it is
            // ready.
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (Exception e) {
            Log.e(TAG, "play " + assetName + " failed", e);
        }
    }
}
