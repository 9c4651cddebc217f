/*
 * Wraps a context's default SharedPreferences behind static getters and setters for String, int
 * and boolean values. Each call fetches the preferences again through getPrefs. Writes go through
 * apply, so the in-memory value changes at once and a get right after a put sees it, while the
 * disk write happens in the background.
 */
package com.quatelix.ota.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Static access to the app's default SharedPreferences.
 */
public class PreferencesUtils {

    private static SharedPreferences getPrefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Null when the key is missing.
     */
    public static String getString(Context context, String key) {
        return getPrefs(context).getString(key, null);
    }

    /**
     * A null value removes the key.
     */
    public static void putString(Context context, String key, String value) {
        getPrefs(context).edit().putString(key, value).apply();
    }

    /**
     * Gives defaultValue when the key is missing; a key stored with another type makes
     * SharedPreferences throw ClassCastException instead.
     */
    public static int getInt(Context context, String key, int defaultValue) {
        return getPrefs(context).getInt(key, defaultValue);
    }

    /**
     * 0 when the key is missing.
     */
    public static int getInt(Context context, String key) {
        return getInt(context, key, 0);
    }

    public static void putInt(Context context, String key, int value) {
        // Each put opens its own editor, so writing several keys means several separate apply
        // commits.
        getPrefs(context).edit().putInt(key, value).apply();
    }

    /**
     * False when the key is missing.
     */
    public static boolean getBoolean(Context context, String key) {
        return getPrefs(context).getBoolean(key, false);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        getPrefs(context).edit().putBoolean(key, value).apply();
    }
}
