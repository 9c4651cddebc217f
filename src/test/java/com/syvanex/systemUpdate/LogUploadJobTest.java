/*
 * Exercises log upload against the local server. serve restarts the server with options that set
 * the log type, the upload target or the collection request, and checkByAlarm fires the app's
 * scheduled check. run then polls while advancing the main looper's clock, so delayed work gets to
 * run. Results are read back from the server's data folder: reports.log lines through reportsWith,
 * and uploaded zips through uploads and entries.
 */
package com.syvanex.systemUpdate;

import android.app.AlarmManager;

import com.quatelix.ota.log.RsLogConfig;
import com.quatelix.ota.log.RsLogManager;
import com.quatelix.ota.log.RsLogRequestCallback;
import com.quatelix.ota.log.RsLogRetryManager;
import com.quatelix.ota.main.RsOtaAgent;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipFile;

import stubs.OtaServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LogUploadJobTest extends OtaTestBase {

    // Job 20: logtype 2 collects the app log and the files and folders the server names, zips them, PUTs the zip and reports 1700
    @Test
    public void requestedLogsAreZippedUploadedAndReported() throws Exception {
        // A temp folder plays the device's file system, holding one file and a folder that holds
        // one file.
        File device = Files.createTempDirectory("device").toFile();
        Files.write(new File(device, "crash.txt").toPath(), "boom".getBytes());
        File anr = new File(device, "anr");
        anr.mkdir();
        Files.write(new File(anr, "trace.txt").toPath(), "trace".getBytes());
        // The exe JSON names crash.txt under files and the anr folder under paths, both as
        // absolute host paths.
        serve("--logtype", "2", "--exe", "{\"files\":[\"" + device + "/crash.txt\"],\"paths\":[\"" + anr + "\"]}");
        checkByAlarm();
        // Exactly one 1700 report in the NOTIFY-LP-REQ session is expected, so the upload is
        // reported once.
        run("the 1700 report", () -> reportsWith("session=NOTIFY-LP-REQ code=1700") == 1);
        List<String> entries = entries(uploads().get(0));
        // Requested items land under other/, and folders keep their relative layout, so
        // anr/trace.txt becomes other/anr/trace.txt.
        assertTrue(entries.toString(), entries.contains("other/crash.txt") && entries.contains("other/anr/trace.txt"));
        // The app's own log is included alongside them, named with the RsOta_ prefix.
        assertTrue(entries.toString(), entries.stream().anyMatch(e -> e.startsWith("RsOta_")));
    }

    // Job 20: with cloudtype amazion the zip goes to the S3-compatible store through the MinIO client
    @Test
    public void s3UploadPutsTheZipInTheBucket() throws Exception {
        serve("--logtype", "1", "--cloudtype", "amazion");
        checkByAlarm();
        run("the object in the bucket", () -> uploads().size() == 1);
        Path object = uploads().get(0);
        // Below uploads/logs, the object key must be a path of four-digit, two-digit and two-digit
        // folders, ending in a word-character name with .zip.
        assertTrue(object.toString(), dataDir.toPath().resolve("uploads/logs").relativize(object).toString().matches("\\d{4}/\\d\\d/\\d\\d/\\w+\\.zip"));
        assertTrue(entries(object).stream().anyMatch(e -> e.startsWith("RsOta_")));
    }

    // Job 20, issue 6 item 4: a plain upload that fails while its 1701 report fails too is sent again by retryLogUpdate
    @Test
    public void failedUploadIsRetried() throws Exception {
        serve("--logtype", "1");
        checkByAlarm();
        // Once the log URL is known, the server has answered the log request, so stopping the
        // server next makes the upload itself fail.
        run("the upload URL", () -> RsLogConfig.getInstance().getLogUrl(app()) != null);
        // The port is kept so the restarted server answers at the URLs the properties already
        // point to.
        int port = server.port();
        server.stop();
        // With the server down, the 1701 failure report fails as well, and that is what sets the
        // retry flag checked below.
        run("the failed upload's 1701 report to fail", () -> ShadowLog.getLogs().stream().anyMatch(l -> l.msg.contains("Upload report failed")));
        assertTrue(RsLogRetryManager.getNeedRetryUpload());
        // The same firmware and data folders are reused, unlike startServer which makes new ones,
        // so reports.log and the uploads keep accumulating across the restart.
        server = OtaServer.start("--port", String.valueOf(port), "--firmware", firmwareDir.getPath(), "--data", dataDir.getPath());
        RsOtaAgent.getInstance().retryLogUpdate();
        run("the retried upload's report", () -> reportsWith("code=1700") == 1);
        // No 1701 report ever reached the server, and the retry produced exactly one upload.
        assertEquals(0, reportsWith("code=1701"));
        assertEquals(1, uploads().size());
    }

    // Job 20: after a cancelled log URL request, a later request that fails reports the failure, not a cancel
    @Test
    public void failureAfterACancelIsNotACancel() throws Exception {
        List<String> results = new CopyOnWriteArrayList<>();
        RsLogManager logs = RsOtaAgent.getInstance().getLogManager();
        logs.setLogPathRequestCallback(new RsLogRequestCallback() {
            public void onStart() {
            }

            public void onLoading() {
            }

            public void onSuccess(int result) {
                results.add("success " + result);
            }

            public void onFailure(int errCode) {
                results.add("failure " + errCode);
            }

            public void onCancelled() {
                results.add("cancelled");
            }
        });
        // The socket listens with a backlog of 1 but never accepts. The connection opens and no
        // answer comes, so the request is still pending when it is cancelled.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            ShadowSystemProperties.override("ro.fota.logpathurl", "http://localhost:" + silent.getLocalPort() + "/log/info");
            logs.getLogUrlImmediately(app());
            logs.cancelGetLogReq(app());
            run("the cancel", () -> !results.isEmpty());
        }
        // The socket is closed by now, so this request to the same URL is refused and must end in
        // onFailure with -1, not in a second onCancelled.
        logs.getLogUrlImmediately(app());
        run("the failure", () -> results.size() == 2);
        assertEquals(List.of("cancelled", "failure -1"), results);
    }

    /**
     * Stops the running server and starts one with these options; startServer also creates fresh
     * folders and points the properties at the new port.
     */
    private static void serve(String... options) throws IOException {
        server.stop();
        serverOptions = options;
        startServer();
    }

    private static void checkByAlarm() throws Exception {
        // Sends the PendingIntent of the next scheduled alarm, which triggers the app's periodic
        // check at once.
        shadowOf(app().getSystemService(AlarmManager.class)).getNextScheduledAlarm().operation.send();
    }

    private static void run(String what, BooleanSupplier condition) {
        waitUntil(what, () -> {
            // Each poll advances the main looper clock by 200 ms so posted delays elapse; plain
            // waitUntil idles without moving time.
            ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
            return condition.getAsBoolean();
        });
    }

    private static long reportsWith(String text) {
        try {
            return reports().stream().filter(l -> l.contains(text)).count();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static List<Path> uploads() {
        // Any zip under the data folder counts, whichever route stored it, and a failed walk is
        // read as no uploads yet.
        try (Stream<Path> files = Files.walk(dataDir.toPath())) {
            return files.filter(p -> p.toString().endsWith(".zip")).collect(Collectors.toList());
        } catch (IOException e) {
            return List.of();
        }
    }

    private static List<String> entries(Path zip) throws IOException {
        try (ZipFile z = new ZipFile(zip.toFile())) {
            return z.stream().map(e -> e.getName()).collect(Collectors.toList());
        }
    }
}
