/*
 * Parses the server's JSON answers to an update check and to a report. Both accept only code 1500.
 * A check answer also updates stored settings through the update config and RsLogConfig, then maps
 * the "fw" object field by field onto a new RsFwUpdatePackage. Any JSONException, such as a field
 * of the wrong type, is logged and makes the result null or false.
 */
package com.quatelix.ota.util;

import android.content.Context;

import com.quatelix.ota.log.RsLogConfig;
import com.quatelix.ota.main.RsFwUpdatePackage;
import com.quatelix.ota.main.RsOtaAgent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 升级会话解析 (FUMO-RSP and NOTIFY-FUMO-RSP)
 */
public class OtaSessionJsonParse {
    private static final String TAG = "OtaSessionJsonParse";

    /**
     * With code 1500, stores the optional "interval" (server check cycle, minutes), "logtype" and
     * "exe" first. Returns the package built from "fw", or null for an empty or unparsable body, a
     * code other than 1500, or no "fw". Missing "fw" keys leave the package defaults.
     */
    public static RsFwUpdatePackage parseSyncResponse(Context context, String resp) {
        // A null or empty body returns null before any setting is touched.
        if (StringUtils.isEmpty(resp)) {
            return null;
        }
        try {
            RsLog.i(TAG, "response = " + resp);
            JSONObject jsonObject = new JSONObject(resp);
            // optInt gives -1 for a missing or non-numeric code, so such a body is treated like
            // any other failure code.
            int code = jsonObject.optInt("code", -1);
            if (1500 != code) {
                RsLog.d(TAG, "response failed as code = " + code);
                return null;
            }
            // These settings are stored before "fw" is read, so they take effect even when the
            // answer carries no update or a later "fw" field fails to parse.
            if (jsonObject.has("interval")) {
                RsOtaAgent.getInstance().getUpdateConfig().setNextCheckIntervalFromServer(context, jsonObject.getInt("interval"));
            }
            if (jsonObject.has("logtype")) {
                RsLogConfig.getInstance().setLogUpType(context, jsonObject.getInt("logtype"));
            }
            if (jsonObject.has("exe")) {
                RsLogConfig.getInstance().setLogExe(context, jsonObject.getString("exe"));
            }
            if (!jsonObject.has("fw")) {
                RsLog.d(TAG, "no update");
                return null;
            }
            // getJSONObject throws when "fw" is present but not an object, and the whole answer
            // then yields null.
            JSONObject fw = jsonObject.getJSONObject("fw");
            RsFwUpdatePackage rfup = new RsFwUpdatePackage();
            if (fw.has("correlator")) {
                rfup.setCorrelator(fw.getString("correlator"));
            }
            if (fw.has("key")) {
                rfup.setKey(fw.getString("key"));
            }
            if (fw.has("version")) {
                rfup.setVersion(fw.getString("version"));
            }
            // Unlike the other fields, description is always set, with optString's default when
            // the key is absent.
            rfup.setDescription(fw.optString("description"));
            if (fw.has("url")) {
                rfup.setDownloadURL(fw.getString("url"));
            }
            if (fw.has("purl")) {
                rfup.setPDownloadURL(fw.getString("purl"));
            }
            if (fw.has("size")) {
                rfup.setSize(fw.getLong("size"));
            }
            if (fw.has("icv")) {
                rfup.setIcv(fw.getString("icv"));
            }
            if (fw.has("dateline")) {
                rfup.setDateLine(fw.getString("dateline"));
            }
            if (fw.has("type")) {
                rfup.setType(fw.getInt("type"));
            }
            if (fw.has("autodl")) {
                rfup.setAutodl(fw.getInt("autodl"));
            }
            if (fw.has("force")) {
                rfup.setForceUpdate(fw.getInt("force"));
            }
            if (fw.has("remindtype")) {
                rfup.setRemindType(fw.getInt("remindtype"));
            }
            if (fw.has("remindtime")) {
                rfup.setRemindTime(fw.getInt("remindtime"));
            }
            // This per-package interval is kept on the package and is separate from the top-level
            // "interval" stored in the update config above.
            if (fw.has("interval")) {
                rfup.setAutoCheckIntervalTime(fw.getInt("interval"));
            }
            if (fw.has("uimode")) {
                rfup.setUI_Mode(fw.getString("uimode"));
            }
            if (fw.has("ext")) {
                rfup.setExt(fw.getString("ext"));
            }
            if (fw.has("fwext")) {
                rfup.setFwExt(fw.getString("fwext"));
            }
            if (fw.has("pdl")) {
                rfup.setPDL(fw.getInt("pdl"));
            }
            if (fw.has("serverinstall")) {
                // Only the value 1 means true; 0, 2 or any other number gives false.
                rfup.setServerInstall(fw.getInt("serverinstall") == 1);
            }
            if (fw.has("months")) {
                // Each schedule array must hold only integers, because one bad element makes
                // toIntArray throw and the whole parse return null. For example, [1, 6] gives {1,
                // 6}.
                rfup.setInstallMouth(toIntArray(fw.getJSONArray("months")));
            }
            if (fw.has("days")) {
                rfup.setInstallCalendarDay(toIntArray(fw.getJSONArray("days")));
            }
            if (fw.has("weekdays")) {
                rfup.setInstallWeekDay(toIntArray(fw.getJSONArray("weekdays")));
            }
            if (fw.has("hours")) {
                rfup.setInstallHour(toIntArray(fw.getJSONArray("hours")));
            }
            return rfup;
        } catch (JSONException e) {
            RsLog.e(TAG, "parseSyncResponse error.\n", e);
        }
        return null;
    }

    /**
     * True exactly when the body's "code" is 1500.
     */
    public static boolean parseReportResponse(Context context, String resp) {
        // A null or empty body counts as a failure and is not logged.
        if (StringUtils.isEmpty(resp)) {
            return false;
        }
        try {
            RsLog.i(TAG, "response = " + resp);
            int code = new JSONObject(resp).optInt("code", -1);
            if (1500 == code) {
                return true;
            }
            RsLog.d(TAG, "response failed as code = " + code);
        } catch (JSONException e) {
            RsLog.e(TAG, "parseReportResponse error.\n", e);
        }
        return false;
    }

    private static int[] toIntArray(JSONArray array) throws JSONException {
        int[] values = new int[array.length()];
        // The array is sized first and filled by index, which keeps the server's order and any
        // duplicates.
        for (int i = 0; i < values.length; i++) {
            values[i] = array.getInt(i);
        }
        return values;
    }
}
