/*
 * Parses the server's JSON replies for the log upload flow and stores what they carry. The plain
 * upload URL goes into RsLogConfig, and the storage credentials go into RsLogManager's shared
 * entity. Both methods return false on empty input, a missing or non-numeric code, any code other
 * than 1500, or malformed JSON, which is caught and logged.
 */
package com.quatelix.ota.log;

import android.content.Context;

import com.quatelix.ota.https.MiniIoEntity;
import com.quatelix.ota.util.RsLog;
import com.quatelix.ota.util.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 日志上传会话解析
 */
public class RsLogSessionJsonParse {
    private static final String TAG = "RsLogSessionJsonParse";

    /**
     * @param context
     * @param resp
     * @return
     */
    public static boolean parseReportResponse(Context context, String resp) {
        if (StringUtils.isEmpty(resp)) {
            return false;
        }
        boolean isSuc = false;
        try {
            RsLog.i(TAG, "response = " + resp);
            JSONObject jsonObject = new JSONObject(resp);
            // optInt yields -1 when code is absent or not a number, so a real code of -1 is
            // treated the same as no code.
            int code = jsonObject.optInt("code", -1);
            if (code == -1) {
                RsLog.e(TAG, "parse response failed as code is null");
            } else if (1500 == code) {
                // Success does not need url. With code 1500 and no url, true is returned and the
                // previously stored URL stays.
                isSuc = true;
                if (jsonObject.has("msg")) {
                    // 暂不处理消息内容
                }
                if (jsonObject.has("url")) {
                    RsLogConfig.getInstance().setLogUrl(context, jsonObject.getString("url"));
                }
            } else {
                RsLog.d(TAG, "response failed as code = " + code);
            }
        } catch (JSONException e) {
            RsLog.e(TAG, "parseReportResponse error.\n", e);
        }
        return isSuc;
    }

    /**
     * @param context
     * @param resp
     * @return
     */
    public static boolean parseMiniResponse(Context context, String resp) {
        if (StringUtils.isEmpty(resp)) {
            return false;
        }
        boolean isSuc = false;
        try {
            // Logs only the length, unlike parseReportResponse, so the credential values stay out
            // of the log.
            RsLog.i(TAG, "response length = " + resp.length());
            JSONObject jsonObject = new JSONObject(resp);
            int code = jsonObject.optInt("code", -1);
            if (code == -1) {
                RsLog.e(TAG, "parse response failed as code is null");
            } else if (1500 == code) {
                // Code 1500 without fw returns false here, unlike parseReportResponse.
                if (jsonObject.has("fw")) {
                    // MINIO 为S3的临时凭证信息
                    String mini_io_info = jsonObject.getString("fw");
                    JSONObject minio_json = new JSONObject(mini_io_info);
                    MiniIoEntity minIoEntity = new MiniIoEntity();
                    // Every field is optional. A missing one keeps the new entity's default, and
                    // the entity is stored even if all fields are missing.
                    if (minio_json.has("key")) {
                        minIoEntity.setKey(minio_json.getString("key"));
                    }
                    if (minio_json.has("secret")) {
                        minIoEntity.setSecret(minio_json.getString("secret"));
                    }
                    if (minio_json.has("token")) {
                        minIoEntity.setToken(minio_json.getString("token"));
                    }
                    if (minio_json.has("region")) {
                        minIoEntity.setRegion(minio_json.getString("region"));
                    }
                    if (minio_json.has("endpoint")) {
                        minIoEntity.setEndpoint(minio_json.getString("endpoint"));
                    }
                    if (minio_json.has("bucket")) {
                        minIoEntity.setBucket(minio_json.getString("bucket"));
                    }
                    if (minio_json.has("cloudtype")) {
                        minIoEntity.setCloudType(minio_json.getString("cloudtype"));
                    }
                    if (minio_json.has("cloudpath")) {
                        minIoEntity.setCloudPath(minio_json.getString("cloudpath"));
                    }
                    RsLog.d(TAG, "get mini info, set");
                    // The shared entity is replaced only after every field has been read, so a
                    // parse error partway through leaves the previous credentials in place.
                    RsLogManager.setMiniInfo(minIoEntity);
                    isSuc = true;
                }
            } else {
                RsLog.d(TAG, "response failed as code = " + code);
            }
        } catch (JSONException e) {
            RsLog.e(TAG, "parseReportResponse error.\n", e);
        }
        return isSuc;
    }

}
