/*
 * Decides where an update package is stored and whether the device is ready for an update, using
 * the current update entity from RsOtaManager. Free-space checks read available space through
 * StatFs in megabytes and require more than the package size plus a 10 MB margin, minus what is
 * already downloaded. getAutoUPDownloadPath tries the app data directory before the sdcard path
 * and records the choice in preferences. getUPStoragePath prefers the configured other or sdcard
 * partition and falls back to the data directory. Battery and memory checks compare the current
 * level and available RAM with fixed minimums.
 */
package com.quatelix.ota.ui.custom.base;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.StatFs;
import android.text.TextUtils;

import com.quatelix.ota.main.RsFwUpdatePackage;
import com.quatelix.ota.ui.main.RsApplication;
import com.quatelix.ota.ui.main.RsConfiguration;
import com.quatelix.ota.ui.main.RsOtaManager;
import com.quatelix.ota.util.PreferencesUtils;
import com.quatelix.ota.util.RsLog;

import java.io.File;

public class RsResourceManager {
    private static final String TAG = "RsResourceManager";

    private static RsResourceManager INSTANCE = null;
    public static String Storage_Sdcard0_Path = "/mnt/sdcard";
    public static final String StorageTypeKey = "type";
    public static final String StorageType_Data = "data";
    public static final String StorageType_Sdcard0 = "sdcard0";
    public static final String StorageType_Cache = "cache";

    public static final String Storage_Sdcard0_Recovery_Path = "/data/media/0";
    // Minimum available memory in MB
    public static final int LOW_MEMORY_SPACE_VALUE = 10;
    // Extra free space in MB required beyond the package size
    public static final int LOW_SPACE_VALUE = 10;
    // Minimum battery level
    public static final int LOW_BETTERY_LEVEL = 30;

    /**
     * Read once when the class is first loaded and never refreshed afterwards.
     */
    private static Context mContext = RsApplication.getAppContext();

    public static RsResourceManager getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new RsResourceManager();
        }

        return INSTANCE;
    }


    // check batteryLevel
    public boolean checkBattery() {
        // When battery detection is off in the configuration, every level passes. Otherwise the
        // reported level must be at least 30.
        if (!RsConfiguration.getInstance().isBatteryDetect())
            return true;
        int batteryLevel = getBatteryLevel(mContext);
        return (batteryLevel >= LOW_BETTERY_LEVEL);
    }

    // get UPDownload Path
    public String getAutoUPDownloadPath() {
        try {
            String dataPath = mContext.getFilesDir().getAbsolutePath();
            // Initialize the replacement path
            if (!TextUtils.isEmpty(RsConfiguration.getInstance().getSdcardPath())) {
                // The path from the system property wins over the configured sdcard path when it
                // is set. Either one replaces the static default only when a configured sdcard
                // path exists.
                if (RsConfiguration.getInstance().getSdcard0PathWithSystemProp() != RsConfiguration.UNKOWN)
                    Storage_Sdcard0_Path = RsConfiguration.getInstance().getSdcard0PathWithSystemProp();
                else
                    Storage_Sdcard0_Path = RsConfiguration.getInstance().getSdcardPath();
            }
            /*
             * Determine the packet size with the data area, if enough partial
             * downloads are stored to the data area, otherwise stored to the
             * sdcard partition
             */
            if (checkFreeSpace(dataPath)) {
                RsLog.d(TAG, "is save to data");
                PreferencesUtils.putString(mContext, StorageTypeKey, StorageType_Data);
                return dataPath;
            } else if (checkFreeSpace(Storage_Sdcard0_Path)) {
                RsLog.d(TAG, "is save to sdcard0");
                PreferencesUtils.putString(mContext, StorageTypeKey, StorageType_Sdcard0);
                return Storage_Sdcard0_Path;
            } else {
                RsLog.e(TAG, "storage space is not enough");
                return Storage_Sdcard0_Path;
            }

        } catch (Exception e) {
            RsLog.e(TAG, e.getMessage());
            return "";
        }
    }

    public String getUPStoragePath() {
        String storePartition = RsConfiguration.getInstance().getStoragePartition();

        // Prefer the configured partition when it is available
        if ("other".equals(storePartition) && isSDcardAvailable(storePartition)) {
            RsLog.d(TAG, "get up storage path is other.");
            String path = RsConfiguration.getInstance().getOtherPath();
            if (new File(path).exists())
                return path;
        }

        if ("sdcard".equals(storePartition) && isSDcardAvailable(storePartition)) {
            RsLog.d(TAG, "get up storage path is sdcard.");
            String path = RsConfiguration.getInstance().getSdcardPath();
            if (new File(path).exists())
                return path;
        }

        String dataPath = mContext.getFilesDir().getAbsolutePath();
        File file = new File(dataPath);
        if (!file.exists()) {
            if (!file.mkdirs()) {
                RsLog.w(TAG, "mkdir files failed");
                // If the files directory cannot be created, its parent directory is returned
                // instead.
                dataPath = mContext.getFilesDir().getParent();
            }
        }
        return dataPath;
    }


    /**
     * Space is measured on the partition chosen by getUPStoragePath, and all values are whole
     * megabytes. With a 500 MB package of which 200 MB are already downloaded, more than 500 + 10
     * - 200 = 310 MB must be free.
     */
    public boolean checkFreeSpace() {
        // download
        long packageSize = 0;
        // the downloaded part of
        long hasDownLoadSize = 0;
        long freeSpace = getFreeSpace();

        RsFwUpdatePackage entity = RsOtaManager.getInstance().getUpdateEntity();
        if (entity != null) {
            packageSize = entity.getSize() / 1024L / 1024L;
            hasDownLoadSize = getFileLength(entity.getFileSavePath());
        }
        if ((freeSpace) > (packageSize + LOW_SPACE_VALUE - hasDownLoadSize)) {
            return true;
        }
        return false;
    }

    /**
     * Applies the same test as checkFreeSpace() to the given path, which lets
     * getAutoUPDownloadPath test the data and sdcard locations before choosing either.
     */
    public boolean checkFreeSpace(String path) {
        // download
        long packageSize = 0;
        // the downloaded part of
        long hasDownLoadSize = 0;
        long freeSpace = getFreeSpace(path);

        RsFwUpdatePackage entity = RsOtaManager.getInstance().getUpdateEntity();
        if (entity != null) {
            packageSize = entity.getSize() / 1024L / 1024L;
            hasDownLoadSize = getFileLength(entity.getFileSavePath());
        }
        if ((freeSpace) > (packageSize + LOW_SPACE_VALUE - hasDownLoadSize))
            return true;
        return false;
    }

    private long getFreeSpace() {
        String path = getUPStoragePath();
        if (path == null) {
            RsLog.d(TAG, "get up storage path is null");
            return 0;
        }
        StatFs info = new StatFs(path);
        long size = info.getBlockSize();
        // Converts to megabytes as (block size / 1024) × (available blocks / 1024). With 4096-byte
        // blocks and 2,560,000 available blocks this gives 4 × 2500 = 10000 MB.
        long total = (info.getAvailableBlocks()) / 1024;
        return (size / 1024) * total;
    }

    private long getFreeSpace(String path) {
        if (path == null) {
            RsLog.d(TAG, "get up storage path is null");
            return 0;
        }
        StatFs info = new StatFs(path);
        long size = info.getBlockSize();
        long total = (info.getAvailableBlocks()) / 1024;
        long rst = (size / 1024) * total;
        RsLog.d(TAG, path + " is free " + rst + "MB");
        return rst;
    }


    /**
     * Returns the size of a partly downloaded file in whole megabytes, or 0 when there is no path
     * or no file yet.
     */
    private long getFileLength(String filePath) {
        if (filePath == null || filePath.length() == 0)
            return 0;

        File file = new File(filePath);
        if (!file.exists())
            return 0;
        return file.length() / 1024 / 1024;
    }

    private int getBatteryLevel(Context context) {
        // Registering a null receiver for the sticky battery broadcast just returns its last value
        // without staying registered. A missing level extra gives -1, which fails the battery
        // check.
        Intent batteryInfoIntent = context.registerReceiver(null,
                new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        int level = batteryInfoIntent.getIntExtra(BatteryManager.EXTRA_LEVEL,
                -1);

        RsLog.d(TAG, "battery info level: " + level);
        return level;
    }

    public boolean checkFreeMemorySize() {
        ActivityManager activityManager = (ActivityManager) mContext
                .getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(mi);
        // Available RAM, truncated to whole megabytes, must exceed 10 MB.
        return (mi.availMem / 1024 / 1024) > LOW_MEMORY_SPACE_VALUE;
    }

    /**
     * Checks whether the storage for the given type reports a non-zero size.
     *
     * @param storeType "sdcard" for the sdcard path, anything else for the other path
     * @return true if the storage has a non-zero total size
     */
    public boolean isSDcardAvailable(String storeType) {
        String storePath = null;
        StatFs fs = null;
        long blockSize = 0;
        long blockCount = 0;
        if ("sdcard".equals(storeType)) {
            storePath = RsConfiguration.getInstance().getSdcardPath();
        } else {
            storePath = RsConfiguration.getInstance().getOtherPath();
        }
        try {
            fs = new StatFs(storePath);
        } catch (Exception e) {
            fs = null;
            e.printStackTrace();
        }

        if (fs != null) {
            blockSize = fs.getBlockSize();
            blockCount = fs.getBlockCount();
        }
        // A StatFs failure, such as a path that does not exist, leaves both values at 0, so the
        // storage counts as unavailable.
        long availabel = blockSize * blockCount;
        return 0 != availabel;
    }


}
