/*
 * Pins Robolectric's clock to a Wednesday at 10:00 and checks RsTimeInstall's install window two
 * ways: isInstallTime against the current time, and the install alarm that isInstallNow schedules
 * outside the window. window builds packages from optional month, day-of-month, weekday and hour
 * arrays. next installs one as the update entity and reads back the trigger time of the
 * INSTALL_ALARM alarm. Weekdays count Monday as 1, so 3 is Wednesday, and months count from 1.
 */
package com.quatelix.ota.ui.custom.base;

import android.app.AlarmManager;
import android.os.SystemClock;

import com.quatelix.ota.main.RsFwUpdatePackage;
import com.quatelix.ota.ui.main.RsOtaManager;
import com.syvanex.systemUpdate.OtaTestBase;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** RsTimeInstall on Robolectric's clock, set to Wednesday 2025-06-04 10:00. */
@Config(instrumentedPackages = {"com.quatelix", "com.talribex"})
public class RsTimeInstallTest extends OtaTestBase {

    @Before
    public void wednesdayTenOClock() {
        // The time is read in the system default zone, the same zone next uses to convert alarm
        // times back, so the expectations hold in any zone.
        SystemClock.setCurrentTimeMillis(LocalDateTime.of(2025, 6, 4, 10, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli());
    }

    @Test // rule: the window is a matching weekday, or month and day, plus a matching hour
    public void installWindow() {
        RsTimeInstall time = RsTimeInstall.getInstance();
        // Weekday 3 with hour 10 matches, and so do month 6 and day 4 with 10 among the hours.
        assertEquals(true, time.isInstallTime(window(null, null, new int[] {3}, new int[] {10})));
        assertEquals(true, time.isInstallTime(window(new int[] {6}, new int[] {4}, null, new int[] {8, 10, 12})));
        // Hour 11 fails despite the right weekday; day 5 with weekdays 1 and 2 fails because
        // neither day rule matches.
        assertEquals(false, time.isInstallTime(window(null, null, new int[] {3}, new int[] {11})));
        assertEquals(false, time.isInstallTime(window(new int[] {6}, new int[] {5}, new int[] {1, 2}, new int[] {10})));
    }

    @Test // rule: outside the window the install alarm is set for the next weekday and hour
    public void nextInstallTimeByWeekday() {
        // Hour 12 is still ahead, so today at 12:00. Weekday 5 gives Friday at 8:00, the earliest
        // listed hour. Today's 8:00 has passed, so weekdays 1 and 3 give next Monday, and weekday
        // 3 alone moves a full week ahead.
        assertEquals(LocalDateTime.of(2025, 6, 4, 12, 0), next(null, null, new int[] {3}, new int[] {8, 12}));
        assertEquals(LocalDateTime.of(2025, 6, 6, 8, 0), next(null, null, new int[] {5}, new int[] {8, 12}));
        assertEquals(LocalDateTime.of(2025, 6, 9, 8, 0), next(null, null, new int[] {1, 3}, new int[] {8}));
        assertEquals(LocalDateTime.of(2025, 6, 11, 8, 0), next(null, null, new int[] {3}, new int[] {8}));
    }

    @Test // rule: outside the window the install alarm is set for the next month, day and hour
    public void nextInstallTimeByMonthAndDay() {
        // Month 7, day 1 gives the first of next month at 3:00, and with days 1 and 20 the earlier
        // day wins. Month 3 has passed this year, so it moves to next year. Day 4 at 8:00 is past
        // today, so day 20 is taken.
        assertEquals(LocalDateTime.of(2025, 7, 1, 3, 0), next(new int[] {7}, new int[] {1}, null, new int[] {3}));
        assertEquals(LocalDateTime.of(2025, 7, 1, 3, 0), next(new int[] {7}, new int[] {1, 20}, null, new int[] {3}));
        assertEquals(LocalDateTime.of(2026, 3, 5, 3, 0), next(new int[] {3}, new int[] {5}, null, new int[] {3}));
        assertEquals(LocalDateTime.of(2025, 6, 20, 8, 0), next(new int[] {6}, new int[] {4, 20}, null, new int[] {8}));
    }

    static RsFwUpdatePackage window(int[] months, int[] days, int[] weekdays, int[] hours) {
        RsFwUpdatePackage fw = new RsFwUpdatePackage();
        fw.setServerInstall(true);
        fw.setInstallMouth(months);
        fw.setInstallCalendarDay(days);
        fw.setInstallWeekDay(weekdays);
        fw.setInstallHour(hours);
        return fw;
    }

    static LocalDateTime next(int[] months, int[] days, int[] weekdays, int[] hours) {
        RsOtaManager.getInstance().setUpdateEntity(window(months, days, weekdays, hours));
        // Called for its side effect, the scheduled alarm; its return value is not used.
        RsTimeInstall.getInstance().isInstallNow();
        // Returns the trigger time of the first scheduled alarm whose PendingIntent action is
        // INSTALL_ALARM, or null when there is none.
        for (ScheduledAlarm a : shadowOf(app().getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            if (RsTimeInstall.INSTALL_ALARM.equals(shadowOf(a.operation).getSavedIntent().getAction())) {
                // Epoch millis are turned back into local time in the default zone so they compare
                // with the expected LocalDateTime values.
                return LocalDateTime.ofInstant(Instant.ofEpochMilli(a.getTriggerAtMs()), ZoneId.systemDefault());
            }
        }
        return null;
    }
}
