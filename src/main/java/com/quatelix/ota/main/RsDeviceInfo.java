/*
 * Supplies device properties through static methods. The identity and version getters delegate to
 * a hook installed with setDeviceHook and fall back to UNKNOWN when none is set, except
 * getTargetVersion, which falls back to an empty string. getUtdid and getCurrentSystemLanguage
 * read from the given Context and return UNKNOWN for a null one. getLocation joins two fixed
 * strings.
 */
package com.quatelix.ota.main;

import android.content.Context;

import com.talribex.udid.Udid;
import com.quatelix.ota.callback.IDeviceInfoCallback;

import java.util.Locale;

/**
 * the class of getting terminal information
 *
 */
public class RsDeviceInfo {
    public static final String UNKNOWN = "unknown";

    /**
     * One static hook is shared by all callers. Each setDeviceHook call replaces it, and passing
     * null restores the fallback values.
     */
    private static IDeviceInfoCallback devHook = null;

    public static void setDeviceHook(IDeviceInfoCallback hook) {
        devHook = hook;
    }

    /**
     * get Device ID
     */
    public static String getDeviceId() {
        if (devHook != null) {
            return devHook.getDeviceId();
        }
        return UNKNOWN;
    }

    /**
     * get manufacturer
     */
    public static String getMan() {
        if (devHook != null) {
            return devHook.getManufacturer();
        }
        return UNKNOWN;
    }

    /**
     * get Model
     */
    public static String getMod() {
        if (devHook != null) {
            return devHook.getModel();
        }
        return UNKNOWN;
    }

    /**
     * get carrier
     */
    public static String getCarrier() {
        if (devHook != null) {
            return devHook.getCarrier();
        }
        return UNKNOWN;
    }

    /**
     * get firmware version
     */
    public static String getFirmwareVersion() {
        if (devHook != null) {
            return devHook.getFirmwareVersion();
        }
        return UNKNOWN;
    }

    /**
     * get system version
     */
    public static String getOSVersion() {
        if (devHook != null) {
            return devHook.getSystemReleaseVersion();
        }
        return UNKNOWN;
    }


    /**
     * get target version
     */
    public static String getTargetVersion() {
        if (devHook != null) {
            return devHook.getTargetVersion();
        }
        // Unlike the other hook getters, this returns an empty string rather than UNKNOWN when no
        // hook is set.
        return "";
    }

    /**
     * get build time
     */
    public static String getBuildTime() {
        if (devHook != null) {
            return devHook.getBuildTime();
        }
        return UNKNOWN;
    }

    public static String getUtdid(Context context) {
        if (context == null) {
            return UNKNOWN;
        }
        // The identifier comes from Udid.getUdid for the given context.
        return Udid.getUdid(context);
    }

    /**
     * get Current System Language as language-country
     */
    public static String getCurrentSystemLanguage(Context context) {
        if (context == null) {
            return UNKNOWN;
        }

        Locale locale = context.getResources().getConfiguration().locale;
        // For example, English in the United States gives "en-US". An empty country leaves a
        // trailing dash, as in "en-".
        return locale.getLanguage() + "-" + locale.getCountry();
    }

    /**
     * get location: cell info followed by gps location
     */
    public static String getLocation(Context context) {
        // Because both parts are fixed, the result is always "-1,-1,00,0,0".
        String loc = "";
        loc += getCellId(context);
        loc += ",";
        loc += getGPSLocation(context);

        return loc;
    }

    /**
     * get cell info: lac,cellid,strength
     */
    public static String getCellId(Context context) {

        // Returns a fixed string in the lac,cellid,strength form.
        return "-1,-1,00";
    }

    /**
     * get gps positioning location
     */
    public static String getGPSLocation(Context context) {
        // Returns a fixed latitude,longitude pair.
        return "0,0";
    }
}
