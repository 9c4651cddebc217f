/*
 * Stores the server-supplied log settings (upload type, path config JSON, upload URL) in shared
 * preferences and derives from them, together with RsLogManager's MiniIoEntity, whether uploads go
 * to S3 and which URL to report. Each getter returns its default when the context is null, and
 * each setter then writes nothing.
 */
package com.quatelix.ota.log;

import android.content.Context;
import android.text.TextUtils;

import com.quatelix.ota.https.MiniIoEntity;
import com.quatelix.ota.https.RsLogSession;
import com.quatelix.ota.main.RsOtaAgent;
import com.quatelix.ota.util.PreferencesUtils;
import com.quatelix.ota.util.RsLog;

public class RsLogConfig {
    private static RsLogConfig INSTANCE;
    public static final String TAG = "RsLogConfig";

    /**
     * Preference keys for the three stored values; RsLogCollectManager.clearLogInfo resets all
     * three.
     */
    private static final String PREF_KEY_LOG_UP_URL_FROM_SERVER = "server_log_up_url";
    private static final String PREF_KEY_LOG_TYPE_FROM_SERVER = "server_log_type";
    private static final String PREF_KEY_LOG_EXE_FROM_SERVER = "server_log_exe";

    public static   RsLogConfig getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new RsLogConfig();
        }
        return INSTANCE;
    }

    /**
     * Matched by name() against MiniIoEntity.getCloudType(), so a constant's spelling must equal
     * the stored cloud type string exactly; only amazion is tested here.
     */
    public enum CLOUD_TYPE {
        amazion,
        mircrosoft,
        google,
        alibaba,
        ibm,
        oracle,
        tencent,
        huawei
    }

    /**
     * Stored as an ordinal of RsLogSession.LogType, so reordering that enum changes the meaning of
     * saved values.
     */
    public int getLogUpType(Context context) {
        if (context != null) {
            return PreferencesUtils.getInt(context, PREF_KEY_LOG_TYPE_FROM_SERVER, RsLogSession.LogType.DEFAULT_NO.ordinal());
        }
        return RsLogSession.LogType.DEFAULT_NO.ordinal();
    }

    public void setLogUpType(Context context, int type) {
        if (context != null) {
            PreferencesUtils.putInt(context, PREF_KEY_LOG_TYPE_FROM_SERVER, type);
        }
    }


    public String getLogExe(Context context) {
        if (context != null) {
            return PreferencesUtils.getString(context, PREF_KEY_LOG_EXE_FROM_SERVER);
        }
        return null;
    }

    public void setLogExe(Context context, String  exe) {
        if (context != null) {
            PreferencesUtils.putString(context, PREF_KEY_LOG_EXE_FROM_SERVER, exe);
        }
    }

    public String getLogUrl(Context context) {
        if (context != null) {
            return PreferencesUtils.getString(context, PREF_KEY_LOG_UP_URL_FROM_SERVER);
        }
        return null;
    }

    public void setLogUrl(Context context, String url) {
        RsLog.d(TAG, "setLogUrl : " + url);
        if (context != null) {
            PreferencesUtils.putString(context, PREF_KEY_LOG_UP_URL_FROM_SERVER, url);
        }
    }

    /**
     * 是否是S3上传方式
     *
     * @return true or false
     */
    public boolean isS3UploadType() {
        // A missing entity counts as not S3.
        MiniIoEntity miniIoEntity = RsLogManager.getMiniInfo();
        if (miniIoEntity != null && CLOUD_TYPE.amazion.name().equals(miniIoEntity.getCloudType())) {
            return true;
        }
        return false;
    }

    /**
     * 获取上报用的日志地址：S3方式时拼接存储地址，否则取上传地址去掉参数部分
     */
    public String getReportLogUrl(Context context) {
        MiniIoEntity miniIoEntity = RsLogManager.getMiniInfo();
        if (!isS3UploadType()) {
            String uploadUrl = RsLogConfig.getInstance().getLogUrl(context);
            if (TextUtils.isEmpty(uploadUrl)) {
                return null;
            }
            String[] urls = uploadUrl.split("\\?");
            if (urls != null && urls.length >= 1) {
                return urls[0];
            }
            return null;
        }

        StringBuffer reportUrl = new StringBuffer("https://")
                .append(miniIoEntity.getBucket())
                .append(".")
                .append(miniIoEntity.getEndpoint())
                .append("/")
                .append(miniIoEntity.getCloudPath());

        return reportUrl.toString();
    }

    /**
     * 获取上传方式
     * true : 日志信息接口地址中包含 uploadUrl
     *
     * @return boolean
     */
    public boolean getUploadTypeByApi() {
        // A plain substring test over the whole log-info URL, so "uploadUrl" anywhere in its host,
        // path or query gives true.
        if (RsOtaAgent.getInstance().getUpdateConfig().getLogInfoServerUrl().contains("uploadUrl")) {
            return true;
        }
        return false;
    }
}
