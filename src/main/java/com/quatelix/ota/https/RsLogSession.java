/*
 * Talks to the log servers. It fetches upload-path or S3 info by POSTing a JSON description of the
 * device, and it reports the outcome of a log upload. The two fetch methods send the same body
 * from getSyncRequestString and differ only in the URL read from RsOtaAgent's update config; their
 * results are posted to the main thread. syncReport sends the body from getReportRequestString and
 * calls its callback straight from the okhttp3 callback. Every URL is read from
 * RsOtaAgent.getInstance().getUpdateConfig(), so that config has to be available before any of
 * these calls.
 */
package com.quatelix.ota.https;

import android.content.Context;
import android.os.Handler;

import com.quatelix.ota.callback.RsBaseCallback;
import com.quatelix.ota.log.RsLogConfig;
import com.quatelix.ota.log.RsLogTaskManager;
import com.quatelix.ota.main.RsDeviceInfo;
import com.quatelix.ota.main.RsOtaAgent;
import com.quatelix.ota.util.AppUtils;
import com.quatelix.ota.util.OkHttpUtils;
import com.quatelix.ota.util.OtaSessionJsonParse;
import com.quatelix.ota.util.RsLog;
import com.quatelix.ota.util.StringUtils;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 与服务器通信
 *
 * 获取log上传信息，上传状态回报
 */

public class RsLogSession {
    private static final String TAG = "RsLogSession";


    /**
     * Sent as the version field in both the sync and the report request bodies.
     */
    public static final String SDK_VERSION = "A1.0";
    /**
     * Session tag of the request body that getSyncRequestString builds.
     */
    private static final String SESSION_TYPE_LOGO_PATH_REQ = "LP-REQ";      //log路径信息同步请求
    private static final String SESSION_TYPE_LOGO_PATH_RSP = "LP-RSP";      //log路径信息同步响应
    /**
     * Session tag of the request body that getReportRequestString builds.
     */
    private static final String SESSION_TYPE_LOGO_UPLOAD_REQ = "NOTIFY-LP-REQ";    // log上传状态信息同步请求
    private static final String SESSION_TYPE_LOGO_UPLOAD_RSP = "NOTIFY-LP-RSP";      // log上传状态信息同步响应

    /**
     * syncReport forwards its status argument unchanged as status.code in the report, so codes
     * like these reach the server as they are.
     */
    public static final int UPLOAD_SUC = 1700;
    public static final int UPLOAD_FAIL = 1701;


    /**
     *  //日志上传类型
     */
    public enum LogType{
        DEFAULT_NO,//默认
        APP_LOG_UPLOAD,
        ALL_LOG_UPLOAD,
    }




    /**
     * 使用S3 config 信息，从服务器获取上传路径相关
     * @param mCallback
     */
    public static void getS3InfoFromServer(Context mContext, final RsBaseCallback<String> mCallback){
        // Read on every call, so a changed S3 URL in the config takes effect on the next request.
        String serverUrl = RsOtaAgent.getInstance().getUpdateConfig().getLogS3ServerUrl();

        // A URL rejected by StringUtils.isEmpty fails with code 15 at once on the caller's thread.
        // A transport failure instead reports -1 later, on the main thread.
        if (StringUtils.isEmpty(serverUrl)) {
            RsLog.e(TAG, "upload server url is null");
            mCallback.onError(15);
            return;
        }

        OkHttpUtils.RequestPost(mContext, serverUrl, getSyncRequestString(mContext), new Callback() {
            // Bound to the main looper, so both outcomes reach mCallback on the main thread
            // whatever thread delivers the HTTP result.
            Handler mainHandler = new Handler(mContext.getMainLooper());
            @Override
            public void onFailure(Call call, IOException e) {
                RsLog.e(TAG, "onFailure", e);
                mainHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        mCallback.onError(-1);
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read here, off the main thread, and handed on as raw text. The HTTP
                // status is not checked, so any response body arrives through onSuccessfully and
                // parsing is left to the caller.
                final String msg = response.body().string();
                RsLog.e(TAG, "onResponse : " + msg);
                mainHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        mCallback.onSuccessfully(msg);
                    }
                });
            }
        });
    }



    /**
     * 从服务器获取上传路径相关
     * @param mCallback
     */
    public static void getUploadPathFromServer(Context mContext, final RsBaseCallback<String> mCallback){
        // Same flow and same request body as getS3InfoFromServer, but posted to the log info
        // server URL.
        String serverUrl = RsOtaAgent.getInstance().getUpdateConfig().getLogInfoServerUrl();

        if (StringUtils.isEmpty(serverUrl)) {
            RsLog.e(TAG, "upload server url is null");
            mCallback.onError(15);
            return;
        }

        OkHttpUtils.RequestPost(mContext, serverUrl, getSyncRequestString(mContext), new Callback() {
            Handler mainHandler = new Handler(mContext.getMainLooper());
            @Override
            public void onFailure(Call call, IOException e) {
                RsLog.e(TAG, "onFailure", e);
                mainHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        mCallback.onError(-1);
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final String msg = response.body().string();
                RsLog.e(TAG, "onResponse : " + msg);
                mainHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        mCallback.onSuccessfully(msg);
                    }
                });
            }
        });
    }



    /**
     * 取消当前请求
     */
    public static void cancelSyncNewVersion(Context mContext){
        // Delegates entirely to OkHttpUtils.CancelPost; which request is cancelled depends on that
        // helper.
        OkHttpUtils.CancelPost();
    }



    /**
     * 上传log 状态回报
     * @param callback
     */
    public static void syncReport(Context mContext, int status, final RsBaseCallback<Integer> callback) {

        // Connectivity is checked first, so with no connected network the callback gets -1 right
        // away on the caller's thread, before the URL is even read.
        if (!RsNetStateHelpers.getInstance().isNetworkAvailable(mContext)) {
            RsLog.d(TAG, "Network Unavailable......");
            callback.onError(-1);
            return;
        }

        String sUrl = RsOtaAgent.getInstance().getUpdateConfig().getLogReportServerUrl();

        if (StringUtils.isEmpty(sUrl)) {
            RsLog.e(TAG, "server url is null, test url");
            callback.onError(15);
            return;
        }

        // The callback is called directly from these okhttp3 Callback methods, with no Handler hop
        // to the main thread as in the fetch methods.
        OkHttpUtils.RequestPost(mContext, sUrl, getReportRequestString(mContext, status), (new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onError(-1);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String responStr = response.body().string();
                // OtaSessionJsonParse.parseReportResponse decides success from the body. On
                // success the callback value is always 0, and both transport failure and a
                // rejected body give -1.
                if (OtaSessionJsonParse.parseReportResponse(mContext,responStr)){
                    RsLog.d(TAG, "report success");
                    callback.onSuccessfully(0);
                }else {
                    RsLog.d(TAG, "report failed");
                    callback.onError(-1);
                }
            }
        }));
    }





    /**构造同步出厂信息请求的json
     * @return
     */
    private static String getSyncRequestString(Context mContext) {

        // get devices info
        String utdid = RsDeviceInfo.getUtdid(mContext);
        // The text fields go through StringUtils.encodeString, while devid, utdid, loc, targetSwv
        // and the carrier ids below are used as returned.
        String devid = RsDeviceInfo.getDeviceId();
        String man = StringUtils.encodeString(RsDeviceInfo.getMan());
        String mod = StringUtils.encodeString(RsDeviceInfo.getMod());
        String lang = StringUtils.encodeString(RsDeviceInfo.getCurrentSystemLanguage(mContext));
        String operator = StringUtils.encodeString(RsDeviceInfo.getCarrier());
        String osv = StringUtils.encodeString(RsDeviceInfo.getOSVersion());
        String swv = StringUtils.encodeString(RsDeviceInfo.getFirmwareVersion());
        String loc = RsDeviceInfo.getLocation(mContext);
        String buildtime = StringUtils.encodeString(RsDeviceInfo.getBuildTime());
        // targetSwv appears only in the log lines below; it is not put in the request JSON.
        String targetSwv = RsDeviceInfo.getTargetVersion();

        //get carrier info
        String channelId = StringUtils.encodeString(AppUtils.getCarrierChannelID(mContext));
        String appid = AppUtils.getCarrierAppid(mContext);
        String pkgname = AppUtils.getCarrierPackageName(mContext);
        String versionCode = AppUtils.getCarrierVersionCode(mContext);

        // The exe and logtype fields come from RsLogConfig's stored settings for this context.
        String LogExe = RsLogConfig.getInstance().getLogExe(mContext);
        int LogUpType = RsLogConfig.getInstance().getLogUpType(mContext);


        JSONObject syncRequestJson = new JSONObject();
        try {
            syncRequestJson.put("version", SDK_VERSION);
            syncRequestJson.put("session", SESSION_TYPE_LOGO_PATH_REQ);
            syncRequestJson.put("devid", devid);
            syncRequestJson.put("utdid", utdid);
            syncRequestJson.put("man", man);
            syncRequestJson.put("mod", mod);
            syncRequestJson.put("osv", osv);
            syncRequestJson.put("swv", swv);
            syncRequestJson.put("lang", lang);
            syncRequestJson.put("operator", operator);
            syncRequestJson.put("loc", loc);
            syncRequestJson.put("buildtime", buildtime);
            syncRequestJson.put("exe", LogExe);
            syncRequestJson.put("logtype", LogUpType);

            // Carrier details go into a nested carrier object, whose rollback is always 0.
            JSONObject carrier = new JSONObject();
            carrier.put("appid", appid);
            carrier.put("pkgname", pkgname);
            carrier.put("channel", channelId);
            carrier.put("version", versionCode);
            carrier.put("rollback", 0);
            syncRequestJson.put("carrier", carrier);
        } catch (JSONException e) {
            // On a JSON error the method returns null, and both fetch methods pass that straight
            // to OkHttpUtils.RequestPost as the body.
            e.printStackTrace();
            return null;
        }

        String requestStr = syncRequestJson.toString();
        RsLog.i(TAG,"sync log request device info: request type:firmware update;device id:"+devid+";utdid:"+utdid+";lang:"+lang);
        RsLog.i(TAG,"brand:"+man+";model:"+mod+";firmware version:"+swv+";os version:"+osv+";target version:"+targetSwv);
        RsLog.i(TAG,"rskey:"+appid+";pkgname:"+pkgname+";channelId:"+channelId+";os buildtime:"+buildtime);
        RsLog.i(TAG,"logtype:"+LogUpType+";exe:"+LogExe);
        RsLog.i(TAG,"sync request = "+requestStr);
        return requestStr;
    }


    /**构造报告 请求的json
     * @return
     */
    private static String getReportRequestString(Context context, int status) {

        // The body has the form {version, session, status:{code, correlator, devid, ...}}, where
        // code is the status argument and correlator is always 0.
        JSONObject ackJson = new JSONObject();
        try {
            String devId = RsDeviceInfo.getDeviceId();
            String utdId = RsDeviceInfo.getUtdid(context);
            String appid = AppUtils.getCarrierAppid(context);
            String channelId = StringUtils.encodeString(AppUtils.getCarrierChannelID(context));
            String man = StringUtils.encodeString(RsDeviceInfo.getMan());
            String mod = StringUtils.encodeString(RsDeviceInfo.getMod());
            String swv = StringUtils.encodeString(RsDeviceInfo.getFirmwareVersion());
            String operator = StringUtils.encodeString(RsDeviceInfo.getCarrier());
            // ack info
            ackJson.put("version", SDK_VERSION);
            ackJson.put("session", SESSION_TYPE_LOGO_UPLOAD_REQ);

            JSONObject ackStatus = new JSONObject();
            ackStatus.put("code", status);
            ackStatus.put("correlator", 0);
            ackStatus.put("devid", devId);
            ackStatus.put("utdid", utdId);
            ackStatus.put("appid", appid);
            ackStatus.put("channel", channelId);
            ackStatus.put("man", man);
            ackStatus.put("mod", mod);
            ackStatus.put("swv", swv);
            ackStatus.put("operator", operator);

            // logtype and url are read when the report is built, so they reflect whatever
            // RsLogTaskManager and RsLogConfig hold at that moment.
            ackStatus.put("logtype", RsLogTaskManager.getInstance().getLogType());
            ackStatus.put("url", RsLogConfig.getInstance().getReportLogUrl(context));

            ackJson.put("status", ackStatus);
        } catch (JSONException e) {
            RsLog.e(TAG,"getReportRequestString error\n" ,e);
            // Null here becomes the POST body that syncReport passes to OkHttpUtils.RequestPost.
            return null;
        }

        String ackRequestString = ackJson.toString();
        RsLog.i(TAG,"report request = "+ ackRequestString);
        return ackRequestString;
    }


}
