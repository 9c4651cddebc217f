/*
 * Checks how RsCheckManager.startAlarm places the firmware-check alarm from the last-check time
 * stored in preferences, and that firing the alarm picks up a new interval from the test server.
 * Every assertion reads only the next scheduled alarm of the shared AlarmManager shadow, so each
 * call's alarm replaces the one before.
 */
package com.syvanex.systemUpdate;

import android.app.AlarmManager;
import android.content.Context;

import com.quatelix.ota.main.RsCheckManager;
import com.quatelix.ota.main.RsOtaAgent;
import com.quatelix.ota.util.PreferencesUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RsCheckManagerTest extends OtaTestBase {
    private static final long MINUTE = 60_000L;

    // Rule: the check alarm comes interval minutes (-120..+119 s) after the last check, at once if that is past, and keeps a 30-day server interval.
    @Test
    public void alarmComesAnIntervalAfterTheLastCheckWithinTheJitter() throws Exception {
        Context c = app();
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        long now = System.currentTimeMillis();
        // Twenty repeats give the random jitter several draws, and each must land in assertNear's
        // window around the last check plus 360 minutes.
        for (int i = 0; i < 20; i++) {
            PreferencesUtils.putString(c, RsCheckManager.FW_CHECK_PREF_KEY_LAST_TIME, String.valueOf(now - 10 * MINUTE));
            RsCheckManager.startAlarm(c, 360);
            assertNear(now - 10 * MINUTE + 360 * MINUTE, shadowOf(am).peekNextScheduledAlarm().getTriggerAtMs());
        }
        PreferencesUtils.putString(c, RsCheckManager.FW_CHECK_PREF_KEY_LAST_TIME, String.valueOf(now - 1440 * MINUTE));
        RsCheckManager.startAlarm(c, 360);
        ScheduledAlarm due = shadowOf(am).peekNextScheduledAlarm();
        // A last check 1440 minutes ago is already past a 360-minute interval, so the trigger must
        // fall between the test's start and now.
        assertTrue(due.getTriggerAtMs() >= now && due.getTriggerAtMs() <= System.currentTimeMillis());

        server.stop();
        serverOptions = new String[] {"--interval", "43200"};
        startServer();
        shadowOf(am).fireAlarm(due);
        waitUntil("the server's interval", () -> RsOtaAgent.getInstance().getUpdateConfig().getLastCheckIntervalFromServer(c) == 43200);
        assertNear(System.currentTimeMillis() + 43200 * MINUTE, shadowOf(am).peekNextScheduledAlarm().getTriggerAtMs());
    }

    private static void assertNear(long expected, long actual) {
        assertTrue("alarm " + (actual - expected) + " ms off", actual - expected >= -121_000 && actual - expected <= 120_000);
    }
}
