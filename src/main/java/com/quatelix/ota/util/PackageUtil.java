/*
 * Reads facts about the running app from Android system services. getProcessName scans the
 * ActivityManager's list of running processes for a pid. The two version getters share
 * getPackageInfo, which asks PackageManager for this app's own package with no flags. No method
 * throws when a lookup fails: each falls back to null or 0.
 */
package com.quatelix.ota.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.List;

/**
 * Process and version info of the running app.
 */
public class PackageUtil {

    /**
     * The name of the running process with this pid, or null when none is found.
     */
    public static String getProcessName(Context context, int pid) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Both a missing ActivityManager and a null process list end at the final return null.
        List<ActivityManager.RunningAppProcessInfo> list = am == null ? null : am.getRunningAppProcesses();
        if (list != null) {
            for (ActivityManager.RunningAppProcessInfo info : list) {
                // The first entry whose pid matches gives the result, and the scan stops there.
                if (info.pid == pid) {
                    return info.processName;
                }
            }
        }
        return null;
    }

    /**
     * The app's versionCode, or 0 when the package info cannot be read.
     */
    public static int getVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? 0 : info.versionCode;
    }

    /**
     * The app's versionName, or null when the package info cannot be read.
     */
    public static String getVersionName(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? null : info.versionName;
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            // The package name comes from the same context, so the lookup is always for this app's
            // own package; NameNotFoundException becomes null, which the callers turn into 0 or
            // null.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
