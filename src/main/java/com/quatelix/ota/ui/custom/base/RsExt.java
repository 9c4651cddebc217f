/*
 * Runs commands that a server attaches to an update package as "KEY:VALUE;KEY:VALUE" text, taken
 * from the FwExt field or else the Ext field after XML entity decoding. Keys reboot the device,
 * clear stored OTA state, delete logs, launch an app or show a popup; a BS key instead turns the
 * whole text into one broadcast. The package version is kept in a static field so the clear
 * command can count how often it ran for that version. Helpers also test for a key, compare two
 * packages by version and URL, and copy server policy fields onto a stored package.
 */
package com.quatelix.ota.ui.custom.base;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.text.TextUtils;

import com.quatelix.ota.main.RsFwUpdatePackage;
import com.quatelix.ota.main.RsOtaAgent;
import com.quatelix.ota.ui.db.RsFwUpdatePackageDB;
import com.quatelix.ota.ui.main.RsApplication;
import com.quatelix.ota.ui.main.RsDownloadOverTimeAlarm;
import com.quatelix.ota.ui.main.RsOtaManager;
import com.quatelix.ota.ui.main.RsUiStage;
import com.quatelix.ota.ui.main.RsUserData;
import com.quatelix.ota.ui.utils.RsFileUtil;
import com.quatelix.ota.util.RsLog;
import com.quatelix.ota.ui.widget.RsNotiManager;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * 执行其他命令：1、重启设备，2、清除OTA升级记录（存储和数据库）
 * 3、唤起用户指定应用,4、显示用户自定义界面
 */
// 格式：KEY:VALUE;KEY:VALUE，例如 REBOOT:true;DD:30;PA:<包名>;BS:<action>;EX:<key>,<value>,<type>
public class RsExt {
    private static String TAG = "RsExt";
    public static RsExt INSTANCE = null;
    private static final String REBOOT = "REBOOT";
    private static final String DEL_DATA = "DD";
    private static final String DEL_LOG = "DL";
    private static final String PULL_UP_APP = "PA";
    private static final String BROADCAST_SEND = "BS";
    private static final String BROADCAST_EX = "EX";
    private static final String POP_UP_WINDOW = "PW";
    /**
     * Set by execExtFromServer before any command runs and read only by cleanOtaEntity, so a clear
     * always compares against the package currently being processed.
     */
    private static String  newVersionCode;

    public static RsExt getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new RsExt();
        }
        return INSTANCE;
    }

    private static void setNewExtVersion(String versionCode) {
        newVersionCode = versionCode;
    }

    private String getNewExtVersion() {
        return newVersionCode;
    }

    public void execExtFromServer(RsFwUpdatePackage info) {
        String value = getExtString(info);
        RsLog.i(TAG, "execExtFromServer : " + value);
        if (TextUtils.isEmpty(value)) {
            return;
        }
        setNewExtVersion(info.getVersion());
        Map<Object, Object> map = transStringToMap(value);
        if (map.isEmpty() || null == map) {
            RsLog.d(TAG, "Map is null, error ext value");
            return;
        }
        try {
            // Keys run in text order until BS appears; then the full text goes to the broadcast
            // and later keys are dropped, so "DL:1;BS:act;REBOOT:true" deletes logs, broadcasts
            // act and never reboots.
            for (Object obj : map.keySet()) {
                String key = obj.toString().trim();
                // A key without a colon maps to null, so toString throws here and the catch ends
                // the loop, skipping every later key.
                String val = map.get(obj).toString().trim();
                RsLog.d(TAG, "KEY:" + key + " Value:" + val);
                if (key.equals(BROADCAST_SEND)) {
                    sendBraoadcast(value);
                    return;
                }
                processExtCommand(key, val);
            }
        } catch (Exception e) {
            RsLog.d(TAG, "Catch a exception : " + e.toString());
        }
    }

    private void processExtCommand(String key, String value) {
        switch (key) {
            case REBOOT:
                reboot(value);
                break;
            case DEL_DATA:
                // An unparsable or missing number leaves 0, which allows at most one clear per
                // package version.
                int setTime = 0;
                try {
                    setTime = Integer.parseInt(value);
                } catch (Exception e) {
                    RsLog.e(TAG, e.toString());
                }
                cleanOtaEntity(setTime);
                break;
            case DEL_LOG:
                String SDFilePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).toString() + File.separator + "fotalogs/";
                RsFileUtil.deleteDir(SDFilePath);
                break;
            case PULL_UP_APP:
                pullUpAppStart(value);
                break;
            case POP_UP_WINDOW:
                popWindows(value);
                break;
        }
    }

    private void cleanOtaEntity(int setTime) {
        String lastVersion = RsUserData.getInstance().getExtLastVersion();
        String version = getNewExtVersion();
        // For the same version the stored count rises until it reaches the DD value, so DD:3
        // clears on three deliveries of one version (counts 1, 2, 3) and returns early on the
        // fourth; a new or first version resets the count to 1.
        if (!TextUtils.isEmpty(lastVersion)
                && !TextUtils.isEmpty(version)
                && lastVersion.equals(version)) {
            int time = RsUserData.getInstance().getExtClearTime();
            RsLog.d(TAG, "last clear time : " + time + " set time : " + setTime);
            if (time == 0 || time < setTime) {
                RsUserData.getInstance().setExtClearTime(RsUserData.getInstance().getExtClearTime() + 1);
            } else {
                return;
            }

        } else if (!TextUtils.isEmpty(lastVersion)
                && !TextUtils.isEmpty(version)
                && !lastVersion.equals(version)) {
            RsLog.d(TAG, "setExtClearTime 1.");
            RsUserData.getInstance().setExtClearTime(1);
        } else if (TextUtils.isEmpty(lastVersion) && !TextUtils.isEmpty(version)) {
            RsLog.d(TAG, "setExtClearTime 1..");
            RsUserData.getInstance().setExtClearTime(1);
        }
        // An empty package version skips the counting and always resets the count to 0, so every
        // such delivery clears.
        if (TextUtils.isEmpty(version)) {
            RsUserData.getInstance().setExtClearTime(0);
        }
        RsUserData.getInstance().setExtLastVersion(version);
        // From here the clearing is unconditional: any running download is cancelled, the package
        // file and database rows are removed, alarms and the popup counter are reset, and the UI
        // returns to idle.
        if (RsOtaAgent.getInstance().isDownloading()) {
            RsOtaAgent.getInstance().cancelDownload(RsApplication.getAppContext());
        }
        RsOtaManager.getInstance().deleteUpdatePkg();
        RsFwUpdatePackageDB.getInstance().clear();
        RsDownloadOverTimeAlarm.getInstance().cancelAlarm();
        RsNotiManager.getInstance().cancelAlarm();
        RsUserData.getInstance().setCountPopRemind(0);
        RsUiStage.getInstance().setUIStage(RsUiStage.RS_UI_STAGE_IDLE);
    }

    /*唤起package应用*/
    private void pullUpAppStart(String value) {
        if (TextUtils.isEmpty(value)) {
            return;
        }
        RsLog.d(TAG, "into pullUpAppStart : " + value);
        PackageManager packageManager = RsApplication.getAppContext().getPackageManager();
        Intent intent = packageManager.getLaunchIntentForPackage(value);
        // A package that is not installed or has no launchable activity yields no intent and
        // nothing is started.
        if (null == intent) {
            return;
        }
        RsApplication.getAppContext().startActivity(intent);
    }

    /*发送广播*/
    private void sendBraoadcast(String value) {
        if (TextUtils.isEmpty(value)) {
            return;
        }
        RsLog.d(TAG, "broadcast : " + value);
        // Reparses the full command text; because values are split on ':', an action such as "a:b"
        // is cut to "a".
        Map<Object, Object> map = transStringToMap(value);
        if (map.isEmpty() || null == map) {
            RsLog.d(TAG, "broad cast Map is null, error ext value");
            return;
        }
        Intent intent = new Intent();
        try {
            for (Object obj : map.keySet()) {
                String key = obj.toString().trim();
                String val = map.get(obj).toString().trim();
                RsLog.d(TAG, "BS_KEY:" + key + " BS_Value:" + val);
                if (BROADCAST_SEND.equals(key)) {
                    intent.setAction(val);
                } else if (BROADCAST_EX.equals(key)) {
                    // EX expects "key,value,type" with the type matched by substring in the order
                    // long, int, boolean, string, double, float; "EX:count,5,int" adds the Integer
                    // 5 under "count". Map keys are unique, so of several EX entries only the last
                    // value survives.
                    String[] exStr = val.split(",");
                    if (exStr != null && exStr.length > 2) {
                        if (exStr[2].contains("long")) {
                            intent.putExtra(exStr[0], Long.valueOf(exStr[1]));
                        } else if (exStr[2].contains("int")) {
                            intent.putExtra(exStr[0], Integer.valueOf(exStr[1]));
                        } else if (exStr[2].contains("boolean")) {
                            intent.putExtra(exStr[0], Boolean.valueOf(exStr[1]));
                        } else if (exStr[2].contains("string")) {
                            intent.putExtra(exStr[0], exStr[1]);
                        } else if (exStr[2].contains("double")) {
                            intent.putExtra(exStr[0], Double.valueOf(exStr[1]));
                        } else if (exStr[2].contains("float")) {
                            intent.putExtra(exStr[0], Float.valueOf(exStr[1]));
                        }
                    }
                }
            }
            // A value that fails to parse for its type throws before this line, so no broadcast is
            // sent at all.
            RsApplication.getAppContext().sendBroadcast(intent);
        } catch (Exception e) {
            RsLog.d(TAG, "Catch a exception : " + e.toString());
        }
    }

    /*弹窗*/
    private void popWindows(String msg) {
        RsNotiManager.getInstance().popWindow(msg);
    }

    /*重启设备*/
    private void reboot(String value) {
        RsLog.i(TAG, "value:" + value + ",uistage:" + RsUiStage.getInstance().getUIStage());
        // Reboots only after an install has ended, through either install path, and only when the
        // value is exactly "true".
        if (RsUiStage.RS_UI_STAGE_LOCALINSTALLEND == RsUiStage.getInstance().getUIStage()
                || RsUiStage.RS_UI_STAGE_INSTALLEND == RsUiStage.getInstance().getUIStage()) {
            if (value.equals("true")) {
                Intent repowerIntent = new Intent(Intent.ACTION_REBOOT);
                repowerIntent.putExtra("nowait", 1);
                repowerIntent.putExtra("interval", 1);
                repowerIntent.putExtra("window", 0);
                RsApplication.getAppContext().sendBroadcast(repowerIntent);
            }
        }
    }

    private Map<Object, Object> transStringToMap(String result) {
        Map<Object, Object> map = new LinkedHashMap<>();
        StringTokenizer items;
        // Empty entries between semicolons are skipped by the tokenizer; "REBOOT:true;DD:30"
        // yields REBOOT→true and DD→30 in text order, and a later duplicate key overwrites the
        // earlier value.
        for (StringTokenizer entrys = new StringTokenizer(result, ";"); entrys.hasMoreTokens();
             map.put(items.nextToken(), items.hasMoreTokens() ? items.nextToken() : null)) {
            items = new StringTokenizer(entrys.nextToken(), ":");
        }
        return map;
    }

    private String getExtString(RsFwUpdatePackage info) {
        String value = null;
        if (null == info) {
            return value;
        }
        // FwExt takes precedence, and Ext is read only when FwExt is empty; the result is null
        // when both are empty or the package is null.
        String fwInfo = info.getFwExt();
        if (!TextUtils.isEmpty(fwInfo)) {
            RsLog.i(TAG, "FwExt info : " + fwInfo);
            return xmlDecode(fwInfo);
        }
        String extInfo = info.getExt();
        if (!TextUtils.isEmpty(extInfo)) {
            RsLog.i(TAG, "Ext info : " + extInfo);
            return xmlDecode(extInfo);
        }
        return value;
    }

    private String xmlDecode(String value) {
        // &amp; is replaced last so an escaped entity stays literal: "&amp;lt;" becomes "&lt;"
        // rather than "<".
        return value.replaceAll("&apos;", "'")
                .replaceAll("&quot;", "\"")
                .replaceAll("&gt;", ">")
                .replaceAll("&lt;", "<")
                .replaceAll("&amp;", "&");
    }

    public boolean isKeyInEntity(RsFwUpdatePackage info, String key) {
        if (TextUtils.isEmpty(key)) {
            return false;
        }
        String value = getExtString(info);
        if (TextUtils.isEmpty(value)) {
            return false;
        }
        Map<Object, Object> map = transStringToMap(value);
        if (map.isEmpty() || null == map) {
            return false;
        }
        // Keys are stored untrimmed, so "DD" is not found in text written as "REBOOT:true; DD:3".
        if (map.containsKey(key)) {
            return true;
        }
        return false;
    }

    public boolean isVersionAndUrlSame(RsFwUpdatePackage oldBwvInfo, RsFwUpdatePackage newBwvInfo) {
        if (null == oldBwvInfo || null == newBwvInfo) {
            return false;
        }
        if (null != oldBwvInfo) {
            String oldVersion = oldBwvInfo.getVersion();
            String newVersion = newBwvInfo.getVersion();
            if (TextUtils.isEmpty(oldVersion) || TextUtils.isEmpty(newVersion) || !oldVersion.equals(newVersion)) {
                RsLog.d(TAG, String.format("Diff Version : %s && %s", oldVersion, newVersion));
                return false;
            }
            // Only the part before the first '?' is compared, so "/pkg.zip?t=1" and "/pkg.zip?t=2"
            // count as the same URL.
            String oldUrl = oldBwvInfo.getDownloadURL().split("\\?")[0];
            String newUrl = newBwvInfo.getDownloadURL().split("\\?")[0];
            if (TextUtils.isEmpty(oldUrl) || TextUtils.isEmpty(newUrl) || !oldUrl.equals(newUrl)) {
                RsLog.d(TAG, String.format("Diff Url : %s && %s", oldUrl, newUrl));
                return false;
            }
        }
        return true;
    }

    public void updateFwInfo(RsFwUpdatePackage oldBwvInfo, RsFwUpdatePackage newBwvInfo) {
        if (null == oldBwvInfo || null == newBwvInfo) {
            return;
        }

        // Copies download, reminder, force and install-schedule settings from the new package
        // while the old object keeps its own version, URL and any other fields, then persists the
        // merged result.
        oldBwvInfo.setAutodl(newBwvInfo.getAutodl());
        oldBwvInfo.setDescription(newBwvInfo.getDescription());
        oldBwvInfo.setExt(newBwvInfo.getExt());
        oldBwvInfo.setFwExt(newBwvInfo.getFwExt());
        oldBwvInfo.setAutoCheckIntervalTime(newBwvInfo.getAutoCheckIntervalTime());
        oldBwvInfo.setForceUpdate(newBwvInfo.getForceUpdate());
        oldBwvInfo.setRemindType(newBwvInfo.getRemindType());
        oldBwvInfo.setRemindTime(newBwvInfo.getRemindTime());
        oldBwvInfo.setPDL(newBwvInfo.getPDL());
        oldBwvInfo.setServerInstall(newBwvInfo.getServerInstall());
        oldBwvInfo.setInstallCalendarDay(newBwvInfo.getInstallCalendarDay());
        oldBwvInfo.setInstallHour(newBwvInfo.getInstallHour());
        oldBwvInfo.setInstallMouth(newBwvInfo.getInstallMouth());
        oldBwvInfo.setInstallWeekDay(newBwvInfo.getInstallWeekDay());
        RsOtaManager.getInstance().updateEntity(oldBwvInfo);
    }
}
