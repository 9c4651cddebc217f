/*
 * Schedules a repeating wake-up broadcast that fires a given number of minutes after a stored
 * start time, and cancels it. startAlarm reads the start time kept in RsUserData. When none is
 * stored it saves the current time, so a schedule started before a process restart keeps its first
 * deadline. cancelAlarm clears that stored time again. The one shared instance keeps the
 * PendingIntent and AlarmManager between the two calls.
 */
package com.quatelix.ota.ui.main;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.quatelix.ota.util.RsLog;

/**
 * @description: download overtime notification
 */

public class RsDownloadOverTimeAlarm {
    private static final String TAG = "DownloadOverTimeAlarm";

    private static final RsDownloadOverTimeAlarm INSTANCE = new RsDownloadOverTimeAlarm();
    private PendingIntent sender = null;
    private AlarmManager am = null;
    /**
     * Set only by startAlarm and cleared by cancelAlarm; it lives in memory, so after a restart it
     * is false even if the system alarm is still set.
     */
    private boolean isRunning = false;

    private RsDownloadOverTimeAlarm() {

    }

    public static RsDownloadOverTimeAlarm getInstance() {
        return INSTANCE;
    }

    /**
     * starting alarm
     *
     * @param mins   interval in minutes
     * @param action broadcast action
     */
    public void startAlarm(long mins, String action) {
        // Restarting cancels first, and cancelAlarm also wipes the stored start time, so the new
        // alarm counts from now rather than from the earlier start.
        if (isRunning) {
            RsLog.d(TAG, "Alarm isRunning");
            cancelAlarm();
        }
        // Checked after the cancel, so a call with zero minutes or an empty action just stops any
        // running alarm.
        if (mins <= 0 || action == null || "".equals(action)) {
            return;
        }

        RsLog.d(TAG, "startDownloadOverTimeAlarm...");
        // mins is a long, so the product is computed in long: 30 minutes gives 1,800,000 ms.
        long intervalMillis = mins * 60 * 1000;
        long triggerAtTime;
        String lastDownloadOverTime = RsUserData.getInstance().getDownloadOverTime();
        if (TextUtils.isEmpty(lastDownloadOverTime)) {
            RsLog.d(TAG, "last download overtime is null, get current system time");
            triggerAtTime = System.currentTimeMillis() + intervalMillis;
            RsUserData.getInstance().setDownloadOverTime(String.valueOf(System.currentTimeMillis()));
        } else {
            RsLog.d(TAG, "last download_overtime is " + lastDownloadOverTime);
            // Example: a stored 1,000,000 and 30 minutes give a trigger at 2,800,000; if the clock
            // already reads later, the alarm fires at once and then repeats every interval. A
            // stored value that is not a number makes parseLong throw NumberFormatException.
            triggerAtTime = Long.parseLong(lastDownloadOverTime) + intervalMillis;
            if (triggerAtTime < System.currentTimeMillis()) {
                RsLog.d(TAG, "the download_overtimeis arrived, execute right now!");
                triggerAtTime = System.currentTimeMillis();
            } else {
                RsLog.d(TAG, "the download_overtime is not arrived!");
            }
        }
        Intent intent = new Intent(action);
        // Request code 0 with this action identifies the alarm; AlarmManager.cancel only matches a
        // PendingIntent built from an equal Intent.
        sender = PendingIntent.getBroadcast(RsApplication.getAppContext(), 0, intent,
                PendingIntent.FLAG_IMMUTABLE);
        am = (AlarmManager) RsApplication.getAppContext().getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP wakes the device at the wall-clock time, and every later firing uses the same
        // interval.
        am.setRepeating(AlarmManager.RTC_WAKEUP, triggerAtTime, intervalMillis, sender);
        isRunning = true;
    }

    /**
     * cancel alarm
     */
    public void cancelAlarm() {
        RsLog.d(TAG, "cancelAlarm...");
        isRunning = false;
        // After a process restart the fields are empty; the alarm every caller starts is rebuilt
        // so that the system's alarm is still found and cancelled.
        if (am == null) {
            sender = PendingIntent.getBroadcast(RsApplication.getAppContext(), 0,
                    new Intent("com.quatelix.aota.ui.download_overtime"), PendingIntent.FLAG_IMMUTABLE);
            am = (AlarmManager) RsApplication.getAppContext().getSystemService(Context.ALARM_SERVICE);
        }
        am.cancel(sender);
        am = null;
        sender = null;
        // With the stored time cleared, the next startAlarm counts from the current time.
        RsUserData.getInstance().setDownloadOverTime(null);
    }
}
