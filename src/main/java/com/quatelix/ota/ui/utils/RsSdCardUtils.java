/*
 * Lists the root folders of the mounted storage volumes. It asks Android for the app's external
 * files folder on each volume and trims that path back to the volume root.
 */
package com.quatelix.ota.ui.utils;

import android.os.Environment;

import com.quatelix.ota.ui.main.RsApplication;
import com.quatelix.ota.util.RsLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Finds the storage the user can pick an update package from.
 */
public class RsSdCardUtils {
    private static final String TAG = "RsSdCardUtils";

    /**
     * Returns the roots of the mounted storage volumes, the primary external storage first.
     * Each root is taken from the app's external files folder on that volume, cut before
     * "/Android/".
     */
    public static List<String> getSDCardPaths() {
        List<String> paths = new ArrayList<>();
        File[] dirs = RsApplication.getAppContext().getExternalFilesDirs(null);
        for (File dir : dirs) {
            // getExternalFilesDirs can hold null for a volume that is not available, and unmounted
            // volumes are skipped as well.
            if (dir == null || !Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState(dir))) {
                continue;
            }
            String path = dir.getAbsolutePath();
            // For example, /storage/emulated/0/Android/data/pkg/files becomes /storage/emulated/0,
            // while a path without "/Android/" after its first character is kept whole.
            int index = path.indexOf("/Android/");
            if (index > 0) {
                path = path.substring(0, index);
            }
            if (!paths.contains(path)) {
                paths.add(path);
            }
        }
        RsLog.d(TAG, "sd card paths: " + paths);
        return paths;
    }
}
