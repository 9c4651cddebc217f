/*
 * Sets and cancels exact wake-up alarms that fire the power-on check broadcast. setAlarm and
 * cancelAlarm each build a broadcast PendingIntent with the POWER_ON_BROADCAST action and request
 * code 0. Because of this, the one cancelAlarm builds matches the one given to setAlarm and clears
 * that alarm.
 */
package com.quatelix.ota.ui.widget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.quatelix.ota.util.RsLog;

public class RsReminder {
    private static final String TAG = "RsReminder";

    public final static int POWER_ON_FIRST_CHECK = 36880;
    /**
     * Action carried by every alarm this class sets, so a receiver must register for it to get the
     * alarm.
     */
    public final static String POWER_ON_BROADCAST = "com.quatelix.poweron.check.action";

    public RsReminder() {
    }

    /**
     * setExact with RTC_WAKEUP fires at the given wall-clock time and wakes the device. Because
     * the PendingIntent is always equal, a new call replaces any alarm still pending.
     */
    public static void setAlarm(Context context, long timeInMillis, Bundle extras, Class<?> clazz, int type) {
        RsLog.d(TAG, "setAlarm timestamp=" + timeInMillis + " , Type: " + type);
        PendingIntent sender = makePendingIntent(context, extras, clazz, type);
        if (sender != null) {
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            am.setExact(AlarmManager.RTC_WAKEUP, timeInMillis, sender);
        }
    }

    public static void cancelAlarm(Context context, Class<?> clazz, int type) {
        RsLog.d(TAG, "cancelAlarm , Type: " + type);

        PendingIntent sender = makePendingIntentForCancel(context, clazz, type);
        if (sender != null) {
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            am.cancel(sender);
        }
    }

    /**
     * The intent carries the POWER_ON_BROADCAST action with request code 0, the same as
     * makePendingIntentForCancel, so both return equal PendingIntents.
     */
    private static PendingIntent makePendingIntent(Context context, Bundle extras, Class<?> clazz, int type) {
        Intent intent = new Intent();
        intent.setAction(POWER_ON_BROADCAST);

        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Must stay identical in action and request code to makePendingIntent; otherwise cancelAlarm
     * would not match the alarm that setAlarm set.
     */
    private static PendingIntent makePendingIntentForCancel(Context context, Class<?> clazz, int type) {

        Intent intent = new Intent();
        intent.setAction(POWER_ON_BROADCAST);

        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
    }
}
