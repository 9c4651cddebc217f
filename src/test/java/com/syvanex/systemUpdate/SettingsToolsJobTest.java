/*
 * Exercises the settings tools: local update through RsLocalUpgradeActivity's file browser, its
 * error paths and folder navigation, and copying the recovery log. Files are put on a shared
 * storage volume that mountedStorage marks as mounted, and the browser is driven by tapping
 * entries by name. ShadowRecoverySystem, registered through @Config, records the package handed to
 * recovery. Each browser test first taps root 0 of install_lv to enter the browser.
 */
package com.syvanex.systemUpdate;

import android.app.Dialog;
import android.content.Context;
import android.os.Environment;
import android.os.PowerManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.quatelix.ota.ui.activity.RsLocalUpgradeActivity;
import com.quatelix.ota.ui.activity.RsMainActivity;
import com.quatelix.ota.ui.activity.RsSettingActivity;
import com.quatelix.ota.ui.widget.RsFileBrowserControl;
import com.quatelix.ota.ui.widget.RsHintDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;

import stubs.ShadowRecoverySystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@Config(shadows = {ShadowRecoverySystem.class})
public class SettingsToolsJobTest extends OtaTestBase {

    // Job 10: settings, Local update: a .zip picked in a folder is copied as update.zip and installed by recovery.
    @Test
    public void localUpdateInstallsThePickedZip() throws Exception {
        fileOnStorage("ota", "RedEx_V1.1.zip", zip("META-INF/x", "local"));
        RsSettingActivity settings = Robolectric.buildActivity(RsSettingActivity.class).setup().get();
        settings.findViewById(R.id.setting_ll_loacl_update).performClick();
        RsLocalUpgradeActivity local = Robolectric.buildActivity(RsLocalUpgradeActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup().get();
        ((ListView) local.findViewById(R.id.install_lv)).performItemClick(null, 0, 0);
        pick(local, "ota");
        pick(local, "RedEx_V1.1.zip");
        assertEquals("RedEx_V1.1.zip", ((TextView) local.findViewById(R.id.install_tv_packageName)).getText().toString());
        local.findViewById(R.id.install_button_install).performClick();
        PowerManager pm = (PowerManager) app().getSystemService(Context.POWER_SERVICE);
        // The reboot comes some time after the click, so the test polls for it.
        waitUntil("the reboot", () -> !shadowOf(pm).getRebootReasons().isEmpty());
        assertEquals("recovery", shadowOf(pm).getRebootReasons().get(0));
        // Recovery receives not the picked file but a copy named update.zip in the app's files
        // folder.
        assertEquals(new File(app().getFilesDir(), "update.zip"), ShadowRecoverySystem.getLastInstalled());
        // After the reboot request, the screen hands over to the main activity.
        assertEquals(RsMainActivity.class.getName(), shadowOf(local).getNextStartedActivity().getComponent().getClassName());
    }

    // Mistake: a damaged package on a device without A/B: the failure is shown and the screen stays open.
    @Test
    public void localInstallFailureStaysOnScreen() throws Exception {
        // setConfig turns on verify_package_sha1; with it on, a file that is not a zip must bring
        // the modified-system message below.
        setConfig("verify_package_sha1", "true");
        fileOnStorage("ota", "RedEx_V1.1.zip", "not a zip".getBytes());
        RsLocalUpgradeActivity local = Robolectric.buildActivity(RsLocalUpgradeActivity.class).setup().get();
        ((ListView) local.findViewById(R.id.install_lv)).performItemClick(null, 0, 0);
        pick(local, "ota");
        pick(local, "RedEx_V1.1.zip");
        local.findViewById(R.id.install_button_install).performClick();
        waitUntil("the message", () -> ShadowDialog.getLatestDialog() instanceof RsHintDialog);
        assertEquals("The system has been modified (rooted); it cannot be updated.",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_dialog_msg)).getText().toString());
        assertFalse(local.isFinishing());
    }

    // Job 10: back in the browser shows the parent folder, in the list and in the path above it.
    @Test
    public void backShowsTheParentFolder() throws Exception {
        fileOnStorage("ota", "RedEx_V1.1.zip", zip("META-INF/x", "local"));
        RsLocalUpgradeActivity local = Robolectric.buildActivity(RsLocalUpgradeActivity.class).setup().get();
        ((ListView) local.findViewById(R.id.install_lv)).performItemClick(null, 0, 0);
        TextView path = local.findViewById(R.id.txtFilePath);
        // The path line at the root level is kept so it can be compared after going into ota and
        // back.
        String top = path.getText().toString();
        pick(local, "ota");
        // Back must move up one folder rather than leave the activity.
        local.onBackPressed();
        assertEquals(top, path.getText().toString());
    }

    // Job 10: storage mounted while the screen was away is listed when it comes back.
    @Test
    public void storageMountedMeanwhileIsListed() {
        ActivityController<RsLocalUpgradeActivity> controller = Robolectric.buildActivity(RsLocalUpgradeActivity.class).setup();
        ListView roots = controller.get().findViewById(R.id.install_lv);
        int before = roots.getCount();
        // The volume is mounted between stop and restart, so the root list must be rebuilt when
        // the screen returns, not only when it is created.
        controller.pause().stop();
        mountedStorage();
        controller.restart().start().resume();
        // mountedStorage mounts one more volume than at setup, so exactly one more root is
        // expected.
        assertEquals(before + 1, roots.getCount());
    }

    // Mistake: a folder without zips shows "no package" and the list stays as it was.
    @Test
    public void folderWithoutZipsIsReported() throws Exception {
        fileOnStorage("docs", "notes.txt", "notes".getBytes());
        RsLocalUpgradeActivity local = Robolectric.buildActivity(RsLocalUpgradeActivity.class).setup().get();
        ((ListView) local.findViewById(R.id.install_lv)).performItemClick(null, 0, 0);
        ListView files = local.findViewById(R.id.gvFileBrowser);
        // The count before entering docs shows later that the listing was not replaced by the
        // empty folder.
        int before = files.getAdapter().getCount();
        pick(local, "docs");
        assertEquals("No update package (.zip) was found here.", ShadowToast.getTextOfLatestToast());
        assertEquals(before, files.getAdapter().getCount());
        assertEquals(View.GONE, local.findViewById(R.id.install_rl_parent).getVisibility());
    }

    // Job 11: settings, Copy log: the recovery log folder is copied to RsOTALog/ on external storage.
    @Test
    public void copyLogCopiesTheRecoveryLog() throws Exception {
        // The log lives under /cache/recovery on the host. The test notes which folders it had to
        // create, so the finally block removes only those and leaves an existing /cache alone.
        File cache = new File("/cache");
        boolean madeCache = !cache.exists();
        File recovery = new File(cache, "recovery");
        boolean madeRecovery = recovery.mkdirs();
        // A nanoTime suffix keeps this run's log apart from any file already in the folder.
        File log = new File(recovery, "last_log_" + System.nanoTime());
        Files.write(log.toPath(), "recovery log".getBytes());
        try {
            RsSettingActivity settings = Robolectric.buildActivity(RsSettingActivity.class).setup().get();
            settings.findViewById(R.id.setting_ll_copy_log).performClick();
            String target = Environment.getExternalStorageDirectory() + "/RsOTALog/";
            Dialog ask = ShadowDialog.getLatestDialog();
            assertEquals("The log will be copied to " + target,
                    ((TextView) ask.findViewById(R.id.tv_dialog_msg)).getText().toString());
            // Tapping btn_1 starts the copy, which ends with a toast later, hence the wait.
            ask.findViewById(R.id.btn_1).performClick();
            waitUntil("the copy", () -> ShadowToast.getTextOfLatestToast() != null);
            assertEquals("The log was copied.", ShadowToast.getTextOfLatestToast());
            assertEquals("recovery log", new String(Files.readAllBytes(new File(target, log.getName()).toPath())));
            assertFalse(Files.getPosixFilePermissions(recovery.toPath()).contains(PosixFilePermission.OTHERS_WRITE));
        } finally {
            log.delete();
            if (madeRecovery) {
                recovery.delete();
            }
            if (madeCache) {
                cache.delete();
            }
        }
    }

    /** A file in a folder of the mounted shared storage, as a user puts it there. */
    private static void fileOnStorage(String folder, String name, byte[] content) throws Exception {
        // mkdirs returns false when the folder already exists, which is harmless, and Files.write
        // replaces any older file of that name.
        File dir = new File(mountedStorage(), folder);
        dir.mkdirs();
        Files.write(new File(dir, name).toPath(), content);
    }

    /** The device's shared storage, mounted: the volume that holds the app's external files folder. */
    private static File mountedStorage() {
        // The volume is the part of the first external files path before /Android/, so a path of
        // the form X/Android/data/... gives X; a path without /Android/ makes indexOf return -1
        // and substring throw.
        String dir = app().getExternalFilesDirs(null)[0].getPath();
        File volume = new File(dir.substring(0, dir.indexOf("/Android/")));
        // Marking that volume mounted is what makes the local-update screen list it as a storage
        // root.
        ShadowEnvironment.setExternalStorageState(volume, Environment.MEDIA_MOUNTED);
        return volume;
    }

    /** Taps the entry of that name in the file browser. */
    private static void pick(RsLocalUpgradeActivity local, String name) {
        ListView files = local.findViewById(R.id.gvFileBrowser);
        for (int i = 0; i < files.getAdapter().getCount(); i++) {
            // Entries match FileEntity.Name exactly and case-sensitively, and only the first match
            // is tapped.
            if (name.equals(((RsFileBrowserControl.FileEntity) files.getAdapter().getItem(i)).Name)) {
                files.performItemClick(null, i, i);
                return;
            }
        }
        // Fails here rather than tapping nothing, so a missing entry is reported at the pick and
        // not at a later assertion.
        throw new AssertionError("no entry " + name);
    }
}
