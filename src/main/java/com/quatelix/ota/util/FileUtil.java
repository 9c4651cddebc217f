/*
 * Static and singleton helpers for deleting, creating, renaming and copying files and folders.
 * Deletion recurses depth-first through delete. Copying recurses through copyDir, which can skip
 * one folder matched by canonical path, and single-file copies always overwrite the target.
 * getInstance lazily creates one shared FileUtil, although the instance holds no state.
 */
package com.quatelix.ota.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * 文件操作工具
 */
public class FileUtil {
    private static FileUtil INSTANCE;

    public static FileUtil getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new FileUtil();
        }
        return INSTANCE;
    }

    /**
     * Deletes the file, or the folder with its contents, at path.
     */
    public boolean deleteFileFromPath(String path) {
        File file = new File(path);
        if (file.isDirectory()) {
            return delFolder(path);
        }
        return deleteFile(path);
    }

    /**
     * Deletes the file at path; false when it does not exist or cannot be deleted.
     */
    public boolean deleteFile(String path) {
        File file = new File(path);
        // Only regular files are deleted; a folder path gives false and is left untouched.
        return file.isFile() && file.delete();
    }

    public boolean fileIsExists(String path) {
        return new File(path).exists();
    }

    public boolean renameFile(String from, String to) {
        return new File(from).renameTo(new File(to));
    }

    /**
     * Copies the folder src into dst (created when missing), recursively.
     */
    public void copyDirectory(String src, String dst) throws IOException {
        copyDir(new File(src), new File(dst), null);
    }

    /**
     * Same as copyDirectory, but the app's own log folder RsLog.LOG_PATH is skipped when it lies
     * inside src (so the log output folder is never copied into itself).
     */
    public void copyDirectoryNoLogDir(String src, String dst) throws IOException {
        copyDir(new File(src), new File(dst), new File(RsLog.LOG_PATH).getCanonicalFile());
    }

    private static void copyDir(File src, File dst, File skip) throws IOException {
        File[] files = src.listFiles();
        // listFiles returns null when src does not exist or is not a directory, so this check also
        // catches a missing source.
        if (files == null) {
            throw new FileNotFoundException(src.getPath() + " is not a readable directory");
        }
        // dst is created before its contents are copied, so an empty src still yields an empty dst
        // folder.
        if (!dst.exists() && !dst.mkdirs()) {
            throw new IOException("cannot create " + dst.getPath());
        }
        for (File file : files) {
            if (file.isDirectory()) {
                // Canonical paths are compared, so a symbolic link or a relative spelling of the
                // log folder is still recognised.
                if (skip != null && file.getCanonicalFile().equals(skip)) {
                    continue;
                }
                copyDir(file, new File(dst, file.getName()), skip);
            } else {
                copy(file, new File(dst, file.getName()));
            }
        }
    }

    /**
     * Deletes the folder at path and everything in it.
     */
    public static boolean delFolder(String path) {
        return delete(new File(path));
    }

    private static boolean delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                // Children go first because a folder must be empty before File.delete can remove
                // it. A child that fails to delete leaves the folder in place, and only the
                // top-level result is returned.
                delete(child);
            }
        }
        return file.delete();
    }

    /**
     * Creates the folder at path with any missing parents.
     */
    public static boolean createFolder(String path) {
        File dir = new File(path);
        // An existing folder gives true without creating anything.
        return dir.isDirectory() || dir.mkdirs();
    }

    /**
     * Copies the file srcFile into the folder dstDir under the same name.
     */
    public static void copyFile(String srcFile, String dstDir) throws IOException {
        File src = new File(srcFile);
        // dstDir must already exist; it is not created here.
        copy(src, new File(dstDir, src.getName()));
    }

    private static void copy(File src, File dst) throws IOException {
        Files.copy(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
}
