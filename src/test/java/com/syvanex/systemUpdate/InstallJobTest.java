/*
 * Drives the app's install step end to end under Robolectric. Each test first runs a real check
 * and download against the local server through downloaded, then taps Install and watches the
 * effects on power, recovery, the update engine, dialogs, notifications and reports. Setting
 * RsDeviceInfoListener.TEST to false selects the real install paths, and leaving it as each start
 * restores it selects the simulated one. abZip builds A/B packages in which UpdateParser must find
 * payload.bin's offset. stepUntil is used instead of waitUntil wherever a short-lived progress
 * text must be caught before later tasks replace it.
 */
package com.syvanex.systemUpdate;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.PowerManager;
import android.widget.TextView;

import com.quatelix.ota.ui.activity.RsMainActivity;
import com.quatelix.ota.ui.ipml.RsDeviceInfoListener;
import com.quatelix.ota.ui.main.RsInstallManger;
import com.quatelix.ota.ui.main.RsOtaManager;
import com.quatelix.ota.ui.main.RsReportManager;
import com.quatelix.ota.ui.main.RsUiStage;
import com.quatelix.ota.ui.main.RsUserData;
import com.quatelix.ota.ui.utils.UpdateParser;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import stubs.ShadowRecoverySystem;
import stubs.ShadowUpdateEngine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// The simulated TEST-mode install keeps a thread running for minutes: its test runs last in this JVM.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@Config(shadows = {ShadowRecoverySystem.class, ShadowUpdateEngine.class})
public class InstallJobTest extends OtaTestBase {

    // Job 7: Install now without A/B goes through RecoverySystem and reboots into recovery.
    @Test
    public void installRebootsIntoRecovery() throws Exception {
        // downloaded leaves the activity at stage 51 with the package saved at the update entity's
        // file path, which the assertions below compare against.
        RsMainActivity activity = downloaded(zip("META-INF/x", "ota")).get();
        RsDeviceInfoListener.TEST = false; // not a test build: the real install path
        tap(activity, R.id.main_btn_install);
        PowerManager pm = (PowerManager) app().getSystemService(Context.POWER_SERVICE);
        // The reboot may come only after queued work has run, so the test polls with waitUntil
        // rather than checking right after the tap.
        waitUntil("the reboot", () -> !shadowOf(pm).getRebootReasons().isEmpty());
        assertEquals("recovery", shadowOf(pm).getRebootReasons().get(0));
        // The file handed to RecoverySystem must be exactly the saved package;
        // ShadowRecoverySystem keeps the last one passed to it.
        assertEquals(RsOtaManager.getInstance().getUpdateEntity().getFileSavePath(),
                ShadowRecoverySystem.getLastInstalled().getPath());
        // Stage 52 is the stage the install leaves behind; the TEST-mode test expects the same
        // stage.
        assertEquals(52, RsUiStage.getInstance().getUIStage());
    }

    // Job 7 and the environment codes: missing package 13, battery 18, memory 16, storage 17, first failure wins.
    @Test
    public void installChecksShowTheirMessages() throws Exception {
        RsMainActivity activity = downloaded(zip("META-INF/x", "ota")).get();
        RsDeviceInfoListener.TEST = false;
        File pkg = new File(RsOtaManager.getInstance().getUpdateEntity().getFileSavePath());
        byte[] content = Files.readAllBytes(pkg.toPath());
        // Every check is made to fail at once: battery at 20 of 100, 5 MiB of available memory and
        // a storage root with zero free and zero available blocks. Deleting the file below also
        // makes the package check fail.
        setBattery(app(), 20);
        // 5L << 20 is 5,242,880 bytes.
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory(5L << 20));
        ShadowStatFs.registerStats(app().getFilesDir(), 100000, 0, 0);
        pkg.delete();
        // With everything failing, the missing-package message shows, so the package is checked
        // before the battery.
        assertEquals("The update package is missing.", messageAfterInstall(activity));
        // Writing the same bytes back makes the package check pass, which leaves the battery as
        // the first failure.
        Files.write(pkg.toPath(), content);
        assertEquals("The battery is low. Charge it above 30% before installing.", messageAfterInstall(activity));
        setBattery(app(), 80);
        // Memory and storage both still fail here, yet the storage message shows, so storage is
        // checked before memory.
        assertEquals("Not enough free storage for the update.", messageAfterInstall(activity));
        // 512 MiB clears the memory check, but storage keeps its zero free blocks, so the message
        // does not change.
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory(512L << 20));
        assertEquals("Not enough free storage for the update.", messageAfterInstall(activity));
    }

    // Mistake: Install in auto adapter mode with no storage type saved reports the package missing.
    @Test
    public void installWithoutStorageTypeReportsMissingPackage() throws Exception {
        RsMainActivity activity = downloaded(zip("META-INF/x", "ota")).get();
        RsDeviceInfoListener.TEST = false;
        // setConfig changes only the loaded configuration map of this start, so no storage type is
        // saved for the install to look up.
        setConfig("auto_adapter_mode", "true");
        assertEquals("The update package is missing.", messageAfterInstall(activity));
    }

    // Mistake: the install view at stage 51 with no package held shows empty fields.
    @Test
    public void installViewWithoutPackageIsEmpty() {
        // Stage 51 is forced before the activity is built, and no check or download has set an
        // update entity, so the install view renders with nothing to fill in.
        RsUiStage.getInstance().setUIStage(51);
        RsMainActivity activity = Robolectric.buildActivity(RsMainActivity.class).setup().get();
        // The expected outcome for the new-version field is empty text, not an exception.
        assertEquals("", ((TextView) activity.findViewById(R.id.tv_main_new_version_code)).getText().toString());
    }

    // Job 7: on an A/B device UpdateParser and UpdateEngine install the payload with progress.
    @Test
    public void installOnAbDeviceShowsEngineProgress() throws Exception {
        // The property override makes the app treat the device as A/B, which sends the install
        // through UpdateParser and the shadowed UpdateEngine.
        ShadowSystemProperties.override("ro.build.ab_update", "true");
        // payload.bin must be stored, not compressed, so that UpdateParser can give an offset into
        // the raw file.
        RsMainActivity activity = downloaded(abZip("PAYLOAD".getBytes(), ZipEntry.STORED)).get();
        RsDeviceInfoListener.TEST = false;
        tap(activity, R.id.main_btn_install);
        TextView percent = activity.findViewById(R.id.tv_main_dl_percent);
        // stepUntil catches the 0% text before later progress tasks on the main looper overwrite
        // it; waitUntil would idle past it.
        stepUntil("the first progress", () -> percent.getText().toString().startsWith("Writing the update"));
        assertEquals("Writing the update 0%", percent.getText().toString());
        // Stage 61 marks the end of the A/B install, the same stage at which the next test sees
        // the reboot prompt.
        waitUntil("the end of the install", () -> RsUiStage.getInstance().getUIStage() == 61);
        assertEquals("file://" + RsOtaManager.getInstance().getUpdateEntity().getFileSavePath(),
                ShadowUpdateEngine.getLastPayloadUrl());
    }

    // Job 8: reboot prompt after an A/B install; at next start the result is verified and reported 1600 once online.
    @Test
    public void installResultIsReportedAtNextStart() throws Exception {
        ShadowSystemProperties.override("ro.build.ab_update", "true");
        ActivityController<RsMainActivity> controller = downloaded(abZip("PAYLOAD".getBytes(), ZipEntry.STORED));
        RsDeviceInfoListener.TEST = false;
        tap(controller.get(), R.id.main_btn_install);
        waitUntil("the reboot prompt", () -> RsUiStage.getInstance().getUIStage() == 61);
        // The latest dialog is the prompt raised at stage 61.
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertEquals("The update is installed. Reboot the device to finish it.",
                ((TextView) prompt.findViewById(R.id.tv_dialog_msg)).getText().toString());
        // btn_0 confirms the reboot, and the app sends it as the last broadcast.
        prompt.findViewById(R.id.btn_0).performClick();
        assertEquals(Intent.ACTION_REBOOT, shadowOf(app()).getBroadcastIntents()
                .get(shadowOf(app()).getBroadcastIntents().size() - 1).getAction());
        // The activity is torn down and ro.redstone.version is set to the target version, so
        // verification below runs as on a device started on the new build.
        controller.pause().stop().destroy();
        ShadowSystemProperties.override("ro.redstone.version", "RedEx_V1.1");
        // With no network the result report cannot be sent, yet the notification must still
        // appear.
        setNetwork(false, false);
        RsInstallManger.getInstance().installResultVerify();
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // android.text is the extras key under which a notification keeps its content text.
        assertEquals("The system was updated.",
                shadowOf(nm).getNotification(101).extras.getCharSequence("android.text").toString());
        // While offline the report must be held back, not dropped.
        assertFalse(reported(1600));
        setNetwork(true, false);
        // The connectivity broadcast is sent by hand because setNetwork only changes what
        // ConnectivityManager reports.
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitUntil("the resent report", () -> reported(1600));
    }

    // Rule: UpdateParser's offset and size frame exactly the stored payload.bin; a compressed one is invalid.
    @Test
    public void payloadOffsetsFrameThePayload() throws Exception {
        // The payload is 15 bytes long, so the properties entry written by abZip reads
        // FILE_SIZE=15.
        byte[] payload = "the A/B payload".getBytes();
        byte[] pkg = abZip(payload, ZipEntry.STORED);
        File file = new File(app().getFilesDir(), "ab.zip");
        Files.write(file.toPath(), pkg);
        UpdateParser.ParsedUpdate parsed = UpdateParser.parse(file);
        assertTrue(parsed.isValid());
        // Slicing the raw zip bytes from mOffset for mSize bytes must give back the payload
        // exactly. So the offset has to skip payload.bin's local header, including its name and
        // its 6-byte extra field.
        assertArrayEquals(payload, Arrays.copyOfRange(pkg, (int) parsed.getmOffset(),
                (int) (parsed.getmOffset() + parsed.getmSize())));
        assertArrayEquals(new String[] {"FILE_SIZE=15"}, parsed.getmProps());
        // Only stored data can be framed by an offset and a size, so a deflated payload.bin must
        // make the parse invalid.
        Files.write(file.toPath(), abZip(payload, ZipEntry.DEFLATED));
        assertFalse(UpdateParser.parse(file).isValid());
    }

    // Rule: RsReportManager reports 0 as 1600, passes 1603-1606 through and any other result as 1602.
    @Test
    public void reportCodesMapInstallResults() throws Exception {
        // Each pair is an install result and its expected code: 0 becomes 1600, 1605 passes
        // through, and 13, outside 1603 to 1606, becomes 1602.
        int[][] cases = {{0, 1600}, {1605, 1605}, {13, 1602}};
        for (int[] c : cases) {
            // A distinct correlator and task key per case lets each server log line be matched to
            // its input.
            RsUserData.getInstance().setReportCorrelator("c" + c[0]);
            RsUserData.getInstance().setReportTaskKey("k" + c[0]);
            RsReportManager.getInstance().startInstallReport(c[0]);
            // The manager clears the correlator once its report is done. Waiting for null keeps
            // the three reports in order and stops one case's values from overwriting those of the
            // case before.
            waitUntil("report " + c[1], () -> RsUserData.getInstance().getReportCorrelator() == null);
        }
        // The regex keeps only the code and correlator pair from each logged line; a line
        // containing code=1602 correlator=c13 reduces to exactly that text.
        assertEquals(List.of("code=1600 correlator=c0", "code=1605 correlator=c1605", "code=1602 correlator=c13"),
                reports().stream().map(l -> l.replaceAll(".* (code=\\S+ correlator=\\S+).*", "$1")).collect(Collectors.toList()));
    }

    // Job 7: TEST mode runs the simulated install; only its start and first progress are checked.
    @Test
    public void testModeInstallIsSimulated() throws Exception {
        // TEST is left at the value each start restores, so the tap below runs the simulated
        // install.
        RsMainActivity activity = downloaded(zip("META-INF/x", "ota")).get();
        tap(activity, R.id.main_btn_install);
        TextView percent = activity.findViewById(R.id.tv_main_dl_percent);
        stepUntil("the first progress", () -> percent.getText().toString().startsWith("Writing the update"));
        assertEquals("Writing the update 0%", percent.getText().toString());
        // The simulated install leaves the same stage 52 as the real recovery path.
        assertEquals(52, RsUiStage.getInstance().getUIStage());
    }

    /** A package with a deflated entry first and payload.bin (with an extra field) stored or deflated. */
    private static byte[] abZip(byte[] payload, int method) throws Exception {
        // The metadata entry uses the default deflate method and comes first, so payload.bin does
        // not start at offset zero and a parser must walk past a compressed entry.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry("META-INF/com/android/metadata"));
            zip.write("ota-type=AB\npre-device=OTAMODEL\n".getBytes());
            ZipEntry entry = new ZipEntry("payload.bin");
            entry.setMethod(method);
            // A 6-byte extra field on payload.bin lengthens its local header, so an offset
            // computed without it would miss the payload.
            entry.setExtra(new byte[] {(byte) 0xfe, (byte) 0xca, 2, 0, 0, 0});
            // ZipOutputStream needs the size and CRC of a stored entry before writing it; for
            // deflated entries it computes them as the entry is closed.
            if (method == ZipEntry.STORED) {
                CRC32 crc = new CRC32();
                crc.update(payload);
                entry.setSize(payload.length);
                entry.setCrc(crc.getValue());
            }
            zip.putNextEntry(entry);
            zip.write(payload);
            // payload_properties.txt carries the FILE_SIZE line that UpdateParser returns as its
            // props.
            zip.putNextEntry(new ZipEntry("payload_properties.txt"));
            zip.write(("FILE_SIZE=" + payload.length + "\n").getBytes());
            // The archive comment lengthens the end-of-central-directory record, so a parser
            // cannot assume that record is the last 22 bytes of the file.
            zip.setComment("signed by test");
        }
        return out.toByteArray();
    }

    // Serves the package and its notes under the name the check looks for, runs Check and Download
    // through real taps, and returns at stage 51 with the package on disk. The controller is
    // returned so a test can later pause, stop and destroy the activity.
    private static ActivityController<RsMainActivity> downloaded(byte[] pkg) throws Exception {
        addFirmware("OTAMODEL_RedEx_V1.1.zip", pkg);
        addFirmware("OTAMODEL_RedEx_V1.1.txt", "Fixes".getBytes());
        ActivityController<RsMainActivity> controller = Robolectric.buildActivity(RsMainActivity.class).setup();
        tap(controller.get(), R.id.main_btn_check);
        TextView newVersion = controller.get().findViewById(R.id.tv_main_new_version_code);
        // contentEquals is used because getText returns a CharSequence, not a String.
        waitUntil("the new version", () -> "RedEx_V1.1".contentEquals(newVersion.getText()));
        tap(controller.get(), R.id.main_btn_download);
        waitUntil("the download", () -> RsUiStage.getInstance().getUIStage() == 51);
        return controller;
    }

    // Taps Install and idles the main looper so the check's dialog gets shown. Each call must
    // raise a new dialog, because the message is read from the latest one and an older message
    // would otherwise come back.
    private static String messageAfterInstall(Activity activity) {
        tap(activity, R.id.main_btn_install);
        shadowOf(Looper.getMainLooper()).idle();
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_dialog_msg)).getText().toString();
    }

    /** Runs the main looper one task at a time, so a passing state can be seen. */
    private static void stepUntil(String what, BooleanSupplier condition) throws InterruptedException {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // The deadline is 15 s of wall clock, the same as waitUntil.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            // When nothing is queued, a short sleep lets background threads post their next task.
            if (main.isIdle()) {
                Thread.sleep(5);
            } else {
                // Tasks run one at a time so the condition is tested between them, catching a
                // state that the next task would change.
                main.runOneTask();
            }
        }
        assertTrue("timed out waiting for " + what, condition.getAsBoolean());
    }
}
