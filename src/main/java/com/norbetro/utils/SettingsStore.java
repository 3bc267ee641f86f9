/*
 * Thin wrapper over the private "settings" SharedPreferences file: every getInstance returns a new
 * wrapper, but all read and write the same file, so values are shared. Each put commits alone
 * through apply, which updates the in-memory values at once and writes to disk in the background.
 */
package com.norbetro.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

/**
 * The game's stored settings and progress.
 */
public class SettingsStore {

    private final SharedPreferences preferences;

    private SettingsStore(Context context) {
        preferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    public static SettingsStore getInstance(Context context) {
        return new SettingsStore(context);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    public void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    public int getInt(String key, int defaultValue) {
        return preferences.getInt(key, defaultValue);
    }

    public void putInt(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    public Map<String, ?> getAll() {
        return preferences.getAll();
    }
}
