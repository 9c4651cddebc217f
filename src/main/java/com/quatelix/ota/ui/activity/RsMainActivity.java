/*
 * Drives the firmware-update screen through its check, download, install and reboot phases,
 * choosing layouts, button labels and dialogs from the stage held in RsUiStage. Listener objects
 * for checks, downloads and installs are registered with the agent and the install manager on
 * create and again on every resume. Download callbacks reach the views through runOnUiThread or
 * the handler, and install callbacks mostly through numbered handler messages. The same handler is
 * given to RsOtaManager and RsProgressTimer, whose DOWNLOAD_ON_PROGRESS messages refresh the bar.
 * Most callbacks update the stage and the stored package first, then redraw only when the screen
 * is visible or the auto-trigger flag is off.
 */
package com.quatelix.ota.ui.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.quatelix.ota.callback.RsCheckRequestCallback;
import com.quatelix.ota.callback.RsDownloadRequestCallback;
import com.quatelix.ota.main.RsFwUpdatePackage;
import com.quatelix.ota.main.RsOtaAgent;
import com.quatelix.ota.sdk.R;
import com.quatelix.ota.ui.custom.base.RsExt;
import com.quatelix.ota.ui.custom.base.RsTimeInstall;
import com.quatelix.ota.ui.ipml.RsConfigListener;
import com.quatelix.ota.ui.ipml.RsDeviceInfoListener;
import com.quatelix.ota.ui.ipml.RsFirmwareInstall;
import com.quatelix.ota.ui.main.RsApplication;
import com.quatelix.ota.ui.main.RsConfiguration;
import com.quatelix.ota.ui.main.RsDownloadOverTimeAlarm;
import com.quatelix.ota.ui.main.RsInstallManger;
import com.quatelix.ota.ui.main.RsOtaManager;
import com.quatelix.ota.ui.main.RsReportManager;
import com.quatelix.ota.ui.main.RsResStringManager;
import com.quatelix.ota.ui.main.RsUiStage;
import com.quatelix.ota.ui.main.RsUserData;
import com.quatelix.ota.util.PreferencesUtils;
import com.quatelix.ota.ui.utils.RsFileUtil;
import com.quatelix.ota.util.RsLog;
import com.quatelix.ota.ui.utils.RsNetStateHelper;
import com.quatelix.ota.ui.widget.RsHintDialog;
import com.quatelix.ota.ui.widget.RsNotiManager;
import com.quatelix.ota.ui.widget.RsNotification;
import com.quatelix.ota.ui.widget.RsWaitDialog;

import java.io.File;
import java.text.DecimalFormat;

public class RsMainActivity extends RsBaseActivity implements View.OnClickListener {
    /**
     * Points at the most recently created screen. onCreate sets it, and onDestroy clears it only
     * while it still points at the screen being destroyed, so an older instance that is destroyed
     * late does not wipe a newer one.
     */
    public static RsMainActivity INSTANCE;
    private final String TAG = "RsMainActivity";
    private Context mContext;
    private LinearLayout mBtnSetting;
    /**
     * Section containers that every on...View method shows or hides as a full set, so each redraw
     * fixes the visibility of all of them whatever phase was drawn before.
     */
    private LinearLayout mLayoutCrnt, mLayoutNew, mLayoutCheck, mLayoutDownlaod, mLayoutInstall;
    private RelativeLayout mLayoutProgress;
    private TextView mCrntCode, mNewCode, mNewSizeDate, mTipTitle, mTipDescr, mTipDeIns, mDlPercent,
            mDlSize;
    private TextView tv_main_title;
    private ProgressBar mProgressBar;
    /**
     * The text of mDownload doubles as download state: onClickDownload compares it with the
     * "download", "pause" and "resume" strings to pick an action, and onDownloadingPause acts only
     * while it reads "pause".
     */
    private Button mCheck, mDownload = null, mQuit, mInstall, mInstallLater;

    /**
     * Two-decimal formatter for sizes and percentages; 52428800 bytes become 52428800 / 1024 /
     * 1024 = 50.00 in the size texts.
     */
    private DecimalFormat mDF = new DecimalFormat("0.00");
    private ScrollView mSView;
    /**
     * Time of the last click that onClick accepted, used for its 500 ms debounce.
     */
    private long oldTime = 0;
    /**
     * Built once in initDialog and reused. mWaitDialog is shown by the install and download clicks
     * and closed by the success, error and progress paths.
     */
    private RsWaitDialog mCheckDialog, mWaitDialog, mWaitInstallDialog;
    /**
     * Replaced by a fresh dialog in many error paths, but download(), onStageDownloading and
     * onWifiToMobile reuse whatever instance it holds at that moment; onDestroy dismisses only the
     * latest one.
     */
    private RsHintDialog mHintDialog;

    /**
     * Static, so every instance shares it. onResume sets it and onPause clears it, and callbacks
     * read it through getForeground to choose between redrawing the screen and posting a
     * notification.
     */
    private static boolean mbForeground;
    /**
     * Gate for the Wi-Fi to mobile prompt: onWifiToMobile acts only while this is true and clears
     * it, so each time it is set yields at most one prompt.
     */
    private static boolean mbToMobile;

    /**
     * Lets onStageDownloading call updateDownloadEntity once, when the package first reports the
     * progress state; download cancel and failure set it back to true for the next attempt.
     */
    boolean isFirst = true;

    /**
     * Views and dialogs are built before the listeners are registered, so a callback arriving
     * right after registration already finds mCheckDialog, mWaitDialog and the text views in
     * place.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RsLog.d(TAG, "onCreate");
        setContentView(R.layout.activity_main);
        mContext = RsMainActivity.this;
        INSTANCE = this;
        initView();
        // Hands this screen's handler to RsOtaManager; onDestroy takes it back with null only
        // while this is still the current INSTANCE.
        RsOtaManager.getInstance().setHandler(handler);
        initListener();
    }

    /**
     * New listener objects bound to this instance are registered on every call. onResume calls it
     * again, so the listeners are registered afresh each time the screen comes back to the front,
     * including after onStop has called RsOtaManager.initListener.
     */
    private void initListener() {
        RsOtaAgent.getInstance().setCheckListener(new RsCheckListener());
        RsOtaAgent.getInstance().setDownloadRequestCallback(new RsDownloadListener());
        RsInstallManger.getInstance().setInstallListener(new RsInstallListener());
    }

    /**
     * Clicks within 500 ms of the last accepted one are dropped, and oldTime moves only on an
     * accepted click. With clicks at 1000, 1300 and 1600 ms, the second is ignored (300 < 500) and
     * the third passes (1600 - 1000 = 600).
     */
    @Override
    public void onClick(View view) {
        if (System.currentTimeMillis() - oldTime < 500) {
            return;
        }
        oldTime = System.currentTimeMillis();
        switch (view.getId()) {
            case com.syvanex.systemUpdate.R.id.main_btn_check:
                onClickCheck();
                break;
            case com.syvanex.systemUpdate.R.id.main_btn_download:
                onClickDownload();
                break;
            case com.syvanex.systemUpdate.R.id.main_btn_quit:
                onClickCancel();
                break;
            case com.syvanex.systemUpdate.R.id.main_btn_install:
                onClickInstall();
                break;
            case com.syvanex.systemUpdate.R.id.main_btn_install_later:
                // Install later reuses the back handling, which moves the task behind instead of
                // finishing while the progress timer runs or an install is in progress.
                onBackPressed();
                break;
            case com.syvanex.systemUpdate.R.id.ll_main_setting:
                startActivity(new Intent(RsMainActivity.this, RsSettingActivity.class));
                break;
            default:
                break;
        }
    }

    /**
     * Clears the update notification, shows the wait dialog, then picks the package path and hands
     * it to RsInstallManger.startInstall. The wait dialog stays up until the handler receives the
     * first -13 progress message or runs onInstallError.
     */
    private void onClickInstall() {
        RsNotification.getInstance().cancel(RsNotification.ID_FIRMWARE);
        mWaitDialog.setMessage(RsResStringManager.getInstance().getString("tip_installing"));
        mWaitDialog.show();
        // Read before the mode test because both branches may use it; the non-auto branch and the
        // "data" and "sdcard0" branches dereference it, so it must be non-null there.
        RsFwUpdatePackage entity = RsOtaManager.getInstance().getUpdateEntity();

        if (RsConfiguration.getInstance().isAutoAdapterMode()) {
            String type = PreferencesUtils.getString(this, "type");
            // A missing type is only logged; it then matches neither branch below and leads to an
            // empty path.
            if (type == null) {
                RsLog.e(TAG, "storage type is null");
            }
            String path = "";
            // The saved "type" chooses the package directory. "data" uses the app files dir.
            // "sdcard0" tries the system-property path, then the sdcard recovery path, then
            // /data/media/0. Any other value, or none, passes an empty path to the installer.
            if ("data".equals(type)) {
                path = mContext.getFilesDir().getAbsolutePath();
                path = getDownloadFileName(entity, path);
            } else if ("sdcard0".equals(type)) {
                if (!"UNKOWN".equals(RsConfiguration.getInstance().getSdcard0RecoveryPathWithSystemProp())) {
                    path = RsConfiguration.getInstance().getSdcard0RecoveryPathWithSystemProp();
                    path = getDownloadFileName(entity, path);
                }
                else if(!TextUtils.isEmpty(RsConfiguration.getInstance().getSdcardRecoveryPath())){
                    path = RsConfiguration.getInstance().getSdcardRecoveryPath();
                    path = getDownloadFileName(entity, path);
                }else {
                    path = "/data/media/0";
                    path = getDownloadFileName(entity, path);
                }
            } else {
                path = "";
            }
            // Results come back through RsInstallListener, which posts -16, -13, -14 or -15 to the
            // handler.
            RsInstallManger.getInstance().startInstall(path);

        }else{
            // Outside auto-adapter mode the package's own save path is installed unchanged, the
            // same path onDownloadView checks for a partial file.
            RsInstallManger.getInstance().startInstall(entity.getFileSavePath());
        }
    }

    /**
     * Builds "<dir>/<key>.zip" and adds a separator only when it is missing: "/data/media/0" with
     * key "k1" gives "/data/media/0/k1.zip", and "/data/media/0/" gives the same result without a
     * double slash. The package must be non-null.
     */
    private String getDownloadFileName(RsFwUpdatePackage rfup, String path) {
        final String key = rfup.getKey();
        if (!path.endsWith("/")){
            path = path + "/";
        }
        return path + key + ".zip";
    }

    /**
     * Cancel acts only in CHECK_END and DOWNLOAD; in any other stage, including DOWNLOAD_END and
     * the install stages, the button does nothing.
     */
    private void onClickCancel() {
        switch (RsUiStage.getInstance().getUIStage()) {
            case RsUiStage.RS_UI_STAGE_CHECK_END:
                // From CHECK_END the found update is dropped from view: the stage returns to IDLE,
                // the check layout is redrawn and the remind counter is reset to 0.
                RsUiStage.getInstance().setUIStage(RsUiStage.RS_UI_STAGE_IDLE);
                onCheckView();
                RsUserData.getInstance().setCountPopRemind(0);
                break;
            case RsUiStage.RS_UI_STAGE_DOWNLOAD:
                // A new confirmation dialog is built on each click; its cancel button gets no
                // listener, so only confirm stops the download.
                mHintDialog = new RsHintDialog(this);
                mHintDialog.setReminder(RsResStringManager.getInstance()
                        .getString("tip_download_break2"));
                mHintDialog.setBackCanceled(true);
                mHintDialog.setBtn0(RsResStringManager.getInstance().getString("cancel"), null);
                mHintDialog.setBtn1(RsResStringManager.getInstance().getString("confirm"),
                        new RsHintDialog.OnBtnClickListener() {
                            @Override
                            public void onBtnClick(Button button) {
                                RsUserData.getInstance().setGprsAllow(false);
                                // A failed package has no transfer to stop, so it is deleted and
                                // the screen goes back to CHECK_END with the new-version layout.
                                if (RsOtaManager.getInstance().getUpdateEntity().getState() == RsFwUpdatePackage.DP_STATE_FAILED) {
                                    RsLog.d(TAG, "on download error cancel");
                                    RsUiStage.getInstance().setUIStage(RsUiStage.RS_UI_STAGE_CHECK_END);
                                    RsOtaManager.getInstance().deleteUpdatePkg();
                                    onCheckEndView();
                                } else {
                                    // The auto-trigger flag is cleared before cancelling. When the
                                    // progress timer is not running, this performs the same reset
                                    // that RsDownloadListener.onCancelled does, plus deleting the
                                    // package; when the timer is running, no reset is done on this
                                    // path.
                                    RsOtaManager.getInstance().setAutoTrigger(false);
                                    RsOtaAgent.getInstance().cancelDownload(RsApplication.getAppContext());
                                    if (!RsProgressTimer.getInstance().isRunning()) {
                                        RsOtaManager.getInstance().updateDownloadEntity();
                                        RsOtaManager.getInstance().deleteUpdatePkg();
                                        RsUiStage.getInstance().setUIStage(RsUiStage.RS_UI_STAGE_IDLE);
                                        handler.sendEmptyMessage(RsProgressTimer.DOWNLOAD_ON_CANCEL);
                                        RsOtaManager.getInstance().setAutoTrigger(true);
                                    }
                                }
                            }
                        });
                mHintDialog.show();
                break;
            default:
        }
    }

    /**
     * Shows the wait dialog first; a label equal to none of the three strings leaves it showing
     * with no action taken. Clearing the auto-trigger flag marks the download as user-started, so
     * the download callbacks redraw this screen even while it is hidden.
     */
    private void onClickDownload() {
        RsOtaManager.getInstance().setAutoTrigger(false);
        mWaitDialog.setMessage(RsResStringManager.getInstance().getString("waiting") + " ...");
        mWaitDialog.show();
        String txtDownload = mDownload.getText().toString();
        if (txtDownload.equals(RsResStringManager.getInstance().getString("download"))) {
            download(true);
        } else if (txtDownload.equals(RsResStringManager.getInstance().getString("pause"))) {
            // Pausing also clears the mobile-data allowance that download() records when the user
            // confirms a download over mobile data.
            RsUserData.getInstance().setGprsAllow(false);
            RsOtaAgent.getInstance().pauseDownload(RsApplication.getAppContext());
        } else if (RsResStringManager.getInstance().getString("resume").equals(txtDownload)) {
            RsLog.d(TAG, "onClickDownload()-->entity state: " + RsOtaManager.getInstance()
                    .getUpdateEntity().getState());
            // Only a package in the paused state continues with download(false); any other state
            // behind a "resume" label, such as failed, restarts with download(true).
            if (RsOtaManager.getInstance().getUpdateEntity().getState() == RsFwUpdatePackage.DP_STATE_PAUSED) {
                download(false);
            } else {
                download(true);
            }
        }
    }

    /**
     * Without any network the wait dialog closes and a failure hint shows. On mobile data the user
     * must confirm first, and confirming records the allowance; cancel closes the wait dialog
     * through DefClickListener. On any other network the download starts at once.
     */
    private void download(final boolean isFirstDownload) {
        if (!RsNetStateHelper.isNetworkAvailable()) {
            mWaitDialog.dismiss();
            hintDialogShow(RsResStringManager.getInstance().getString("tip_download_failed"));
            return;
        }

        if (RsNetStateHelper.isMobileDataAvailable()) {
            // Reuses the current mHintDialog instead of building a new one, so the reminder and
            // both buttons are overwritten on whichever dialog was last assigned.
            mHintDialog.setReminder(RsResStringManager.getInstance().getString(
                    "tip_downlaod_in_gprs2"));
            mHintDialog.setBtn0(RsResStringManager.getInstance().getString("cancel"),
                    new DefClickListener());
            mHintDialog.setBtn1(RsResStringManager.getInstance().getString("confirm"),
                    new RsHintDialog.OnBtnClickListener() {
                        @Override
                        public void onBtnClick(Button button) {
                            RsUserData.getInstance().setGprsAllow(true);
                            startDownload(isFirstDownload);
                        }
                    });
            mHintDialog.show();
        } else {
            startDownload(isFirstDownload);
        }
    }

    /**
     * A first download always starts through RsOtaAgent.download. A continuation requires the
     * DOWNLOAD stage, or else it reports -1 through onDownloadError, whose default branch shows
     * the generic failure hint; it then restarts or resumes depending on whether the agent reports
     * a running download.
     */
    public void startDownload(final boolean isFirstDownload) {
        RsFwUpdatePackage entity = RsOtaManager.getInstance().getUpdateEntity();
        int stage = RsUiStage.getInstance().getUIStage();
        if (isFirstDownload) {
            RsOtaAgent.getInstance().download(RsApplication.getAppContext(), entity);
        } else {
            if (stage != RsUiStage.RS_UI_STAGE_DOWNLOAD) {
                RsLog.d(TAG, "flowStage error! flowStage: " + stage);
                onDownloadError(-1);
                return;
            }

            if (!RsOtaAgent.getInstance().isDownloading()) {
                RsLog.d(TAG, "Continue to Download");
                RsOtaAgent.getInstance().download(RsApplication.getAppContext(), entity);
            } else {//in downloading
                RsLog.d(TAG, "Continue to resumeDownload");
                RsOtaAgent.getInstance().resumeDownload(RsApplication.getAppContext(), entity);
            }
        }
    }

    /**
     * Only the IDLE stage may start a check; any other stage gets the tip_check_failed3 toast
     * through onCheckResultCode(-1). RsCheckListener.onLoading later moves IDLE to CHECK and shows
     * the check dialog.
     */
    private void onClickCheck() {
        if (RsUiStage.RS_UI_STAGE_IDLE != RsUiStage.getInstance().getUIStage()) {
            RsLog.d(TAG, "onClickCheck: flow stage error");
            onCheckResultCode(-1);
            return;
        }
        // check update
        RsOtaManager.getInstance().setAutoTrigger(false);
        // With the auto-trigger flag cleared first, the check listener shows its dialog and
        // results even if the screen has gone to the background.
        RsOtaAgent.getInstance().forceUpdate(RsApplication.getAppContext());
    }

    /**
     * Idle layout: current version, check button and no progress. The tip text is formatted with
     * "30%" here, unlike the unformatted text initView sets.
     */
    private void onCheckView() {
        mLayoutCrnt.setVisibility(View.VISIBLE);
        mLayoutNew.setVisibility(View.GONE);
        mLayoutCheck.setVisibility(View.VISIBLE);
        mLayoutProgress.setVisibility(View.GONE);
        mLayoutDownlaod.setVisibility(View.GONE);
        mLayoutInstall.setVisibility(View.GONE);
        mTipDeIns.setVisibility(View.GONE);

        mCrntCode.setText(RsDeviceInfoListener.getInstance().getFirmwareVersion());
        mTipTitle.setText(RsResStringManager.getInstance().getString("tips"));
        mTipDescr.setText(String.format(RsResStringManager.getInstance().getString("tip_content"),
                "30%"));
    }

    /**
     * Shows the found package: version, size and update log. The package from RsOtaManager is read
     * without a null check, so it must be set before this runs.
     */
    private void onCheckEndView() {
        RsFwUpdatePackage entity = RsOtaManager.getInstance().getUpdateEntity();
        // Sends key focus from the description scroll view down to the download button.
        mSView.setNextFocusDownId(com.syvanex.systemUpdate.R.id.main_btn_download);
        mLayoutCrnt.setVisibility(View.GONE);
        mLayoutNew.setVisibility(View.VISIBLE);
        mLayoutCheck.setVisibility(View.GONE);
        mLayoutDownlaod.setVisibility(View.VISIBLE);
        mLayoutInstall.setVisibility(View.GONE);
        mTipDeIns.setVisibility(View.GONE);

        mNewCode.setText(entity.getVersion());
        // Size in MB: 157286400 bytes / 1024 / 1024 = 150.00, appended to the "size" string.
        String sizeStr = RsResStringManager.getInstance().getString("size")
                + mDF.format(entity.getSize() / 1024f / 1024f) + "MB";
        entity.getDateLine();
        mNewSizeDate.setText(sizeStr);
        mTipTitle.setText(RsResStringManager.getInstance().getString("update_log"));

        String descrip = entity.getDescription();
        // Turns the two-character sequence backslash-n into a real line break before the entity
        // decoding.
        descrip = descrip.replace("\\n", "\n");
        descrip = xmlDecode(descrip);
        mTipDescr.setText(descrip);

        // Reset to "download" so the next click starts a fresh download rather than a resume.
        mDownload.setText(RsResStringManager.getInstance().getString("download"));
        mLayoutProgress.setVisibility(View.GONE);
    }

    /**
     * Each entity is swapped for its character in sequence, "&amp;" last so that its "&" is not
     * read again as the start of another entity. The patterns hold no regex metacharacters, so
     * replaceAll works as a literal replace.
     */
    private String xmlDecode(String encode) {
        return encode.replaceAll("&apos;", "'").replaceAll("&quot;", "\"")
                .replaceAll("&gt;", ">").replaceAll("&lt;", "<").replaceAll("&amp;", "&");
    }


    /**
     * Redraws the download layout from the file on disk. A null package or save path falls back to
     * the check-end layout; an existing non-empty file sets the label to "resume" and shows
     * progress, and a file at least as large as the package size goes on to onStageDonwloadEnd.
     */
    private void onDownloadView() {
        RsFwUpdatePackage entity = RsOtaManager.getInstance().getUpdateEntity();

        if ((entity == null) || (entity.getFileSavePath() == null)) {
            if (entity == null) {
                RsLog.d(TAG, "onDownloadView()-->entity is null");
            }
            RsLog.d(TAG, "onDownloadView()-->entity.getFileSavePath() is null");
            onCheckEndView();
            return;
        }

        mSView.setNextFocusDownId(com.syvanex.systemUpdate.R.id.main_btn_download);
        mLayoutCrnt.setVisibility(View.GONE);
        mLayoutNew.setVisibility(View.VISIBLE);
        mLayoutCheck.setVisibility(View.GONE);
        mLayoutDownlaod.setVisibility(View.VISIBLE);
        mLayoutInstall.setVisibility(View.GONE);
        mTipDeIns.setVisibility(View.GONE);

        mNewCode.setText(entity.getVersion());
        String sizeStr = RsResStringManager.getInstance().getString("size")
                + mDF.format(entity.getSize() / 1024f / 1024f) + "MB";

        // The size text is set only when the package has a date line; otherwise the earlier text
        // stays.
        if (entity.getDateLine() != null) {
            mNewSizeDate.setText(sizeStr);
        }

        mTipTitle.setText(RsResStringManager.getInstance().getString("update_log"));

        String descrip = entity.getDescription();
        descrip = descrip.replace("\\n", "\n");
        mTipDescr.setText(descrip);

        File _file = new File(entity.getFileSavePath());
        if (_file.exists() && _file.length() > 0) {
            RsLog.d(TAG, "onDownloadView()-->file exists, file length: " + _file.length());
            mDownload.setText(RsResStringManager.getInstance().getString("resume"));
            mLayoutProgress.setVisibility(View.VISIBLE);
            // A file of the full size means the transfer finished; onStageDonwloadEnd then picks
            // the next layout from the stage.
            if (_file.length() >= entity.getSize()) {//finish download
                onStageDonwloadEnd();
            }
        } else {
            RsLog.d(TAG, "onDownloadView()-->file not exists: " + _file.exists() + " file length: "
                    + _file.length());
            mDownload.setText(RsResStringManager.getInstance().getString("download"));
            mLayoutProgress.setVisibility(View.GONE);
        }
        // Percent is the file length over one hundredth of the package size. For 31457280 of
        // 125829120 bytes: 31457280 / 1258291.2 = 25.0, so the bar gets 25, the label 25.00% and
        // the size text 30.00/120.00(MB). A missing file has length 0, so the rate is 0.
        float rate = _file.length() / (entity.getSize() / 100f);
        mProgressBar.setProgress((int) (rate));
        mDlPercent
                .setText(RsResStringManager.getInstance().getString("rate_of_progress")
                        + mDF.format(rate) + "%");
        mDlSize.setText(mDF.format(_file.length() / 1024f / 1024f) + "/"
                + mDF.format(entity.getSize() / 1024f / 1024f) + "(MB)");
    }

    /**
     * Runs for DOWNLOAD_ON_PROGRESS with the byte count the message carries, using the same
     * percent formula as onDownloadView and mirroring it into the notification. The end handling
     * runs only when the count reaches the package size and the package state is DP_STATE_SUCCEED;
     * a full count in any other state only redraws.
     */
    private void onProgress(long completeSize) {
        RsFwUpdatePackage entity = RsOtaManager.getInstance().getUpdateEntity();

        if (entity != null) {
            float progress = completeSize / (entity.getSize() / 100f);
            // The cast drops the fraction, so 99.9 percent shows as 99 on the bar while the label
            // reads 99.90%.
            mProgressBar.setProgress((int) progress);

            mDlPercent.setText(RsResStringManager.getInstance().getString("rate_of_progress")
                    + mDF.format(progress) + "%");
            mDlSize.setText(mDF.format(completeSize / 1024f / 1024f) + "/"
                    + mDF.format(entity.getSize() / 1024f / 1024f) + "(MB)");

            RsNotification.getInstance().progress(RsNotification.ID_FIRMWARE, completeSize,
                    entity.getSize(), RsMainActivity.class);

            if (completeSize >= entity.getSize()
                    && RsOtaManager.getInstance().getUpdateEntity().getState() == RsFwUpdatePackage.DP_STATE_SUCCEED) {
                onStageDonwloadEnd();
            }
        } else {
            RsLog.d(TAG, "onProgress RsOtaManager.entity is null");
        }
    }


    /**
     * Layout for a finished download waiting to be installed: install buttons and advice text,
     * with the bar fixed at 100. A null package blanks the version and size texts.
     */
    private void onInstallView() {
        RsFwUpdatePackage entity = RsOtaManager.getInstance().getUpdateEntity();
        mSView.setNextFocusDownId(com.syvanex.systemUpdate.R.id.main_btn_install);
        mLayoutCrnt.setVisibility(View.GONE);
        mLayoutNew.setVisibility(View.VISIBLE);
        mLayoutCheck.setVisibility(View.GONE);
        mLayoutProgress.setVisibility(View.VISIBLE);
        mLayoutDownlaod.setVisibility(View.GONE);
        mLayoutInstall.setVisibility(View.VISIBLE);
        mTipDeIns.setVisibility(View.VISIBLE);

        if (entity == null) {
            mNewCode.setText("");
            mNewSizeDate.setText("");
        } else {
            mNewCode.setText(entity.getVersion());
            String sizeStr = RsResStringManager.getInstance().getString("size")
                    + mDF.format(entity.getSize() / 1024f / 1024f) + "MB";
            // The date line only decides whether a line break follows the size; the date itself is
            // not shown.
            String dateLine = entity.getDateLine();
            if (dateLine != null) {
                 sizeStr = sizeStr + "\n";
            }
            mNewSizeDate.setText(sizeStr);
        }
        mTipTitle.setText(RsResStringManager.getInstance().getString("tips"));
        mTipDescr.setText(RsResStringManager.getInstance().getString("tip_ins_sug_top"));
        mTipDeIns.setText(String.format(
                RsResStringManager.getInstance().getString("tip_ins_sug"), "30%"));

        mProgressBar.setProgress(100);
        mDlPercent.setText(RsResStringManager.getInstance().getString("rate_of_progress")
                + "100.00%");
        if (entity != null) {
            mDlSize.setText(mDF.format(entity.getSize() / 1024f / 1024f)
                    + "/"
                    + mDF.format(entity.getSize() / 1024f / 1024f)
                    + "(MB)");
        }
    }
    /**
     * Layout after an install that needs a reboot, used for INSTALLEND and LOCALINSTALLEND and for
     * the -15 message. Neither download nor install buttons show, and each call builds and shows a
     * new reboot dialog.
     */
    private void onRebootview() {
        RsLog.d(TAG, "onRebootview");
        // Sets the notification to 100 before the layout changes.
        RsNotification.getInstance().progress(RsNotification.ID_FIRMWARE, 100, RsMainActivity.class);

        RsFwUpdatePackage entity = RsOtaManager.getInstance().getUpdateEntity();
        mSView.setNextFocusDownId(com.syvanex.systemUpdate.R.id.main_btn_install);
        mLayoutCrnt.setVisibility(View.GONE);
        mLayoutNew.setVisibility(View.VISIBLE);
        mLayoutCheck.setVisibility(View.GONE);
        mLayoutProgress.setVisibility(View.VISIBLE);
        mLayoutDownlaod.setVisibility(View.GONE);
        mLayoutInstall.setVisibility(View.GONE);
        mTipDeIns.setVisibility(View.VISIBLE);

        if (entity == null) {
            mNewCode.setText("");
            mNewSizeDate.setText("");
        } else {
            mNewCode.setText(entity.getVersion());
            String sizeStr = RsResStringManager.getInstance().getString("size")
                    + mDF.format(entity.getSize() / 1024f / 1024f) + "MB";
            String dateLine = entity.getDateLine();
            if (dateLine != null) {
                sizeStr = sizeStr + "\n";
            }
            mNewSizeDate.setText(sizeStr);
        }
        mTipTitle.setText(RsResStringManager.getInstance().getString("tips"));
        mTipDescr.setText(RsResStringManager.getInstance().getString("tip_ins_sug_top"));
        mTipDeIns.setText(RsResStringManager.getInstance().getString("reboot_tip"));

        mProgressBar.setProgress(100);
        mDlPercent.setText(RsResStringManager.getInstance().getString("installing") + " 100%");
        mDlSize.setText("");
        popNeedRebootDialog();
    }
    /**
     * Rebuilds the running-install layout from RsUserData, so a screen resumed during an install
     * shows the last stored percent. Install states 5, 4 and 3 pick the finalizing, verifying and
     * downloading labels with the percent; any other state shows only the plain installing text.
     */
    private void onInstallingView() {
        RsLog.d(TAG, "onInstallingView");
        RsFwUpdatePackage entity = RsOtaManager.getInstance().getUpdateEntity();
        mSView.setNextFocusDownId(com.syvanex.systemUpdate.R.id.main_btn_install);
        mLayoutCrnt.setVisibility(View.GONE);
        mLayoutNew.setVisibility(View.VISIBLE);
        mLayoutCheck.setVisibility(View.GONE);
        mLayoutProgress.setVisibility(View.VISIBLE);
        mLayoutDownlaod.setVisibility(View.GONE);
        mLayoutInstall.setVisibility(View.GONE);
        mTipDeIns.setVisibility(View.VISIBLE);

        if (entity == null) {
            mNewCode.setText("");
            mNewSizeDate.setText("");
        } else {
            mNewCode.setText(entity.getVersion());
            String sizeStr = RsResStringManager.getInstance().getString("size")
                    + mDF.format(entity.getSize() / 1024f / 1024f) + "MB";
            String dateLine = entity.getDateLine();
            if (dateLine != null) {
                sizeStr = sizeStr + "\n";
            }
            mNewSizeDate.setText(sizeStr);
        }
        mTipTitle.setText(RsResStringManager.getInstance().getString("tips"));
        mTipDescr.setText(RsResStringManager.getInstance().getString("tip_ins_sug_top"));
        mTipDeIns.setText(String.format(
                RsResStringManager.getInstance().getString("tip_ins_sug"), "30%"));

        // Stored progress; onInstallSuccessNeedReboot and the install onFailure callback set it
        // back to 0.
        int process = RsUserData.getInstance().getInstallProcess();
        RsLog.i(TAG, "install process" + process);
        mProgressBar.setProgress(process);
        mDlPercent.setText(RsResStringManager.getInstance().getString("installing") +" " + process + "%");
        mDlSize.setText("");

        if (RsUserData.getInstance().getInstallState() == 5) {
            mDlPercent.setText(RsResStringManager.getInstance().getString("ab_install_FINALIZING") +" " + process + "%");

        } else if(RsUserData.getInstance().getInstallState() == 4){
            mDlPercent.setText(RsResStringManager.getInstance().getString("ab_install_verifying") +" " + process + "%");

        }else if(RsUserData.getInstance().getInstallState() == 3){
            mDlPercent.setText(RsResStringManager.getInstance().getString("ab_install_downloading") +" " + process + "%");

        } else {
            mDlPercent.setText(RsResStringManager.getInstance().getString("installing"));

        }

    }

    /**
     * Applies a -13 message. Values above 100 are capped, so 130 shows 100, and the same percent
     * goes to the bar and the notification. The install state picks the label as in
     * onInstallingView.
     */
    private void onInstallprogress(int process,int installState) {
        if (process > 100) process = 100;
            mProgressBar.setProgress(process);
            RsNotification.getInstance().progress(RsNotification.ID_FIRMWARE,process,RsMainActivity.class);
        if(installState == 5) {
            mDlPercent.setText(RsResStringManager.getInstance().getString("ab_install_FINALIZING") +" " + process + "%");

        } else if(installState == 4){
            mDlPercent.setText(RsResStringManager.getInstance().getString("ab_install_verifying") +" " + process + "%");

        }else if(installState == 3){
            mDlPercent.setText(RsResStringManager.getInstance().getString("ab_install_downloading") +" " + process + "%");

        } else {
            mDlPercent.setText(RsResStringManager.getInstance().getString("installing"));

        }

    }


    /**
     * The dialog and the "no updates" toast appear only for a user-started check or a visible
     * screen, and the toast only while the stage is IDLE or CHECK. Whatever the visibility, a
     * CHECK stage then returns to IDLE so a new check can start.
     */
    private void onCheckSuccessNoUpdate() {
        RsLog.d(TAG, "RsCheckListener onSuccess, but not update");
        if (!RsOtaManager.getInstance().getAutoTrigger() || getForeground()) {
            mCheckDialog.dismiss();
            int stage = RsUiStage.getInstance().getUIStage();
            if (stage == RsUiStage.RS_UI_STAGE_IDLE || stage == RsUiStage.RS_UI_STAGE_CHECK) {
                showToast(RsResStringManager.getInstance().getString("tip_no_updates"));
            } else {
                RsLog.d(TAG, "Check onFailure, stage : " + stage + ", return.");
            }
        }

        if (RsUiStage.getInstance().getUIStage() == RsUiStage.RS_UI_STAGE_CHECK) {
            RsUiStage.getInstance().setUIStage(RsUiStage.RS_UI_STAGE_IDLE);
        }
    }

    /**
     * A result arriving after the stage has left CHECK, for example after a cancel, is dropped.
     * Otherwise the stage becomes CHECK_END and the package is stored; an auto-triggered check on
     * a hidden screen goes to RsOtaManager.onAutoCheckSuccess, and any other check draws the
     * check-end layout.
     */
    private void onCheckSuccess(RsFwUpdatePackage entity) {
        if (mCheckDialog.isShowing()) {
            mCheckDialog.dismiss();
        }

        if (RsUiStage.getInstance().getUIStage() != RsUiStage.RS_UI_STAGE_CHECK) {
            RsLog.d(TAG, "RsCheckListener onSuccess, but stage is not checking");
            return;
        }

        RsUiStage.getInstance().setUIStage(RsUiStage.RS_UI_STAGE_CHECK_END);

        RsOtaManager.getInstance().updateEntity(entity);

        if (RsOtaManager.getInstance().getAutoTrigger() && !getForeground()) {
            RsOtaManager.getInstance().onAutoCheckSuccess(entity);
        } else {
            onCheckEndView();
        }
    }

    /**
     * Code 905 gets the tip_check_failed toast; every other code, including the -1 from
     * onClickCheck, gets tip_check_failed3.
     */
    private void onCheckResultCode(int errorCode) {
        if (errorCode != 905) {
            RsLog.d(TAG, "check failed, error code: " + errorCode);
            showToast(RsResStringManager.getInstance().getString("tip_check_failed3"));
        } else {
            showToast(RsResStringManager.getInstance().getString("tip_check_failed"));
        }
    }

    /**
     * Maps download error codes: 13 to onFileError, 902, 903 and 905 to onDownloadingErrHttp, 16
     * and 17 to onStorageLow, 1606 to onFileVerifyError, and 12 deletes the package and returns to
     * CHECK_END. Any other code, including -1, takes the default branch. The wait dialog is closed
     * first in every case.
     */
    public void onDownloadError(final int errorCode) {
        mWaitDialog.dismiss();
        switch (errorCode) {
            case 13: {
                onFileError();
            }
            break;
            case 902:
            case 903:
            case 905: {
                onDownloadingErrHttp();
            }
            break;
            case 16:
            case 17: {
                onStorageLow();
            }
            break;
            case 19:
                // nothing to show for this code
                break;
            case 1606:
                onFileVerifyError();
                break;
            case 12: {
                // Deleting before onDownloadView lets the redraw read the package after deletion.
                RsOtaManager.getInstance().deleteUpdatePkg();
                RsUiStage.getInstance().setUIStage(RsUiStage.RS_UI_STAGE_CHECK_END);
                onDownloadView();
                hintDialogShow(RsResStringManager.getInstance().getString("tip_download_failed3"));
            }
            break;
            default: {
                // A running timer means progress was on screen; it is stopped, the label becomes
                // "resume", and a hidden screen also gets a notification.
                if (RsProgressTimer.getInstance().isRunning()) {
                    RsProgressTimer.getInstance().cancel();

                    if (!getForeground()) {
                        sendNotification(RsResStringManager.getInstance().getString(
                                "tip_download_failed3"));
                    }

                    mDownload.setText(RsResStringManager.getInstance().getString("resume"));
                }
                RsLog.d(TAG, "download failed, error code: " + errorCode);
                hintDialogShow(RsResStringManager.getInstance().getString("tip_download_failed3"));
            }
            break;
        }
    }


    /**
     * Maps install error codes: 13 to onFileError; 20 and 1605 show their hint and reset to idle;
     * 16 and 17 to onStorageLow; 18 only shows the charging hint with "30%" and keeps the stage.
     * Any other code cancels the notification, deletes update.zip in the configured download
     * directory, resets to idle and shows the generic failure hint. Reached from the -14 message
     * and from forceUpdate.
     */
    public void onInstallError(final int errorCode) {
        mWaitDialog.dismiss();
        switch (errorCode) {
            case 13: {
                onFileError();
            }
            break;
            case 20: {
                hintDialogShow(RsResStringManager.getInstance().getString("tip_check_root"));
                RsOtaManager.getInstance().resetStateToIDlE();
                onCheckView();
            }
            break;
            case 1605: {
                hintDialogShow(RsResStringManager.getInstance().getString("tip_not_match"));
                RsOtaManager.getInstance().resetStateToIDlE();
                onCheckView();
            }
            break;
            case 16:
            case 17: {
                onStorageLow();
            }
            break;
            case 18: {
                hintDialogShow(String.format(RsResStringManager.getInstance().getString("tip_charging_todo"), "30%"));
            }
            break;
            default: {
                RsNotification.getInstance().cancel(RsNotification.ID_FIRMWARE);
                RsFileUtil.deleteFile(new RsConfigListener().getUPDownloadPath() + "/update.zip");
                RsOtaManager.getInstance().resetStateToIDlE();
                onCheckView();
                RsLog.d(TAG, "install failed, error code: " + errorCode);
                hintDialogShow(RsResStringManager.getInstance().getString("tip_install_failed"));
            }
            break;
        }
    }


    /**
     * Runs on the UI thread for the download loading and resume callbacks. The first call in the
     * progress state refreshes the stored package once. While the progress timer runs the method
     * stops there, so the rest runs once per timer run; otherwise the stage becomes DOWNLOAD and,
     * for a visible screen or a user-started download, the download layout is drawn with a "pause"
     * label and the timer scheduled.
     */
    private void onStageDownloading() {
        RsFwUpdatePackage entity = RsOtaManager.getInstance().getUpdateEntity();
        if (entity != null) {
            if (entity.getState() == RsFwUpdatePackage.DP_STATE_PROGRESS) {
                if (isFirst) {
                    RsOtaManager.getInstance().updateDownloadEntity();
                    isFirst = false;
                }
            }
        }

        if (RsProgressTimer.getInstance().isRunning()) {
            return;
        }

        {
            if (RsUiStage.getInstance().getUIStage() != RsUiStage.RS_UI_STAGE_DOWNLOAD) {
                RsUiStage.getInstance().setUIStage(RsUiStage.RS_UI_STAGE_DOWNLOAD);
            }

            if (getForeground() || !RsOtaManager.getInstance().getAutoTrigger()) {
                mHintDialog.dismiss();
                mWaitDialog.dismiss();
                // The mobile-data toast needs a visible screen even when the download was
                // user-started.
                if (RsNetStateHelper.isMobileDataAvailable() && getForeground()) {
                    showToast(RsResStringManager.getInstance().getString("tip_download_in_gprs"));
                }
                onDownloadView();
                // Forced visible after onDownloadView, which hides the progress area when no bytes
                // are on disk yet.
                mLayoutProgress.setVisibility(View.VISIBLE);
                mDownload.setText(RsResStringManager.getInstance().getString("pause"));
                RsProgressTimer.getInstance().schedule();
            }
        }
    }

    /**
     * Acts only while the label reads "pause" and the timer runs. The change is posted 100 ms
     * later: the wait dialog closes, the label becomes "resume", the timer stops, and
     * NET_CHANGE_TO_MOBILE makes the handler cancel the notification and call onWifiToMobile,
     * which prompts only while the to-mobile flag is set and mobile data is available.
     */
    public void onDownloadingPause() {
        if (mDownload.getText().toString()
                .equals(RsResStringManager.getInstance().getString("pause"))) {

            if (RsProgressTimer.getInstance().isRunning()) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mWaitDialog.dismiss();
                        mDownload.setText(RsResStringManager.getInstance().getString("resume"));
                        RsProgressTimer.getInstance().cancel();

                        handler.sendEmptyMessage(RsProgressTimer.NET_CHANGE_TO_MOBILE);
                    }
                }, 100);
            }
        }
    }

    /**
     * Decides what a completed file means from the stage. In IDLE it returns to the check layout
     * through DOWNLOAD_ON_CANCEL; during an install it only logs; otherwise it moves to
     * DOWNLOAD_END, stops the timer, re-enables auto-trigger, shows the install layout if visible
     * and replaces the notification with the success message.
     */
    private void onStageDonwloadEnd() {
        if (RsUiStage.RS_UI_STAGE_IDLE == RsUiStage.getInstance().getUIStage()) {
            handler.sendEmptyMessage(RsProgressTimer.DOWNLOAD_ON_CANCEL);
            onCheckView();
        } else if((RsUiStage.RS_UI_STAGE_INSTALL == RsUiStage.getInstance().getUIStage()
                || RsUiStage.RS_UI_STAGE_LOCALINSTALL == RsUiStage.getInstance().getUIStage())){
            RsLog.i(TAG,"system installing");
        }else {
            mWaitDialog.dismiss();
            mHintDialog.dismiss();
            RsOtaManager.getInstance().setAutoTrigger(true);

            RsUiStage.getInstance().setUIStage(RsUiStage.RS_UI_STAGE_DOWNLOAD_END);
            RsProgressTimer.getInstance().cancel();
            if (getForeground()) {
                onInstallView();
            }
            RsNotification.getInstance().cancel(RsNotification.ID_FIRMWARE);
            sendNotification(RsResStringManager.getInstance().getString("tip_system_pkg_dl_succeed"));
        }
    }

    private void onFileError() {
        RsProgressTimer.getInstance().cancel();
        // A new dialog is built before the stage test. A write failure during DOWNLOAD returns to
        // CHECK_END with the download layout; in any other stage the screen returns to IDLE and
        // reports the package as missing.
        mHintDialog = new RsHintDialog(this);
        if (RsUiStage.getInstance().getUIStage() == RsUiStage.RS_UI_STAGE_DOWNLOAD) {
            RsUiStage.getInstance().setUIStage(RsUiStage.RS_UI_STAGE_CHECK_END);
            onDownloadView();
            mHintDialog.setReminder(RsResStringManager.getInstance().getString(
                    "tip_system_file_write_abnormal"));
        } else {
            RsUiStage.getInstance().setUIStage(RsUiStage.RS_UI_STAGE_IDLE);
            onCheckView();
            mHintDialog.setReminder(RsResStringManager.getInstance().getString(
                    "tip_system_pkg_not_exist"));
        }
        mHintDialog.setBtn0(RsResStringManager.getInstance().getString("confirm"),
                new DefClickListener());
        mHintDialog.show();
    }

    /**
     * The timer stops, and the package is deleted and the stage set to CHECK_END before the
     * redraw, so the download layout reflects the package after deletion; a hidden screen also
     * gets a notification.
     */
    private void onFileVerifyError() {
        if (RsProgressTimer.getInstance().isRunning()) {
            RsProgressTimer.getInstance().cancel();
        }
        if (!getForeground()) {
            sendNotification(RsResStringManager.getInstance().getString("tip_download_failed3"));
        }
        RsOtaManager.getInstance().deleteUpdatePkg();
        RsUiStage.getInstance().setUIStage(RsUiStage.RS_UI_STAGE_CHECK_END);
        onDownloadView();
        hintDialogShow(RsResStringManager.getInstance().getString("tip_download_failed3"));
    }

    /**
     * Acts only in CHECK_END, where it shows a hint, and in DOWNLOAD; other stages ignore the
     * error. In DOWNLOAD the timer stops and the text depends on mobile data,
     * tip_network_interrupt without it and tip_download_failed with it, shown as a dialog when
     * visible and as a notification otherwise.
     */
    private void onDownloadingErrHttp() {
        int stage = RsUiStage.getInstance().getUIStage();
        if (stage == RsUiStage.RS_UI_STAGE_CHECK_END) {
            hintDialogShow(RsResStringManager.getInstance().getString("tip_download_failed"));
        } else if (stage == RsUiStage.RS_UI_STAGE_DOWNLOAD) {
            if (RsProgressTimer.getInstance().isRunning()) {
                RsProgressTimer.getInstance().cancel();
            }
            if (getForeground()) {
                onDownloadView();
                mHintDialog = new RsHintDialog(mContext);
                if (!RsNetStateHelper.isMobileDataAvailable()) {
                    mHintDialog.setReminder(RsResStringManager.getInstance().getString(
                            "tip_network_interrupt"));
                } else {
                    mHintDialog.setReminder(RsResStringManager.getInstance().getString(
                            "tip_download_failed"));
                }
                mHintDialog.setBtn0(RsResStringManager.getInstance().getString("confirm"),
                        new DefClickListener());
                mHintDialog.show();
            } else {
                if (!RsNetStateHelper.isMobileDataAvailable()) {
                    sendNotification(RsResStringManager.getInstance().getString(
                            "tip_network_interrupt"));
                } else {
                    sendNotification(RsResStringManager.getInstance().getString(
                            "tip_download_failed"));
                }
            }
        }
    }

    /**
     * The notification and the "resume" label are set only when the timer was running; the
     * out-of-memory hint shows in every case.
     */
    private void onStorageLow() {
        if (RsProgressTimer.getInstance().isRunning()) {
            RsProgressTimer.getInstance().cancel();
            sendNotification(RsResStringManager.getInstance().getString("tip_out_of_memory"));
            mDownload.setText(RsResStringManager.getInstance().getString("resume"));
        }
        hintDialogShow(RsResStringManager.getInstance().getString("tip_out_of_memory"));
    }

    /**
     * Prompts only while the to-mobile flag is set and mobile data is available, then clears the
     * flag. Confirming restarts or resumes according to the agent's state; unlike startDownload,
     * no stage test is made.
     */
    private void onWifiToMobile() {
        if (!getToMobile() || !RsNetStateHelper.isMobileDataAvailable()) {
            return;
        }
        setToMobile(false);
        if (!getForeground()) {
            sendNotification(RsResStringManager.getInstance().getString("tip_wifi_changed"));
        }

        mHintDialog.setReminder(RsResStringManager.getInstance().getString("tip_wifi_changed"));
        mHintDialog.setBtn0(RsResStringManager.getInstance().getString("cancel"),
                new DefClickListener());

        mHintDialog.setBtn1(RsResStringManager.getInstance().getString("confirm"),
                new RsHintDialog.OnBtnClickListener() {

                    @Override
                    public void onBtnClick(Button button) {
                        mWaitDialog.show();
                        RsFwUpdatePackage entity = RsOtaManager.getInstance().getUpdateEntity();
                        if (!RsOtaAgent.getInstance().isDownloading()) {
                            RsLog.d(TAG, "Continue to Download");
                            RsOtaAgent.getInstance()
                                    .download(RsApplication.getAppContext(), entity);
                        } else {//in downloading
                            RsLog.d(TAG, "Continue to resumeDownload");
                            RsOtaAgent.getInstance().resumeDownload(RsApplication.getAppContext(),
                                    entity);
                        }
                    }
                });
        mHintDialog.show();
    }

    /**
     * Binds the views by id from a separate R class and sets every label from RsResStringManager
     * instead of the layout. initDialog runs here so the dialogs exist before onResume calls
     * initByFlowStage, which redraws these texts for the current stage.
     */
    private void initView() {
        mBtnSetting = (LinearLayout) findViewById(com.syvanex.systemUpdate.R.id.ll_main_setting);
        mBtnSetting.setOnClickListener(this);
        mLayoutCrnt = (LinearLayout) findViewById(com.syvanex.systemUpdate.R.id.ll_main_crnt_version);
        mLayoutNew = (LinearLayout) findViewById(com.syvanex.systemUpdate.R.id.ll_main_new_version);

        mCrntCode = (TextView) findViewById(com.syvanex.systemUpdate.R.id.tv_main_crnt_version_code);
        mNewCode = (TextView) findViewById(com.syvanex.systemUpdate.R.id.tv_main_new_version_code);
        mNewSizeDate = (TextView) findViewById(com.syvanex.systemUpdate.R.id.tv_main_size_date);
        mTipTitle = (TextView) findViewById(com.syvanex.systemUpdate.R.id.tv_main_tip_title);
        mTipDescr = (TextView) findViewById(com.syvanex.systemUpdate.R.id.tv_main_descr);
        mTipDeIns = (TextView) findViewById(com.syvanex.systemUpdate.R.id.tv_main_descr_install);

        mLayoutCheck = (LinearLayout) findViewById(com.syvanex.systemUpdate.R.id.ll_main_check);
        mLayoutProgress = (RelativeLayout) findViewById(com.syvanex.systemUpdate.R.id.rl_main_progress);
        mLayoutDownlaod = (LinearLayout) findViewById(com.syvanex.systemUpdate.R.id.ll_main_download);
        mLayoutInstall = (LinearLayout) findViewById(com.syvanex.systemUpdate.R.id.ll_main_install);

        mDlPercent = (TextView) findViewById(com.syvanex.systemUpdate.R.id.tv_main_dl_percent);
        mDlSize = (TextView) findViewById(com.syvanex.systemUpdate.R.id.tv_main_dl_size);
        mProgressBar = (ProgressBar) findViewById(com.syvanex.systemUpdate.R.id.pb_main);

        mCheck = (Button) findViewById(com.syvanex.systemUpdate.R.id.main_btn_check);
        mCheck.setOnClickListener(this);
        mDownload = (Button) findViewById(com.syvanex.systemUpdate.R.id.main_btn_download);
        mDownload.setOnClickListener(this);
        mQuit = (Button) findViewById(com.syvanex.systemUpdate.R.id.main_btn_quit);
        mQuit.setOnClickListener(this);
        mInstall = (Button) findViewById(com.syvanex.systemUpdate.R.id.main_btn_install);
        mInstall.setOnClickListener(this);
        mInstallLater = (Button) findViewById(com.syvanex.systemUpdate.R.id.main_btn_install_later);
        mInstallLater.setOnClickListener(this);
        mSView = (ScrollView) findViewById(com.syvanex.systemUpdate.R.id.sv_main_descr);

        initDialog();

        ((TextView) findViewById(com.syvanex.systemUpdate.R.id.tv_current_version)).setText(RsResStringManager.getInstance()
                .getString("current_version"));
        ((TextView) findViewById(com.syvanex.systemUpdate.R.id.tv_new_version)).setText(RsResStringManager.getInstance()
                .getString("new_version"));
        mTipTitle.setText(RsResStringManager.getInstance().getString("tips"));
        mTipDescr.setText(RsResStringManager.getInstance().getString("tip_content"));
        mCheck.setText(RsResStringManager.getInstance().getString("check_update"));
        mDownload.setText(RsResStringManager.getInstance().getString("download"));
        mQuit.setText(RsResStringManager.getInstance().getString("cancel"));
        mInstall.setText(RsResStringManager.getInstance().getString("install_now"));
        mInstallLater.setText(RsResStringManager.getInstance().getString("install_later"));
    }

    /**
     * The check dialog gets a 50000 timeout whose listener toasts a network error. Its dismiss
     * listener cancels the request whenever the stage is still CHECK, whether the user closes it
     * or a dismiss() call does, which is why RsCheckListener.onFailure sets IDLE before
     * dismissing.
     */
    private void initDialog() {
        mCheckDialog = RsWaitDialog.createProgressDialog(mContext, 50000L, new onTimeOutListener());
        mCheckDialog.setMessage(RsResStringManager.getInstance().getString("tip_checking_updates"));
        mCheckDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (RsUiStage.getInstance().getUIStage() == RsUiStage.RS_UI_STAGE_CHECK) {
                    RsLog.d(TAG, "cancelUpdate...");
                    RsOtaAgent.getInstance().cancelUpdate(RsApplication.getAppContext());
                    showToast(RsResStringManager.getInstance().getString("tip_canceled_updates"));
                }
            }
        });

        mWaitDialog = RsWaitDialog.createProgressDialog(mContext, 50000L, new onTimeOutListener());
        // Both wait dialogs get setBackCanceled(false); the check dialog keeps its default.
        mWaitDialog.setBackCanceled(false);
        mWaitDialog.setMessage(RsResStringManager.getInstance().getString("waiting") + " ...");

        // Built without a timeout; in this class only onDestroy dismisses it.
        mWaitInstallDialog = new RsWaitDialog(this);
        mWaitInstallDialog.setBackCanceled(false);
        mWaitInstallDialog.setMessage(RsResStringManager.getInstance().getString("waiting") + " ...");
        // Initial hint dialog, so download(), onStageDownloading and onWifiToMobile have an
        // instance to reuse or dismiss before any error path replaces it.
        mHintDialog = new RsHintDialog(this);
    }

    /**
     * Redraws for the stage on each resume. CHECK also reopens the check dialog; DOWNLOAD restores
     * the "pause" label and progress area while the timer runs; the install stages show the stored
     * install progress and the two install-end stages show the reboot layout. An unknown stage
     * leaves the views as they are.
     */
    private void initByFlowStage() {
        int stage = RsUiStage.getInstance().getUIStage();

        RsLog.d(TAG, "initByFlowStage()--> flowStage: " + stage);
        switch (stage) {
            case RsUiStage.RS_UI_STAGE_IDLE: {
                onCheckView();
            }
            break;
            case RsUiStage.RS_UI_STAGE_CHECK: {
                onCheckView();
                mCheckDialog.show();
            }
            break;
            case RsUiStage.RS_UI_STAGE_CHECK_END: {
                onCheckEndView();
            }
            break;
            case RsUiStage.RS_UI_STAGE_DOWNLOAD: {
                onDownloadView();
                if (RsProgressTimer.getInstance().isRunning()) {
                    RsLog.d(TAG, "timer is running");
                    mDownload.setText(RsResStringManager.getInstance().getString("pause"));
                    mLayoutProgress.setVisibility(View.VISIBLE);
                }
            }
            break;
            case RsUiStage.RS_UI_STAGE_DOWNLOAD_END: {
                onInstallView();
            }
            break;
            case RsUiStage.RS_UI_STAGE_INSTALL:
            case RsUiStage.RS_UI_STAGE_LOCALINSTALL:
                onInstallingView();
                break;
            case RsUiStage.RS_UI_STAGE_INSTALLEND:
            case RsUiStage.RS_UI_STAGE_LOCALINSTALLEND:
                onRebootview();
                break;

            default:
        }
    }

    /**
     * Bound to the thread that constructs the activity and shared with RsOtaManager and
     * RsProgressTimer through setHandler, so their messages and the install listener's messages
     * are handled here. As an anonymous inner class it refers to this screen.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Codes: NET_CHANGE_TO_MOBILE, DOWNLOAD_ON_PROGRESS and DOWNLOAD_ON_CANCEL are
            // RsProgressTimer constants; 10010 opens the overtime dialog; -16 is install start,
            // -13 install progress, -14 install error, -15 reboot needed and -17 the permission
            // check.
            switch (msg.what) {
                case RsProgressTimer.NET_CHANGE_TO_MOBILE: {
                    RsNotification.getInstance().cancel(RsNotification.ID_FIRMWARE);
                    onWifiToMobile();
                }
                break;
                case RsProgressTimer.DOWNLOAD_ON_PROGRESS: {
                    // obj must hold a Long; a missing value fails on unboxing.
                    long completeSize = (Long) msg.obj;
                    onProgress(completeSize);
                    RsLog.d(TAG, "Refresh progress...");
                }
                break;
                case RsProgressTimer.DOWNLOAD_ON_CANCEL: {
                    RsNotification.getInstance().cancel(RsNotification.ID_FIRMWARE);
                    onCheckView();
                }
                break;
                // download overtime
                case 10010: {
                    showDealDownloadDialog();
                }
                break;
                // Sent by the install onStart callback. In AB mode the installing layout is drawn
                // as well; in both modes the wait dialog shows until a -13 progress message closes
                // it.
                case -16:{
                    if(RsConfiguration.getInstance().isABMode()){
                        onInstallingView();
                    }
                    mWaitDialog.show();
                }
                break;
                case -13:{
                    int progress = msg.arg1;
                    int installState = msg.arg2;
                    // The first progress message closes the wait dialog opened by the install
                    // click or by -16.
                    if(mWaitDialog.isShowing()){
                        mWaitDialog.dismiss();
                    }
                    onInstallprogress(progress,installState);

                }break;
                case -14: {
                    int errorCode = msg.arg1;
                    onInstallError(errorCode);
                }
                break;
                case -15: {
                    onRebootview();
                }break;
                case -17:{
                    checkPermission();
                }
                break;

                default:
            }

        }
    };

    /**
     * Shared by both timed wait dialogs; it only toasts a network error.
     */
    class onTimeOutListener implements RsWaitDialog.OnTimeOutListener {
        @Override
        public void onTimeOut(RsWaitDialog dialog) {
            showToast(RsResStringManager.getInstance().getString("tip_network_error"));
        }
    }

    /**
     * Install results: progress, start, error and reboot-needed go to the handler as -13, -16, -14
     * and -15 messages, while plain success and install failure only create notifications.
     */
    class RsInstallListener implements RsInstallManger.InstallListener {

        @Override
        public void onProgress(float process,int status) {
            Message mes = handler.obtainMessage();
            mes.what = -13;
            // The float is truncated, so 42.9 becomes 42; arg2 carries the install state that
            // onInstallprogress reads.
            mes.arg1 = (int)process;
            mes.arg2 = status;
            handler.sendMessage(mes);
        }

        @Override
        public void onStart() {
            RsLog.d(TAG, "RsInstallListener onStart");
            // Clears any stored error from an earlier attempt.
            RsUserData.getInstance().setLastError(0);
            Message mes = handler.obtainMessage();
            mes.what = -16;
            handler.sendMessage(mes);
        }

        @Override
        public void onInstallFailue() {
            RsLog.d(TAG, "RsInstallListener onInstalledCheckFailed");
            RsNotification.getInstance().create(RsNotification.ID_FIRMWARE,
                    RsResStringManager.getInstance().getString("app_name"),
                    RsResStringManager.getInstance().getString("tip_system_upgrade_failed"));
        }

        @Override
        public void onInstallSuccess() {
            RsLog.d(TAG, "RsInstallListener onSuccess");
            RsNotification.getInstance().create(RsNotification.ID_FIRMWARE,
                    RsResStringManager.getInstance().getString("app_name"),
                    RsResStringManager.getInstance().getString("tip_system_upgrade_success"));
        }
        /**
         * The stage is set before -15 is posted, so both the message and a later resume draw the
         * reboot layout. The stored progress goes back to 0 and RsExt runs its step for the stored
         * package.
         */
        @Override
        public void onInstallSuccessNeedReboot() {
            RsLog.d(TAG, "onInstallSuccessNeedReboot");
            if (RsUiStage.RS_UI_STAGE_LOCALINSTALL == RsUiStage.getInstance().getUIStage()) {
                RsUiStage.getInstance().setUIStage(RsUiStage.RS_UI_STAGE_LOCALINSTALLEND);
            } else {
                RsUiStage.getInstance().setUIStage(RsUiStage.RS_UI_STAGE_INSTALLEND);
            }
            Message mes = handler.obtainMessage();
            mes.what = -15;
            handler.sendMessage(mes);
            RsNotification.getInstance().cancel(RsNotification.ID_FIRMWARE);
            RsNotification.getInstance().create(RsNotification.ID_FIRMWARE,
                    RsResStringManager.getInstance().getString("app_name"),
                    RsResStringManager.getInstance().getString("reboot_tip"));

            RsUserData.getInstance().setInstallProcess(0);
            RsExt.getInstance().execExtFromServer(RsOtaManager.getInstance().getUpdateEntity());
        }

        /**
         * Records the error, reports it, cancels the timed-install alarm and resets the stored
         * progress; the screen reacts when the -14 message arrives.
         */
        @Override
        public void onFailure(int errorCode) {
            RsLog.d(TAG, "RsInstallListener onFailure:" + errorCode);

            RsUserData.getInstance().setLastError(errorCode);

            RsReportManager.getInstance().startInstallReport(errorCode);

            RsTimeInstall.getInstance().cancelAlarm();
            Message mes = handler.obtainMessage();
            mes.what = -14;
            mes.arg1 = errorCode;
            handler.sendMessage(mes);

            RsUserData.getInstance().setInstallProcess(0);
        }
    }

    /**
     * Download results from RsOtaAgent. Loading, pause, resume, failure display and the
     * user-started success redraw reach the views through runOnUiThread, and cancellation redraws
     * through the DOWNLOAD_ON_CANCEL message. Most callbacks refresh the stored package through
     * updateDownloadEntity.
     */
    class RsDownloadListener extends RsDownloadRequestCallback {
        @Override
        public void onLoading(int total) {
            runOnUiThread(new Runnable() {
                public void run() {
                    onStageDownloading();
                }
            });
        }

        /**
         * An install already under way wins: the method returns before touching the stage.
         * Otherwise DOWNLOAD_END is set, and a user-started download redraws onDownloadView, which
         * finds the full file and runs onStageDonwloadEnd. A forced install is then tried, and if
         * none started and the stage is still DOWNLOAD_END, RsTimeInstall decides about installing
         * now.
         */
        @Override
        public void onSuccess() {
            RsLog.d(TAG, "RsDownloadListener onSuccess");
            RsDownloadOverTimeAlarm.getInstance().cancelAlarm();

            RsUserData.getInstance().setCountPopRemind(0);

            mWaitDialog.dismiss();

            if (RsUiStage.RS_UI_STAGE_INSTALL == RsUiStage.getInstance().getUIStage()
                    || RsUiStage.RS_UI_STAGE_LOCALINSTALL == RsUiStage.getInstance()
                    .getUIStage()) {
                RsLog.i(TAG, "download listener system installing");
                return;
            }

            RsUiStage.getInstance().setUIStage(RsUiStage.RS_UI_STAGE_DOWNLOAD_END);
            RsOtaManager.getInstance().updateDownloadEntity();

            if (!RsOtaManager.getInstance().getAutoTrigger()) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onDownloadView();
                    }
                });
            }
            RsReportManager.getInstance().setInstallMsg();
            // Evaluated before auto-trigger is turned back on; true only when a forced package
            // with remind type 1 passed the environment check and its install was started.
            final boolean isForceUpdate = forceUpdate();

            RsOtaManager.getInstance().setAutoTrigger(true);

            if (RsUiStage.getInstance().getUIStage() == RsUiStage.RS_UI_STAGE_DOWNLOAD_END && !isForceUpdate) {
                RsTimeInstall.getInstance().isInstallNow();
            }
        }
        /**
         * Resets everything for a new attempt: isFirst, timer, stored package, IDLE stage,
         * auto-trigger and remind count; DOWNLOAD_ON_CANCEL redraws the check layout on the
         * handler's thread.
         */
        @Override
        public void onCancelled() {
            RsLog.d(TAG, "RsDownloadListener onCancelled");
            isFirst = true;
            if (RsProgressTimer.getInstance().isRunning()) {
                RsProgressTimer.getInstance().cancel();
            }

            RsOtaManager.getInstance().updateDownloadEntity();

            RsUiStage.getInstance().setUIStage(RsUiStage.RS_UI_STAGE_IDLE);
            handler.sendEmptyMessage(RsProgressTimer.DOWNLOAD_ON_CANCEL);

            RsOtaManager.getInstance().setAutoTrigger(true);

            RsUserData.getInstance().setCountPopRemind(0);
            RsNotiManager.getInstance().cancelAlarm();
        }

        /**
         * Stops the overtime alarm and the timer, records the error and refreshes the package. A
         * normal failure shows onDownloadError for a user-started download or a visible screen. A
         * try download instead clears its flag, returns to CHECK_END and hands the package back to
         * onAutoCheckSuccess; auto-trigger is re-enabled either way.
         */
        @Override
        public void onFailure(final int errorCode) {
            RsLog.d(TAG, "RsDownloadListener onFailed errorCode: " + errorCode);

            RsDownloadOverTimeAlarm.getInstance().cancelAlarm();

            RsProgressTimer.getInstance().cancel();
            isFirst = true;
            RsUserData.getInstance().setLastError(errorCode);

            RsOtaManager.getInstance().updateDownloadEntity();

            if (!RsOtaManager.isTryDownload) {
                if (!RsOtaManager.getInstance().getAutoTrigger() || getForeground()) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            onDownloadError(errorCode);
                        }
                    });
                }
            }
            RsLog.d(TAG, "Download Stage : " + RsOtaAgent.getInstance().isDownloading());
            RsLog.d(TAG, "Downloading isTryDownload : " + RsOtaManager.isTryDownload);

            if (RsOtaManager.isTryDownload) {
                RsOtaManager.isTryDownload = false;
                RsUiStage.getInstance().setUIStage(RsUiStage.RS_UI_STAGE_CHECK_END);
                RsOtaManager.getInstance().onAutoCheckSuccess(
                        RsOtaManager.getInstance().getUpdateEntity());
            }
            RsOtaManager.getInstance().setAutoTrigger(true);
        }

        /**
         * Starts the overtime alarm with 10080 and its action string and clears the last error.
         * The DOWNLOAD stage is set here only for auto-triggered downloads; a user-started one
         * gets it from onStageDownloading.
         */
        @Override
        public void onStart() {
            RsLog.d(TAG, "RsDownloadListener onStart");
            RsDownloadOverTimeAlarm.getInstance().startAlarm(10080L, "com.quatelix.aota.ui.download_overtime");

            RsUserData.getInstance().setLastError(0);
            if (RsOtaManager.getInstance().getAutoTrigger()) {
                RsUiStage.getInstance().setUIStage(RsUiStage.RS_UI_STAGE_DOWNLOAD);
            }
            RsOtaManager.getInstance().updateDownloadEntity();
        }

        /**
         * Refreshes the stored package, then updates the label only for a user-started download or
         * a visible screen.
         */
        @Override
        public void onPause() {
            RsLog.d(TAG, "RsDownloadListener onPause");
            RsOtaManager.getInstance().updateDownloadEntity();
            if (!RsOtaManager.getInstance().getAutoTrigger() || getForeground()) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onDownloadingPause();
                    }
                });
            }
        }

        /**
         * Same gate as onPause; the redraw goes through onStageDownloading, which restarts the
         * progress timer.
         */
        @Override
        public void onResume() {
            RsLog.d(TAG, "RsDownloadListener onResume");
            RsOtaManager.getInstance().updateDownloadEntity();
            if (!RsOtaManager.getInstance().getAutoTrigger() || getForeground()) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onStageDownloading();
                    }
                });
            }
        }

    }

    /**
     * Check results. The stage goes from IDLE to CHECK on loading and from CHECK to CHECK_END or
     * back to IDLE on the result, and auto-trigger is turned back on after each success, failure
     * and cancel.
     */
    class RsCheckListener extends RsCheckRequestCallback {
        @Override
        public void onStart() {
            RsLog.d(TAG, "RsCheckListener onStart");
        }

        /**
         * A cancelled check always returns to IDLE and the check layout.
         */
        @Override
        public void onCancelled() {
            RsLog.d(TAG, "RsCheckListener onCancelled");
            if (mCheckDialog != null && mCheckDialog.isShowing()) {
                mCheckDialog.dismiss();
            }
            RsUiStage.getInstance().setUIStage(RsUiStage.RS_UI_STAGE_IDLE);
            onCheckView();
            RsOtaManager.getInstance().setAutoTrigger(true);
        }

        @Override
        public void onLoading() {
            RsLog.d(TAG, "RsCheckListener onLoading");
            RsUserData.getInstance().setLastError(0);
            // Reads mbForeground directly, the same value getForeground returns. The dialog test
            // runs before the stage changes, so both tests see IDLE.
            if ((!RsOtaManager.getInstance().getAutoTrigger() || mbForeground)
                    && RsUiStage.getInstance().getUIStage() == RsUiStage.RS_UI_STAGE_IDLE) {
                mCheckDialog.show();
            }

            if (RsUiStage.getInstance().getUIStage() == RsUiStage.RS_UI_STAGE_IDLE) {
                RsUiStage.getInstance().setUIStage(RsUiStage.RS_UI_STAGE_CHECK);
            }

        }

        @Override
        public void onSuccess(RsFwUpdatePackage rfup) {
            RsLog.d(TAG, "RsCheckListener onSuccess");
            RsUserData.getInstance().setFirstRunning(false);
            // A null package, or one without a download URL, counts as no update.
            if (rfup == null || rfup.getDownloadURL() == null) {
                onCheckSuccessNoUpdate();
            } else {
                onCheckSuccess(rfup);
            }
            RsOtaManager.getInstance().setAutoTrigger(true);
        }

        @Override
        public void onFailure(int error) {
            RsLog.d(TAG, "RsCheckListener onFailure,error: " + error);
            RsUserData.getInstance().setLastError(error);
            // IDLE is set before the dialog closes, so the check dialog's dismiss listener neither
            // cancels the request nor toasts a cancellation, and the failure toast below sees
            // IDLE.
            if (RsUiStage.getInstance().getUIStage() == RsUiStage.RS_UI_STAGE_CHECK) {
                RsUiStage.getInstance().setUIStage(RsUiStage.RS_UI_STAGE_IDLE);
            }

            if (!RsOtaManager.getInstance().getAutoTrigger() || mbForeground) {
                mCheckDialog.dismiss();
                int stage = RsUiStage.getInstance().getUIStage();
                if (stage == RsUiStage.RS_UI_STAGE_IDLE || stage == RsUiStage.RS_UI_STAGE_CHECK) {
                    onCheckResultCode(error);
                } else {
                    RsLog.d(TAG, "Check onFailure, stage : " + stage + ", return.");
                }
            }

            RsOtaManager.getInstance().setAutoTrigger(true);
        }
    }

    /**
     * Default button action: closes the wait dialog and clears the update notification.
     */
    private class DefClickListener implements RsHintDialog.OnBtnClickListener {

        @Override
        public void onBtnClick(Button button) {
            mWaitDialog.dismiss();
            RsNotification.getInstance().cancel(RsNotification.ID_FIRMWARE);
        }

    }

    private void showToast(String msg) {
        Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Posted 100 ms later on the handler; every message uses ID_FIRMWARE.
     */
    private void sendNotification(final String msg) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                RsNotification.getInstance().create(RsNotification.ID_FIRMWARE,
                        RsResStringManager.getInstance().getString("app_name"), msg);
            }
        }, 100);
    }

    /**
     * A new dialog each time, stored in mHintDialog, so onDestroy only reaches the most recent
     * one.
     */
    private void hintDialogShow(String msg) {
        mHintDialog = new RsHintDialog(this);
        mHintDialog.setReminder(msg);
        mHintDialog.setBtn0(RsResStringManager.getInstance().getString("confirm"),
                new DefClickListener());
        mHintDialog.show();
    }

    /**
     * Marks the screen visible, re-registers the listeners, gives the progress timer this handler,
     * clears the notification and then redraws for the current stage, so the redraw already sees
     * the visible flag.
     */
    @Override
    protected void onResume() {
        super.onResume();
        RsLog.d(TAG, "onResume");

        setForground(true);
        initListener();
        RsProgressTimer.getInstance().setHandler(handler);
        RsNotification.getInstance().cancel(RsNotification.ID_FIRMWARE);
        initByFlowStage();
    }

    /**
     * While the timer runs or an install is in progress, back moves the task behind instead of
     * finishing, which keeps this screen alive for its callbacks.
     */
    @Override
    public void onBackPressed() {
        if (RsProgressTimer.getInstance().isRunning() || RsUiStage.getInstance().getUIStage() == RsUiStage.RS_UI_STAGE_INSTALL || RsUiStage.getInstance().getUIStage() == RsUiStage.RS_UI_STAGE_LOCALINSTALL) {
            moveTaskToBack(true);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * From here the callbacks treat the screen as hidden and several fall back to notifications.
     */
    @Override
    protected void onPause() {
        super.onPause();
        RsLog.d(TAG, "onPause");
        setForground(false);
    }

    /**
     * The menu key opens settings; the event still goes to the superclass.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            startActivity(new Intent(RsMainActivity.this, RsSettingActivity.class));
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Hands listener setup back to RsOtaManager; onResume registers this screen's listeners again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        RsLog.d(TAG, "onStop");
        RsOtaManager.getInstance().initListener();
    }

    /**
     * Each dialog is closed only if it is showing.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        RsLog.d(TAG, "onDestroy");
        if (mCheckDialog.isShowing()) {
            mCheckDialog.dismiss();
        }
        if (mWaitDialog.isShowing()) {
            mWaitDialog.dismiss();
        }

        if(mWaitInstallDialog.isShowing()){
            mWaitInstallDialog.dismiss();
        }
        if (mHintDialog.isShowing()) {
            mHintDialog.dismiss();
        }
        // A newer screen may already have taken these over.
        if (INSTANCE == this) {
            INSTANCE = null;
            // Cleared together with INSTANCE, so neither RsOtaManager nor the timer keeps this
            // screen's handler.
            RsOtaManager.getInstance().setHandler(null);
            RsProgressTimer.getInstance().setHandler(null);
        }
    }

    /**
     * Static accessors, so the flag outlives a recreated screen and can be read without an
     * instance.
     */
    public static void setForground(boolean f) {
        mbForeground = f;
    }

    public static boolean getForeground() {
        return mbForeground;
    }

    public static void setToMobile(boolean mobile) {
        mbToMobile = mobile;
    }

    public static boolean getToMobile() {
        return mbToMobile;
    }

    /**
     * Shown for handler message 10010; a new dialog each time, whose only button closes it.
     */
    public void showDealDownloadDialog(){
        RsLog.d(TAG, "showDealDownloadDialog");
        final    RsHintDialog dealDownloadDialog = new RsHintDialog(mContext);
        dealDownloadDialog.setReminder(RsResStringManager.getInstance()
                .getString("tip_download_overtime"));
        dealDownloadDialog.setBtn0(RsResStringManager.getInstance().getString("confirm"),
                new RsHintDialog.OnBtnClickListener() {
                    @Override
                    public void onBtnClick(Button b) {
                        dealDownloadDialog.dismiss();
                    }
                });
        dealDownloadDialog.show();
    }
    /**
     * Acts only when the configuration enables forced updates, otherwise returns false. A null
     * package reports 13 through onInstallError. A forced package with remind type 1 must pass the
     * environment check, then installs through RsInstallManger in AB mode or RsFirmwareInstall
     * otherwise, and returns true even if the latter reports an error. Any other package only
     * notifies while the screen is hidden.
     */
    public boolean forceUpdate(){
        boolean forceUpdate = RsConfiguration.getInstance().isForceUpdate();
        if (forceUpdate) {
            RsFwUpdatePackage entity = RsOtaManager.getInstance().getUpdateEntity();
            if (entity == null) {
                RsLog.d(TAG,"entity is null");
                RsUserData.getInstance().setLastError(13);
                onInstallError(13);
                return false;
            }
            int isForce = entity.getForceUpdate();
            RsLog.d(TAG, "isForceUpdate: " + isForce);
            if (isForce == 1) {
                if (entity.getRemindType() == 1) {
                    // A non-zero code stops here and goes to onInstallError; for example 16 or 17
                    // shows the storage hint.
                    int error = RsInstallManger.getInstance().checkInstallEnvironment(entity.getFileSavePath());
                    if (error != 0) {
                        RsLog.d(TAG, "Check env error code : " + error);
                        onInstallError(error);
                        return false;
                    }

                    if(RsConfiguration.getInstance().isABMode()){
                        RsInstallManger.getInstance().startInstall(entity.getFileSavePath());
                    }else {
                        error = RsFirmwareInstall.getInstance().forceUpdate(entity.getFileSavePath());
                        if (error != 0) {
                            onInstallError(error);
                        }
                    }
                    return true;
                } else {
                    if (!RsMainActivity.getForeground()) {
                        RsNotiManager.getInstance().popForceInstallNoti(entity.getRemindType());
                    }
                }
            } else {
                if (!RsMainActivity.getForeground()) {
                    RsNotiManager.getInstance().popInstallNoti(
                            RsOtaManager.getInstance().getUpdateEntity().getRemindType());
                }
            }
        }
        return false;
    }
    /**
     * Reboot prompt: the later button finishes the screen, and the reboot button broadcasts the
     * reboot action with its extras.
     */
    public void popNeedRebootDialog(){

        mHintDialog = new RsHintDialog(mContext);
        mHintDialog.setReminder(RsResStringManager.getInstance().getString("reboot_tip"));
        mHintDialog.setBtn1(RsResStringManager.getInstance().getString("reboot_later"), new RsHintDialog.OnBtnClickListener() {
            @Override
            public void onBtnClick(Button b) {
                RsMainActivity.this.finish();
            }
        });
        mHintDialog.setBtn0(RsResStringManager.getInstance().getString("reboot"), new RsHintDialog.OnBtnClickListener() {
            @Override
            public void onBtnClick(Button b) {
                Intent i = new Intent("android.intent.action.REBOOT");
                i.putExtra("nowait", 1);
                i.putExtra("interval", 1);
                i.putExtra("window", 0);
                sendBroadcast(i);
            }
        });
        mHintDialog.show();

    }
    /**
     * Opens RsLocalUpgradeActivity and finishes this screen.
     */
    private void gotoInstallActivity() {
        Intent intent = new Intent(this,  RsLocalUpgradeActivity.class);
        startActivity(intent);
        finish();
    }


    /**
     * Posts -17 so checkPermission runs on the handler's thread.
     */
    public void requestPermission(){
        RsLog.d(TAG, "requestPermission----");
        Message mes = handler.obtainMessage();
        mes.what = -17;
        handler.sendMessage(mes);
    }
}
