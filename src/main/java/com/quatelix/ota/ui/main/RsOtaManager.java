/*
 * Singleton that runs the firmware OTA flow: initAll wires the app context, configuration, package
 * database, a system-alert hint dialog, three broadcast receivers and the SDK listeners, then
 * reconciles the persisted UI stage with the stored package. The inner listeners receive check,
 * download and install callbacks from RsOtaAgent and RsInstallManger. They move RsUiStage between
 * IDLE, CHECK, CHECK_END, DOWNLOAD, DOWNLOAD_END and the install stages, and persist the current
 * package through RsFwUpdatePackageDB. The static mEntity caches that package and is reloaded
 * lazily from the database. Most methods need initAll to have run first, and resetStateToIDlE is
 * the shared cleanup path for cancelled, empty or failed flows.
 */
package com.quatelix.ota.ui.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.os.UpdateEngine;
import android.text.TextUtils;
import android.view.WindowManager;
import android.widget.Button;

import com.quatelix.ota.callback.RsCheckRequestCallback;
import com.quatelix.ota.callback.RsDownloadRequestCallback;
import com.quatelix.ota.log.RsLogCollectManager;
import com.quatelix.ota.main.RsFwUpdatePackage;
import com.quatelix.ota.main.RsOtaAgent;
import com.quatelix.ota.ui.activity.RsMainActivity;
import com.quatelix.ota.ui.activity.RsProgressTimer;
import com.quatelix.ota.ui.custom.base.MainHandler;
import com.quatelix.ota.ui.custom.base.RsExt;
import com.quatelix.ota.ui.custom.base.RsInstallAlarmReceiver;
import com.quatelix.ota.ui.custom.base.RsTimeInstall;
import com.quatelix.ota.ui.custom.log.RsLogListener;
import com.quatelix.ota.ui.db.RsFwUpdatePackageDB;
import com.quatelix.ota.ui.ipml.RsConfigListener;
import com.quatelix.ota.ui.ipml.RsDeviceInfoListener;
import com.quatelix.ota.ui.ipml.RsFirmwareInstall;
import com.quatelix.ota.ui.utils.RsFileUtil;
import com.quatelix.ota.util.RsLog;
import com.quatelix.ota.ui.utils.RsNetStateHelper;
import com.quatelix.ota.ui.widget.RsHintDialog;
import com.quatelix.ota.ui.widget.RsNotiManager;
import com.quatelix.ota.ui.widget.RsNotification;

import java.io.File;

public class RsOtaManager {
    /**
     * Created lazily on the first getInstance call and kept for the life of the process.
     */
    private static RsOtaManager mInstance = null;
    private final String TAG = "RsOtaManager";
    /**
     * Assigned only in initAll; getVersionName, the download calls and onAutoCheckSuccess read it,
     * so they need initAll to have run first.
     */
    private static Context mContext;
    private BroadcastReceiver netBroadcastReceiver;
    private BroadcastReceiver installBroadcastReceiver;
    private BroadcastReceiver kksOtaReceiver;
    private RsHintDialog mHintDialog;
    /**
     * Almost every check and download callback sets this to true; it is only read back through
     * getAutoTrigger.
     */
    private boolean isAuto = true;
    /**
     * One shared instance: it is registered with RsInstallManger in initListener and also called
     * directly by forceUpdate when there is no package or the non-AB install returns an error
     * code.
     */
    RsInstallListener installListener = new RsInstallListener();
    /**
     * In-memory copy of the current update package; null means getUpdateEntity will load it again
     * from the database.
     */
    private static RsFwUpdatePackage mEntity;
    /**
     * UI handler registered through setHandler; while it is null, dealDownloadTask always falls
     * back to a notification.
     */
    private Handler mHandler = null;
    /**
     * Set when a check succeeds while a download is still running; RsDownloadListener.onFailure
     * consumes it and restarts the decision in onAutoCheckSuccess.
     */
    public static boolean isTryDownload = false;
    /**
     * Lets RsDownloadListener.onLoading persist the download state once per download run; it is
     * set back to true on cancel and on failure.
     */
    boolean isFirst = true;


    public static RsOtaManager getInstance() {
        if (mInstance == null) {
            mInstance = new RsOtaManager();
        }
        return mInstance;
    }

    /**
     * Order matters: configuration and the package database are initialised before anything reads
     * them, the receivers and SDK listeners are in place before the SDK starts, and the stage
     * reconciliation comes last.
     */
    public void initAll(){
        mContext = RsApplication.getAppContext();
        RsConfiguration.getInstance().init(mContext);
        RsFwUpdatePackageDB.init(mContext);
        mHintDialog = new RsHintDialog(mContext);
        // A system-alert window type lets this dialog show from the application context, without
        // any activity in front.
        mHintDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);

        RsLog.d(TAG,"start listen broadcast.");
        netBroadcastReceiver = new RsOtaReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // The same action string is passed to RsDownloadOverTimeAlarm below and in
        // RsDownloadListener.onStart, so that alarm is delivered to RsOtaReceiver together with
        // connectivity changes.
        filter.addAction("com.quatelix.aota.ui.download_overtime");
        installBroadcastReceiver = new RsInstallAlarmReceiver();
        IntentFilter filter1 = new IntentFilter();
        filter1.addAction(RsTimeInstall.INSTALL_ALARM);
        filter1.addAction("com.quatelix.fota.ui.popremind");
        filter1.addAction(RsInstallAlarmReceiver.TEST_EXT_BROADCAST);

        kksOtaReceiver = new KKSOtaRecevice();
        IntentFilter filter2 = new IntentFilter();
        filter2.addAction(KKSOtaRecevice.KKS_CHECK);
        filter2.addAction(KKSOtaRecevice.KKS_DOWNLOAD);
        filter2.addAction(KKSOtaRecevice.KKS_INSTALL);
        filter2.addAction(KKSOtaRecevice.CUS_CLEAR);
        filter2.addAction(KKSOtaRecevice.KKS_LOCALINSTALL);

        // Android 14 requires an explicit export flag when a context-registered receiver listens
        // for non-system broadcasts; all three are exported so that broadcasts sent from outside
        // the app reach them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            mContext.registerReceiver(netBroadcastReceiver, filter, Context.RECEIVER_EXPORTED);
            mContext.registerReceiver(installBroadcastReceiver, filter1, Context.RECEIVER_EXPORTED);
            mContext.registerReceiver(kksOtaReceiver,filter2, Context.RECEIVER_EXPORTED);
        }else {
            mContext.registerReceiver(netBroadcastReceiver, filter);
            mContext.registerReceiver(installBroadcastReceiver, filter1);
            mContext.registerReceiver(kksOtaReceiver,filter2);
        }

        initSdk();

        RsInstallManger.getInstance().installResultVerify();
        // Automatic updating starts only when the stored auto cycle is non-zero.
        if (RsUserData.getInstance().getAutoCycle() != 0) {
            RsOtaAgent.getInstance().autoUpdate(mContext);
        }
        // A check or local install cut short by a process restart is not resumed; its stage goes
        // back to IDLE.
        if (RsUiStage.getInstance().getUIStage() == RsUiStage.RS_UI_STAGE_CHECK
                || RsUiStage.getInstance().getUIStage() == RsUiStage.RS_UI_STAGE_LOCALINSTALL) {
            RsLog.i(TAG,"Reset flowstage.");
            RsUiStage.getInstance().setUIStage(RsUiStage.RS_UI_STAGE_IDLE);
        }
        // A non-empty stored overtime value means an overtime alarm was pending, so it is
        // scheduled again with 10080 and the same action used when a download starts.
        String lastTime = RsUserData.getInstance().getDownloadOverTime();
        if (!TextUtils.isEmpty(lastTime)){
            RsLog.d(TAG,"There are DownloadOverTime unfinished tasks, lastTime : " + lastTime);
            RsDownloadOverTimeAlarm.getInstance().startAlarm(10080L, "com.quatelix.aota.ui.download_overtime");
        }

        RsLog.d(TAG, "Current apk version name :" + getVersionName());

        // Read after the reset above, so it reflects any stage change made there.
        int mFlowStage = RsUiStage.getInstance().getUIStage();
        if (mFlowStage == RsUiStage.RS_UI_STAGE_INSTALL || mFlowStage == RsUiStage.RS_UI_STAGE_LOCALINSTALL) {
            RsLog.d(TAG, "onCreate STAGE INSTALL ");
            resumeInstall();
        }

        // Stages that depend on a package are reset when neither the cache nor the database holds
        // one. For example, stage DOWNLOAD_END with an empty database leads to resetStateToIDlE,
        // which cancels the download, clears the alarms and sets IDLE.
        if (getUpdateEntity() == null) {
            if (mFlowStage == RsUiStage.RS_UI_STAGE_DOWNLOAD ||
                    mFlowStage == RsUiStage.RS_UI_STAGE_DOWNLOAD_END ||
                    mFlowStage == RsUiStage.RS_UI_STAGE_CHECK_END) {
                resetStateToIDlE();
            }
        }
    }

    /**
     * The callbacks, device info and update strategy are installed on RsOtaAgent before
     * initSdkContext gives it the context, and the main handler is registered before that as well.
     */
    private void initSdk() {
        initListener();
        RsOtaAgent.getInstance().setDeviceInfo(new RsDeviceInfoListener());
        RsOtaAgent.getInstance().setUpdateStrategy(new RsConfigListener());
        RsReportManager.getInstance().create();
        RsHandlerManager.getInstance().addHandler(RsHandlerManager.HANDLER_MAIN, new MainHandler());
        RsOtaAgent.getInstance().initSdkContext(mContext);
    }

    /**
     * Each call builds new check, download and log listeners; the install listener is always the
     * shared field.
     */
    public void initListener(){
        RsOtaAgent.getInstance().setCheckListener(new RsCheckListener());
        RsOtaAgent.getInstance().setDownloadRequestCallback(new RsDownloadListener());
        RsInstallManger.getInstance().setInstallListener(installListener);
        RsOtaAgent.getInstance().setLogListener(new RsLogListener());
        RsLogCollectManager.getInstance().startBroadcastListen(RsApplication.getAppContext());
    }

    public void setAutoTrigger(boolean flag) {
        isAuto = flag;
    }

    public boolean getAutoTrigger() {
        return isAuto;
    }


    /**
     * Reuses the single mHintDialog. The cancel button dismisses it. The confirm button hands the
     * stored package path to RsFirmwareInstall.forceUpdate and leaves the dialog open.
     */
    public void popDlUpdateDialog() {
        RsLog.d(TAG, "popdlupdatedialog");
        mHintDialog.setReminder(RsResStringManager.getInstance().getString("tip_system_pkg_dl_succeed"));
        mHintDialog.setBtn1(RsResStringManager.getInstance().getString("cancel"), new RsHintDialog.OnBtnClickListener() {
            @Override
            public void onBtnClick(Button v) {
                mHintDialog.dismiss();
            }
        });
        mHintDialog.setBtn0(RsResStringManager.getInstance().getString("confirm"),new RsHintDialog.OnBtnClickListener(){
            @Override
            public void onBtnClick(Button v) {
                // The path is read at click time, so it belongs to whichever package is current
                // when the user confirms.
                RsFirmwareInstall.getInstance().forceUpdate(RsOtaManager.getInstance().getUpdateEntity().getFileSavePath());
            }
        });
        mHintDialog.show();
    }

    /**
     * Decides between downloading now and notifying the user, based on the package's autodl value,
     * the user's auto-download setting and the network. For example, autodl 2 on mobile data
     * starts the download, while autodl 1 on mobile data only posts an update notification.
     */
    public void onAutoCheckSuccess(RsFwUpdatePackage pkg) {
        if(pkg==null)return;
        int autoDownload = pkg.getAutodl();
        RsLog.d(TAG, "onAutoCheckSuccess : " + autoDownload);
        RsLog.d(TAG, "Download Stage : " + RsOtaAgent.getInstance().isDownloading());
        // With autodl 0 the user setting decides: auto-download on and Wi-Fi present starts the
        // download; any other case posts the force or normal update notification, depending on
        // getForceUpdate.
        if (autoDownload == 0) {
            if (RsUserData.getInstance().getAutoDownload()) {
                if (RsNetStateHelper.isWifiAvailable()) {
                    setAutoTrigger(true);
                    RsOtaAgent.getInstance().download(mContext, pkg);
                } else {
                    if (pkg.getForceUpdate() == 1) {
                        RsNotiManager.getInstance().popNeedForceUpdateNoti(pkg.getRemindType());
                    } else {
                        RsNotiManager.getInstance().popNeedUpdateNoti(pkg.getRemindType());
                    }
                }
            } else {
                if (pkg.getForceUpdate() == 1) {
                    RsNotiManager.getInstance().popNeedForceUpdateNoti(pkg.getRemindType());
                } else {
                    RsNotiManager.getInstance().popNeedUpdateNoti(pkg.getRemindType());
                }
            }
        } else if (autoDownload == 1) {
            if (RsNetStateHelper.isWifiAvailable()) {
                setAutoTrigger(true);
                RsOtaAgent.getInstance().download(mContext, pkg);
            } else {
                if (pkg.getForceUpdate() == 1) {
                    RsNotiManager.getInstance().popNeedForceUpdateNoti(pkg.getRemindType());
                } else {
                    RsNotiManager.getInstance().popNeedUpdateNoti(pkg.getRemindType());
                }
            }
        } else {
            if (RsNetStateHelper.isNetworkAvailable()) {
                setAutoTrigger(true);
                RsOtaAgent.getInstance().download(mContext, pkg);
            }
        }
    }

    /**
     * Returns true only when an install was started for a package with force flag 1 and remind
     * type 1. When the configuration disables forcing, it does nothing and returns false. A
     * missing package goes through installListener.onFailure(-1), which resets the whole flow.
     * When the install-environment check returns a non-zero code, it returns false and leaves the
     * state as it is. Every other case ends in an install notification, shown only when
     * RsMainActivity is not in the foreground.
     */
    public boolean forceUpdate() {
        boolean forceUpdate = false;
        if (RsConfiguration.getInstance().isForceUpdate()) {
            RsFwUpdatePackage entity = RsOtaManager.getInstance().getUpdateEntity();
            if (entity == null) {
                RsLog.d(TAG, "entity is null");
                installListener.onFailure(-1);
                return false;
            }
            int isForceUpdate = entity.getForceUpdate();
            RsLog.d(TAG, "isForceUpdate: " + isForceUpdate);
            if (isForceUpdate == 1) {
                if (entity.getRemindType() == 1) {
                    int errCode = RsInstallManger.getInstance().checkInstallEnvironment(entity.getFileSavePath());
                    if(errCode !=0){
                        RsLog.d(TAG, "Check env error code : " + errCode);
                        return false;
                    }
                    // In AB mode RsInstallManger runs the install and reports through
                    // installListener; otherwise RsFirmwareInstall returns an error code that is
                    // forwarded to onFailure by hand.
                    if (RsConfiguration.getInstance().isABMode()) {
                        RsInstallManger.getInstance().startInstall(entity.getFileSavePath());
                    } else {
                        int errorCode = RsFirmwareInstall.getInstance().forceUpdate(entity.getFileSavePath());
                        if (errorCode != 0) {
                            installListener.onFailure(errorCode);
                        }
                    }
                    // Set after either install path, even when the non-AB path has just reported a
                    // failure code; callers such as RsCheckListener.onSuccess then skip
                    // rescheduling the install alarm.
                    forceUpdate = true;
                } else {
                    if (!RsMainActivity.getForeground()) {
                        RsNotiManager.getInstance().popForceInstallNoti(entity.getRemindType());
                    }
                }
            } else {
                if (!RsMainActivity.getForeground()) {
                    RsNotiManager.getInstance().popInstallNoti(RsOtaManager.getInstance().getUpdateEntity().getRemindType());
                }
            }
        }
        return forceUpdate;
    }

    /**
     * Updates the cache and writes the package to the database, so both copies agree after a
     * successful check.
     */
    public void updateEntity(RsFwUpdatePackage pkg) {
        RsLog.d(TAG, "update Package path " + pkg.getFileSavePath());
        setUpdateEntity(pkg);
        RsFwUpdatePackageDB.getInstance().add(pkg);
    }

    /**
     * A null argument is ignored, so this setter never clears the cache.
     */
    public void setUpdateEntity(RsFwUpdatePackage pkg) {
        if (pkg != null)
            mEntity = pkg;
    }

    /**
     * When both the cache and the database are empty, the result is null and every later call
     * queries the database again.
     */
    public RsFwUpdatePackage getUpdateEntity() {
        if (mEntity == null) {
            RsLog.d(TAG, "mEntity is null,get db....");
            mEntity = RsFwUpdatePackageDB.getInstance().getUpdateEntity();
        }
        return mEntity;
    }

    /**
     * Writes the cached package to the database only when its state differs from the stored row;
     * nothing happens when the database has no package or the cache is empty. The download
     * callbacks use this to persist state changes.
     */
    public void updateDownloadEntity() {
        RsFwUpdatePackage entity = RsFwUpdatePackageDB.getInstance().getUpdateEntity();
        if (entity == null) {
            RsLog.d(TAG,"updateDownloadEntity(): entity is null");
            return;
        }
        if(mEntity == null)return;
        if (mEntity.getState() != entity.getState()) {
            RsLog.d(TAG,"update mEntity state: " + mEntity.getState());
            RsFwUpdatePackageDB.getInstance().add(mEntity);
        }
    }

    /**
     * Deletes only the file at the path stored in the database; the database row and mEntity are
     * left as they are.
     */
    public void deleteUpdatePkg() {
        RsFwUpdatePackage info = RsFwUpdatePackageDB.getInstance().getUpdateEntity();
        if(info!= null){
            String filePath = info.getFileSavePath();
            if (filePath != null) {
                File file = new File(filePath);
                if (file.exists()) {
                    file.delete();
                }
            }
        }
    }

    public void dealRegisterDevice() {
        RsOtaAgent.getInstance().forceUpdate(RsApplication.getAppContext());
        RsLog.d(TAG, "first check");
    }

    /**
     * Notifies only while the progress-timer flag is set, then clears it, so repeated calls post
     * the interruption notice once.
     */
    public void dealDownloadBreak() {
        if (RsUserData.getInstance().getProgressTimerRunning()) {
            RsNotification.getInstance().create(RsNotification.ID_FIRMWARE, RsResStringManager.getInstance().getString("app_name"),
                    RsResStringManager.getInstance().getString("tip_download_interrupt"));
            RsUserData.getInstance().setProgressTimerRunning(false);
        }
    }

    /**
     * With RsMainActivity in front and a handler registered, message 10010 goes to the UI instead;
     * a foreground activity with no handler still gets the notification.
     */
    public void dealDownloadTask() {
        RsLog.d(TAG, "isForeground : " + RsMainActivity.getForeground());
        if (RsMainActivity.getForeground()) {
            if (mHandler != null) {
                mHandler.sendEmptyMessage(10010);
                return;
            }
        }
        RsNotification.getInstance().create(RsNotification.ID_FIRMWARE, RsResStringManager.getInstance().getString("app_name"),
                RsResStringManager.getInstance().getString("tip_download_overtime"));
    }

    /**
     * Order matters: the download is cancelled first, then the file is deleted while the database
     * still holds its path, and only then is the database cleared. Clearing first would leave
     * deleteUpdatePkg without a path, and the file would stay on disk.
     */
    public void resetStateToIDlE() {
        RsLog.d(TAG, "resetStateToIDlE");
        RsOtaAgent.getInstance().cancelDownload(RsApplication.getAppContext());
        RsOtaManager.getInstance().deleteUpdatePkg();
        RsFwUpdatePackageDB.getInstance().clear();
        RsUserData.getInstance().setCountPopRemind(0);
        RsDownloadOverTimeAlarm.getInstance().cancelAlarm();
        RsNotiManager.getInstance().cancelAlarm();
        RsTimeInstall.getInstance().cancelAlarm();
        RsUserData.getInstance().setGprsAllow(false);
        RsUiStage.getInstance().setUIStage(RsUiStage.RS_UI_STAGE_IDLE);
    }

    public void setHandler(Handler handler) {
        mHandler = handler;
    }

    /**
     * Called from initAll for an install stage: a stored package with a non-empty path restarts
     * the install; otherwise the stage goes back to IDLE.
     */
    private void resumeInstall(){
        RsFwUpdatePackage entity = RsOtaManager.getInstance().getUpdateEntity();
        RsLog.d(TAG,"resumeInstall");
        String pkgPath = null;
        if(entity != null){
            pkgPath = entity.getFileSavePath();
        }
        RsLog.d(TAG,"entity.getFileSavePath() : " + TextUtils.isEmpty(pkgPath) + " ;entity : " + entity);
        if(!TextUtils.isEmpty(pkgPath)) {
            RsInstallManger.getInstance().startInstall(entity.getFileSavePath());
        } else {
            // Here the database has no package or no path, so this call finds nothing to delete.
            RsOtaManager.getInstance().deleteUpdatePkg();
            RsUiStage.getInstance().setUIStage(RsUiStage.RS_UI_STAGE_IDLE);
            RsLog.d(TAG,"install failed, error code: 13");
        }
    }

    /**
     * Used only for the startup log line; returns null when the package lookup fails.
     */
    private String getVersionName(){
        PackageManager manager = mContext.getPackageManager();
        try {
            PackageInfo packageInfo = manager.getPackageInfo(mContext.getPackageName(), 0);
            return  packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e){
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns 13 when there is no package, and returns the install-environment error code without
     * touching any state. When the install itself fails, it resets the stage to IDLE, reports the
     * code, cancels the timed-install alarm and deletes the file. It returns 0 when the install
     * call succeeds.
     */
    public int broadcastInstall(){
        int errCode = 0;
        RsFwUpdatePackage entity =RsOtaManager.getInstance().getUpdateEntity();
        if (entity == null) {
            return 13;
        }
        errCode = RsInstallManger.getInstance().checkInstallEnvironment(entity.getFileSavePath());
        if(errCode !=0){
            RsLog.d(TAG, "Check env error code : " + errCode);
            return errCode;
        }
        errCode= RsFirmwareInstall.getInstance().forceUpdate(entity.getFileSavePath());
        if(errCode !=0){
            RsLog.d(TAG, "");
            RsUiStage.getInstance().setUIStage(RsUiStage.RS_UI_STAGE_IDLE);
            RsReportManager.getInstance().startInstallReport(errCode);
            RsTimeInstall.getInstance().cancelAlarm();
            deleteUpdatePkg();
            return errCode;
        }
        return 0;
    }

    /**
     * Works on a path supplied by the caller and never touches the stored package. An install
     * error only resets the stage, with no report and no file deletion.
     */
    public int broadcastlocalInstall(String pkgpath){
        int errCode = RsInstallManger.getInstance().checkInstallEnvironment(pkgpath);
        if(errCode !=0){
            RsLog.d(TAG, "Check env error code : " + errCode);
            return errCode;
        }
        errCode= RsFirmwareInstall.getInstance().forceUpdate(pkgpath);
        if(errCode !=0){
            RsUiStage.getInstance().setUIStage(RsUiStage.RS_UI_STAGE_IDLE);
            return errCode;
        }
        return 0;
    }

    /**
     * Sends the reboot request as a broadcast from the application context, with the nowait,
     * interval and window extras filled in here.
     */
    public void rebootAfterInstall() {
        RsLog.d(TAG,"rebootAfterInstall");
        Intent reboot = new Intent(Intent.ACTION_REBOOT);
        reboot.putExtra("nowait", 1);
        reboot.putExtra("interval", 1);
        reboot.putExtra("window", 0);
        RsApplication.getAppContext().sendBroadcast(reboot);
    }

    /**
     * Turns check results from RsOtaAgent into stage changes and, when an update exists, into a
     * download decision.
     */
    class RsCheckListener extends RsCheckRequestCallback {
        @Override
        public void onStart() {
            RsLog.d(TAG, "RsCheckListener onStart()");
            setAutoTrigger(true);
        }

        /**
         * Only a running check falls back to IDLE; a download or install stage is left alone.
         */
        @Override
        public void onCancelled() {
            RsLog.d(TAG, "RsCheckListener onCancelled()");
            if (RsUiStage.getInstance().getUIStage() == RsUiStage.RS_UI_STAGE_CHECK) {
                RsUiStage.getInstance().setUIStage(RsUiStage.RS_UI_STAGE_IDLE);
            }
        }

        /**
         * Clears the last error and moves only IDLE to CHECK, so a check started during a download
         * does not overwrite the DOWNLOAD stage.
         */
        @Override
        public void onLoading() {
            RsLog.d(TAG, "RsCheckListener onLoading()");
            RsUserData.getInstance().setLastError(0);
            setAutoTrigger(true);
            if (RsUiStage.getInstance().getUIStage() == RsUiStage.RS_UI_STAGE_IDLE) {
                RsUiStage.getInstance().setUIStage(RsUiStage.RS_UI_STAGE_CHECK);
            }
        }

        @Override
        public void onSuccess(RsFwUpdatePackage entity) {
            RsLog.d(TAG, "RsCheckListener onSuccess()");
            RsUserData.getInstance().setFirstRunning(false);
            // No package or no download URL means there is no update. The flow is reset
            // completely, including any package stored earlier, and listeners get a check-end with
            // null.
            if (entity == null || entity.getDownloadURL() == null) {
                RsLog.d(TAG, "RsCheckListener onSuccess, but not update");
                if (RsUiStage.getInstance().getUIStage() == RsUiStage.RS_UI_STAGE_CHECK) {
                    RsUiStage.getInstance().setUIStage(RsUiStage.RS_UI_STAGE_IDLE);
                }
                RsExt.getInstance().execExtFromServer(entity);
                setAutoTrigger(true);
                KKSOtaSend.getInstance().sendCheckEnd(null);
                RsOtaManager.getInstance().resetStateToIDlE();
                return;
            }
            RsExt.getInstance().execExtFromServer(entity);

            // A package whose version or URL differs from the stored one replaces it: the old file
            // is deleted and the stage is forced to CHECK_END, so the next branch handles it. For
            // example, with stage DOWNLOAD_END holding v1 and the server offering v2, the v1 file
            // is removed and v2 goes through onAutoCheckSuccess.
            if (!RsExt.getInstance().isVersionAndUrlSame(getUpdateEntity(), entity)){
                RsOtaManager.getInstance().deleteUpdatePkg();
                updateEntity(entity);
                RsUiStage.getInstance().setUIStage(RsUiStage.RS_UI_STAGE_CHECK_END);
            }
            //需要更新
            if (RsUiStage.getInstance().getUIStage() == RsUiStage.RS_UI_STAGE_CHECK_END
                    || RsUiStage.getInstance().getUIStage() == RsUiStage.RS_UI_STAGE_IDLE) {
                RsLog.d(TAG, "onSuccess 49 or 57");
                setAutoTrigger(true);
                updateEntity(entity);
                RsUiStage.getInstance().setUIStage(RsUiStage.RS_UI_STAGE_CHECK_END);
                // A download is already running, so a second one is not started; the flag makes
                // the download's failure path restart the decision for this package.
                if (RsOtaAgent.getInstance().isDownloading()) {
                    RsLog.d(TAG, "isDownloading,setflag.");
                    isTryDownload = true;
                } else {
                    onAutoCheckSuccess(entity);
                    KKSOtaSend.getInstance().sendCheckEnd(entity);
                }
            } else if (RsUiStage.getInstance().getUIStage() == RsUiStage.RS_UI_STAGE_CHECK) {
                RsUiStage.getInstance().setUIStage(RsUiStage.RS_UI_STAGE_CHECK_END);
                updateEntity(entity);
                onAutoCheckSuccess(entity);
                KKSOtaSend.getInstance().sendCheckEnd(entity);
                setAutoTrigger(true);
            } else if (RsUiStage.getInstance().getUIStage() == RsUiStage.RS_UI_STAGE_DOWNLOAD) {
                if (RsExt.getInstance().isVersionAndUrlSame(getUpdateEntity(), entity)) {
                    RsExt.getInstance().updateFwInfo(getUpdateEntity(), entity);
                    //如果未开始下载
                    if (!RsOtaAgent.getInstance().isDownloading()) {
                        onAutoCheckSuccess(entity);
                    } else {
                        //还在下载
                        RsFwUpdatePackage DlEntity = RsOtaManager.getInstance().getUpdateEntity();
                        if (DlEntity.getAutodl() == 2 && RsNetStateHelper.isNetworkAvailable()) {
                            RsLog.d(TAG,"50 getAutodl : " + DlEntity.getAutodl());
                            RsOtaAgent.getInstance().resumeDownload(mContext, DlEntity);
                        } else if(DlEntity.getAutodl() == 1 && RsNetStateHelper.isWifiAvailable()){
                            RsLog.d(TAG,"50 getAutodl : " + DlEntity.getAutodl());
                            RsOtaAgent.getInstance().resumeDownload(mContext, DlEntity);
                        } else if (DlEntity.getAutodl() == 0){
                            if(RsUserData.getInstance().getAutoDownload() && RsNetStateHelper.isWifiAvailable()){
                                RsLog.d(TAG,"50 getAutodl : " + DlEntity.getAutodl());
                                RsOtaAgent.getInstance().resumeDownload(mContext, DlEntity);
                            }
                        }
                    }
                }

            } else if (RsUiStage.getInstance().getUIStage() == RsUiStage.RS_UI_STAGE_DOWNLOAD_END) {
                RsLog.d(TAG, "RsCheckListener onSuccess, Prompted to install");
                if (RsExt.getInstance().isVersionAndUrlSame(getUpdateEntity(), entity)) {
                    RsExt.getInstance().updateFwInfo(getUpdateEntity(), entity);
                }
                if (!RsOtaManager.getInstance().forceUpdate()) {
                    RsTimeInstall.getInstance().cancelAlarm();
                    RsTimeInstall.getInstance().isInstallNow();
                }
                KKSOtaSend.getInstance().sendDownload(entity);
                setAutoTrigger(true);
            } else {
                RsLog.d(TAG, "RsCheckListener onSuccess, but stage is not checking");
                setAutoTrigger(true);
            }

        }


        @Override
        public void onFailure(int errorCode) {
            RsLog.d(TAG, "RsCheckListener onFailure() error: " +errorCode);
            // The error is stored for later display, and only a running check returns to IDLE.
            RsUserData.getInstance().setLastError(errorCode);
            if (RsUiStage.getInstance().getUIStage() == RsUiStage.RS_UI_STAGE_CHECK) {
                RsUiStage.getInstance().setUIStage(RsUiStage.RS_UI_STAGE_IDLE);
            }
            setAutoTrigger(true);
        }
    }

    /**
     * Turns download callbacks into stage changes, database writes for the download state, alarm
     * control and status broadcasts.
     */
    class RsDownloadListener extends RsDownloadRequestCallback {
        @Override
        public void onStart() {
            RsLog.d(TAG, "RsDownloadListener onStart()");
            // Every start schedules the overtime alarm again with 10080 and the action registered
            // in initAll; it is cancelled only in onSuccess, onFailure or resetStateToIDlE.
            RsDownloadOverTimeAlarm.getInstance().startAlarm(10080L, "com.quatelix.aota.ui.download_overtime");
            RsUiStage.getInstance().setUIStage(RsUiStage.RS_UI_STAGE_DOWNLOAD);
            RsOtaManager.getInstance().updateDownloadEntity();
            RsOtaManager.getInstance().setAutoTrigger(true);
            RsUserData.getInstance().setLastError(0);
            //下载后清零
            RsUserData.getInstance().setCountPopRemind(0);
            KKSOtaSend.getInstance().sendstartDownload(getUpdateEntity());
        }

        @Override
        public void onCancelled() {
            RsLog.d(TAG, "RsDownloadListener onCancelled()");
            isFirst = true;
            RsUiStage.getInstance().setUIStage(RsUiStage.RS_UI_STAGE_IDLE);
            //更新状态为未下载
            RsOtaManager.getInstance().updateDownloadEntity();
            //下载重置POPREMIND次数
            RsUserData.getInstance().setCountPopRemind(0);
            RsNotiManager.getInstance().cancelAlarm();
        }

        @Override
        public void onLoading(int current) {
            // Progress ticks do not write to the database; only the first tick seen in the
            // progress state persists it, and isFirst then blocks the rest until a cancel or
            // failure.
            RsLog.d(TAG, "RsDownloadListener onLoading(): current: " + current);
            if (mEntity != null && mEntity.getState() == RsFwUpdatePackage.DP_STATE_PROGRESS) {
                if (isFirst) {
                    RsOtaManager.getInstance().updateDownloadEntity();
                    isFirst = false;
                }
            }
        }

        @Override
        public void onPause() {
            RsLog.d(TAG, "RsDownloadListener onPause()");
            // Stopping the progress timer here keeps it from running while no bytes arrive.
            RsProgressTimer.getInstance().cancel();
            //更新状态为下载暂停
            RsOtaManager.getInstance().updateDownloadEntity();

        }

        @Override
        public void onResume() {
            RsLog.d(TAG, "RsDownloadListener onResume()");
            RsUiStage.getInstance().setUIStage(RsUiStage.RS_UI_STAGE_DOWNLOAD);
            //更新状态为开始下载
            RsOtaManager.getInstance().updateDownloadEntity();
        }

        /**
         * Stops the overtime alarm and progress timer, clears the progress notification, moves to
         * DOWNLOAD_END, persists the state and asks the main handler to try a forced install.
         */
        @Override
        public void onSuccess() {
            RsLog.d(TAG, "RsDownloadListener onSuccess()");
            RsDownloadOverTimeAlarm.getInstance().cancelAlarm();
            RsUserData.getInstance().setCountPopRemind(0);
            RsProgressTimer.getInstance().cancel();
            RsNotification.getInstance().cancel(RsNotification.ID_FIRMWARE);
            RsUiStage.getInstance().setUIStage(RsUiStage.RS_UI_STAGE_DOWNLOAD_END);

            //更新状态为下载完成
            RsOtaManager.getInstance().updateDownloadEntity();
            RsOtaManager.getInstance().setAutoTrigger(true);
            RsHandlerManager.getInstance().sendMainHandler(MainHandler.INTO_FORCE_UPDATE);
            RsReportManager.getInstance().setInstallMsg();
        }

        /**
         * Shared cleanup comes first. Then, when a check succeeded during this download, the
         * decision is restarted for the stored package instead of deleting it.
         */
        @Override
        public void onFailure(int errorCode) {
            RsLog.d(TAG, "RsDownloadListener onFailure(): error: " + errorCode);
            RsDownloadOverTimeAlarm.getInstance().cancelAlarm();
            isFirst = true;
            RsUserData.getInstance().setLastError(errorCode);
            RsProgressTimer.getInstance().cancel();
            RsOtaManager.getInstance().setAutoTrigger(true);
            RsUserData.getInstance().setCountPopRemind(0);
            KKSOtaSend.getInstance().sendCurrentStatus(errorCode);

            RsLog.d(TAG, "Downloading stage : " + RsOtaAgent.getInstance().isDownloading());
            if(isTryDownload){
                isTryDownload = false;
                RsUiStage.getInstance().setUIStage(RsUiStage.RS_UI_STAGE_CHECK_END);
                RsOtaManager.getInstance().onAutoCheckSuccess(RsOtaManager.getInstance().getUpdateEntity());
            } else if(errorCode != 903 &&
                    errorCode != 904 &&
                    errorCode != 905){
                RsOtaManager.getInstance().deleteUpdatePkg();
                RsLog.d(TAG, "非网络原因导致下载失败，删除升级包");
                RsUiStage.getInstance().setUIStage(RsUiStage.RS_UI_STAGE_CHECK_END);
            }
        }
    }

    /**
     * Receives install events from RsInstallManger; onFailure is also called directly by
     * forceUpdate.
     */
    class RsInstallListener implements RsInstallManger.InstallListener {
        @Override
        public void onStart() {
            RsLog.d(TAG, "RsInstallListener onStart()");
            RsUserData.getInstance().setLastError(0);//清除错误码
        }

        /**
         * Stores the error, deletes the update.zip under the configured download directory,
         * reports the failure, clears the install progress and the notification, and resets the
         * whole flow.
         */
        @Override
        public void onFailure(int errorCode) {
            RsLog.d(TAG, "RsInstallListener onFailure(), error: " +errorCode);
            RsUserData.getInstance().setLastError(errorCode);
            //安装失败删除升级包
            RsConfigListener scfg = new RsConfigListener();
            // Built from the configured download directory plus a fixed file name;
            // resetStateToIDlE afterwards also deletes the path stored in the database, if that is
            // a different one.
            String packagePath = scfg.getUPDownloadPath() + "/update.zip";
            RsFileUtil.deleteFile(packagePath);
            RsReportManager.getInstance().startInstallReport(errorCode);
            RsUserData.getInstance().setInstallProcess(0);
            RsNotification.getInstance().cancel(RsNotification.ID_FIRMWARE);
            resetStateToIDlE();
        }

        @Override
        public void onInstallSuccess() {
            RsLog.d(TAG, "RsInstallListener onSuccess");
            RsNotification.getInstance().create(RsNotification.ID_FIRMWARE, RsResStringManager.getInstance().getString("app_name"),
                    RsResStringManager.getInstance().getString("tip_system_upgrade_success"));

        }

        @Override
        public void onInstallFailue() {
            RsLog.d(TAG, "RsInstallListener onInstalledCheckFailed");
            RsNotification.getInstance().create(RsNotification.ID_FIRMWARE, RsResStringManager.getInstance().getString("app_name"),
                    RsResStringManager.getInstance().getString("tip_system_upgrade_failed"));
        }

        @Override
        public void onProgress(float progress, int status) {
            RsLog.d(TAG, "onInstall onProgress :" + progress + "; statu : " + status);
            // The cast truncates and the clamp keeps the bar below full until a result arrives:
            // 37.6 shows 37 and 100.0 shows 99.
            int cur = (int) progress;
            if (cur >= 100) cur = 99;
            // During FINALIZING on API 29 and below, the notification always shows 99, whatever
            // progress value arrives.
            if (status == UpdateEngine.UpdateStatusConstants.FINALIZING && Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
                RsNotification.getInstance().progress(RsNotification.ID_FIRMWARE, 99, RsMainActivity.class);
            } else {
                RsNotification.getInstance().progress(RsNotification.ID_FIRMWARE, cur, RsMainActivity.class);
            }

        }

        @Override
        public void onInstallSuccessNeedReboot() {
            RsLog.d(TAG, "onInstallSuccessNeedReboot");
            // A local install ends in LOCALINSTALLEND and every other install in INSTALLEND, so
            // the next start can tell the two apart.
            if(RsUiStage.RS_UI_STAGE_LOCALINSTALL == RsUiStage.getInstance().getUIStage())
                RsUiStage.getInstance().setUIStage(RsUiStage.RS_UI_STAGE_LOCALINSTALLEND);
            else
                RsUiStage.getInstance().setUIStage(RsUiStage.RS_UI_STAGE_INSTALLEND);

            // The progress notification is cancelled before the reboot tip is posted under the
            // same ID.
            RsNotification.getInstance().cancel(RsNotification.ID_FIRMWARE);
            RsNotification.getInstance().create(RsNotification.ID_FIRMWARE, RsResStringManager.getInstance().getString("app_name"),
                    RsResStringManager.getInstance().getString("reboot_tip"));
            RsUserData.getInstance().setInstallProcess(0);
            KKSOtaSend.getInstance().sendNeedReboot();
            RsExt.getInstance().execExtFromServer(RsOtaManager.this.getUpdateEntity());
        }
    }
}
