/*
 * Deletes one regular file through FileUtil after rejecting null or empty paths, so callers need
 * no checks of their own.
 */
package com.quatelix.ota.util;


/**
 * 通用工具
 */
public class CommonUtil {

    /**
     * Deletes the file at path if it exists. A null or empty path does nothing.
     */
    public static boolean deleteFile(String path) {
        return !StringUtils.isEmpty(path) && FileUtil.getInstance().deleteFile(path);
    }
}
