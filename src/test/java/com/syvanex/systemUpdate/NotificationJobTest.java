/*
 * Checks the app's notifications, prompts and toast. It follows a full background download and
 * install through notification 101, and it calls RsNotification, RsNotiManager and RsCustomToast
 * directly. parcelSize measures how much a RemoteViews carries.
 */
package com.syvanex.systemUpdate;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Parcel;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import com.quatelix.ota.ui.activity.RsMainActivity;
import com.quatelix.ota.ui.widget.RsCustomToast;
import com.quatelix.ota.ui.widget.RsNotiManager;
import com.quatelix.ota.ui.widget.RsNotification;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class NotificationJobTest extends OtaTestBase {

    // Job 22: a background download ends in the "downloaded" notification; the install then shows its progress in notification 101
    @Test
    public void downloadMessageThenInstallProgress() throws Exception {
        addFirmware("OTAMODEL_RedEx_V1.1.zip", zip("payload.bin", "firmware"));
        addFirmware("OTAMODEL_RedEx_V1.1.txt", "notes".getBytes());
        // The json with autodl set to 1 makes the check download without the user, which ends in
        // the download notification.
        addFirmware("OTAMODEL_RedEx_V1.1.json", "{\"autodl\":1}".getBytes());
        NotificationManager nm = app().getSystemService(NotificationManager.class);
        // Firing the next scheduled alarm starts that check at once.
        shadowOf(app().getSystemService(AlarmManager.class)).getNextScheduledAlarm().operation.send();
        waitUntil("the download notification", () -> shadowOf(nm).getNotification(101) != null);
        Notification message = shadowOf(nm).getNotification(101);
        assertEquals(app().getString(R.string.app_name), shadowOf(message).getContentTitle().toString());
        assertEquals(app().getString(R.string.tip_system_pkg_dl_succeed), shadowOf(message).getContentText().toString());
        // The main screen is opened after the background download so Install can be clicked; a
        // plain click is used, without tap's 500 ms spacing.
        RsMainActivity activity = Robolectric.buildActivity(RsMainActivity.class).setup().get();
        activity.findViewById(R.id.main_btn_install).performClick();
        // The install progress replaces notification 101 with one that has a custom contentView,
        // which the download message lacks.
        waitUntil("the install progress", () -> shadowOf(nm).getNotification(101) != null
                && shadowOf(nm).getNotification(101).contentView != null);
        // RemoteViews hold only actions, so they are applied to a real view tree to read the
        // texts.
        View progress = shadowOf(nm).getNotification(101).contentView.apply(app(), new FrameLayout(app()));
        assertEquals(app().getString(R.string.app_name), ((TextView) progress.findViewById(R.id.tv_noti_title)).getText().toString());
        assertTrue(((TextView) progress.findViewById(R.id.tv_noti_dl_percent)).getText().toString().matches("\\d+%"));
    }

    // Mistakes: progress of a size below 100 bytes or not yet known; each update posts a view no bigger than the last.
    @Test
    public void progressOfAnySizeKeepsOneView() {
        NotificationManager nm = app().getSystemService(NotificationManager.class);
        // A size of 0 stands for a total not yet known, and the call must not fail on it.
        RsNotification.getInstance().progress(101, 0, 0, RsMainActivity.class);
        // An 80-byte total is below 100.
        RsNotification.getInstance().progress(101, 50, 80, RsMainActivity.class);
        // The parcel size grows with every action a RemoteViews holds, so equal sizes show the
        // second update built a fresh view instead of adding to the last one.
        int size = parcelSize(shadowOf(nm).getNotification(101).contentView);
        RsNotification.getInstance().progress(101, 60, 80, RsMainActivity.class);
        assertEquals(size, parcelSize(shadowOf(nm).getNotification(101).contentView));
    }

    // Mistake: the "download paused" prompt closes a prompt still on screen, as the other prompts do.
    @Test
    public void pausedPromptReplacesTheShownOne() {
        // popNeedUpdateNoti shows a dialog, which the paused prompt must dismiss.
        RsNotiManager.getInstance().popNeedUpdateNoti(2);
        Dialog first = ShadowDialog.getLatestDialog();
        RsNotiManager.getInstance().popNeedDlUpdateDialog(2);
        assertFalse(first.isShowing());
    }

    // Job 22: the custom toast shows the message in its own layout, with the duration asked for
    @Test
    public void customToastShowsTheMessage() {
        RsCustomToast.show("Checking for updates");
        // showedCustomToast checks that the message sits in the R.id.text view of the toast's own
        // layout.
        assertTrue(ShadowToast.showedCustomToast("Checking for updates", R.id.text));
        RsCustomToast.show(R.string.app_name, Toast.LENGTH_LONG);
        assertTrue(ShadowToast.showedCustomToast(app().getString(R.string.app_name), R.id.text));
        // The duration asked for must reach the shown toast.
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
    }

    /**
     * Writes the views to a pooled Parcel, reads its byte size and recycles the parcel before
     * returning.
     */
    private static int parcelSize(RemoteViews view) {
        Parcel parcel = Parcel.obtain();
        view.writeToParcel(parcel, 0);
        int size = parcel.dataSize();
        parcel.recycle();
        return size;
    }
}
