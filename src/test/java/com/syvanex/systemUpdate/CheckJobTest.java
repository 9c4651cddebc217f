/*
 * Runs the update check from the main screen against the local server and asserts what the user
 * sees: the new version, a toast for each kind of failure, and the stage the UI returns to.
 * checkShows taps check and waits for the toast count to reach the expected total. Toasts add up
 * over a test, so each call must raise the count by exactly one.
 */
package com.syvanex.systemUpdate;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.quatelix.ota.ui.activity.RsMainActivity;
import com.quatelix.ota.ui.main.RsUiStage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.ServerSocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class CheckJobTest extends OtaTestBase {
    // Job 2: a check finds the newer package and shows its version.
    @Test
    public void checkShowsTheNewVersion() throws Exception {
        addFirmware("OTAMODEL_RedEx_V1.1.zip", zip("payload.bin", "firmware"));
        addFirmware("OTAMODEL_RedEx_V1.1.txt", "Fixes".getBytes());
        RsMainActivity activity = Robolectric.buildActivity(RsMainActivity.class).setup().get();
        activity.findViewById(R.id.main_btn_check).performClick();
        TextView newVersion = activity.findViewById(R.id.tv_main_new_version_code);
        // The view fills in asynchronously, so the test waits for the text before asserting it.
        waitUntil("the new version", () -> "RedEx_V1.1".contentEquals(newVersion.getText()));
        assertEquals("RedEx_V1.1", newVersion.getText().toString());
    }

    // Job 2 (and the harmless mistake of checking offline): no update, no network (905), no server: each its message, once.
    @Test
    public void checkWithoutUpdateNetworkOrServerShowsItsMessage() throws Exception {
        RsMainActivity activity = Robolectric.buildActivity(RsMainActivity.class).setup().get();
        // Toast counts add up within the test: 1 after no update, 2 after offline (905), and 3
        // after no server.
        checkShows(activity, R.string.tip_no_updates, 1);
        setNetwork(false, false);
        checkShows(activity, R.string.tip_check_failed, 2);
        setNetwork(true, false);
        server.stop();
        // The server is stopped and its reference dropped, so the next check finds nothing
        // listening.
        server = null;
        checkShows(activity, R.string.tip_check_failed3, 3);
    }

    // Job 3: backing out of the checking dialog before the server answers cancels the check.
    @Test
    public void dismissingTheCheckingDialogCancelsTheCheck() throws Exception {
        // The socket binds but never accepts or answers, so the check stays in flight and the
        // dialog can be dismissed mid-check.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            ShadowSystemProperties.override("ro.fota.pullurl", "http://localhost:" + silent.getLocalPort() + "/ota/check");
            RsMainActivity activity = Robolectric.buildActivity(RsMainActivity.class).setup().get();
            activity.findViewById(R.id.main_btn_check).performClick();
            Dialog checking = ShadowDialog.getLatestDialog();
            // Stage 48 while the check is still waiting on the server.
            assertEquals(48, RsUiStage.getInstance().getUIStage());
            checking.onBackPressed();
            waitUntil("the check view", () -> RsUiStage.getInstance().getUIStage() == 57);
            assertFalse(checking.isShowing());
            assertEquals(app().getString(R.string.tip_canceled_updates), ShadowToast.getTextOfLatestToast());
            // One toast only: cancelling must not also show a check failure.
            assertEquals(1, ShadowToast.shownToastCount());
            assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_main_check).getVisibility());
        }
    }

    /**
     * Waits with >= so an extra toast still ends the wait, then asserts the exact count, which
     * fails the test if one appeared.
     */
    private void checkShows(RsMainActivity activity, int message, int toasts) throws Exception {
        tap(activity, R.id.main_btn_check);
        waitUntil("the check's end", () -> ShadowToast.shownToastCount() >= toasts);
        assertEquals(app().getString(message), ShadowToast.getTextOfLatestToast());
        assertEquals(toasts, ShadowToast.shownToastCount());
        assertEquals(57, RsUiStage.getInstance().getUIStage());
    }
}
