/*
 * Retries a failed plain PUT upload of the log zip up to three times. The retry flag and attempt
 * counter are kept in preferences, not in fields. RsLogManager sets the flag when an upload fails,
 * and clearRetryData resets both values when postReportFinish runs.
 */
package com.quatelix.ota.log;

import com.quatelix.ota.https.RsNetStateHelpers;
import com.quatelix.ota.main.RsOtaAgent;
import com.quatelix.ota.util.PreferencesUtils;
import com.quatelix.ota.util.RsLog;

/**
 * 日志重试管理器
 */
public class RsLogRetryManager {
    private static RsLogRetryManager INSTANCE = null;
    private final int MAX_RETRY_TIME = 3;
    private static String NEED_RETRY_UPLOAD = "com.log.upload.retry.flag";
    private static String NEED_RETRY_TIME = "com.log.upload.retry.time";

    public static RsLogRetryManager getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new RsLogRetryManager();
        }
        return INSTANCE;
    }

    /**
     * Skipped when no retry is pending, the network is down, or three attempts were already made.
     * The counter is raised before the upload starts, so a stored 2 becomes 3 and that attempt is
     * the last.
     */
    public void retryUpload() {
        // 是否需要重试
        if (!getNeedRetryUpload()) {
            return;
        }
        // 如果网络不可用，则暂时不要重试
        if (!RsNetStateHelpers.getInstance().isNetworkAvailable(RsOtaAgent.getInstance().getSdkContext())) {
            return;
        }
        // The count is saved before the upload result is known, so an attempt still counts if the
        // process ends during the upload.
        int currentTime = getNeedRetryTime();
        if (currentTime >= MAX_RETRY_TIME) {
            return;
        }
        currentTime++;
        setNeedRetryTime(currentTime);
        RsLogManager.getInstance().startUploadToServerByPut(RsOtaAgent.getInstance().getSdkContext(), RsLog.LOG_ZIP_FILE);
    }

    public void clearRetryData() {
        setNeedRetryTime(0);
        setNeedRetryUpload(false);
    }

    public static boolean getNeedRetryUpload() {
        return PreferencesUtils
                .getBoolean(RsOtaAgent.getInstance().getSdkContext(), NEED_RETRY_UPLOAD);
    }

    public static void setNeedRetryUpload(boolean isRetry) {
        PreferencesUtils
                .putBoolean(RsOtaAgent.getInstance().getSdkContext(), NEED_RETRY_UPLOAD, isRetry);
    }

    public static int getNeedRetryTime() {
        return PreferencesUtils
                .getInt(RsOtaAgent.getInstance().getSdkContext(), NEED_RETRY_TIME);
    }

    public static void setNeedRetryTime(int time) {
        PreferencesUtils
                .putInt(RsOtaAgent.getInstance().getSdkContext(), NEED_RETRY_TIME, time);
    }

}
