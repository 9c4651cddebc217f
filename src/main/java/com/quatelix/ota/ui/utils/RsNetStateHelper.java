/*
 * Lets callers without a Context ask about connectivity. Each method passes the application
 * context from RsApplication to RsNetStateHelpers and returns its answer unchanged.
 */
package com.quatelix.ota.ui.utils;

import com.quatelix.ota.https.RsNetStateHelpers;
import com.quatelix.ota.ui.main.RsApplication;

/**
 * Static network checks for the app, answered by RsNetStateHelpers with the application context.
 */
public class RsNetStateHelper {

    public static boolean isNetworkAvailable() {
        return RsNetStateHelpers.getInstance().isNetworkAvailable(RsApplication.getAppContext());
    }

    public static boolean isWifiAvailable() {
        return RsNetStateHelpers.getInstance().isWifiAvailable(RsApplication.getAppContext());
    }

    /**
     * Unlike the other two checks, this one calls a static method instead of going through
     * getInstance().
     */
    public static boolean isMobileDataAvailable() {
        return RsNetStateHelpers.isMobileDataAvailable(RsApplication.getAppContext());
    }
}
