/*
 * Handles the repeating version-check alarm: for the check action it stores the current time, runs
 * a check at once, and arms the next alarm, because AlarmManager.set fires only once.
 */
package com.quatelix.ota.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.quatelix.ota.util.PreferencesUtils;
import com.quatelix.ota.util.RsLog;

public class RsAlarmReceiver extends BroadcastReceiver {
    private static final String TAG = "RsAlarmReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        RsLog.d(TAG, "on receive action = " + action);

        if (action.equals(RsCheckManager.FW_CHECK_ALARM_ACTION)) {
            String time = String.valueOf(System.currentTimeMillis());
            // The time is stored as a millisecond string, and startAlarm adds the next wait to it,
            // so the following alarm is timed from this check.
            PreferencesUtils.putString(context, RsCheckManager.FW_CHECK_PREF_KEY_LAST_TIME, time);
            RsOtaAgent.getInstance().getCheckManager().checkImmediately(context);
            int interval = RsOtaAgent.getInstance().getUpdateConfig().getNextCheckIntervalFromServer(context);
            if (RsUpdateConfig.TIME_REPEAT_INTERVAL_CHECK_FROM_SERVER == interval) {// local intervl
                interval = RsOtaAgent.getInstance().getUpdateConfig().getCheckIntervalFromClient();
            }
            RsCheckManager.startAlarm(context, interval);
        }
    }
}
