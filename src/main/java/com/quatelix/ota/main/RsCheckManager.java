/*
 * Schedules and runs firmware version checks. checkImmediately guards against overlapping checks,
 * reports onLoading, and fails with 905 when there is no network; otherwise it calls
 * RsOtaSession.syncNewVersion. Both session callbacks clear the check flags and, when the server's
 * next interval differs from the stored last one, re-arm the alarm. startAlarm registers a single
 * RsAlarmReceiver in a static field and sets a one-shot RTC_WAKEUP alarm at the last check time
 * plus the interval plus random jitter. cancelAlarm cancels that alarm, clears the stored time and
 * unregisters the receiver. setCheckRequestCallback must be called before checkImmediately does
 * anything.
 */
package com.quatelix.ota.main;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.quatelix.ota.callback.RsBaseCallback;
import com.quatelix.ota.callback.RsCheckRequestCallback;
import com.quatelix.ota.https.RsNetStateHelpers;
import com.quatelix.ota.https.RsOtaSession;
import com.quatelix.ota.log.RsLogConfig;
import com.quatelix.ota.log.RsLogManager;
import com.quatelix.ota.util.OtaSessionJsonParse;
import com.quatelix.ota.util.PreferencesUtils;
import com.quatelix.ota.util.RsLog;
import com.quatelix.ota.util.StringUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

public class RsCheckManager {
    private final static String TAG = "RsCheckManager";
    /**
     * Receives every check result. While it is null, checkImmediately logs and returns without
     * starting a check.
     */
    private RsCheckRequestCallback mCheckCallback = null;
    /**
     * True from the start of a check until the no-network path or a session callback clears it. A
     * second checkImmediately call during that time only repeats onLoading.
     */
    private boolean mbChecking = false;
    /**
     * Set by cancelCheck so that onError reports onCancelled instead of a failure code.
     */
    private boolean mbCancelChecking = false;

    /**
     * This action is used both by the receiver's filter and by the alarm intent. The intents built
     * in startAlarm and cancelAlarm must match for the cancel to find the alarm.
     */
    public static final String FW_CHECK_ALARM_ACTION = "com.quatelix.action.ua.CHECK_REPEAT";
    /**
     * Preference key for the last check time in milliseconds. RsAlarmReceiver writes it,
     * startAlarm reads it and cancelAlarm sets it to null.
     */
    public static final String FW_CHECK_PREF_KEY_LAST_TIME = "ua_check_last_time";
    /**
     * Static, so one registration is shared by all instances. Null means no receiver is
     * registered, and then cancelAlarm does nothing.
     */
    private static RsAlarmReceiver mAlarmReceiver = null;

    public RsCheckManager() {
    }

    public void setCheckRequestCallback(RsCheckRequestCallback checkCallback) {
        this.mCheckCallback = checkCallback;
    }

    /**
     * autoCheck
     */
    public void autoCheck(Context context) {
        // The interval is in minutes, since startAlarm multiplies it by 60000. The sentinel value
        // TIME_REPEAT_INTERVAL_CHECK_FROM_SERVER switches to the client interval.
        int interval = RsOtaAgent.getInstance().getUpdateConfig().getNextCheckIntervalFromServer(context);//server intervl
        RsCheckManager.startAlarm(context, RsUpdateConfig.TIME_REPEAT_INTERVAL_CHECK_FROM_SERVER == interval ? RsOtaAgent.getInstance()
                .getUpdateConfig().getCheckIntervalFromClient() : interval);// local intervl
    }

    /**
     * cancelAutoCheck
     */
    public void cancelAutoCheck(Context context) {
        cancelAlarm(context);
    }

    /**
     * checkImmediately
     */
    public void checkImmediately(final Context context) {
        if (null == mCheckCallback) {
            RsLog.w(TAG, "checklistner is null");
            return;
        }

        if (mbChecking) {
            RsLog.w(TAG, "last check has not finished!");
            mCheckCallback.onLoading();
            return;
        }
        // Cleared at once without a network, else in both session callbacks, which also end the check.
        mbChecking = true;

        RsLog.d(TAG, "checkImmediately");
        mCheckCallback.onLoading();
        if (!RsNetStateHelpers.getInstance().isNetworkAvailable(context)) {
            mbChecking = false;
            // 905 is the code for no network; onError also uses it when the network is gone by the
            // time a session error arrives.
            mCheckCallback.onFailure(905);
            return;
        }

        RsOtaSession.syncNewVersion(context, new RsBaseCallback<String>() {

            @Override
            public void onSuccessfully(String response) {
                // The flags are cleared before onSuccess runs, so a checkImmediately call made
                // from that callback can start a new check.
                mbChecking = false;
                mbCancelChecking = false;

                RsFwUpdatePackage rfup = OtaSessionJsonParse.parseSyncResponse(context, response);

                mCheckCallback.onSuccess(rfup);
                // remind timr update
                int lastInteval = RsOtaAgent.getInstance().getUpdateConfig().getLastCheckIntervalFromServer(context);
                int interval = RsOtaAgent.getInstance().getUpdateConfig().getNextCheckIntervalFromServer(context);
                // When the interval changes, the new value is stored and the alarm is cancelled
                // and re-armed. If a receiver was registered, the cancel clears the last check
                // time, so the new alarm is timed from now. An equal interval leaves the current
                // alarm alone.
                if (lastInteval != interval) {
                    RsOtaAgent.getInstance().getUpdateConfig().setLastCheckIntervalFromServer(context, interval);
                    RsCheckManager.this.cancelAutoCheck(context);
                    RsCheckManager.this.autoCheck(context);
                }


                RsLog.d(TAG,"LogUpTYpe : " + RsLogConfig.getInstance().getLogUpType(context));
                // A log upload type of 1 or 2 sends the ACTION_RS_LOG_START broadcast after each
                // successful check.
                if((RsLogConfig.getInstance().getLogUpType(context) == 1) || (RsLogConfig.getInstance().getLogUpType(context) == 2)){
                    RsLog.d(TAG,"开始日志上传");
                    Intent logupload = new Intent(RsLogManager.ACTION_RS_LOG_START);
                    context.sendBroadcast(logupload);
                }
            }

            @Override
            public void onError(int nErr) {
                // The order of the checks decides the code: a requested cancel gives onCancelled,
                // otherwise a missing network gives 905 and anything else gives -1.
                if (mbCancelChecking) {
                    mCheckCallback.onCancelled();
                } else {
                    if (!RsNetStateHelpers.getInstance().isNetworkAvailable(context)) {
                        mCheckCallback.onFailure(905);
                    } else {
                        mCheckCallback.onFailure(-1);
                    }
                }

                // Here the flags are cleared only after the callback has run, so a
                // checkImmediately call from inside onFailure or onCancelled still sees a check in
                // progress.
                mbChecking = false;
                mbCancelChecking = false;

                // remind timr update
                int lastInteval = RsOtaAgent.getInstance().getUpdateConfig().getLastCheckIntervalFromServer(context);
                int interval = RsOtaAgent.getInstance().getUpdateConfig().getNextCheckIntervalFromServer(context); //server intervl
                if (lastInteval != interval) {
                    RsOtaAgent.getInstance().getUpdateConfig().setLastCheckIntervalFromServer(context, interval);
                    RsCheckManager.this.cancelAutoCheck(context);
                    RsCheckManager.this.autoCheck(context);
                }
            }
        });
    }

    /**
     * This has an effect only while a check is running. If the session then ends through onError,
     * the result is reported as onCancelled.
     */
    public void cancelCheck(Context context) {
        if (mbChecking) {
            mbCancelChecking = true;
            RsOtaSession.cancelSyncNewVersion(context);

        }
    }

    public static void startAlarm(Context context, int interval) {
        if (context == null) {
            return;
        }

        RsLog.d(TAG, "start alarm interval = " + interval);

        try {
            // The receiver is registered at runtime only once. If registration throws, the field
            // is reset to null so a later call tries again.
            if (null == mAlarmReceiver) {
                IntentFilter filter = new IntentFilter();
                filter.addAction(FW_CHECK_ALARM_ACTION);
                mAlarmReceiver = new RsAlarmReceiver();
                context.registerReceiver(mAlarmReceiver, filter);
            }
        } catch (Exception e) {
            RsLog.d(TAG, "registerReceiver exception");
            e.printStackTrace();
            mAlarmReceiver = null;
        }

        // nextInt(240) returns 0 to 239, so the jitter ranges from -120 to 119 seconds.
        int rand = (new Random().nextInt(240) - 120);
        // 60L keeps the product in long. For example, interval 60 and rand -30 give 3,600,000 -
        // 30,000 = 3,570,000 ms.
        long wait = interval * 60L * 1000 + rand * 1000;
        String checkTime = PreferencesUtils.getString(context, FW_CHECK_PREF_KEY_LAST_TIME);
        long actualTime = 0;
        if (StringUtils.isEmpty(checkTime)) {
            RsLog.d(TAG, "last check time is null, get current system time");

            actualTime = System.currentTimeMillis() + wait; // 时间就是现在加上interval
        } else {
            RsLog.d(TAG, "last check time is " + checkTime);
            // The stored string is parsed as milliseconds. If last + wait is already in the past,
            // for example after a long gap, the alarm is set to fire now.
            actualTime = Long.parseLong(checkTime) + wait; // 上次一的时间加上间隔
            if (actualTime < System.currentTimeMillis()) {  // 如果已经时间过去了，那么就是现在
                RsLog.d(TAG, "the check time is arrived, execute right now!");
                actualTime = System.currentTimeMillis();
            } else {
                RsLog.d(TAG, "the check time is not arrived!");
            }
        }

        RsLog.d(TAG, "下一次自动检测时间 ： " + getUtcToString(actualTime));
        Intent intent = new Intent(FW_CHECK_ALARM_ACTION);
        intent.setPackage(context.getPackageName());
        // The same action, package and request code 0 produce a matching PendingIntent, so
        // AlarmManager.set replaces any alarm already pending for it.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_IMMUTABLE);

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP uses wall-clock time and can wake the device, and the alarm fires once.
        am.set(AlarmManager.RTC_WAKEUP, actualTime, pendingIntent);
    }

    /**
     * Returns early when no receiver is registered, so in that case neither the alarm nor the
     * stored time is touched.
     */
    private void cancelAlarm(Context context) {
        if (context == null) {
            return;
        }

        if (null == mAlarmReceiver) {
            return;
        }

        RsLog.d(TAG, "cancel alarm");
        Intent intent = new Intent(FW_CHECK_ALARM_ACTION);
        // must match the intent used in startAlarm so the pending alarm is found
        intent.setPackage(context.getPackageName());
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_IMMUTABLE);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(pendingIntent);
        // With the last time cleared, the next startAlarm measures its wait from the current time.
        PreferencesUtils.putString(context, FW_CHECK_PREF_KEY_LAST_TIME, null);

        context.unregisterReceiver(mAlarmReceiver);
        mAlarmReceiver = null;
    }


    /**
     * Formats milliseconds as yyyy-MM-dd HH:mm:ss in the default time zone, for the log line in
     * startAlarm.
     */
    public static String getUtcToString(long timeMillis) {

        Date date = new Date(timeMillis);

        SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        return sf.format(date);

    }

}
