/*
 * Static pass-throughs to android.os.SystemProperties, so callers can read device properties with
 * a fallback value.
 */
package com.quatelix.ota.ui.utils;

import android.os.SystemProperties;

/**
 * Reads system properties; the default is returned when a key is unset.
 */
public class RsSystemProperties {

    public static String get(String key, String def) {
        return SystemProperties.get(key, def);
    }

    public static int getInt(String key, int def) {
        return SystemProperties.getInt(key, def);
    }
}
