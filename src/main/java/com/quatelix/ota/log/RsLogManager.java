/*
 * Drives the log upload flow. It fetches either a plain upload URL or temporary storage
 * credentials from the server, then starts log collection by broadcast, and finally uploads the
 * zip on a new thread and reports the result. Both fetch methods share mbLogReq, so only one
 * request runs at a time, and mbCancelLogReq, so a cancelled request reports onCancelled instead
 * of a failure. Credentials parsed by RsLogSessionJsonParse are kept in the static mMiniInfo,
 * which startUploadToServer reads and postReportFinish sets to null. A callback must be registered
 * before either fetch does anything.
 */
package com.quatelix.ota.log;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.quatelix.ota.callback.RsBaseCallback;
import com.quatelix.ota.https.MiniIoEntity;
import com.quatelix.ota.https.RsFileUploader;
import com.quatelix.ota.https.RsLogSession;
import com.quatelix.ota.https.RsNetStateHelpers;
import com.quatelix.ota.https.RsOtaSession;
import com.quatelix.ota.https.amazon.RsLogUploadReportCallBack;
import com.quatelix.ota.main.RsOtaAgent;
import com.quatelix.ota.util.FileUtil;
import com.quatelix.ota.util.RsLog;

import java.io.File;

/**
 * 获取日志上传的URL地址
 */
public class RsLogManager {

    private static final String TAG = "RsLogManager";
    /**
     * Shared credential holder. parseMiniResponse replaces it after a successful credential fetch,
     * and postReportFinish sets it to null. It starts as an empty entity, so getMiniInfo returns
     * an object before the first fetch.
     */
    private static MiniIoEntity mMiniInfo = new MiniIoEntity();
    /**
     * Last progress percentage logged by startUploadToServerByPut. It is static and nothing resets
     * it when a new upload starts, so its value carries over from the previous upload.
     */
    private static int proSize = 0;
    private static RsLogManager INSTANCE = null;
    /**
     * Actions handled by RsLogUpLoadReceiver. START checks whether to collect, ZIP_REQ runs the
     * collection queue, URL_REQ_NORMAL fetches the plain URL, and UPLOAD is sent by TaskQueue when
     * collection ends.
     */
    public static final String ACTION_RS_LOG_START = "com.quatelix.action.log.start";
    public static final String ACTION_RS_LOG_ZIP_REQ = "com.quatelix.action.log.zip.req";
    public static final String ACTION_RS_LOG_URL_REQ_NORMAL = "com.quatelix.action.log.url.req";
    public static final String ACTION_RS_LOG_UPLOAD = "com.quatelix.action.log.upload";
    
    private RsLogRequestCallback mCheckCallback = null;
    /**
     * True while a URL or credential request is in flight. A second call in that time only reports
     * onLoading and returns.
     */
    private boolean mbLogReq = false;
    /**
     * Set by cancelGetLogReq and read in the pending request's onError. Each new request resets it
     * to false.
     */
    private boolean mbCancelLogReq = false;

    public static RsLogManager getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new RsLogManager();
        }
        return INSTANCE;
    }

    /**
     * 设置日志上传请求路径回调方法
     *
     * @param cb 回调方法
     */
    public void setLogPathRequestCallback(RsLogRequestCallback cb) {
        this.mCheckCallback = cb;
    }

    /**
     * 获取日志上传路径，通过基础的URL连接方式，无法获取AWS S3的临时token
     *
     * @param context
     */
    public void getLogUrlImmediately(Context context) {
        // Every outcome is reported through the callback, so without one the request is not
        // started at all.
        if (mCheckCallback == null) {
            RsLog.w(TAG, "log listener is null");
            return;
        }
        if (mbLogReq) {
            RsLog.w(TAG, "last get url request has not finished!");
            mCheckCallback.onLoading();
            return;
        }
        mbLogReq = true;
        mbCancelLogReq = false;
        RsLog.d(TAG, "checkImmediately");
        mCheckCallback.onLoading();
        // With no network, failure 905 is reported at once and the busy flag is cleared so a later
        // call can start.
        if (!RsNetStateHelpers.getInstance().isNetworkAvailable(context)) {
            mCheckCallback.onFailure(905);
            mbLogReq = false;
            return;
        }
        // A parsed success stores the upload URL and sends ZIP_REQ to start collection. A reply
        // that fails parsing is reported as onSuccess(-1), not onFailure.
        RsLogSession.getUploadPathFromServer(context, new RsBaseCallback<String>() {
            @Override
            public void onSuccessfully(String logResponse) {
                mbLogReq = false;
                if (RsLogSessionJsonParse.parseReportResponse(context, logResponse)) {
                    mCheckCallback.onSuccess(0);
                    context.sendBroadcast(new Intent(ACTION_RS_LOG_ZIP_REQ));
                } else {
                    mCheckCallback.onSuccess(-1);
                }
            }

            @Override
            public void onError(int errorCode) {
                // A cancel turns the error into onCancelled. Otherwise the result is 905 if the
                // network is gone by now, else -1. The busy flag is cleared last in every branch.
                if (mbCancelLogReq) {
                    mCheckCallback.onCancelled();
                } else {
                    if (!RsNetStateHelpers.getInstance().isNetworkAvailable(context)) {
                        mCheckCallback.onFailure(905);
                    } else {
                        mCheckCallback.onFailure(-1);
                    }
                }
                mbLogReq = false;
            }
        });
    }

    /**
     * 获取日志的S3临时上传路径
     *
     * @param context
     */
    public void getLogMinIoInfo(Context context) {
        if (mCheckCallback == null) {
            RsLog.w(TAG, "log listener is null");
            return;
        }
        if (mbLogReq) {
            RsLog.w(TAG, "last get url request has not finished!");
            mCheckCallback.onLoading();
            return;
        }
        mbLogReq = true;
        mbCancelLogReq = false;
        RsLog.d(TAG, "checkImmediately");
        mCheckCallback.onLoading();
        if (!RsNetStateHelpers.getInstance().isNetworkAvailable(context)) {
            mCheckCallback.onFailure(905);
            mbLogReq = false;
            return;
        }
        // In S3 mode, collection starts directly via ZIP_REQ. Otherwise URL_REQ_NORMAL chains into
        // getLogUrlImmediately, which returns early while mbLogReq is set, so the flag is cleared
        // before parsing.
        RsLogSession.getS3InfoFromServer(context, new RsBaseCallback<String>() {
            @Override
            public void onSuccessfully(String logResponse) {
                mbLogReq = false;
                if (RsLogSessionJsonParse.parseMiniResponse(context, logResponse)) {
                    mCheckCallback.onSuccess(0);
                    if (RsLogConfig.getInstance().isS3UploadType()) {
                        context.sendBroadcast(new Intent(ACTION_RS_LOG_ZIP_REQ));
                    } else {
                        RsLog.d(TAG, "开始普通日志连接获取");
                        context.sendBroadcast(new Intent(ACTION_RS_LOG_URL_REQ_NORMAL));
                    }
                } else {
                    mCheckCallback.onSuccess(-1);
                }
            }

            @Override
            public void onError(int errorCode) {
                if (mbCancelLogReq) {
                    mCheckCallback.onCancelled();
                } else {
                    if (!RsNetStateHelpers.getInstance().isNetworkAvailable(context)) {
                        mCheckCallback.onFailure(905);
                    } else {
                        mCheckCallback.onFailure(-1);
                    }
                }
                mbLogReq = false;
            }
        });
    }

    /**
     * 取消获取日志上传路径的请求
     *
     * @param context
     */
    public void cancelGetLogReq(Context context) {
        // Only sets the cancel flag and asks RsOtaSession to cancel; the pending onError turns it
        // into onCancelled. Does nothing when no request is running.
        if (mbLogReq) {
            mbCancelLogReq = true;
            RsOtaSession.cancelSyncNewVersion(context);
        }
    }

    /**
     * 上传日志到服务器，使用MinIO SDK
     *
     * @param context
     * @param filePath
     */
    public void startUploadToServer(Context context, String filePath) {
        // Uses the credentials from getMiniInfo() and needs the path to be an existing regular
        // file. Progress and result handling are left to RsFileUploader.
        File mFile = new File(filePath);
        if (!mFile.exists() || !mFile.isFile()) {
            RsLog.e(TAG, "startUploadToServer file is null");
            return;
        }
        // 上传日志文件
        new Thread(new Runnable() {
            @Override
            public void run() {
                RsFileUploader uploader = new RsFileUploader();
                uploader.uploadFileByMinIo(context, getMiniInfo(), filePath);
            }
        }).start();
    }

    /**
     * 上传日志到服务器，支持普通基础URL连接的方式
     *
     * @param context
     * @param filePath
     */
    public void startUploadToServerByPut(Context context, String filePath) {
        // The URL comes from RsLogConfig, where parseReportResponse stored it. An empty path, an
        // empty URL or a missing file each end the call with only a log line.
        String uploadUrl = RsLogConfig.getInstance().getLogUrl(context);
        if (TextUtils.isEmpty(filePath)) {
            RsLog.e(TAG, "startUploadToServer path is null");
            return;
        }
        if (TextUtils.isEmpty(uploadUrl)) {
            RsLog.e(TAG, "startUploadToServer url is null");
            return;
        }
        File mFile = new File(filePath);
        if (!mFile.exists() || !mFile.isFile()) {
            RsLog.e(TAG, "startUploadToServer file is null");
            return;
        }
        // The size is read once, before the thread starts, and is the 100% mark for progress.
        long totalSize = mFile.length();
        // 上传日志文件
        new Thread(new Runnable() {
            @Override
            public void run() {
                RsFileUploader uploader = new RsFileUploader();
                uploader.uploadFileByPut(uploadUrl, filePath, new RsUploadCallback() {
                    @Override
                    public void onProgressUpdate(long mProgress) {
                        // Example: 512000 of 1024000 bytes gives 50. It is logged only if it moved
                        // 5 or more points from the last logged value or reached 100, so 50 after
                        // 47 is skipped and 52 after 47 is logged.
                        int currentPro = (int) (mProgress * 100 / totalSize);
                        if (Math.abs(currentPro - proSize) >= 5 || currentPro == 100) {
                            RsLog.d(TAG, "onProgressUpdate : " + currentPro);
                            proSize = currentPro;
                        }
                    }

                    @Override
                    public void onError() {
                        // 上传失败，需要上报失败结果
                        RsLogRetryManager.setNeedRetryUpload(true);
                        RsLogSession.syncReport(context, RsLogSession.UPLOAD_FAIL,
                                new RsLogUploadReportCallBack());
                    }

                    // Reports UPLOAD_SUC. Files and retry data are not touched here; clearing them
                    // is postReportFinish's job.
                    @Override
                    public void onFinish() {
                        // 上传完成，需要上报完成结果
                        RsLogSession.syncReport(context, RsLogSession.UPLOAD_SUC,
                                new RsLogUploadReportCallBack());
                    }
                });
            }
        }).start();
    }

    /**
     * 完成日志上传，清除日志相关文件
     *
     * @param context
     */
    public void postReportFinish(Context context) {
        // Ends the flow. It clears collected log info, deletes the zip, drops the credentials, and
        // resets the retry flag and counter so retryUpload stops.
        RsLogCollectManager.getInstance().clearLogInfo(context);
        FileUtil.getInstance().deleteFileFromPath(RsLog.LOG_ZIP_FILE);
        setMiniInfo(null);
        RsLogRetryManager.getInstance().clearRetryData();
    }

    /**
     * 日志上传结果上报的回调，上报成功后清除日志相关文件
     */
    private RsBaseCallback reportLogResult = new RsBaseCallback<Integer>() {
        // A successful report runs postReportFinish with the SDK context. A failed report only
        // logs, leaving files and retry data in place.
        @Override
        public void onSuccessfully(Integer integer) {
            RsLog.d(TAG, "Upload report 1700 suc: ");
            postReportFinish(RsOtaAgent.getInstance().getSdkContext());
        }

        @Override
        public void onError(int errorCode) {
            RsLog.d(TAG, "Upload report failed: ");
        }
    };

    public static MiniIoEntity getMiniInfo() {
        return mMiniInfo;
    }

    /**
     * postReportFinish passes null here, after which getMiniInfo returns null until the next
     * credential fetch.
     */
    public static void setMiniInfo(MiniIoEntity miniInfo) {
        RsLogManager.mMiniInfo = miniInfo;
    }
}
