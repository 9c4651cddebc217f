package com.quatelix.ota.ui.utils;

import com.quatelix.ota.util.RsLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Static file helpers for the app side.
 */
public class RsFileUtil {
    private static final String TAG = "RsFileUtil";

    /**
     * Deletes the file at path if it exists.
     */
    public static void deleteFile(String path) {
        File file = new File(path);
        if (file.exists()) {
            boolean ok = file.delete();
            RsLog.d(TAG, "delete file " + path + " : " + ok);
        }
    }

    /**
     * Deletes the directory at path with everything in it.
     */
    public static void deleteDir(String path) {
        deleteRecursive(new File(path));
    }

    private static void deleteRecursive(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursive(child);
            }
        }
        file.delete();
    }

    /**
     * Copies everything under src into dst, creating dst and its sub folders as needed.
     */
    public static void copyDirectory(String src, String dst) throws IOException {
        File srcDir = new File(src);
        File dstDir = new File(dst);
        if (!dstDir.exists() && !dstDir.mkdirs()) {
            throw new IOException("cannot create " + dst);
        }
        File[] children = srcDir.listFiles();
        if (children == null) {
            throw new IOException("cannot list " + src);
        }
        for (File child : children) {
            File target = new File(dstDir, child.getName());
            if (child.isDirectory()) {
                copyDirectory(child.getPath(), target.getPath());
            } else {
                copyFile(child, target);
            }
        }
    }

    /**
     * Copies the content of src into dst, replacing what dst held.
     */
    public static void copyFile(File src, File dst) throws IOException {
        InputStream in = new FileInputStream(src);
        try {
            OutputStream out = new FileOutputStream(dst);
            try {
                byte[] buf = new byte[8192];
                int len;
                while ((len = in.read(buf)) != -1) {
                    out.write(buf, 0, len);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }
}
