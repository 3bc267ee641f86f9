/*
 * Holds a theme number and a star threshold; isLocked compares that with "stars_earned" read
 * freshly from settings, so a pack opens once the total reaches starsNeeded, with 0 assumed when
 * nothing is stored.
 */
package com.norbetro.data;

import android.content.Context;

import com.norbetro.utils.SettingsStore;

/**
 * 15 levels in a row with one theme (the card back cards_bg_N); it opens once the player holds
 * enough stars.
 */
public class LevelPack {

    private final int theme, starsNeeded;

    public LevelPack(int theme, int starsNeeded) {
        this.theme = theme;
        this.starsNeeded = starsNeeded;
    }

    public int getTheme() {
        return theme;
    }

    public boolean isLocked(Context context) {
        return SettingsStore.getInstance(context).getInt("stars_earned", 0) < starsNeeded;
    }
}
