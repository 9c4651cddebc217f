/*
 * Records the outcome of a firmware install in RsUserData and reports it through RsOtaAgent,
 * keeping the report pending across restarts until it succeeds. setInstallMsg stores the package's
 * correlator and key. startInstallReport stores a result code and sends it when a network is up,
 * and retryInstallReport resends from storage. create registers the listener whose success
 * callback clears the pending data.
 */
package com.quatelix.ota.ui.main;

import android.text.TextUtils;

import com.quatelix.ota.callback.RsReportRequestCallback;
import com.quatelix.ota.main.RsFwUpdatePackage;
import com.quatelix.ota.main.RsOtaAgent;
import com.quatelix.ota.util.RsLog;
import com.quatelix.ota.ui.utils.RsNetStateHelper;

public class RsReportManager {
    private final String TAG = RsReportManager.class.getSimpleName();
    private static RsReportManager INSTANCE;

    /**
     * Creates the single shared instance on the first call.
     */
    public static RsReportManager getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new RsReportManager();
        }
        return INSTANCE;
    }

    //set the install mark and report the install result
    public void startInstallReport(int result) {
        RsLog.d(TAG, "startInstallReport code : " + result);
        RsUserData.getInstance().setNeedReport(true);
        int retCode = 1600;

        // Maps the install result to a report code: 0 becomes 1600, and 1603 to 1606 pass through
        // unchanged. Anything else, such as 1 or 1601, becomes 1602.
        switch (result) {
            case 0:
                retCode = 1600;
                break;
            case 1603:
                retCode = 1603;
                break;
            case 1604:
                retCode = 1604;
                break;
            case 1605:
                retCode = 1605;
                break;
            case 1606:
                retCode = 1606;
                break;
            default:
                retCode = 1602;
                break;
        }

        //remember the install result;
        RsUserData.getInstance().setUpdateResult(retCode);

        //Whether there is network
        if (!RsNetStateHelper.isNetworkAvailable()) {
            // Without a network the code is already stored with need-report set, so the
            // connectivity receiver sends it later through retryInstallReport.
            return;
        }

        //The report interface
        RsOtaAgent.getInstance().report(RsApplication.getAppContext(), RsUserData.getInstance().getReportCorrelator(),
                RsUserData.getInstance().getReportTaskKey(), retCode);
    }

    public void retryInstallReport() {
        RsLog.d(TAG, "retryInstallReport");
        // If either stored identifier is null or empty the report cannot be sent, so all pending
        // install data is cleared and the flag turned off. Otherwise the stored result code is
        // resent.
        if (TextUtils.isEmpty(RsUserData.getInstance().getReportCorrelator()) ||
                TextUtils.isEmpty(RsUserData.getInstance().getReportTaskKey())) {
            clearInstallMsg();
            return;
        }
        RsOtaAgent.getInstance().report(RsApplication.getAppContext(), RsUserData.getInstance().getReportCorrelator(),
                RsUserData.getInstance().getReportTaskKey(), RsUserData.getInstance().getUpdateResult());
    }

    //Set the installed flag
    public void setInstallMsg() {
        RsFwUpdatePackage update = RsOtaManager.getInstance().getUpdateEntity();
        if (update == null) {
            RsLog.d(TAG, "setInstallMsg entity is null");
            return;
        }
        RsUserData.getInstance().setReportCorrelator(update.getCorrelator());
        RsUserData.getInstance().setReportTaskKey(update.getKey());
    }

    //Clear the install information
    public void clearInstallMsg() {
        RsLog.d(TAG, "clearInstallMsg");
        RsUserData.getInstance().setNeedReport(false);
        // Putting a null string removes the key, so both getters fall back to their null default.
        RsUserData.getInstance().setReportCorrelator(null);
        RsUserData.getInstance().setReportTaskKey(null);
        RsUserData.getInstance().setUpdateResult(0);
    }

    // 初始化
    public void create() {
        RsLog.d(TAG, "RsReportManager set callback;");
        RsOtaAgent.getInstance().setReportRequestCallback(new RsReportListener());
    }

    /**
     *    the report result callback
     */
    class RsReportListener extends RsReportRequestCallback {
        @Override
        public void onSuccess() {
            RsLog.d(TAG, "RsReportListener onSuccess :" + RsUserData.getInstance().getNeedReport());
            // Clears only when a report was pending; onFailure just logs, leaving the flag set so
            // the next connectivity change retries.
            if (RsUserData.getInstance().getNeedReport()) {
                clearInstallMsg();
            }
        }

        @Override
        public void onFailure(int errorCode) {
            RsLog.d(TAG, "RsReportListener onFailure : " + errorCode);
        }

    }

}
