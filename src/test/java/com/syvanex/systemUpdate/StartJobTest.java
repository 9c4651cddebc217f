/*
 * Checks what must exist once the application has started, before any screen opens: receivers for
 * four actions, the RS_FW_UP_DB database and a check alarm. It then checks the main screen's
 * current-version text.
 */
package com.syvanex.systemUpdate;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.TextView;

import com.quatelix.ota.main.RsCheckManager;
import com.quatelix.ota.ui.activity.RsMainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartJobTest extends OtaTestBase {

    // Job 1: receivers and package DB up, auto-check alarm one day (the config's cycle) ahead, current version shown.
    @Test
    public void appStartsAndShowsTheCurrentVersion() {
        for (String action : new String[] {ConnectivityManager.CONNECTIVITY_ACTION, "com.quatelix.ota.installalarm",
                "com.quatelix.cus.sendcheck", RsCheckManager.FW_CHECK_ALARM_ACTION}) {
            // The action is the assertion message, naming the receiver that is missing.
            assertTrue(action, shadowOf(app()).hasReceiverForIntent(new Intent(action)));
        }
        assertTrue(app().getDatabasePath("RS_FW_UP_DB").exists());
        // Right after start, the next alarm must be the check alarm, due one day ahead within the
        // same 121 000 ms slack as the other alarm tests.
        ScheduledAlarm alarm = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertEquals(RsCheckManager.FW_CHECK_ALARM_ACTION, shadowOf(alarm.operation).getSavedIntent().getAction());
        assertTrue(Math.abs(alarm.getTriggerAtMs() - System.currentTimeMillis() - 86_400_000L) <= 121_000);
        RsMainActivity activity = Robolectric.buildActivity(RsMainActivity.class).setup().get();
        assertEquals("RedEx_V1.0", ((TextView) activity.findViewById(R.id.tv_main_crnt_version_code)).getText().toString());
    }
}
