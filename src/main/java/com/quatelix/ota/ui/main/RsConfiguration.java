/*
 * Loads key/value settings from the config.xml asset into a map and exposes them through typed
 * getters. init must run with a non-null context first. Until then, or if parsing fails, every key
 * reads as an empty string. Booleans come from Boolean.valueOf, so a missing key or any text other
 * than "true" (case ignored) is false. Integer and long getters throw NumberFormatException on a
 * missing key. AB mode and the two sdcard paths come from device info or system properties, not
 * from the file.
 */
package com.quatelix.ota.ui.main;

import android.content.Context;
import android.text.TextUtils;

import com.quatelix.ota.ui.ipml.RsDeviceInfoListener;
import com.quatelix.ota.util.RsLog;
import com.quatelix.ota.ui.utils.RsSystemProperties;
import com.talribex.udid.XmlMapReader;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class RsConfiguration {

    /**
     * Fallback returned by the system-property path getters when the property is absent.
     */
    public static final String UNKOWN = "UNKOWN";
    private static RsConfiguration INSTANCE = null;
    private final String TAG = "RsConfiguration";
    private final String ASSETS_CONFIG_FILE = "config.xml";
    private Context mContext = null;
    /**
     * Filled only by parseAssets; stays null until a parse succeeds.
     */
    private HashMap<String, String> mMap = null;


    /**
     *  config file key str define
     */
    private static final String HAVE_LOCAL_UPDATE = "have_local_update";
    /**
     * Key strings as they appear in config.xml.
     */
    private static final String AUTO_ADAPTER_MODE = "auto_adapter_mode";
    private static final String TRANSFER_PROP = "transfer_prop";
    private static final String IS_HTTPS = "is_https";
    private static final String IS_TEST = "is_test";
    private static final String KEY_STORAGE_PATH = "up_storage_partition";
    private static final String KEY_OTHER_SET_PATH = "other_app_mount_path";
    private static final String KEY_OTHER_RECOVERY_EXTERNAL_PATH = "other_recovery_mount_path";
    private static final String KEY_SDCARD_SET_PATH = "sdcard_app_mount_path";
    private static final String KEY_SDCARD_RECOVERY_INTERNAL_PATH = "sdcard_recovery_mount_internal_path";
    private static final String KEY_SDCARD_RECOVERY_EXTERNAL_PATH = "sdcard_recovery_mount_external_path";
    private static final String KEY_SDCARD_INTERNAL_ROOT_PATH = "sdcard_internal_root_path";
    private static final String KEY_SDCARD_EXTERNAL_ROOT_PATH = "sdcard_external_root_path";
    private static final String KEY_BATTERY_DETECT = "battery_low_detect";
    private static final String KEY_APPLICATION_ORIENTATION = "screen_orientation_vertical";
    private static final String KEY_CUSTOM_VERSION_VAR = "property_firmware_version";
    private static final String KEY_CUSTOM_MODEL_VAR = "property_model";
    private static final String KEY_CUSTOM_BRAND_VAR = "property_brand";
    private static final String KEY_URL_CHECK_SERVICE = "ota_serverl_url";
    private static final String KEY_URL_REPORT_URL = "ota_report_url";
    private static final String TEST_URL_CHECK_SERVICE = "test_ota_serverl_url";
    private static final String TEST_URL_REPORT_URL = "test_ota_report_url";
    private static final String HTTPS_URL_CHECK_SERVICE = "ota_serverl_https_url";
    private static final String HTTPS_URL_REPORT_URL = "ota_report_https_url";
    private static final String HTTPS_URL_LOG_PATH_SERVICE = "log_serverl_https_url";
    private static final String HTTPS_URL_REPORT_LOG_STATE_URL = "log_report_https_url";
    private static final String HTTPS_URL_S3_LOG_STATE_URL = "log_s3_https_url";
    private static final String TEST_HTTPS_URL_CHECK_SERVICE = "test_ota_serverl_https_url";
    /**
     * Same key string as TEST_URL_REPORT_URL, so getTestHttpsReportUrl and getTestReportUrl always
     * return the same value.
     */
    private static final String TEST_HTTPS_URL_REPORT_URL = "test_ota_report_url";
    private static final String KEY_AUTO_DOWNLOAD = "auto_download";
    private static final String KEY_AUTO_CYCLE_SELECTED = "auto_check_cycle_selected";
    private static final String KEY_AUTO_CYCLE_OPTIONS = "auto_check_cycle_options";
    private static final String MEMORY_LOW_THRESHOLD = "memory_low_threshold";
    private static final String KEY_VERIFY_PKG_SHA1 = "verify_package_sha1";
    private static final String IS_AB_MODE = "is_ab_mode";
    private static final String KEY_COPY_RECOVERY_LOG = "copy_recovery_log";
    private static final String KEY_UI_PROGESS_REFRESH_INTERVAL_TIME = "ui_progress_refresh_interval_time";
    private static final String KEY_UI_PROGESS_REFRESH_INTERVAL_SIZE = "ui_progress_refresh_interval_size";
    private static final String IS_ENABLE_BRAODCAST = "is_broadcast_enable";
    private static final String INSTALL_MODE_COMMAND = "install_mode_command";
    private static final String KEY_FORCE_UPDATE = "key_force_update";


    /**
     * Created lazily on the first call and never reset, so settings loaded by init stay for the
     * life of the process.
     */
    public static RsConfiguration getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new RsConfiguration();
        }
        return INSTANCE;
    }

    public boolean init(Context context) {
        if (context == null) {
            RsLog.e(TAG, "init failed, context = null");
            return false;
        }
        mContext = context;

        // The result shows whether parsing succeeded; a null context returns false without
        // touching the stored context or map.
        return parseAssets();
    }

    public boolean isAutoAdapterMode() {
        return Boolean.valueOf(read(AUTO_ADAPTER_MODE));
    }

    public boolean isTransfer_Prop() {
        return Boolean.valueOf(read(TRANSFER_PROP));
    }

    public boolean is_Https() {
        String value = read(IS_HTTPS);

        // The empty-string default gives the same false that Boolean.valueOf("") would give, so a
        // missing key means not HTTPS.
        if (TextUtils.isEmpty(value)) {
            value = "false";
        }

        return Boolean.valueOf(value);
    }

    public boolean is_Test() {
        String value = read(IS_TEST);
        if (TextUtils.isEmpty(value)) {
            value = "false";
        }
        return Boolean.valueOf(value);
    }

    /**
     * Get sd card path with android system property
     *
     * @return str sd card path
     */
    public String getSdcard0PathWithSystemProp() {
        // The UNKOWN constant is passed as the fallback for when the property is not set.
        return RsSystemProperties.get("ro.redstone.sdcardpath",
                UNKOWN);

    }

    public String getSdcard0RecoveryPathWithSystemProp() {
        return RsSystemProperties.get("ro.redstone.recoverypath",
                UNKOWN);
    }

    /**
     * Get upgrade package save device
     *
     * @return str device
     */
    public String getStoragePartition() {
        return read(KEY_STORAGE_PATH);
    }

    public String getOtherPath() {
        return read(KEY_OTHER_SET_PATH);
    }

    public String getOtherRecoveryPath() {
        return read(KEY_OTHER_RECOVERY_EXTERNAL_PATH);
    }

    public String getSdcardPath() {
        return read(KEY_SDCARD_SET_PATH);
    }

    public String getSdcardRecoveryPath() {
        return read(KEY_SDCARD_RECOVERY_INTERNAL_PATH);
    }

    public String getSdcardRecoveryExternalPath() {
        return read(KEY_SDCARD_RECOVERY_EXTERNAL_PATH);
    }

    public String getSdcardInternalRootPath() {
        return read(KEY_SDCARD_INTERNAL_ROOT_PATH);
    }

    public String getSdcardExternalRootPath() {
        return read(KEY_SDCARD_EXTERNAL_ROOT_PATH);
    }

    /**
     * Get battery level check flag
     *
     * @return boolean enable
     */
    public boolean isBatteryDetect() {
        return Boolean.valueOf(read(KEY_BATTERY_DETECT));
    }

    /**
     * Get application orientation
     *
     * @return boolean enable
     */
    public boolean isOrientationVeritcal() {
        return Boolean.valueOf(read(KEY_APPLICATION_ORIENTATION));
    }

    /**
     * Get customer version
     *
     * @return string
     */
    public String getCustomVersion() {
        return read(KEY_CUSTOM_VERSION_VAR);
    }


    /**
     * Get customer model
     *
     * @return string
     */
    public String getCustomModel() {
        return read(KEY_CUSTOM_MODEL_VAR);
    }

    /**
     * Get customer brand
     *
     * @return string
     */
    public String getCustomBrand() {
        return read(KEY_CUSTOM_BRAND_VAR);
    }

    /**
     * Get check service url
     *
     * @return url
     */

    public String getCheckUrl() {
        return read(KEY_URL_CHECK_SERVICE);
    }

    public String getReportUrl() {
        return read(KEY_URL_REPORT_URL);
    }

    public String getTestCheckUrl() {
        return read(TEST_URL_CHECK_SERVICE);
    }

    public String getTestReportUrl() {
        return read(TEST_URL_REPORT_URL);
    }

    public String getHttpsCheckUrl() {
        return read(HTTPS_URL_CHECK_SERVICE);
    }

    public String getHttpsReportUrl() {
        return read(HTTPS_URL_REPORT_URL);
    }

    public String getHttpsLogGetUrl() {
        return read(HTTPS_URL_LOG_PATH_SERVICE);
    }

    public String getHttpsLogReportUrl() {
        return read(HTTPS_URL_REPORT_LOG_STATE_URL);
    }

    public String getHttpsLogS3Url() {
        return read(HTTPS_URL_S3_LOG_STATE_URL);
    }

    public String getTestHttpsCheckUrl() {
        return read(TEST_HTTPS_URL_CHECK_SERVICE);
    }

    public String getTestHttpsReportUrl() {
        return read(TEST_HTTPS_URL_REPORT_URL);
    }


    /**
     * Get auto download flag
     *
     * @return boolean true/false
     */
    public boolean isAutoDownload() {
        return Boolean.valueOf(read(KEY_AUTO_DOWNLOAD));
    }

    /**
     * Get current selected auto check cycle.
     *
     * @return int cycle
     */
    public int getAutoCheckCycle() {
        // A missing key reads as "" and makes this throw NumberFormatException, and so do the two
        // UI interval getters below.
        return Integer.valueOf(read(KEY_AUTO_CYCLE_SELECTED));
    }

    /**
     * Get auto check cycle time config.
     *
     * @return xml options
     */
    public List<Integer> getAutoCycleOptions() {
        // Options are "|"-separated integers. "1|7|30|" gives [1, 7, 30], and empty pieces are
        // skipped, so a missing key gives an empty list. A piece that is not a number throws
        // NumberFormatException.
        String xml_str = read(KEY_AUTO_CYCLE_OPTIONS);

        List<Integer> values = new ArrayList();

        String[] cycles = xml_str.split("\\|");
        for (int i = 0; i < cycles.length; i++) {
            if (!cycles[i].equals("")) {
                values.add(Integer.valueOf(cycles[i]));
            }
        }
        return values;
    }

    public long getMemoryLowThreshold() {
        // The config value is in megabytes and is returned in bytes: "200" gives 200 × 1024 × 1024
        // = 209715200. A missing key throws NumberFormatException.
        return (Long.valueOf(read(MEMORY_LOW_THRESHOLD))) * 1024 * 1024;
    }

    /**
     * Returns "" both before a successful parse and for absent keys, so callers cannot tell the
     * two apart.
     */
    private String read(String key) {
        if (mMap == null) {
            return "";
        }
        if (!mMap.containsKey(key)) {
            return "";
        }
        return mMap.get(key);
    }

    public boolean isCopyLogVisible() {
        return Boolean.valueOf(read(KEY_COPY_RECOVERY_LOG));
    }

    public boolean isVerifyPackageSha1() {
        return Boolean.valueOf(read(KEY_VERIFY_PKG_SHA1));
    }

    public int getUiProgressIntervalTime() {
        return Integer.valueOf(read(KEY_UI_PROGESS_REFRESH_INTERVAL_TIME));
    }

    public int getUiProgressIntervalSize() {
        return Integer.valueOf(read(KEY_UI_PROGESS_REFRESH_INTERVAL_SIZE));
    }

    private boolean parseAssets() {
        try {
            InputStream in = mContext.getResources().getAssets().open(ASSETS_CONFIG_FILE);
            // A failed open or parse leaves mMap as it was, null on the first attempt, so every
            // getter then falls back to empty values.
            mMap = XmlMapReader.readMapXml(in);
            in.close();
            return true;
        } catch (Exception e) {
            RsLog.e(TAG, e.toString());
            return false;
        }
    }


    public boolean isHaveLocalUpdate() {
        return Boolean.valueOf(read(HAVE_LOCAL_UPDATE));
    }

    public boolean isABMode() {
        // Comes from device capability and ignores the "is_ab_mode" key in the file.
        RsLog.d(TAG, "isABMode : " + RsDeviceInfoListener.isSupportAbupdate());
        return RsDeviceInfoListener.isSupportAbupdate();
    }

    public boolean isForceUpdate() {
        return Boolean.valueOf(read(KEY_FORCE_UPDATE));
    }

    public boolean installModeCommand() {
        return Boolean.valueOf(read(INSTALL_MODE_COMMAND));
    }

    /**
     * Gates every broadcast in both directions in KKSOtaRecevice and KKSOtaSend. A missing key
     * disables them all.
     */
    public boolean isEnableBroadcast() {
        return Boolean.valueOf(read(IS_ENABLE_BRAODCAST));
    }
}
