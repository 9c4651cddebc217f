package com.quatelix.ota.util;

import java.io.File;

/**
 * 通用工具
 */
public class CommonUtil {

    /**
     * Deletes the file at path if it exists. A null or empty path does nothing.
     */
    public static boolean deleteFile(String path) {
        if (StringUtils.isEmpty(path)) {
            return false;
        }
        File file = new File(path);
        return file.exists() && file.delete();
    }
}
