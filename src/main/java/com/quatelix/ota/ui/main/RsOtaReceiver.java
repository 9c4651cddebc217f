/*
 * Handles four broadcasts for the OTA flow: boot completion, connectivity changes, a power-on
 * reminder and a download-overtime alarm. Each one becomes calls on RsOtaManager, RsOtaAgent and
 * RsReportManager. Decisions read state from RsUiStage and RsUserData, both backed by
 * SharedPreferences, so they also see what an earlier run of the process left behind. A
 * connectivity change runs its steps in a fixed order: retry the install report, retry a failed
 * check, react to the change during a download, resume a download cut off by a reboot, then record
 * whether Wi-Fi or mobile data is now up. Repeated triggers from one network switch are held off
 * by a three-second gate that the check and download paths share.
 */
package com.quatelix.ota.ui.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.util.Log;

import com.quatelix.ota.main.RsFwUpdatePackage;
import com.quatelix.ota.main.RsOtaAgent;
import com.quatelix.ota.ui.activity.RsMainActivity;
import com.quatelix.ota.ui.activity.RsProgressTimer;
import com.quatelix.ota.util.RsLog;
import com.quatelix.ota.ui.utils.RsNetStateHelper;
import com.quatelix.ota.ui.widget.RsNotification;
import com.quatelix.ota.ui.widget.RsReminder;

/**
 * 开机、网络变化、定时检测及下载超时的广播
 */
public class RsOtaReceiver extends BroadcastReceiver {
    private final String TAG = RsOtaReceiver.class.getSimpleName();

    // 是否为开机后第一次网络变化
    private static boolean isFirstNetChange = true;

    /**
     * Static, so it outlives a single receiver object within the process. It starts true and is
     * updated at the end of each connectivity broadcast, but only when Wi-Fi or mobile data is
     * available.
     */
    private static boolean lastNetWorkIsWifi = true;

    @Override
    public void onReceive(Context context, Intent intent) {

        // Every branch below needs both, so a broadcast missing either is dropped.
        if (intent == null || context == null) {
            return;
        }

        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            RsLog.d(TAG, "boot completed!");
            // The Handler binds to the looper of the thread running onReceive, and the 10000 ms
            // delay runs device registration about ten seconds after boot completes.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    RsOtaManager.getInstance().dealRegisterDevice();
                }
            }, 10000);
        } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            RsLog.d(TAG, "mt CONNECTIVITY_ACTION..........................................");

            //判断有网络，报告开机安装结果
            if (isNetworkAvailable(context) && RsUserData.getInstance().getNeedReport()) {
                // The need-report flag stays set until a report succeeds, so each connectivity
                // change that finds a connection retries the report.
                RsLog.d(TAG, "The network is available,Resubmitted the installation results...");
                RsReportManager.getInstance().retryInstallReport();
            }

            // 检测失败处理
            dealCheckFailed();

            //在下载时，网络变化 的处理
            dealDownloadOnNetChanged(lastNetWorkIsWifi);

            //恢复下载
            rebootResumeDownload();

            //记录网络的状态
            if (RsNetStateHelper.isWifiAvailable()) {
                // dealDownloadOnNetChanged above was passed the value from before this change;
                // recording it last lets the next broadcast compare against this one.
                lastNetWorkIsWifi = true;
                RsLog.d(TAG, "Wifi is available");
            } else if (RsNetStateHelper.isMobileDataAvailable()) {
                lastNetWorkIsWifi = false;
                RsLog.d(TAG, "MobileData is Available");
            } else if (!RsNetStateHelper.isNetworkAvailable()) {
                // No branch assigns here, so losing all connectivity leaves lastNetWorkIsWifi at
                // its previous value.
                RsLog.d(TAG, "Network is not available");
            }
            RsLog.d(TAG, "lastNetWorkIsWifi:" + lastNetWorkIsWifi);

        } else if (RsReminder.POWER_ON_BROADCAST.equals(intent.getAction())) {
            // 如果处于空闲，并且联网
            int state = RsUiStage.getInstance().getUIStage();
            boolean isNetConnect = RsNetStateHelper.isNetworkAvailable();
            RsLog.d(TAG, "Current statu : " + state + ", Net statu : " + isNetConnect);
            // A forced check runs only when the flow is idle and a network is up; in any other
            // stage the reminder is ignored.
            if (RsUiStage.RS_UI_STAGE_IDLE == state && isNetConnect) {
                RsOtaAgent.getInstance().forceUpdate(context);// 强制检测
            }
        } else if ("com.quatelix.aota.ui.download_overtime".equals(intent.getAction())) {

            RsLog.d(TAG, "download overtime ");

            // The time is saved as decimal milliseconds text before the entity check, so it is
            // recorded even when no update package is known.
            RsUserData.getInstance().setDownloadOverTime(String.valueOf(System.currentTimeMillis()));

            RsFwUpdatePackage update = RsOtaManager.getInstance().getUpdateEntity();
            if (update == null) {
                RsLog.d(TAG, "entity is null");
                return;
            }

            int force = update.getForceUpdate();
            RsLog.d(TAG, "isForceUpdate: "
                    + force + " " + " isDownLoading : "
                    + RsProgressTimer.getInstance().isRunning());

            // While the progress timer runs nothing more happens. Otherwise a package with force
            // == 1 returns the flow to idle, and any other force value hands the package to
            // dealDownloadTask.
            if (!RsProgressTimer.getInstance().isRunning()) {

                //强制升级时的超时处理
                if (force == 1) {
                    RsOtaManager.getInstance().resetStateToIDlE();
                } else { //非强制升级时的超时处理
                    RsOtaManager.getInstance().dealDownloadTask();
                }
            }
        }
    }


    /**
     * Retries a check only when the stage is idle, the stored last error is 905, the check was
     * auto-triggered and the main activity is not in the foreground. permit_in3s is evaluated
     * first in the condition, so it uses up the three-second window even when the auto-trigger or
     * foreground test then fails.
     */
    public void dealCheckFailed() {
        RsLog.d(TAG, "dealCheckFailed()");
        boolean isAutoTrigger = RsOtaManager.getInstance().getAutoTrigger();
        int state = RsUiStage.getInstance().getUIStage();
        if (state == RsUiStage.RS_UI_STAGE_IDLE) {
            int lastError = RsUserData.getInstance().getLastError();
            if (lastError == 905) {
                RsLog.d(TAG, "isAutoTrigger: " + isAutoTrigger);
                if (permit_in3s() && isAutoTrigger && !RsMainActivity.getForeground()) {
                    RsOtaAgent.getInstance().forceUpdate(RsApplication.getAppContext());
                    RsLog.d(TAG, "deal check failed");
                }
            }
        }
    }

    /**
     * 下载过程中网络发生变化
     * 此处仅能保证网络状态发生变化是下载，其中的实际状态需要下载方调用报告状态进行进一步处理
     *
     * @param lastNetWorkIsWifi 上次是wifi的状态，true，上次为wifi，false上次不是wifi
     */
    public void dealDownloadOnNetChanged(boolean lastNetWorkIsWifi) {

        // Acts only while a package is known and the stage is DOWNLOAD; with neither Wi-Fi nor
        // mobile data up it does nothing. Example: a package with autodl 1 and no user permission
        // for mobile data restarts on Wi-Fi but pauses on mobile data. With autodl 2 it continues
        // on either network.
        Context context = RsApplication.getAppContext();
        int state = RsUiStage.getInstance().getUIStage();
        RsFwUpdatePackage updateInfo = RsOtaManager.getInstance().getUpdateEntity();

        if (updateInfo == null) {
            return;
        }
        if (RsUiStage.RS_UI_STAGE_DOWNLOAD != state) {
            return;
        }

        // 在Wifi下
        if (RsNetStateHelper.isWifiAvailable()) {
            // 如果自动下载，或者是自动下载类型为 wifi
            if (RsUserData.getInstance().getAutoDownload() || updateInfo.getAutodl() >= 1) {
                RsLog.d(TAG, "dealDownloadOnNetChanged in wifi");
                startNetChangeRestart(updateInfo);
            }
        }
        // 在流量下
        else if (RsNetStateHelper.isMobileDataAvailable()) {
            // 用户允许流量下载，或者服务器报的值为流量下载，则直接继续下载
            // 否则暂停下载
            if (RsUserData.getInstance().getGprsAllow() || updateInfo.getAutodl() == 2) {
                RsLog.d(TAG, "dealDownloadOnNetChanged in gprs");
                startNetChangeRestart(updateInfo);
            } else {
                if (state != RsUiStage.RS_UI_STAGE_DOWNLOAD) {
                    return;
                }


                // 暂停下载
                if (permit_in3s()) {
                    // setToMobile is flagged only while the progress timer runs; the pause itself
                    // happens whenever the three-second gate allows it.
                    if (RsProgressTimer.getInstance().isRunning()) {
                        RsMainActivity.setToMobile(true);
                    }
                    RsLog.d(TAG, "pause download");
                    RsOtaAgent.getInstance().pauseDownload(context);
                }
            }
        }
    }

    /**
     * 网络变化后继续或重新开始下载
     */
    private void startNetChangeRestart(RsFwUpdatePackage rfup) {
        // Skipped within three seconds of another permitted call, while the progress timer runs,
        // or while the main activity is in the foreground. A download the agent reports as in
        // progress is resumed with the package; otherwise a new download starts.
        if (permit_in3s() && !RsProgressTimer.getInstance().isRunning() && !RsMainActivity.getForeground()) {
            if (RsOtaAgent.getInstance().isDownloading()) {// 处于下载
                RsLog.d(TAG, "Continue to resumeDownload");
                RsOtaAgent.getInstance().resumeDownload(RsApplication.getAppContext(), rfup);
            } else {
                RsLog.d(TAG, "Continue to Download");
                RsOtaAgent.getInstance().download(RsApplication.getAppContext(), rfup);
            }
            RsLog.d(TAG, "resumeDownload");
        }
    }

    /**
     * Milliseconds of the last call permit_in3s allowed; 0 lets the first call through. It is an
     * instance field, so every path on this receiver object shares one gate.
     */
    private long oldTime = 0;

    /**
     * 此方法主仅用于解决切换网络时下载被动触发两次
     * 在3秒内不能触发同样的流程
     */
    private boolean permit_in3s() {
        // Example: with oldTime 10000, a call at 11500 gives 1500 < 3000 and is refused without
        // moving oldTime. A call at 13000 gives exactly 3000, is allowed and sets oldTime to the
        // current time.
        long curTime = System.currentTimeMillis();
        if (curTime - oldTime < 3000) {
            return false;
        } else {
            oldTime = System.currentTimeMillis();
            return true;
        }
    }

    /**
     * Returns true at the first network in CONNECTED state. It returns false when the service or
     * its list is missing or none is connected. Only the install-report retry uses it; the other
     * checks go through RsNetStateHelper.
     */
    private boolean isNetworkAvailable(Context context) {
        if (context == null) {
            return false;
        }

        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity == null) {
            return false;
        } else {
            NetworkInfo[] info = connectivity.getAllNetworkInfo();
            if (info != null) {
                for (int i = 0; i < info.length; i++) {
                    if (info[i].getState() == NetworkInfo.State.CONNECTED) {
                        Log.d(TAG, info[i].getTypeName() + "[" + info[i].getSubtypeName() + "] is connected");
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * 此方法用于处理reboot过程中wifi被断开而自动重连的情况
     */
    private void rebootResumeDownload() {
        //只有第一次的连接需要执行此方法
        if (!isFirstNetChange) {
            return;
        }

        // The static flag is cleared only after this network check and the DOWNLOAD-stage check
        // pass. A broadcast that fails them leaves the resume for a later one; once it passes, the
        // resume never runs again in this process.
        if (!RsNetStateHelper.isNetworkAvailable()) {
            return;
        }


        if (RsUiStage.RS_UI_STAGE_DOWNLOAD != RsUiStage.getInstance().getUIStage()) {
            return;
        }

        RsUserData.getInstance().setProgressTimerRunning(false);//此处不要写true，只需要判断上次退出应用时的状态，非本次的运行
        isFirstNetChange = false;
        // Wi-Fi resumes at once; on mobile data only a package with autodl 2 resumes, and
        // otherwise an interrupted-download notification is posted. Any exception, such as from a
        // null update entity on the mobile path, is logged and dropped with isFirstNetChange
        // already false.
        try {
            if (RsNetStateHelper.isWifiAvailable()) {
                RsLog.d(TAG, "rebootResumeDownload Resume download.");
                RsOtaAgent.getInstance().download(RsApplication.getAppContext(), RsOtaManager.getInstance().getUpdateEntity());
            } else {
                // 允许流量下载时继续下载，否则发出下载中断的通知
                if (RsOtaManager.getInstance().getUpdateEntity().getAutodl() == 2 && RsNetStateHelper.isMobileDataAvailable()) {
                    RsLog.d(TAG, "rebootResumeDownload Resume download..");
                    RsOtaAgent.getInstance().download(RsApplication.getAppContext(), RsOtaManager.getInstance().getUpdateEntity());
                } else {
                    RsNotification.getInstance().create(RsNotification.ID_FIRMWARE, RsResStringManager.getInstance().getString("app_name"), RsResStringManager.getInstance().getString("tip_download_interrupt"));
                }
            }
        } catch (Exception e) {
            RsLog.d(TAG, e.toString());
        }
    }

}
