/*
 * Thin static wrappers that send file deletion and directory copying to FileUtil and copy single
 * files with java.nio. Only deleteFile logs its result; the others report failure through an
 * exception or not at all.
 */
package com.quatelix.ota.ui.utils;

import com.quatelix.ota.util.FileUtil;
import com.quatelix.ota.util.RsLog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Static file helpers for the app side.
 */
public class RsFileUtil {
    private static final String TAG = "RsFileUtil";

    /**
     * Deletes the file at path if it exists.
     */
    public static void deleteFile(String path) {
        RsLog.d(TAG, "delete file " + path + " : " + FileUtil.getInstance().deleteFile(path));
    }

    /**
     * Deletes the directory at path with everything in it.
     */
    public static void deleteDir(String path) {
        FileUtil.delFolder(path);
    }

    /**
     * Copies everything under src into dst, creating dst and its sub folders as needed.
     */
    public static void copyDirectory(String src, String dst) throws IOException {
        FileUtil.getInstance().copyDirectory(src, dst);
    }

    /**
     * Copies the content of src into dst, replacing what dst held.
     */
    public static void copyFile(File src, File dst) throws IOException {
        // The parent folder of dst must already exist, because Files.copy does not create it and
        // throws instead.
        Files.copy(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
}
