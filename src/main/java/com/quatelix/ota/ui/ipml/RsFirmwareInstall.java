/*
 * Installs a downloaded firmware package and later checks whether the update took effect.
 * Installation has two modes set by configuration: writing an --update_package line into
 * /cache/recovery/command and rebooting into recovery, or handing the file to
 * RecoverySystem.installPackage. Public entry points optionally verify the package's SHA-1 first,
 * may rewrite the path into the form recovery sees, and share writeCommand and
 * frameworkInstallFirmware. After a reboot, checkUpdateResult compares the running firmware
 * version with the stored package's version and deletes the package file.
 */
package com.quatelix.ota.ui.ipml;

import android.content.Context;
import android.os.PowerManager;
import android.os.RecoverySystem;
import android.text.TextUtils;

import com.quatelix.ota.main.RsFwUpdatePackage;
import com.quatelix.ota.ui.custom.base.RsFirmwareVerify;
import com.quatelix.ota.ui.main.RsApplication;
import com.quatelix.ota.ui.main.RsConfiguration;
import com.quatelix.ota.ui.main.RsOtaManager;
import com.quatelix.ota.ui.main.RsUiStage;
import com.quatelix.ota.ui.main.RsUserData;
import com.quatelix.ota.ui.utils.RsFileUtil;
import com.quatelix.ota.util.RsLog;
import com.quatelix.ota.ui.utils.RsPermissionUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;

public class RsFirmwareInstall {
    private static final String TAG = "RsFirmwareInstall";
    private static RsFirmwareInstall INSTANCE = null;

    /**
     * The command file lives in this directory; writeCommand creates the directory if it is
     * missing.
     */
    private final static String FUMO_PKG_PATH_IN_RECOVERY = "/cache/recovery";
    private final static String FUMO_PKG_PATH_IN_COMMAND = FUMO_PKG_PATH_IN_RECOVERY + "/command";
    public static final String ROOTDIR = "/data/ota_package/update/";

    public static RsFirmwareInstall getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new RsFirmwareInstall();
        }
        return INSTANCE;
    }

    /**
     * Returns -1 when either argument is empty or when installation does not start, and 0 when it
     * does. The package path is given as the app sees it, under rootDir.
     */
    public int localInstallUpdatePackage(String rootDir, String path) {
        int ret = -1;
        if (TextUtils.isEmpty(rootDir) || TextUtils.isEmpty(path)) {
            return ret;
        }
        if (rootDir.equals(RsConfiguration.getInstance().getSdcardInternalRootPath())) {
            // String.replace swaps every occurrence of rootDir, so with an internal root "/a" and
            // a recovery path "/b", "/a/x.zip" becomes "/b/x.zip". A rootDir matching neither
            // configured root leaves the path unchanged.
            path = path.replace(rootDir, RsConfiguration.getInstance().getSdcardRecoveryPath());
            RsLog.d(TAG, "Internal replace path: " + rootDir + " replace by : " + RsConfiguration.getInstance().getSdcardRecoveryPath());
        } else if (rootDir.equals(RsConfiguration.getInstance().getSdcardExternalRootPath())) {
            path = path.replace(rootDir, RsConfiguration.getInstance().getSdcardRecoveryExternalPath());
            RsLog.d(TAG, "External replace path: " + rootDir + " replace by : " + RsConfiguration.getInstance().getSdcardRecoveryExternalPath());
        }
        RsLog.i(TAG, "local install updatePackage path: " + path);
        if (RsConfiguration.getInstance().installModeCommand()) {
            // ret is set to 0 before the reboot request, because a successful reboot means control
            // does not come back normally.
            boolean succeed = writeCommand("--update_package=" + path);
            if (succeed) {
                ret = 0;
                RsLog.d(TAG, "recovery system install package");
                PowerManager pm = (PowerManager) RsApplication.getAppContext().getSystemService(Context.POWER_SERVICE);
                pm.reboot("recovery");
            }

        } else {
            // The framework path returns its own 0 or -1.
            ret = frameworkInstallFirmware(RsApplication.getAppContext(), path);
        }
        return ret;
    }

    /**
     * Returns -1 for an empty path, a file that does not exist, or an IOException from
     * RecoverySystem.installPackage, which reboots the device to install the package. Otherwise it
     * returns 0.
     */
    public int frameworkInstallFirmware(Context context, String path) {
        RsLog.d(TAG, "frameworkInstallFirmware(),path: " + path);
        int ret = -1;
        if (TextUtils.isEmpty(path)) {
            RsLog.d(TAG, "path is null");
            return ret;
        }
        File packageFile = new File(path);
        if (!packageFile.exists()) {
            RsLog.d(TAG, "path not exists");
            return ret;
        }
        try {
            RecoverySystem.installPackage(context, packageFile);
            ret = 0;
        } catch (IOException e) {
            RsLog.e(TAG, e.toString());
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Returns 20 when SHA-1 checking is enabled and fails, without trying to install. Otherwise it
     * returns the result of localInstallUpdatePackage.
     */
    public int localUpdateFirmware(String rootDir, String path) {
        int ret = 0;
        if (RsConfiguration.getInstance().isVerifyPackageSha1()) {
            boolean verifyResult = RsFirmwareVerify.getInstance().verifyPackageSha1(path);
            if (!verifyResult) {
                RsLog.e(TAG, "verify package sha1 failed!");
                ret = 20;
            }
        }
        if (ret == 0) {
            ret = localInstallUpdatePackage(rootDir, path);

        }
        return ret;
    }

    /**
     * Unlike localInstallUpdatePackage, this uses the path as given, without any root rewriting,
     * and returns -1 when the command file cannot be written.
     */
    private int installUpdatePackage(String path) {
        int ret = 0;
        RsLog.d(TAG, "verify result: " + ret);
        if (RsConfiguration.getInstance().installModeCommand()) {
            boolean succeed = writeCommand("--update_package=" + path);
            if (succeed) {
                RsLog.d(TAG, "recovery system install package");
                PowerManager pm = (PowerManager) RsApplication.getAppContext().getSystemService(Context.POWER_SERVICE);
                pm.reboot("recovery");
            } else {
                ret = -1;
            }
        } else {
            ret = frameworkInstallFirmware(RsApplication.getAppContext(), path);
        }
        return ret;
    }

    /**
     * Resets the reminder counter, then works out the package path from the configured storage
     * partition. With "data", the caller's path is used unchanged. With "sdcard" or any other
     * value, a configured recovery path plus a stored update package replaces it, for example
     * recovery path "/sd" and key "abc" give "/sd/abc.zip". If either is missing, the caller's
     * path is kept. No SHA-1 check is made here.
     */
    public int forceUpdate(String path) {
        RsUserData.getInstance().setCountPopRemind(0);

        String partition = RsConfiguration.getInstance().getStoragePartition();

        if (!"data".equals(partition)) {
            if ("sdcard".equals(partition)) {
                if (!TextUtils.isEmpty(RsConfiguration.getInstance().getSdcardRecoveryPath())) {
                    RsFwUpdatePackage fupData = RsOtaManager.getInstance().getUpdateEntity();
                    if (fupData != null) {
                        StringBuffer packagePath = new StringBuffer();
                        packagePath.append(RsConfiguration.getInstance().getSdcardRecoveryPath());
                        // Adds a separator only when the configured directory does not already end
                        // with one, so a doubled slash is avoided.
                        if (!packagePath.toString().endsWith("/")) {
                            packagePath.append("/");
                        }
                        packagePath.append(fupData.getKey()).append(".zip");
                        path = packagePath.toString();
                    }
                }
            } else {
                // Any partition name other than data and sdcard uses the separately configured
                // other recovery path, with the same key.zip naming.
                if (!TextUtils.isEmpty(RsConfiguration.getInstance().getOtherRecoveryPath())) {
                    RsFwUpdatePackage fupData = RsOtaManager.getInstance().getUpdateEntity();
                    if (fupData != null) {
                        StringBuffer packagePath = new StringBuffer();
                        packagePath.append(RsConfiguration.getInstance().getOtherRecoveryPath());
                        if (!packagePath.toString().endsWith("/")) {
                            packagePath.append("/");
                        }
                        packagePath.append(fupData.getKey()).append(".zip");
                        path = packagePath.toString();
                    }
                }
            }

        }

        RsPermissionUtil.chmod(666, FUMO_PKG_PATH_IN_COMMAND);
        int ret = 0;
        // The UI stage moves to install before the install attempt and is not reset if the attempt
        // fails.
        RsUiStage.getInstance().setUIStage(RsUiStage.RS_UI_STAGE_INSTALL);
        if (RsConfiguration.getInstance().installModeCommand()) {
            boolean succeed = writeCommand("--update_package=" + path);
            if (succeed) {
                RsLog.d(TAG, "recovery system install package");
                PowerManager pm = (PowerManager) RsApplication.getAppContext().getSystemService(Context.POWER_SERVICE);
                pm.reboot("recovery");
            } else {
                ret = -1;
            }
        } else {
            ret = frameworkInstallFirmware(RsApplication.getAppContext(), path);
        }

        return ret;
    }

    /**
     * Returns 0 when the running firmware matches the stored package's version, and -1 when there
     * is no stored package, either version is empty, or nothing matches. Whenever a stored package
     * exists, its downloaded file is deleted whatever the result.
     */
    public int checkUpdateResult() {
        RsFwUpdatePackage entity = RsOtaManager.getInstance().getUpdateEntity();
        if (entity == null) {
            RsLog.d(TAG, "checkUpdateResult, but entity is null");
            return -1;
        }

        String targetVersion = entity.getVersion();
        String presentVersion = RsDeviceInfoListener.getInstance().getFirmwareVersion();
        String updateFilePath = entity.getFileSavePath();
        String buildTime = RsDeviceInfoListener.getInstance().getBuildTime();
        RsLog.d(TAG, "target Version:" + targetVersion + ",present Version:" + presentVersion + ",buildtime:" + buildTime);
        int resultCode = -1;
        // Matching accepts the plain version, version_buildTime, and version-buildTime. For
        // example, present "V2" with build time "1700" matches a target of "V2", "V2_1700" or
        // "V2-1700".
        if (TextUtils.isEmpty(presentVersion) || TextUtils.isEmpty(targetVersion)) {
            RsLog.i(TAG, "check update result failed as version is null!");
        } else if (presentVersion.equals(targetVersion)
                || presentVersion.equals(targetVersion)
                || (presentVersion + "_" + buildTime).equals(targetVersion)) {
            resultCode = 0;
        } else {
            presentVersion = presentVersion + "-" + buildTime;
            RsLog.d(TAG, "else presentVersion : " + presentVersion);
            if (presentVersion.equals(targetVersion)) {
                resultCode = 0;
            }
        }
        RsFileUtil.deleteFile(updateFilePath);
        return resultCode;
    }

    /**
     * Same verify-then-install flow as localUpdateFirmware, 20 on SHA-1 failure, but it installs
     * through installUpdatePackage, so the path is not rewritten.
     */
    public int updateFirmware(String path) {
        int ret = 0;
        if (RsConfiguration.getInstance().isVerifyPackageSha1()) {
            boolean verifyResult = RsFirmwareVerify.getInstance().verifyPackageSha1(path);
            if (!verifyResult) {
                RsLog.e(TAG, "verify package sha1 failed!");
                ret = 20;
            }
        }
        if (ret == 0) {
            ret = installUpdatePackage(path);
        }
        return ret;
    }

    /**
     * Returns false for null args, for any exception while preparing or writing the file, and for
     * a failed read-back. The read-back only logs the file's content and is skipped when the file
     * is empty or missing.
     */
    private boolean writeCommand(String args) {
        if (args == null) {
            RsLog.e(TAG, "write command file failed update path = NULL");
            return false;
        }
        RsLog.d(TAG, "write command file path = " + FUMO_PKG_PATH_IN_COMMAND);
        try {
            File commandFile = new File(FUMO_PKG_PATH_IN_COMMAND);
            // An existing command file is deleted first. Otherwise only the single /cache/recovery
            // directory is created, because mkdir does not create missing parent directories.
            if (!commandFile.exists()) {
                commandFile = new File(FUMO_PKG_PATH_IN_RECOVERY);
                if (!commandFile.exists()) {
                    commandFile.mkdir();
                }
            } else {
                commandFile.delete();
            }
            // FileWriter creates or truncates the file, so the file holds only this one argument
            // line. The finally block closes the writer even when the write fails.
            FileWriter command = new FileWriter(FUMO_PKG_PATH_IN_COMMAND);
            try {
                command.write(args);
            } finally {
                command.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            RsLog.e(TAG, "write command file failed");
            return false;
        }
        // The file is read back whole into a byte array sized from its length, which is cast to
        // int.
        long size = getFileSize(FUMO_PKG_PATH_IN_COMMAND);
        if (size > 0) {
            try {
                FileInputStream inputStream = new FileInputStream(FUMO_PKG_PATH_IN_COMMAND);
                byte[] read = new byte[(int) size];
                inputStream.read(read);
                inputStream.close();
                String str = new String(read);
                RsLog.e(TAG, "from " + FUMO_PKG_PATH_IN_COMMAND + " read data：" + str);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return false;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }

        return true;
    }

    /**
     * Returns 0 both for a missing path and for a path that is not a regular file, such as a
     * directory.
     */
    private static long getFileSize(String filePath) {
        File file = new File(filePath);
        if (file.exists() && file.isFile()) {
            return file.length();
        }
        return 0;

    }

}
