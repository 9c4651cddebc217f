/*
 * Collects the host app's identity values: package name, versionCode through PackageUtil and two
 * optional manifest meta-data entries. The meta-data values are read from the app's own
 * ApplicationInfo with GET_META_DATA and converted with String.valueOf, so an absent entry or a
 * failed lookup gives null.
 */
package com.quatelix.ota.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * Identity of the hosting app, sent as the "carrier" object.
 */
public class AppUtils {

    private static final String META_APPID = "RS_APPID";
    private static final String META_CHANNEL = "RS_CHANNEL";

    /**
     * The manifest meta-data RS_APPID, or null.
     */
    public static String getCarrierAppid(Context context) {
        return getMetaData(context, META_APPID);
    }

    /**
     * The manifest meta-data RS_CHANNEL, or null.
     */
    public static String getCarrierChannelID(Context context) {
        return getMetaData(context, META_CHANNEL);
    }

    public static String getCarrierPackageName(Context context) {
        return context.getPackageName();
    }

    /**
     * The app's versionCode as a string.
     */
    public static String getCarrierVersionCode(Context context) {
        return String.valueOf(PackageUtil.getVersionCode(context));
    }

    /**
     * A numeric meta-data value is returned as its string form.
     */
    private static String getMetaData(Context context, String name) {
        try {
            // Only NameNotFoundException is caught; it is logged and the method falls through to
            // return null.
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            Bundle data = ai.metaData;
            // A key that is present with a null value is treated as absent, and an integer value
            // such as 12 becomes "12".
            if (data != null && data.get(name) != null) {
                return String.valueOf(data.get(name));
            }
        } catch (PackageManager.NameNotFoundException e) {
            RsLog.e("AppUtils", "meta-data " + name + " not found");
        }
        return null;
    }
}
