/*
 * Runs chmod as a child process, blocks until it ends and turns the exit status into a boolean.
 * Any failure to start the process or to wait for it is logged and also gives false.
 */
package com.quatelix.ota.ui.utils;

import com.quatelix.ota.util.RsLog;

/**
 * Changes file modes by running the chmod command. Each method returns true when chmod exits 0.
 */
public class RsPermissionUtil {
    private static final String TAG = "RsPermissionUtil";

    /**
     * chmod mode path, for example chmod(666, "/cache/recovery/command").
     */
    public static boolean chmod(int mode, String path) {
        // The mode is printed as decimal digits, so 666 becomes the argument "666", which chmod
        // reads as an octal mode; pass the digits as they would be typed.
        return exec(new String[]{"chmod", String.valueOf(mode), path});
    }

    /**
     * chmod -R mode dir: the folder and everything in it.
     */
    public static boolean chmodDir(int mode, String dir) {
        return exec(new String[]{"chmod", "-R", String.valueOf(mode), dir});
    }

    /**
     * chmod 777 path, with -R when recursive.
     */
    public static boolean chmod777(String path, boolean recursive) {
        return recursive ? chmodDir(777, path) : chmod(777, path);
    }

    private static boolean exec(String[] cmd) {
        try {
            Process process = Runtime.getRuntime().exec(cmd);
            int ret = process.waitFor();
            RsLog.d(TAG, String.join(" ", cmd) + " exit " + ret);
            return ret == 0;
        } catch (Exception e) {
            RsLog.e(TAG, String.join(" ", cmd) + " failed: " + e);
            return false;
        }
    }
}
