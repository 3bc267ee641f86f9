/*
 * Keeps one SoundPool of up to four streams and maps each raw resource to its loaded sound. The
 * first request for a resource only starts its load, and the load listener plays it once loaded;
 * later requests play the cached id directly. The on/off flag is read from settings only when the
 * instance is built, and later changes only through setSoundEnabled.
 */
package com.norbetro.utils;

import android.content.Context;
import android.media.SoundPool;

import java.util.HashMap;

/**
 * Plays the short raw sounds of the game unless sound is off ("is_sound_on").
 */
public class SoundManager {

    private static SoundManager instance;

    private final Context context;
    private final SoundPool soundPool;
    // raw resource id to the SoundPool's sound id
    private final HashMap<Integer, Integer> soundIds = new HashMap<Integer, Integer>();
    private boolean soundEnabled;

    private SoundManager(Context context) {
        this.context = context;
        soundEnabled = SettingsStore.getInstance(context).getBoolean("is_sound_on", true);
        soundPool = new SoundPool.Builder().setMaxStreams(4).build();
        // a sound is loaded on its first use and played once it is ready
        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool pool, int soundId, int status) {
                // Status 0 means the load succeeded; a failed load is not played.
                if (status == 0) {
                    pool.play(soundId, 1f, 1f, 1, 0, 1f);
                }
            }
        });
    }

    public static SoundManager getInstance(Context context) {
        // Rebuilt when the application context differs, so a new Application gets a fresh pool
        // rather than one bound to the old context.
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new SoundManager(context.getApplicationContext());
        }
        return instance;
    }

    public void setSoundEnabled(boolean on) {
        soundEnabled = on;
    }

    public void playSounds(int[] resIds) {
        if (!soundEnabled) {
            return;
        }
        for (int resId : resIds) {
            Integer soundId = soundIds.get(resId);
            if (soundId == null) {
                soundIds.put(resId, soundPool.load(context, resId, 1));
            } else {
                soundPool.play(soundId, 1f, 1f, 1, 0, 1f);
            }
        }
    }
}
