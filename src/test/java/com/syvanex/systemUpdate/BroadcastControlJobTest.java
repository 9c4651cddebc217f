/*
 * Acts as the partner app, sending the receiver's control broadcasts and reading the broadcasts,
 * files and stages that result. send advances the clock a second before each broadcast, so the
 * receiver's under-a-second rule never drops one. It then idles the looper, so every synchronous
 * effect is visible on return. offer must run first in the download tests, because it fills
 * firmware and registers the package with the server.
 */
package com.syvanex.systemUpdate;

import android.app.AlarmManager;
import android.content.Intent;
import android.os.Looper;

import com.quatelix.ota.main.RsFwUpdatePackage;
import com.quatelix.ota.main.RsOtaAgent;
import com.quatelix.ota.ui.main.KKSOtaRecevice;
import com.quatelix.ota.ui.main.RsOtaManager;
import com.quatelix.ota.ui.main.RsUiStage;
import com.quatelix.ota.ui.main.RsUserData;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import stubs.ShadowRecoverySystem;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

// The receiver ignores broadcasts under a second apart: its package is instrumented so that it reads Robolectric's clock.
@Config(instrumentedPackages = "com.quatelix.ota.ui.main")
public class BroadcastControlJobTest extends OtaTestBase {
    /**
     * Set by offer. It holds the package bytes that the downloaded file must equal.
     */
    private byte[] firmware;

    // Job 18: sendcheck checks and answers sendcheckend, senddownload downloads with startdownload and downloadend, sendclear drops the package
    @Test
    public void partnerAppChecksDownloadsAndClears() throws Exception {
        offer();
        send(new Intent(KKSOtaRecevice.KKS_CHECK));
        waitUntil("sendcheckend", () -> sent(KKSOtaRecevice.OTA_CHECKEND) != null);
        // sent returns the first broadcast with that action, so the version is read from the first
        // check-end.
        assertEquals("RedEx_V1.1", sent(KKSOtaRecevice.OTA_CHECKEND).getStringExtra("version"));
        send(new Intent(KKSOtaRecevice.KKS_DOWNLOAD));
        waitUntil("senddownloadend", () -> sent(KKSOtaRecevice.OTA_DOWNLOADEND) != null);
        assertEquals("RedEx_V1.1", sent(KKSOtaRecevice.OTA_STARTDOWNLOAD).getStringExtra("version"));
        File pkg = new File(RsOtaManager.getInstance().getUpdateEntity().getFileSavePath());
        assertArrayEquals(firmware, Files.readAllBytes(pkg.toPath()));
        assertEquals(51, RsUiStage.getInstance().getUIStage());
        // Clearing runs in the receiver, so the stage is 57 and the file is gone as soon as send
        // returns.
        send(new Intent(KKSOtaRecevice.CUS_CLEAR));
        assertEquals(57, RsUiStage.getInstance().getUIStage());
        assertFalse(pkg.exists());
    }

    // Job 18, issue 6 item 3: senddownload at stage 50 resumes a paused download to its end
    @Test
    public void sendDownloadResumesAPausedDownload() throws Exception {
        offer();
        // Sends the PendingIntent of the next scheduled alarm directly. The wait that follows
        // shows it leads to a check that finds the offer.
        shadowOf(app().getSystemService(AlarmManager.class)).getNextScheduledAlarm().operation.send();
        waitUntil("the offer", () -> RsUiStage.getInstance().getUIStage() == 49);
        RsFwUpdatePackage entity = RsOtaManager.getInstance().getUpdateEntity();
        // Half the package is written at the path the download uses, the download directory plus
        // the key and ".zip". Stage 50 then makes the app treat it as a paused download.
        File pkg = new File(RsOtaAgent.getInstance().getUpdateConfig().getUPDownloadPath(), entity.getKey() + ".zip");
        Files.write(pkg.toPath(), Arrays.copyOf(firmware, firmware.length / 2));
        RsUiStage.getInstance().setUIStage(50);
        send(new Intent(KKSOtaRecevice.KKS_DOWNLOAD));
        waitUntil("the resumed download's end", () -> RsUiStage.getInstance().getUIStage() == 51);
        assertArrayEquals(firmware, Files.readAllBytes(pkg.toPath()));
    }

    // Job 18: localinstall hands the package to recovery, sendinstall records the installer's state and percent, sendcheck while installing answers the status
    @Test
    @Config(shadows = ShadowRecoverySystem.class)
    public void localInstallProgressAndStatus() throws Exception {
        File pkg = new File(app().getFilesDir(), "local.zip");
        // The local package is a zip holding one entry, written where the receiver can read it by
        // the path extra.
        Files.write(pkg.toPath(), zip("payload.bin", "firmware"));
        send(new Intent(KKSOtaRecevice.KKS_LOCALINSTALL).putExtra("path", pkg.getPath()));
        assertEquals(pkg, ShadowRecoverySystem.getLastInstalled());
        // A percent of 0.42 is kept as 42, and the state is stored as given.
        send(new Intent(KKSOtaRecevice.KKS_INSTALL).putExtra("type", 4).putExtra("percent", 0.42f));
        assertEquals(4, RsUserData.getInstance().getInstallState());
        assertEquals(42, RsUserData.getInstance().getInstallProcess());
        send(new Intent(KKSOtaRecevice.KKS_CHECK));
        // A check during an install answers with the current-status broadcast rather than
        // checking, and the status is 52.
        assertEquals(52, sent(KKSOtaRecevice.OTA_CURRENT_STATUS).getIntExtra("status", 0));
    }

    private void offer() throws Exception {
        firmware = zip("payload.bin", "firmware".repeat(1000));
        addFirmware("OTAMODEL_RedEx_V1.1.zip", firmware);
        addFirmware("OTAMODEL_RedEx_V1.1.txt", "notes".getBytes());
    }

    private static void send(Intent intent) {
        // Advances the clock one second, so this broadcast never arrives within a second of the
        // last one.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        app().sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The first broadcast sent with this action, or null when none has been sent yet.
     */
    private static Intent sent(String action) {
        return shadowOf(app()).getBroadcastIntents().stream().filter(i -> action.equals(i.getAction()))
                .findFirst().orElse(null);
    }
}
