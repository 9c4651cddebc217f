/*
 * Builds and sends the device's OTA HTTP requests: a firmware-version query and a result report,
 * each a JSON body posted through OkHttpUtils to a URL taken from RsOtaAgent's update config.
 * syncNewVersion fills its body from getSyncRequestString and hands the raw reply text to the
 * caller on the main looper. syncReport fills its body from getReportRequestString and turns the
 * reply into success or failure through OtaSessionJsonParse. Both stop early with onError(15) when
 * their server URL is empty, and syncReport first requires an available network. The session
 * strings label each exchange in the body's "session" field.
 */
package com.quatelix.ota.https;

import android.content.Context;
import android.os.Handler;

import com.quatelix.ota.callback.RsBaseCallback;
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

public class RsOtaSession {

    private static final String TAG = "RsOtaSession";

    /**
     * Sent as "version" at the top of every request body built here.
     */
    public static final String SDK_VERSION = "A1.0";

    /**
     * The version query carries this in "session"; the report body carries NOTIFY-FUMO-REQ
     * instead.
     */
    private static final String SESSION_TYPE_REQ = "FUMO-REQ";

    private static final String SESSION_TYPE_RSP = "FUMO-RSP";

    private static final String SESSION_TYPE_NOTIFY_REQ = "NOTIFY-FUMO-REQ";

    private static final String SESSION_TYPE_NOTIFY_RSP = "NOTIFY-FUMO-RSP";

    private static final String SESSION_TYPE_LOGO_UPLOAD_REQ = "NOTIFY-LP-REQ";

    private static final String SESSION_TYPE_LOGO_UPLOAD_RSP = "NOTIFY-LP-RSP";

    private static final String SESSION_TYPE_LOGO_PATH_REQ = "LP-REQ";

    private static final String SESSION_TYPE_LOGO_PATH_RSP = "LP-REQ";

    /**
     * Posts the version query. A transport failure gives the callback -1, and any reply gives it
     * the whole body text.
     */
    public static void syncNewVersion(final Context context, final RsBaseCallback<String> callback) {
        String serverUrl = RsOtaAgent.getInstance().getUpdateConfig().getQueryServerUrl();
        if (StringUtils.isEmpty(serverUrl)) {
            RsLog.e(TAG, "server url is null");
            callback.onError(15);
            return;
        }
        OkHttpUtils.RequestPost(context, serverUrl, getSyncRequestString(context), new Callback() {

            // One Handler per request, bound to the context's main looper, so onError and
            // onSuccessfully run on the main thread rather than on the thread OkHttp calls back
            // on.
            Handler mainHandler = new Handler(context.getMainLooper());

            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onError(-1);
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read here, before posting, so the blocking read stays off the main
                // thread and only the finished string is handed over.
                final String result = response.body().string();
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onSuccessfully(result);
                    }
                });
            }
        });
    }

    /**
     * The context parameter is not used; cancelling is left wholly to OkHttpUtils.CancelPost,
     * which takes no arguments.
     */
    public static void cancelSyncNewVersion(Context context) {
        OkHttpUtils.CancelPost();
    }

    /**
     * Reports an update result code for a correlator and notifyUrl. Unlike syncNewVersion, its
     * callbacks are called directly from the HTTP callback rather than posted to the main looper,
     * and success always carries 0.
     */
    public static void syncReport(final Context context, String correlator, String notifyUrl, final int resultCode, final RsBaseCallback<Integer> callback) {
        // The network check runs before the URL check, so with no network the caller gets -1 even
        // if the report URL is also empty.
        if (!RsNetStateHelpers.getInstance().isNetworkAvailable(context)) {
            RsLog.d(TAG, "Network Unavailable......");
            callback.onError(-1);
            return;
        }
        String serverUrl = RsOtaAgent.getInstance().getUpdateConfig().getReportServerUrl();
        if (StringUtils.isEmpty(serverUrl)) {
            RsLog.e(TAG, "server url is null");
            callback.onError(15);
            return;
        }
        OkHttpUtils.RequestPost(context, serverUrl,
                getReportRequestString(context, correlator, notifyUrl, resultCode), new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        callback.onError(-1);
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        String result = response.body().string();
                        // parseReportResponse decides success from the reply text; a false result
                        // and a transport failure both reach the caller as -1.
                        if (OtaSessionJsonParse.parseReportResponse(context, result)) {
                            RsLog.d(TAG, "report success");
                            callback.onSuccessfully(0);
                        } else {
                            RsLog.d(TAG, "report failed");
                            callback.onError(-1);
                        }
                    }
                });
    }

    /**
     * Collects device identity and carrier-app fields into the FUMO-REQ body. Maker, model,
     * language, operator, OS and firmware versions, build time and channel go through
     * StringUtils.encodeString, while utdid, device id, location, target version, app id, package
     * name and carrier version are put in as read. Returns null on JSONException, and
     * syncNewVersion posts that null as the body.
     */
    private static String getSyncRequestString(Context mContext) {
        String utdid = RsDeviceInfo.getUtdid(mContext);
        String deviceId = RsDeviceInfo.getDeviceId();
        String man = StringUtils.encodeString(RsDeviceInfo.getMan());
        String mod = StringUtils.encodeString(RsDeviceInfo.getMod());
        String lang = StringUtils.encodeString(RsDeviceInfo.getCurrentSystemLanguage(mContext));
        String operator = StringUtils.encodeString(RsDeviceInfo.getCarrier());
        String osv = StringUtils.encodeString(RsDeviceInfo.getOSVersion());
        String swv = StringUtils.encodeString(RsDeviceInfo.getFirmwareVersion());
        String loc = RsDeviceInfo.getLocation(mContext);
        String buildTime = StringUtils.encodeString(RsDeviceInfo.getBuildTime());
        String tswv = RsDeviceInfo.getTargetVersion();

        String channel = StringUtils.encodeString(AppUtils.getCarrierChannelID(mContext));
        String appId = AppUtils.getCarrierAppid(mContext);
        String pkg = AppUtils.getCarrierPackageName(mContext);
        String carrierSw = AppUtils.getCarrierVersionCode(mContext);
        JSONObject obj = new JSONObject();
        try {
            obj.put("version", SDK_VERSION);
            obj.put("session", SESSION_TYPE_REQ);
            obj.put("devid", deviceId);
            obj.put("utdid", utdid);
            obj.put("man", man);
            obj.put("mod", mod);
            obj.put("osv", osv);
            obj.put("swv", swv);
            obj.put("lang", lang);
            obj.put("operator", operator);
            obj.put("loc", loc);
            obj.put("buildtime", buildTime);
            obj.put("tswv", tswv);

            // The carrier app's own identity is nested under "carrier"; rollback is always sent as
            // 0.
            JSONObject carrierObj = new JSONObject();
            carrierObj.put("appid", appId);
            carrierObj.put("pkgname", pkg);
            carrierObj.put("channel", channel);
            carrierObj.put("version", carrierSw);
            carrierObj.put("rollback", 0);
            obj.put("carrier", carrierObj);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        String requestStr = obj.toString();
        // These log lines print the encoded values, the same ones placed in the body.
        RsLog.i(TAG, "sync request device info: request type:firmware update;device id:" + deviceId + ";utdid:" + utdid + ";lang:" + lang);
        RsLog.i(TAG, "brand:" + man + ";model:" + mod + ";firmware version:" + swv + ";os version:" + osv + ";target version:" + tswv);
        RsLog.i(TAG, "rskey:" + appId + ";pkgname:" + pkg + ",Ota sw :" + carrierSw + ";channelId:" + channel + ";os buildtime:" + buildTime);
        return requestStr;
    }

    /**
     * Builds the NOTIFY-FUMO-REQ body: apart from version and session, every field sits in a
     * nested "status" object, where "code" holds resultCode and "key" holds notifyUrl. Returns
     * null on JSONException, like the sync body.
     */
    private static String getReportRequestString(Context mContext, String correlator, String notifyUrl, int resultCode) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("version", SDK_VERSION);
            obj.put("session", SESSION_TYPE_NOTIFY_REQ);
            JSONObject statusObj = new JSONObject();
            statusObj.put("code", resultCode);
            statusObj.put("correlator", correlator);
            // The report repeats the device identity sent with the sync request under the same
            // names (devid, utdid, man, mod, swv, operator), plus the carrier app id and encoded
            // channel.
            String deviceId = RsDeviceInfo.getDeviceId();
            String utdid = RsDeviceInfo.getUtdid(mContext);
            String appId = AppUtils.getCarrierAppid(mContext);
            String channelId = StringUtils.encodeString(AppUtils.getCarrierChannelID(mContext));
            String man = StringUtils.encodeString(RsDeviceInfo.getMan());
            String mod = StringUtils.encodeString(RsDeviceInfo.getMod());
            String swv = StringUtils.encodeString(RsDeviceInfo.getFirmwareVersion());
            String operator = StringUtils.encodeString(RsDeviceInfo.getCarrier());
            statusObj.put("devid", deviceId);
            statusObj.put("utdid", utdid);
            statusObj.put("appid", appId);
            statusObj.put("channel", channelId);
            statusObj.put("man", man);
            statusObj.put("mod", mod);
            statusObj.put("key", notifyUrl);
            statusObj.put("swv", swv);
            statusObj.put("operator", operator);

            obj.put("status", statusObj);

        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        String requestStr = obj.toString();
        RsLog.i(TAG, "report request = " + requestStr);
        RsLog.i(TAG, "report request device info: request type:report;resultCode:" + resultCode + ";crrid:" + correlator);
        return requestStr;
    }

}
