/*
 * Handles broadcasts by action, first dropping any that arrive less than a second after the
 * previous one. The install alarm starts installing the saved update package, but only if an
 * update entity exists and RsTimeInstall says now is an install time. The pop-remind action shows
 * a force-install or need-update notification depending on the UI stage and on whether
 * RsProgressTimer is running. The test action shows each supplied extra as a toast.
 */
package com.quatelix.ota.ui.custom.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import com.quatelix.ota.main.RsFwUpdatePackage;
import com.quatelix.ota.ui.activity.RsProgressTimer;
import com.quatelix.ota.ui.main.RsInstallManger;
import com.quatelix.ota.ui.main.RsOtaManager;
import com.quatelix.ota.ui.main.RsUiStage;
import com.quatelix.ota.ui.main.RsUserData;
import com.quatelix.ota.util.RsLog;
import com.quatelix.ota.ui.widget.RsNotiManager;

public class RsInstallAlarmReceiver extends BroadcastReceiver {
    private static final String TAG = "RsAlarmReceiver";
    public static final String TEST_EXT_BROADCAST = "com.quatelix.test.action";
    /**
     * Time in milliseconds of the last received broadcast. It is static, so it persists across
     * receiver instances.
     */
    private static long oldTime = 0;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        RsLog.d(TAG, "on receive action = " + action);
        if (!permit_in1s()) {
            RsLog.d(TAG, "more action.");
            return;
        }
        if (RsTimeInstall.INSTALL_ALARM.equals(action)) {
            RsFwUpdatePackage entity = RsOtaManager.getInstance().getUpdateEntity();
            if (entity == null) {
                RsLog.d(TAG, "entity is null");
                return;
            }
            if (!RsTimeInstall.getInstance().isInstallTime(entity)) {
                RsLog.d(TAG, "Time false");
                return;
            }
            RsInstallManger.getInstance().startInstall(entity.getFileSavePath());
        } else if (action.equals("com.quatelix.fota.ui.popremind")) {
            int count = 0;
            RsLog.d(TAG, "INSTALL_POPREMIND SEND : " + RsProgressTimer.getInstance().isRunning());
            try {
                // If no update entity exists, getRemindType throws a NullPointerException, which
                // the catch below only logs.
                if (RsUiStage.getInstance().getUIStage() == RsUiStage.RS_UI_STAGE_DOWNLOAD_END) {
                    RsNotiManager.getInstance().popForceInstallNoti(RsOtaManager.getInstance().getUpdateEntity().getRemindType());
                } else {
                    if (!RsProgressTimer.getInstance().isRunning()) {
                        RsNotiManager.getInstance().popNeedForceUpdateNoti(RsOtaManager.getInstance().getUpdateEntity().getRemindType());
                    } else {
                        // While the progress timer runs, no notification is shown and the stored
                        // remind count drops by one, never below zero. A count of 3 becomes 2, and
                        // a count of 0 stays 0.
                        if (RsUserData.getInstance().getCountPopRemind() > 0) {
                            count = RsUserData.getInstance().getCountPopRemind() - 1;
                        }
                        RsUserData.getInstance().setCountPopRemind(count);
                    }
                }
            } catch (Exception e) {
                RsLog.d(TAG, e.toString());
            }
        } else if (TEST_EXT_BROADCAST.equals(action)) {
            try {

                // Each default below doubles as a marker for a missing extra. An extra sent with
                // exactly the default value, such as extInt of -9, is therefore not shown.
                String extString = intent.getStringExtra("extString");
                boolean extBoolean = intent.getBooleanExtra("extBoolean", false);
                double extDouble = intent.getDoubleExtra("extDouble", -9.9);
                float extFloat = intent.getFloatExtra("extFloat", -99.0f);
                long extLong = intent.getLongExtra("extLong", -9);
                int extInt = intent.getIntExtra("extInt", -9);

                if (!TextUtils.isEmpty(extString)) {
                    RsLog.d(TAG, "get extString : " + extString);
                    Toast.makeText(context, extString, Toast.LENGTH_SHORT).show();

                }
                if (extBoolean) {
                    RsLog.d(TAG, "get extBoolean : " + extBoolean);
                    Toast.makeText(context, "extBoolean : " + extBoolean, Toast.LENGTH_SHORT).show();
                }
                // Exact comparison works here because a missing extra returns the very same
                // literal -9.9.
                if (extDouble != -9.9) {
                    RsLog.d(TAG, "get extDouble : " + extDouble);
                    Toast.makeText(context, "extDouble : " + extDouble, Toast.LENGTH_SHORT).show();
                }
                if (extFloat != -99.0f) {
                    RsLog.d(TAG, "get extFloat : " + extFloat);
                    Toast.makeText(context, "extFloat : " + extFloat, Toast.LENGTH_SHORT).show();
                }
                if (extLong != -9) {

                    RsLog.d(TAG, "get extLong : " + extLong);
                    Toast.makeText(context, "extLong : " + extLong, Toast.LENGTH_SHORT).show();
                }

                if (extInt != -9) {
                    RsLog.d(TAG, "get extInt : " + extInt);
                    Toast.makeText(context, "extInt : " + extInt, Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                RsLog.d(TAG, e.toString());
            }

        }
    }

    /**
     * oldTime is updated on every call, including rejected ones, so every broadcast after the
     * first in a chain arriving less than a second apart is rejected. With arrivals at 0 ms, 600
     * ms and 1200 ms, only the first passes, because 1200 is measured from 600.
     */
    private boolean permit_in1s() {
        // Ignore a broadcast arriving within one second of the previous one
        if (System.currentTimeMillis() - oldTime < 1000) {
            oldTime = System.currentTimeMillis();
            return false;
        } else {
            oldTime = System.currentTimeMillis();
            return true;
        }
    }

}
