/*
 * Turns custom OTA control broadcasts into actions on the update flow: check, download or resume,
 * install progress, local install, and clearing a downloaded package. onReceive drops every
 * broadcast when the configuration's broadcast switch is off or when it comes less than a second
 * after the last accepted one. It then branches on the action. Each branch decides from the
 * current RsUiStage value whether to start work through RsOtaAgent or RsOtaManager, update
 * RsUserData, or just report the stage back through KKSOtaSend. Every branch except install and
 * clear first turns off RsOtaManager's auto trigger.
 */
package com.quatelix.ota.ui.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.UpdateEngine;
import android.text.TextUtils;

import com.quatelix.ota.main.RsFwUpdatePackage;
import com.quatelix.ota.main.RsOtaAgent;
import com.quatelix.ota.ui.activity.RsProgressTimer;
import com.quatelix.ota.ui.utils.RsFileUtil;
import com.quatelix.ota.util.RsLog;

public class KKSOtaRecevice extends BroadcastReceiver {
    /**
     * Inbound actions matched in onReceive; the extras read are "type" and "percent" for install
     * and "path" for local install.
     */
    public static final String KKS_CHECK = "com.quatelix.cus.sendcheck";
    public static final String KKS_DOWNLOAD = "com.quatelix.cus.senddownload";
    public static final String KKS_INSTALL = "com.quatelix.cus.sendinstall";
    public static final String KKS_LOCALINSTALL = "com.quatelix.cus.localinstall";
    public static final String CUS_CLEAR = "com.quatelix.cus.sendclear";

    /**
     * Outbound actions that KKSOtaSend broadcasts; onReceive never matches these, so they are only
     * sent, not handled here.
     */
    public static final String OTA_CHECKEND = "com.quatelix.ota.sendcheckend";
    public static final String OTA_DOWNLOADEND = "com.quatelix.ota.senddownloadend";
    public static final String OTA_INSTALLSTATUS = "com.quatelix.ota.sendinstallstatus";
    public static final String OTA_LOWSPACE = "com.quatelix.ota.sendlowspace";
    public static final String OTA_CURRENT_STATUS = "com.quatelix.ota.sendotastatus";
    public static final String OTA_DOWNLOAD_PROGRESS = "com.quatelix.ota.senddownloadprogress";
    public static final String OTA_STARTDOWNLOAD = "com.quatelix.ota.startdownload";
    public static final String OTA_STARTFORCEDOWNLOAD = "com.quatelix.ota.startforceupdatedownload";

    public static final String OTA_NEEDREBOOT = "com.quatelix.ota.needreboot";


    private static final String TAG = "KKSOtaRecevice";

    //adb shell am broadcast -a com.quatelix.cus.sendcheck
    //adb shell am broadcast -a com.quatelix.cus.senddownload
    //adb shell am broadcast -a com.quatelix.cus.localinstall --es path "/mnt/sdcard/Documents/updates/test.zip"

    private long oldTime = 0;

    /**
     * Rate gate on this receiver instance: a call passes only if at least 1000 ms have passed
     * since the last call that passed, and only passing calls move oldTime. With passes at t=0, a
     * call at t=500 is refused, and a call at t=1000 passes even though t=500 came in between.
     */
    private boolean is_permit_more_1s() {
        if ((System.currentTimeMillis() - oldTime) >= 1000) {
            oldTime = System.currentTimeMillis();
            return true;
        }
        return false;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        RsLog.d(TAG, "Get Broadcast : " + intent.getAction());
        // The config switch is checked before the rate gate, so broadcasts ignored while disabled
        // do not use up the one-second window. The action is logged before either check, so
        // dropped broadcasts still show in the log.
        if (!RsConfiguration.getInstance().isEnableBroadcast()) {
            return;
        }

        // One window is shared by all actions, so a download request sent 300 ms after a check
        // request is dropped.
        if (!is_permit_more_1s()) {
            RsLog.d(TAG, "Too Fast send broadcast.");
            return;
        }

        String action = intent.getAction();
        if (KKS_CHECK.equals(action)) {
            // A new forced check starts only when no check is running and no install or local
            // install is running or finished. Every other stage, including idle, check-end and
            // download, restarts the check.
            if (RsUiStage.getInstance().getUIStage() != RsUiStage.RS_UI_STAGE_CHECK
                    && RsUiStage.getInstance().getUIStage() != RsUiStage.RS_UI_STAGE_INSTALL
                    && RsUiStage.getInstance().getUIStage() != RsUiStage.RS_UI_STAGE_INSTALLEND
                    && RsUiStage.getInstance().getUIStage() != RsUiStage.RS_UI_STAGE_LOCALINSTALL
                    && RsUiStage.getInstance().getUIStage() != RsUiStage.RS_UI_STAGE_LOCALINSTALLEND) {

                RsLog.d(TAG, "STAGE IS " + RsUiStage.getInstance().getUIStage());
                RsOtaManager.getInstance().setAutoTrigger(false);
                RsOtaAgent.getInstance().forceUpdate(context);
                return;
            }
            // A check already in progress is not restarted, and nothing is reported back.
            if (RsUiStage.getInstance().getUIStage() == RsUiStage.RS_UI_STAGE_CHECK) {
                RsLog.d(TAG, "check no finish, please wait.");
                return;
            }
            // Only the install-related stages reach here: the stage is reported, then the last
            // update entity, whose version is sent as "_NO_" when it is null.
            KKSOtaSend.getInstance().sendCurrentStatus(RsUiStage.getInstance().getUIStage());
            RsFwUpdatePackage info = RsOtaManager.getInstance().getUpdateEntity();
            KKSOtaSend.getInstance().sendCheckEnd(info);


        } else if (KKS_DOWNLOAD.equals(action)) {
            int stage = RsUiStage.getInstance().getUIStage();
            // Auto trigger is cleared even when the stage rejects the request below.
            RsOtaManager.getInstance().setAutoTrigger(false);

            RsFwUpdatePackage entity = RsOtaManager.getInstance().getUpdateEntity();
            // A download is accepted only after a finished check or during a download, and it
            // needs a non-null update entity.
            if (stage == RsUiStage.RS_UI_STAGE_CHECK_END || stage == RsUiStage.RS_UI_STAGE_DOWNLOAD) {
                if (entity == null) {
                    RsLog.d(TAG, "DOWNLOAD ENTITY IS NULL");
                    return;
                }

                if (stage == RsUiStage.RS_UI_STAGE_DOWNLOAD) {

                    // While RsProgressTimer is running, the download is taken as active and the
                    // request does nothing. Otherwise the stored entity is resumed.
                    if (!RsProgressTimer.getInstance().isRunning()) {
                        RsLog.d(TAG, "resume download");
                        RsOtaAgent.getInstance().resumeDownload(RsApplication.getAppContext(), entity);
                    }
                } else if (stage == RsUiStage.RS_UI_STAGE_CHECK_END) {
                    RsOtaAgent.getInstance().download(RsApplication.getAppContext(), entity);
                } else {
                    RsLog.d(TAG, "DownLoad STATUS ERROR : " + stage);
                    KKSOtaSend.getInstance().sendCurrentStatus(stage);
                }
            } else {
                RsLog.d(TAG, "DownLoad STATUS ERROR : " + stage);
                KKSOtaSend.getInstance().sendCurrentStatus(stage);
            }

        } else if (KKS_INSTALL.equals(action)) {
            int stage = RsUiStage.getInstance().getUIStage();
            int type = intent.getIntExtra("type", 0);
            float percent = intent.getFloatExtra("percent", 0);
            // The stage is forced to install for any incoming status, whatever the earlier stage
            // was.
            RsUiStage.getInstance().setUIStage(RsUiStage.RS_UI_STAGE_INSTALL);

            if (type != RsUserData.getInstance().getInstallState()) {
                RsUserData.getInstance().setInstallState(type);
            }

            float scaledPercent = 0;

            // percent is taken as a fraction: 0.5 gives 50 and 1.2 gives 100. The int cast
            // truncates, so 0.999 gives 99. Values below zero are not clamped.
            if ((percent * 100) > 100) {
                scaledPercent = 100;
            } else {
                scaledPercent = 100 * percent;
            }

            int progress = (int) scaledPercent;

            // Only these three UpdateEngine statuses update the stored progress. Any other status
            // changes only the install state.
            if (type == UpdateEngine.UpdateStatusConstants.DOWNLOADING) {
                RsUserData.getInstance().setInstallProcess(progress);
            } else if (type == UpdateEngine.UpdateStatusConstants.VERIFYING) {
                RsUserData.getInstance().setInstallProcess(progress);
            } else if (type == UpdateEngine.UpdateStatusConstants.FINALIZING) {
                RsUserData.getInstance().setInstallProcess(progress);
            }

        } else if (KKS_LOCALINSTALL.equals(action)) {

            RsOtaManager.getInstance().setAutoTrigger(false);

            String path = intent.getStringExtra("path");

            // A missing or empty path is ignored without any report, but the auto trigger has
            // already been cleared.
            if (path != null && !TextUtils.isEmpty(path)) {
                RsLog.d(TAG, "Start Install...");
                RsOtaManager.getInstance().broadcastlocalInstall(path);
            }

        } else if (CUS_CLEAR.equals(action)) {
            // The stage is reset to idle before the entity check, so it is reset even when there
            // is no package to delete. The entity itself stays in RsOtaManager; only its saved
            // file is removed.
            RsUiStage.getInstance().setUIStage(RsUiStage.RS_UI_STAGE_IDLE);
            RsFwUpdatePackage entity = RsOtaManager.getInstance().getUpdateEntity();
            if (entity == null) {
                RsLog.d(TAG, "DOWNLOAD ENTITY IS NULL");
                return;
            }

            String path = entity.getFileSavePath();
            if (path != null) {
                RsFileUtil.deleteFile(path);
            }
        }
    }
}
