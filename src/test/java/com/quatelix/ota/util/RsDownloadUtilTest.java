/*
 * Checks resumable download and verification through RsDownloadUtil against the local test server.
 * The test plants a partial file, downloads with and without an MD5, and reads the results through
 * a listener. The download helper starts a download and blocks until the first listener callback,
 * so each call runs one complete download before the next begins.
 */
package com.quatelix.ota.util;

import com.syvanex.systemUpdate.OtaTestBase;

import org.junit.Test;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class RsDownloadUtilTest extends OtaTestBase {

    // Rule: a partial file is resumed by Range; a size or MD5 mismatch deletes the file and fails with 1606.
    @Test
    public void resumesByRangeAndVerifiesSizeAndMd5() throws Exception {
        // The fixed seed gives the same 100,000 firmware bytes on every run.
        byte[] fw = new byte[100_000];
        new Random(3).nextBytes(fw);
        addFirmware("p.zip", fw);
        String url = "http://localhost:" + server.port() + "/files/p.zip";
        // Formats the MD5 as 32 lowercase hex digits, zero-padded on the left, to match the form
        // passed as icv.
        String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(fw)));
        File file = new File(app().getFilesDir(), "p.zip");
        // The first 40,000 bytes become 'X'. If only the tail after a Range start of 40,000 is
        // fetched, the file ends up equal to marked, not to fw.
        byte[] marked = fw.clone();
        Arrays.fill(marked, 0, 40_000, (byte) 'X');
        Files.write(file.toPath(), Arrays.copyOf(marked, 40_000));
        // With no icv, only the size is checked, so the resumed file passes even though its head
        // is wrong.
        assertEquals("ok", download(url, file, fw.length, null));
        assertArrayEquals(marked, Files.readAllBytes(file.toPath()));
        // Now the X head breaks the MD5, so the download fails with 1606 and the file is gone.
        assertEquals("failed 1606", download(url, file, fw.length, md5));
        assertFalse(file.exists());
        // The expected size is one byte more than the server holds, so the size check fails even
        // though the bytes match.
        assertEquals("failed 1606", download(url, file, fw.length + 1, md5));
        assertFalse(file.exists());
        // No partial file is left, so this download starts from zero and its MD5 matches.
        assertEquals("ok", download(url, file, fw.length, md5));
        assertArrayEquals(fw, Files.readAllBytes(file.toPath()));
    }

    /**
     * Only the first callback counts. onDownloading adds nothing, so waitUntil returns only on
     * success, failure or cancel.
     */
    private static String download(String url, File file, long size, String icv) {
        List<String> result = new ArrayList<>();
        RsDownloadUtil.get(app()).download(url, file.getPath(), size, icv, new RsDownloadUtil.DownloadListener() {
            public void onDownloadSuccess(String path) {
                result.add("ok");
            }

            public void onDownloading(int percent) {
            }

            public void onDownloadFailed(int code) {
                result.add("failed " + code);
            }

            public void onDownloadCancel() {
                result.add("cancel");
            }
        });
        waitUntil("the download's end", () -> !result.isEmpty());
        return result.get(0);
    }
}
