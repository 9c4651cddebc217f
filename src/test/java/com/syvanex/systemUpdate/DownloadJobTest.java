/*
 * Downloads the offered package from the main screen and asserts the saved file, the views, the UI
 * stage and the server reports. check offers seeded random bytes and runs a check until stage 49.
 * downloadHalfSlowly adds a server that sends half the package and then stalls, so pause and
 * cancel act on a download still running. ranges records each request to that server in order,
 * which lets the resume test prove the second request was a Range request.
 */
package com.syvanex.systemUpdate;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.quatelix.ota.main.RsDownloadManager;
import com.quatelix.ota.ui.activity.RsMainActivity;
import com.quatelix.ota.ui.main.RsUiStage;
import com.quatelix.ota.util.PreferencesUtils;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

public class DownloadJobTest extends OtaTestBase {
    private static final String KEY = "OTAMODEL_RedEx_V1.1";
    /**
     * 1 << 18 is 262,144 bytes. Half of it, 131,072, is where the slow server stalls.
     */
    private final byte[] fw = new byte[1 << 18];
    /**
     * Each request adds "200" when it has no Range, or "206 " plus its Range header.
     */
    private final List<String> ranges = new CopyOnWriteArrayList<>();
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private HttpServer slow;
    private RsMainActivity activity;
    private File saved;

    @After
    public void stopSlowServer() {
        if (slow != null) {
            slow.stop(0);
        }
        // shutdownNow interrupts a handler still sleeping, so its thread doesn't outlast the test.
        pool.shutdownNow();
    }

    // Job 4: on mobile data the app asks first; the package is saved as <key>.zip, verified, reported 1601, install view shown.
    @Test
    public void downloadOnMobileDataAsksThenSavesVerifiesAndReports() throws Exception {
        check();
        setNetwork(false, true);
        tap(activity, R.id.main_btn_download);
        Dialog ask = ShadowDialog.getLatestDialog();
        // On mobile data the download first asks in a dialog, and btn_1 accepts.
        assertEquals(app().getString(R.string.tip_downlaod_in_gprs2), text(ask.findViewById(R.id.tv_dialog_msg)));
        ask.findViewById(R.id.btn_1).performClick();
        waitUntil("the install view", () -> activity.findViewById(R.id.ll_main_install).getVisibility() == View.VISIBLE);
        assertArrayEquals(fw, Files.readAllBytes(saved.toPath()));
        assertEquals(app().getString(R.string.rate_of_progress) + "100.00%", text(activity.findViewById(R.id.tv_main_dl_percent)));
        assertEquals(51, RsUiStage.getInstance().getUIStage());
        waitUntil("report 1601", () -> reported(1601));
    }

    // Job 4: a priority download of a package without a priority URL takes the normal URL.
    @Test
    public void priorityDownloadWithoutPriorityUrlTakesTheNormalUrl() throws Exception {
        check();
        // Setting the download type to 2 makes this a priority download. The offer has no priority
        // URL, so the normal one must be used.
        PreferencesUtils.putInt(app(), RsDownloadManager.FW_DL_TYPE, 2);
        tap(activity, R.id.main_btn_download);
        waitUntil("the install view", () -> activity.findViewById(R.id.ll_main_install).getVisibility() == View.VISIBLE);
        assertArrayEquals(fw, Files.readAllBytes(saved.toPath()));
    }

    // Job 5: pause keeps the half received; resume asks the server for the rest by Range (206) and completes.
    @Test
    public void pauseKeepsThePartAndResumeContinuesByRange() throws Exception {
        downloadHalfSlowly();
        pause();
        assertEquals(fw.length / 2, saved.length());
        tap(activity, R.id.main_btn_download);
        waitUntil("the install view", () -> activity.findViewById(R.id.ll_main_install).getVisibility() == View.VISIBLE);
        // Exactly two requests: the full one that stalled, then one Range request from the half.
        assertEquals(List.of("200", "206 bytes=" + fw.length / 2 + "-"), ranges);
        assertArrayEquals(fw, Files.readAllBytes(saved.toPath()));
        waitUntil("report 1601", () -> reported(1601));
    }

    // Job 6: cancelling a running download deletes the package, reports 1603 and shows the check view.
    @Test
    public void cancelDeletesThePackageReportsAndGoesBackToCheck() throws Exception {
        downloadHalfSlowly();
        cancel();
        assertFalse(saved.exists());
        // After the cancel, the current version still shows RedEx_V1.0.
        assertEquals("RedEx_V1.0", text(activity.findViewById(R.id.tv_main_crnt_version_code)));
        waitUntil("report 1603", () -> reported(1603));
    }

    private void check() throws IOException {
        // The fixed seed makes the package the same on every run. The call refills fw, so the
        // second call in downloadHalfSlowly writes the same bytes.
        new Random(7).nextBytes(fw);
        addFirmware(KEY + ".zip", fw);
        addFirmware(KEY + ".txt", "Fixes".getBytes());
        saved = new File(app().getFilesDir(), KEY + ".zip");
        activity = Robolectric.buildActivity(RsMainActivity.class).setup().get();
        tap(activity, R.id.main_btn_check);
        waitUntil("the new version", () -> RsUiStage.getInstance().getUIStage() == 49);
    }

    /** Offers the package from a server that sends half of it and stalls; a Range request gets the rest. */
    private void downloadHalfSlowly() throws IOException {
        slow = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        slow.setExecutor(pool);
        slow.createContext("/", ex -> {
            String range = ex.getRequestHeaders().getFirst("Range");
            // Removing non-digits turns "bytes=131072-" into 131072. A missing header means start
            // at 0.
            int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
            ranges.add(range == null ? "200" : "206 " + range);
            // The Content-Length always covers the full remainder, so the client keeps waiting
            // after the first half.
            ex.sendResponseHeaders(range == null ? 200 : 206, fw.length - from);
            // Without Range, only half is written. With Range, everything from the start offset to
            // the end is written.
            ex.getResponseBody().write(fw, from, range == null ? fw.length / 2 : fw.length - from);
            ex.getResponseBody().flush();
            try {
                // The first request holds its connection for 60 s, which keeps the download
                // running at the half.
                Thread.sleep(range == null ? 60000 : 0);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            ex.close();
        });
        slow.start();
        // The json must be written before check, so the offer found by the check points at the
        // slow server.
        addFirmware(KEY + ".json", ("{\"url\":\"http://localhost:" + slow.getAddress().getPort() + "/" + KEY + ".zip\"}").getBytes());
        check();
        tap(activity, R.id.main_btn_download);
        // Both conditions are needed: a half-length file, and a button that reads pause, which
        // shows the download is still running.
        waitUntil("half the package", () -> saved.length() == fw.length / 2
                && app().getString(R.string.pause).equals(text(activity.findViewById(R.id.main_btn_download))));
        assertEquals(50, RsUiStage.getInstance().getUIStage());
    }

    private void pause() {
        tap(activity, R.id.main_btn_download);
        // Each poll runs the main looper 100 ms forward, so the posted UI update can land.
        waitUntil("the resume button", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return app().getString(R.string.resume).equals(text(activity.findViewById(R.id.main_btn_download)));
        });
    }

    private void cancel() {
        tap(activity, R.id.main_btn_quit);
        // btn_1 confirms the quit dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_1).performClick();
        waitUntil("the check view", () -> activity.findViewById(R.id.ll_main_check).getVisibility() == View.VISIBLE);
        assertEquals(57, RsUiStage.getInstance().getUIStage());
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }
}
