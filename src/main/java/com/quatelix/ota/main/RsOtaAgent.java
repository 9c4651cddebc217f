package com.quatelix.ota.main;

import android.content.Context;

import com.quatelix.ota.callback.IConfigCallback;
import com.quatelix.ota.callback.IDeviceInfoCallback;
import com.quatelix.ota.callback.RsCheckRequestCallback;
import com.quatelix.ota.callback.RsDownloadRequestCallback;
import com.quatelix.ota.callback.RsReportRequestCallback;
import com.quatelix.ota.log.RsLogManager;
import com.quatelix.ota.log.RsLogRequestCallback;
import com.quatelix.ota.log.RsLogRetryManager;
import com.quatelix.ota.util.CommonUtil;
import com.quatelix.ota.util.RsLog;
import com.quatelix.ota.util.StringUtils;

/**此类为对外提供的OTA的代理类。
 主要作用为屏蔽内部实现逻辑，使用者可以使用此类中提供的接口。进行OTA相关的操作处理
 */
public class RsOtaAgent {

    /**
     * Tag
     * */
    private static final String TAG = "RsOtaAgent";

    /**
     * Instance
     * */
    private static RsOtaAgent INSTANCE = null;

    /**
     * 类变量
     * */
    private static Context mContext = null;

    /**
     * 成员变量
     * */
    private RsUpdateConfig mUpdateConfig = new RsUpdateConfig();
    private RsCheckManager mCheckManager = new RsCheckManager();
    private RsDownloadManager mDownloadManager = new RsDownloadManager();
    private RsReportManager mReportManager = new RsReportManager();

    //回调变量
    private RsDownloadRequestCallback mDownloadCallback = null;
    private RsFwUpdatePackage mFwUpdatePackage = null;
    private RsLogManager mLogManager = new RsLogManager();

    /**
     * 构造函数
     * */
    private RsOtaAgent() {

    }

    /**
     * Function to get instance
     */
    public static RsOtaAgent getInstance() {
        // Created on the first call; later calls get the same agent and the same managers and
        // callbacks.
        if (INSTANCE == null) {
            INSTANCE = new RsOtaAgent();
        }

        return INSTANCE;
    }

    /**
     * Function to init context
     */
    public void initSdkContext(Context context) {
        // The first non-null context is kept, and later calls do not replace it. The field is
        // static, so every agent reference shares it.
        if (mContext == null) {
            mContext = context;
        }
    }

    /**
     * Function to get context
     */
    public Context getSdkContext() {
        return mContext;
    }

    /**
     * Function to set device info
     */
    public void setDeviceInfo(IDeviceInfoCallback iDeviceInfo) {
        RsDeviceInfo.setDeviceHook(iDeviceInfo);
    }

    /**
     * Function to set update strategy
     */
    public void setUpdateStrategy(IConfigCallback iConfig) {
        mUpdateConfig.setConfigStrategy(iConfig);
    }

    /**
     * Function to set check-callback listener
     *
     * @param callback::RsCheckRequestCallback
     */
    public void setCheckListener(RsCheckRequestCallback callback) {
        getCheckManager().setCheckRequestCallback(callback);
    }

    /**
     * Function to set download listener callback
     *
     * @param callback::RsDownloadRequestCallback
     */
    public void setDownloadRequestCallback(RsDownloadRequestCallback callback) {
        mDownloadCallback = callback;
    }

    /**
     * Function to set report listener callback
     *
     * @param callback::RsReportRequestCallback
     */
    public void setReportRequestCallback(RsReportRequestCallback callback) {
        getReportManager().setReportRequestCallback(callback);
    }

    /**
     * Function to start the automatic update check
     */
    public void autoUpdate(Context context) {
        RsLog.d(TAG, "auto update");
        getCheckManager().autoCheck(context);
    }

    /**
     * Function to cancel the automatic update check
     */
    public void cancelAutoUpdate(Context context) {
        RsLog.d(TAG, "cancel auto update");
        getCheckManager().cancelAutoCheck(context);
    }

    /**
     * Function to force an immediate update check
     */
    public void forceUpdate(Context context) {
        //init context first
        if(null == mContext){
            // Only set when empty. onSuccess reads this field and drops the success event if it is
            // still null.
            mContext = context;
        }
        RsLog.d(TAG, "force update");
        getCheckManager().checkImmediately(context);
    }

    /**
     * Function to cancel upgrade check
     */
    public void cancelUpdate(Context context) {
        RsLog.d(TAG, "cancel update");
        getCheckManager().cancelCheck(context);
    }

    /**
     * Function to start download with UP package info
     *
     * @param context::Context info
     * @param rfup::RsFwUpdatePackage update info
     */
    public void download(Context context, RsFwUpdatePackage rfup) {
        // Null input goes through the agent listener with code 14. The app callback gets
        // onFailure, and a package stored by an earlier download is marked state 16.
        if(context == null || rfup == null){
            mAgentDownloadListener.onFailure(14);
            return;
        }

        //init context first
        if(null == mContext){
            mContext = context;
        }

        RsLog.d(TAG, "download:" + rfup.getDownloadURL());
        // Set on every start so manager events pass through mAgentDownloadListener. That listener
        // updates the package state before forwarding to the app callback.
        getDownloadManager().setDownloadRequestCallback(mAgentDownloadListener);
        // Stored before the download starts, so callbacks fired during download() see this
        // package.
        mFwUpdatePackage = rfup;
        getDownloadManager().download(context, rfup);
    }

    /**
     * Function to cancel download progress
     *
     * @param context::Context info
     */
    public boolean cancelDownload(Context context) {
        // Returns false until download or resumeDownload has stored a package. True means the
        // cancel was passed on, not that it took effect.
        RsFwUpdatePackage rfup = mFwUpdatePackage;
        if (context == null || rfup == null) {
            return false;
        }

        RsLog.d(TAG, "cancel download");
        getDownloadManager().cancelDownload(context);
        return true;
    }

    /**
     * Function to pause download progress
     *
     * @param context::Context info
     */
    public boolean pauseDownload(Context context) {
        // Same rule as cancelDownload: false when no package is stored yet.
        RsFwUpdatePackage rfup = mFwUpdatePackage;
        if (context == null || rfup == null) {
            return false;
        }

        RsLog.d(TAG, "pause download");
        getDownloadManager().pauseDownload(context);
        return true;
    }

    /**
     * Function to resume download
     *
     * @param context::Context info
     * @param rfup::RsFwUpdatePackage update info
     */
    public boolean resumeDownload(Context context, RsFwUpdatePackage rfup) {
        // Resume needs the package again. It replaces the stored one, so listener state changes
        // apply to this package.
        if (context == null || rfup == null) {
            mAgentDownloadListener.onFailure(14);
            return false;
        }

        //init context first
        if(null == mContext){
            mContext = context;
        }

        RsLog.d(TAG, "download:" + rfup.getDownloadURL());
        getDownloadManager().setDownloadRequestCallback(mAgentDownloadListener);

        RsLog.d(TAG, "resume download");
        mFwUpdatePackage = rfup;
        getDownloadManager().resumeDownload(context, rfup);
        return true;
    }

    /**
     * Function to check download status
     */
    public boolean isDownloading() {
        return getDownloadManager().isDownloading();
    }

    /**
     * Function to start report
     *
     * @param context::Context info
     * @param processCode: processCode
     * @param processMsg: processMessage
     * @param stepCode::step code
     */
    public void report(Context context, String processCode, String processMsg, int stepCode) {
        if (context == null) {
            return;
        }

        // An empty code or message is dropped without a callback.
        if (StringUtils.isEmpty(processCode) || StringUtils.isEmpty(processMsg)) {
            return;
        }

        //init context first
        if(null == mContext){
            mContext = context;
        }

        RsLog.d(TAG, "report");
        getReportManager().report(context, processCode, processMsg, stepCode);
    }

    /**
     * Function to set log info request listener
     *
     * @param callback::RsLogRequestCallback
     */
    public void setLogListener(RsLogRequestCallback callback) {
        getLogManager().setLogPathRequestCallback(callback);
    }

    /**
     * Function to upload local log to server
     *
     * @param logpath : 本地日志路径
     */
    public void startLoadLog(Context context, String logpath){
        getLogManager().startUploadToServer(context, logpath);
    }

    public void startSimpleLog(Context context, String logpath){
        getLogManager().startUploadToServerByPut(context, logpath);
    }


    /**
     * Function to request log upload info
     */
    public void reqLogUrl(Context context){
        // Fills the shared context only if none is set yet.
        if(null == mContext){
            mContext = context;
        }
        RsLog.d(TAG, "request log url");
        getLogManager().getLogMinIoInfo(context);
    }

    /**
     * Function to retry failed log uploads
     */
    public void retryLogUpdate(){
        RsLogRetryManager.getInstance().retryUpload();
    }

    /**
     * Function to get Config
     */
    public RsUpdateConfig getUpdateConfig() {
        return mUpdateConfig;
    }

    /**
     * Function to get checkManager
     */
    protected RsCheckManager getCheckManager() {
        return mCheckManager;
    }

    /**
     * Function to get Logger
     */
    public RsLogManager getLogManager() {
        return mLogManager;
    }

    /**
     * Function to get DownloadManager
     */
    protected RsDownloadManager getDownloadManager() {
        return mDownloadManager;
    }

    /**
     * Function to get ReportManager
     */
    protected RsReportManager getReportManager() {
        return mReportManager;
    }

    /**
     * 下载回调
     */
    private RsDownloadRequestCallback mAgentDownloadListener = new RsDownloadRequestCallback() {
        @Override
        public void onStart() {
            if(mDownloadCallback != null){
                mDownloadCallback.onStart();
            }
        }

        @Override
        public void onCancelled() {
            RsLog.d(TAG, "download has cancel");
            //delete has downloaded file
            if(mFwUpdatePackage != null){
                // Cancelling resets the state to 0 and deletes the partly saved file at its save
                // path.
                RsFwUpdatePackage rfup = mFwUpdatePackage;
                rfup.setState(RsFwUpdatePackage.STATE_IDLE);
                CommonUtil.deleteFile(rfup.getFileSavePath());
            }
            if(mDownloadCallback != null){
                mDownloadCallback.onCancelled();
            }
        }

        @Override
        public void onLoading(int percent) {
            // Read once into a local so the null check and the use see the same package.
            RsFwUpdatePackage rfup = mFwUpdatePackage;
            if (rfup == null) {
                return;
            }

            rfup.setState(RsFwUpdatePackage.DP_STATE_PROGRESS);
            RsLog.v(TAG, "onloading:" + percent);
            if(mDownloadCallback != null){
                mDownloadCallback.onLoading(percent);
            }
        }

        @Override
        public void onSuccess() {
            RsLog.d(TAG, "download success");
            Context context = mContext;
            RsFwUpdatePackage rfup = mFwUpdatePackage;
            // Without a context or package the success is dropped: no state change and no app
            // callback.
            if (context == null || rfup == null) {
                return;
            }
            rfup.setState(RsFwUpdatePackage.DP_STATE_SUCCEED);
            if(mDownloadCallback != null){
                mDownloadCallback.onSuccess();
            }
        }

        @Override
        public void onFailure(int errorCode) {
            RsLog.d(TAG, "download failed as "+errorCode);
            if(mFwUpdatePackage != null){
                // This marks whatever package is stored, which may be one from an earlier
                // download.
                mFwUpdatePackage.setState(RsFwUpdatePackage.DP_STATE_FAILED);
            }
            if(mDownloadCallback != null){
                mDownloadCallback.onFailure(errorCode);
            }
        }

        @Override
        public void onPause() {
            RsLog.d(TAG, "download has paused");
            if(mFwUpdatePackage != null){
                mFwUpdatePackage.setState(RsFwUpdatePackage.DP_STATE_PAUSED);
            }
            if(mDownloadCallback != null){
                mDownloadCallback.onPause();
            }
        }

        @Override
        public void onResume() {
            RsLog.d(TAG, "download has resumed");
            if(mDownloadCallback != null){
                mDownloadCallback.onResume();
            }
        }
    };

}
