/*
 * Looks up string resources by name at run time; each getInstance makes a new wrapper with no
 * cache, so every getColor asks the resources again.
 */
package com.norbetro.data;

import android.content.Context;

/**
 * Colour settings, kept as string resources of the same name: a hex colour without '#', or a
 * switch such as "YES".
 */
public class ColorSettings {

    private final Context context;

    private ColorSettings(Context context) {
        this.context = context;
    }

    public static ColorSettings getInstance(Context context) {
        return new ColorSettings(context);
    }

    // null when no setting of that name ships
    public String getColor(String key) {
        int id = context.getResources().getIdentifier(key, "string", context.getPackageName());
        return id == 0 ? null : context.getString(id);
    }
}
