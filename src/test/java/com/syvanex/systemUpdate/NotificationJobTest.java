package com.syvanex.systemUpdate;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quatelix.ota.ui.activity.RsMainActivity;
import com.quatelix.ota.ui.widget.RsCustomToast;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class NotificationJobTest extends OtaTestBase {

    // Job 22: a background download ends in the "downloaded" notification; the install then shows its progress in notification 101
    @Test
    public void downloadMessageThenInstallProgress() throws Exception {
        addFirmware("OTAMODEL_RedEx_V1.1.zip", zip("payload.bin", "firmware"));
        addFirmware("OTAMODEL_RedEx_V1.1.txt", "notes".getBytes());
        addFirmware("OTAMODEL_RedEx_V1.1.json", "{\"autodl\":1}".getBytes());
        NotificationManager nm = app().getSystemService(NotificationManager.class);
        shadowOf(app().getSystemService(AlarmManager.class)).getNextScheduledAlarm().operation.send();
        waitUntil("the download notification", () -> shadowOf(nm).getNotification(101) != null);
        Notification message = shadowOf(nm).getNotification(101);
        assertEquals(app().getString(R.string.app_name), shadowOf(message).getContentTitle().toString());
        assertEquals(app().getString(R.string.tip_system_pkg_dl_succeed), shadowOf(message).getContentText().toString());
        RsMainActivity activity = Robolectric.buildActivity(RsMainActivity.class).setup().get();
        activity.findViewById(R.id.main_btn_install).performClick();
        waitUntil("the install progress", () -> shadowOf(nm).getNotification(101) != null
                && shadowOf(nm).getNotification(101).contentView != null);
        View progress = shadowOf(nm).getNotification(101).contentView.apply(app(), new FrameLayout(app()));
        assertEquals(app().getString(R.string.app_name), ((TextView) progress.findViewById(R.id.tv_noti_title)).getText().toString());
        assertTrue(((TextView) progress.findViewById(R.id.tv_noti_dl_percent)).getText().toString().matches("\\d+%"));
    }

    // Job 22: the custom toast shows the message in its own layout, with the duration asked for
    @Test
    public void customToastShowsTheMessage() {
        RsCustomToast.show("Checking for updates");
        assertTrue(ShadowToast.showedCustomToast("Checking for updates", R.id.text));
        RsCustomToast.show(R.string.app_name, Toast.LENGTH_LONG);
        assertTrue(ShadowToast.showedCustomToast(app().getString(R.string.app_name), R.id.text));
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
    }
}
