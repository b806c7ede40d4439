/*
 * Gives static typed read and write access to one private SharedPreferences file. init() must run
 * before any read or write; until then preferences is null and each call throws
 * NullPointerException.
 */
package com;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Static access to the app's SharedPreferences. The Application class calls init() once at start.
 */
public class PreferenceHelper {
    private static final String PREFERENCES_NAME = "bravato_preferences";
    private static SharedPreferences preferences;

    public static void init(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static boolean read(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    public static void write(String key, boolean value) {
        // apply() updates the in-memory values at once and writes to disk in the background, so a
        // read that follows sees the new value.
        preferences.edit().putBoolean(key, value).apply();
    }

    public static String read(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    public static void write(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }
}
