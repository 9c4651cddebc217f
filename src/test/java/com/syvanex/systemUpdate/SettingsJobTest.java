/*
 * Drives the settings screen as a user would. MENU on the main screen opens RsSettingActivity,
 * whose rows set the check cycle, auto download and a target version, and the target version then
 * appears in the next check request as tswv. The static helpers read and set views of a given
 * settings activity, and checkAlarm finds the check alarm among all scheduled alarms by its intent
 * action.
 */
package com.syvanex.systemUpdate;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quatelix.ota.ui.activity.RsMainActivity;
import com.quatelix.ota.ui.activity.RsSettingActivity;
import com.quatelix.ota.ui.main.RsUserData;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsJobTest extends OtaTestBase {
    @Test // job 9: MENU opens settings; device and app facts; cycle choice resets the check alarm; auto download; target version shown again and sent as tswv
    public void settingsScreen() throws Exception {
        RsMainActivity main = Robolectric.buildActivity(RsMainActivity.class).setup().get();
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(RsSettingActivity.class.getName(), opened.getComponent().getClassName());
        RsSettingActivity settings = Robolectric.buildActivity(RsSettingActivity.class, opened).setup().get();
        // Brand, model, serial with its SN: prefix and app version are joined with spaces, so one
        // comparison covers all four texts.
        assertEquals("OTABRAND OTAMODEL SN:TEST0000001 V9.3.5", text(settings, R.id.textView_device_brand_hint) + " "
                + text(settings, R.id.textView_device_model_hint) + " " + text(settings, R.id.textView_device_number_hint)
                + " " + text(settings, R.id.app_version_number));

        settings.findViewById(R.id.linearLayout_check_cycle).performClick();
        ListView cycles = (ListView) shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getView();
        // Item 1 of the cycle list is expected to be 6 hours, and the short idle lets the choice
        // reach both the screen and the alarm.
        cycles.performItemClick(null, 1, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("6 hours", text(settings, R.id.textView_cycle_hint));
        long wait = checkAlarm().getTriggerAtMs() - System.currentTimeMillis();
        // The 121 000 ms slack is the same jitter window the other check-alarm tests allow.
        assertTrue("next check in " + wait + " ms", Math.abs(wait - 6 * 3_600_000L) <= 121_000);

        settings.findViewById(R.id.linearLayout_download_auto).performClick();
        assertTrue(RsUserData.getInstance().getAutoDownload());
        assertEquals(R.drawable.square_btn_press, shadowOf(((ImageView) settings.findViewById(R.id.imageView_auto_download))
                .getDrawable()).getCreatedFromResId());

        assertEquals("目标版本：RedEx_V2.0", setTarget(settings, "RedEx_V2.0"));
        // A newly built settings activity shows the same hint, so the target version outlives the
        // activity that set it.
        assertEquals("目标版本：RedEx_V2.0", hint(Robolectric.buildActivity(RsSettingActivity.class).setup().get()));
        List<String> checks = checkThroughRelay(main);
        // The request text is the assertion message, so a failure prints the whole request.
        assertTrue(checks.get(0), checks.get(0).contains("\"tswv\":\"RedEx_V2.0\""));
    }

    @Test // rule: an empty target version replaces the old one and the check still gets the newest update
    public void emptyTargetVersion() throws Exception {
        addFirmware("OTAMODEL_RedEx_V1.1.zip", zip("payload.bin", "firmware"));
        addFirmware("OTAMODEL_RedEx_V1.1.txt", "Fixes".getBytes());
        RsSettingActivity settings = Robolectric.buildActivity(RsSettingActivity.class).setup().get();
        setTarget(settings, "RedEx_V0.9");
        // Saving an empty text must clear the earlier RedEx_V0.9 rather than be ignored, which
        // leaves only the label.
        assertEquals("目标版本：", setTarget(settings, ""));
        RsMainActivity main = Robolectric.buildActivity(RsMainActivity.class).setup().get();
        List<String> checks = checkThroughRelay(main);
        assertTrue(checks.get(0), checks.get(0).contains("\"tswv\":\"\""));
        TextView newVersion = main.findViewById(R.id.tv_main_new_version_code);
        // With no target, the server offers the newest package above the current version, here
        // RedEx_V1.1.
        waitUntil("the new version", () -> "RedEx_V1.1".contentEquals(newVersion.getText()));
    }

    /**
     * Types the version, taps save and returns the hint shown afterwards, so callers see what the
     * screen kept.
     */
    static String setTarget(RsSettingActivity settings, String version) {
        ((EditText) settings.findViewById(R.id.et_target_version)).setText(version);
        settings.findViewById(R.id.bt_target_version).performClick();
        return hint(settings);
    }

    static String hint(RsSettingActivity settings) {
        return ((EditText) settings.findViewById(R.id.et_target_version)).getHint().toString();
    }

    static String text(RsSettingActivity settings, int id) {
        return ((TextView) settings.findViewById(id)).getText().toString();
    }

    /**
     * Matches the CHECK_REPEAT action of each alarm's saved intent and fails the test when no such
     * alarm is scheduled.
     */
    static ScheduledAlarm checkAlarm() {
        for (ScheduledAlarm a : shadowOf(app().getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            if ("com.quatelix.action.ua.CHECK_REPEAT".equals(shadowOf(a.operation).getSavedIntent().getAction())) {
                return a;
            }
        }
        throw new AssertionError("no check alarm");
    }
}
