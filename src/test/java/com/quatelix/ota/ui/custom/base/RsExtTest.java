/*
 * Drives RsExt.execExtFromServer with update packages whose fwext or ext strings hold
 * semicolon-separated KEY:value commands. It checks the visible effects through Robolectric:
 * broadcasts, dialogs, deleted files, started activities and the UI stage. Each case builds a
 * package with offer, executes it with run, which also drains the main looper, and reads results
 * with window and sent. State in RsOtaManager, RsUiStage and the shadow application carries across
 * the calls within one test.
 */
package com.quatelix.ota.ui.custom.base;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import com.quatelix.ota.main.RsFwUpdatePackage;
import com.quatelix.ota.main.RsOtaAgent;
import com.quatelix.ota.ui.main.RsOtaManager;
import com.quatelix.ota.ui.main.RsUiStage;
import com.syvanex.systemUpdate.OtaTestBase;
import com.syvanex.systemUpdate.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RsExtTest extends OtaTestBase {

    // RsExt parsing: fwext wins over ext; entries are trimmed and XML-decoded, empty entries and unknown keys skipped; BS sends its EX extra typed
    @Test
    public void commandsParsedFromKeyValuePairs() throws Exception {
        // With both strings set, only fwext's commands run: the FW broadcast carries count as the
        // int 5, and the EXT broadcast never goes out.
        run(offer("V1", "BS:com.partner.FW;EX:count,5,int", "BS:com.partner.EXT"));
        assertEquals(5, sent("com.partner.FW").get(0).getIntExtra("count", 0));
        assertTrue(sent("com.partner.EXT").isEmpty());
        // A log file in the public Documents fotalogs tree, which the DL:1 command in the next
        // offer must remove.
        File oldLog = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "fotalogs/other/old.txt");
        oldLog.getParentFile().mkdirs();
        Files.write(oldLog.toPath(), "old".getBytes());
        // fwext is null here, so ext is used. FOO and the empty entry between ;; are skipped, the
        // spaces around PW and its value are trimmed, and &amp; is decoded in the dialog text.
        run(offer("V1", null, "FOO:1;;DL:1; PW : Tom &amp; Jerry ;BS:com.partner.B;EX:on,true,boolean"));
        assertFalse(oldLog.exists());
        assertEquals("Tom & Jerry", window());
        assertTrue(sent("com.partner.B").get(0).getBooleanExtra("on", false));
    }

    // RsExt DD: the downloaded package is dropped at most DD times per offered version, and again for a new version
    @Test
    public void clearDataAtMostDdTimesPerVersion() throws Exception {
        // Three offers of one version, then a new version, each with DD:2. The first two drop the
        // file and move the stage from 51 to 57; the third keeps both; V1.2 starts a fresh count.
        String[] versions = {"V1.1", "V1.1", "V1.1", "V1.2"};
        boolean[] kept = {false, false, true, false};
        for (int i = 0; i < versions.length; i++) {
            RsFwUpdatePackage pkg = offer(versions[i], null, "DD:2");
            File file = new File(RsOtaAgent.getInstance().getUpdateConfig().getUPDownloadPath(), versions[i] + ".zip");
            Files.write(file.toPath(), "pkg".getBytes());
            // The package points at a real file and is stored through updateEntity, so the file's
            // survival shows whether DD acted.
            pkg.setFileSavePath(file.getPath());
            RsOtaManager.getInstance().updateEntity(pkg);
            RsUiStage.getInstance().setUIStage(51);
            run(pkg);
            assertEquals("offer " + i, kept[i], file.exists());
            assertEquals("offer " + i, kept[i] ? 51 : 57, RsUiStage.getInstance().getUIStage());
        }
    }

    // RsExt REBOOT: only REBOOT:true once installed (stage 61 or 62) asks for the reboot
    @Test
    public void rebootOnlyAfterInstall() {
        RsUiStage.getInstance().setUIStage(51);
        // At stage 51, outside 61 and 62, REBOOT:true sends nothing; at 61, REBOOT:false sends
        // nothing either, which the empty check confirms.
        run(offer("V1", null, "REBOOT:true"));
        RsUiStage.getInstance().setUIStage(61);
        run(offer("V1", null, "REBOOT:false"));
        assertTrue(sent(Intent.ACTION_REBOOT).isEmpty());
        run(offer("V1", null, "REBOOT:true"));
        assertEquals(1, sent(Intent.ACTION_REBOOT).get(0).getIntExtra("nowait", 0));
    }

    // RsExt PA: the named app is launched; one not installed is skipped and the commands after it still run
    @Test
    public void pullUpAppLaunchesThePackage() {
        ComponentName main = new ComponentName("com.partner.app", "com.partner.app.Main");
        // Registers an activity with a MAIN/LAUNCHER filter so the shadow package manager can
        // resolve a launch intent for com.partner.app.
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(main, launcher);
        run(offer("V1", null, "PA:com.partner.app"));
        assertEquals(main, shadowOf(app()).getNextStartedActivity().getComponent());
        // com.partner.gone is not installed; the PW dialog showing afterwards proves that the
        // command list goes on past it.
        run(offer("V1", null, "PA:com.partner.gone;PW:Later"));
        assertEquals("Later", window());
    }

    /**
     * The version doubles as the key, and the download URL is a localhost address built from the
     * version.
     */
    private static RsFwUpdatePackage offer(String version, String fwext, String ext) {
        RsFwUpdatePackage pkg = new RsFwUpdatePackage();
        pkg.setVersion(version);
        pkg.setKey(version);
        pkg.setDownloadURL("http://localhost/files/" + version + ".zip");
        pkg.setFwExt(fwext);
        pkg.setExt(ext);
        return pkg;
    }

    private static void run(RsFwUpdatePackage pkg) {
        RsExt.getInstance().execExtFromServer(pkg);
        // Idling the main looper runs whatever execExtFromServer posted, so dialogs and launches
        // exist before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String window() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Null when no dialog was shown or the latest one is dismissed; otherwise the text of its
        // tv_dialog_msg view.
        return d == null || !d.isShowing() ? null : ((TextView) d.findViewById(R.id.tv_dialog_msg)).getText().toString();
    }

    private static List<Intent> sent(String action) {
        // Every broadcast the application has sent so far with this action, so earlier runs in the
        // same test count too.
        return shadowOf(app()).getBroadcastIntents().stream().filter(i -> action.equals(i.getAction()))
                .collect(Collectors.toList());
    }
}
