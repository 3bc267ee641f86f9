/*
 * Runs once per process before any screen: it initialises the shared image loader, which must be
 * done before any image is displayed through it, and creates the looping background music,
 * starting it only when "is_music_on" is true or not stored.
 */
package com.norbetro;

import android.app.Application;
import android.media.MediaPlayer;

import com.Hindu.Religion.Memory.Games.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.norbetro.utils.SettingsStore;

public class UIAplication extends Application {

    // looping background music, playing while "is_music_on"
    public static MediaPlayer backgroundMusic;

    // whether an interstitial ad is on screen
    public static boolean interstitialVisible;

    @Override
    public void onCreate() {
        super.onCreate();
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));

        backgroundMusic = MediaPlayer.create(this, R.raw.bg_music);
        backgroundMusic.setLooping(true);
        if (SettingsStore.getInstance(this).getBoolean("is_music_on", true)) {
            backgroundMusic.start();
        }
    }
}
