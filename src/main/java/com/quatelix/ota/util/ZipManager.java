/*
 * Packs every regular file under a directory tree into one zip archive and reports the outcome
 * through an optional listener. Each file is read whole into memory and written as one entry. Any
 * I/O failure stops the run and reaches onError instead of onComplete.
 */
package com.quatelix.ota.util;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipManager {
    private static final int BUFFER_SIZE = 6144;
    private static String TAG = "ZipManager";

    public interface ZipListener {
        void onProgress(int percentage);
        void onComplete();
        void onError(Exception e);
    }

    public static void zipDirectory(String sourceDirectoryPath, String zipFilePath, ZipListener listener) {
        try (FileOutputStream fos = new FileOutputStream(zipFilePath);
             ZipOutputStream zos = new ZipOutputStream(fos);
             Stream<Path> paths = Files.walk(Paths.get(sourceDirectoryPath))) {
            Path sourcePath = Paths.get(sourceDirectoryPath);
            // Directories are skipped, so an empty folder leaves no entry in the archive.
            paths.filter(path -> !Files.isDirectory(path)).forEach(path -> {
                // Entry names are relative to the source directory, so a file at src/a/b.txt is
                // stored as a/b.txt.
                ZipEntry zipEntry = new ZipEntry(sourcePath.relativize(path).toString());
                try {
                    zos.putNextEntry(zipEntry);
                    byte[] data = Files.readAllBytes(path);
                    zos.write(data, 0, data.length);
                    zos.closeEntry();
                } catch (IOException e) {
                    // Wraps the checked exception because the forEach lambda can't throw it; the
                    // outer catch then passes it to onError.
                    throw new RuntimeException("Error while zipping.", e);
                }
            });
            zos.close();
            fos.close();
            // The listener may be null, in which case completion is silent.
            if (listener!= null) {
                listener.onComplete();
            }
        } catch (Exception e) {
            if (listener!= null) {
                listener.onError(e);
            }
        }
    }
}
