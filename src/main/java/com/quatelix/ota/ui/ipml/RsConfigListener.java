/*
 * Supplies the update engine with its runtime settings through the config callback interface:
 * auto-download preference, download path, storage, memory and battery checks, check interval, and
 * server URLs. Values come from RsUserData, RsConfiguration, RsResourceManager and read-only
 * system properties, and nothing is cached between calls. Each URL getter first reads a system
 * property and returns it when it is set. Otherwise it falls back to configuration values chosen
 * by the HTTPS and test flags.
 */
package com.quatelix.ota.ui.ipml;

import android.text.TextUtils;

import com.quatelix.ota.callback.IConfigCallback;
import com.quatelix.ota.ui.custom.base.RsResourceManager;
import com.quatelix.ota.ui.main.RsConfiguration;
import com.quatelix.ota.ui.main.RsUserData;
import com.quatelix.ota.util.RsLog;
import com.quatelix.ota.ui.utils.RsSystemProperties;

public class RsConfigListener implements IConfigCallback {

    /**
     * Passed as the default to system property reads, so a result equal to it means the property
     * is not set.
     */
    private static String UNKOWN = "unkown";
    private final String TAG = "RsConfigListener";

    public RsConfigListener() {
    }

    @Override
    public boolean isAutoDownloadUPOnlyWifi() {
        // Despite the method's name, this returns the user's stored auto-download setting as is,
        // with no check of the current network.
        boolean isAutoDownloadIn = RsUserData.getInstance().getAutoDownload();
        RsLog.d(TAG, "isAutoDownloadInWifi: " + isAutoDownloadIn);
        return isAutoDownloadIn;
    }

    @Override
    public String getUPDownloadPath() {
        // In auto adapter mode the download location comes from RsResourceManager's automatic
        // path; otherwise the fixed storage path is used.
        if (RsConfiguration.getInstance().isAutoAdapterMode()) {
            return RsResourceManager.getInstance().getAutoUPDownloadPath();
        } else {
            return RsResourceManager.getInstance().getUPStoragePath();
        }
    }

    @Override
    public boolean isUPDownloadPathStorageAvailable() {
        // This and the next two checks delegate directly to RsResourceManager, which decides the
        // thresholds.
        return RsResourceManager.getInstance().checkFreeSpace();
    }

    @Override
    public boolean isDevMemoryAvailable() {
        return RsResourceManager.getInstance().checkFreeMemorySize();
    }

    @Override
    public boolean isDevBatteryAvailable() {
        return RsResourceManager.getInstance().checkBattery();
    }

    @Override
    public int getCheckInterval() {
        // Negative values are hours, positive values are days; result is in minutes
        int autoCheckCycle = RsUserData.getInstance().getAutoCycle();
        // Worked examples: a stored value of -6 gives 6 hours, which is 360 minutes; 2 gives 48
        // hours, which is 2880 minutes; 0 goes down the day branch and gives 0.
        if (autoCheckCycle < 0) {
            RsLog.d(TAG, "autoCheckCycle: " + autoCheckCycle + "hour");
            autoCheckCycle = Math.abs(autoCheckCycle);
        } else {
            RsLog.d(TAG, "autoCheckCycle: " + autoCheckCycle + "day(s)");
            autoCheckCycle = autoCheckCycle * 24;
        }
        return autoCheckCycle * 60;
    }

    @Override
    public String getOTAServerUrl() {
        // A property that is empty or equal to the sentinel counts as unset; any other value
        // overrides the configuration completely.
        String checkUrl = RsSystemProperties.get("ro.fota.pullurl", UNKOWN);
        if (!TextUtils.isEmpty(checkUrl) && !checkUrl.equals(UNKOWN)) {
            return checkUrl;
        }
        // The two flags choose one of four configured check URLs: HTTPS or plain, each in a test
        // or production form.
        boolean is_Https = RsConfiguration.getInstance().is_Https();
        boolean is_Test = RsConfiguration.getInstance().is_Test();
        if (is_Https) {
            if (is_Test) {
                return RsConfiguration.getInstance().getTestHttpsCheckUrl();
            } else {
                return RsConfiguration.getInstance().getHttpsCheckUrl();
            }
        } else {
            if (is_Test) {
                return RsConfiguration.getInstance().getTestCheckUrl();
            } else {
                return RsConfiguration.getInstance().getCheckUrl();
            }
        }
    }

    @Override
    public String getOTAReportServerUrl() {

        // Follows the same override-then-four-way choice as getOTAServerUrl, using the report
        // property and the report URLs.
        String reportUrl = RsSystemProperties.get("ro.fota.posturl", UNKOWN);
        if (!TextUtils.isEmpty(reportUrl) && !reportUrl.equals(UNKOWN)) {
            return reportUrl;
        }

        boolean is_Https = RsConfiguration.getInstance().is_Https();
        boolean is_Test = RsConfiguration.getInstance().is_Test();
        if (is_Https) {
            if (is_Test) {
                return RsConfiguration.getInstance().getTestHttpsReportUrl();
            } else {
                return RsConfiguration.getInstance().getHttpsReportUrl();
            }
        } else {
            if (is_Test) {
                return RsConfiguration.getInstance().getTestReportUrl();
            } else {
                return RsConfiguration.getInstance().getReportUrl();
            }
        }
    }

    @Override
    public String getLogInfoServerUrl() {
        // The three log URL getters have no test variant and no plain-HTTP variant: without a
        // property override, they return a configured URL only when HTTPS is enabled.
        String reportUrl = RsSystemProperties.get("ro.fota.logpathurl", UNKOWN);
        if (!TextUtils.isEmpty(reportUrl) && !reportUrl.equals(UNKOWN)) {
            return reportUrl;
        }
        boolean is_Https = RsConfiguration.getInstance().is_Https();
        if (is_Https) {
            return RsConfiguration.getInstance().getHttpsLogGetUrl();
        }
        // An empty string, not null, is what callers get when there is no override and HTTPS is
        // off.
        return "";
    }

    @Override
    public String getLogReportServerUrl() {
        String reportUrl = RsSystemProperties.get("ro.fota.logstateurl", UNKOWN);
        if (!TextUtils.isEmpty(reportUrl) && !reportUrl.equals(UNKOWN)) {
            return reportUrl;
        }
        boolean is_Https = RsConfiguration.getInstance().is_Https();
        if (is_Https) {
            return RsConfiguration.getInstance().getHttpsLogReportUrl();
        }
        return "";
    }

    @Override
    public String getLogS3ServerUrl() {
        String reportUrl = RsSystemProperties.get("ro.fota.logs3url", UNKOWN);
        if (!TextUtils.isEmpty(reportUrl) && !reportUrl.equals(UNKOWN)) {
            return reportUrl;
        }
        boolean is_Https = RsConfiguration.getInstance().is_Https();
        if (is_Https) {
            return RsConfiguration.getInstance().getHttpsLogS3Url();
        }
        return "";
    }

}
