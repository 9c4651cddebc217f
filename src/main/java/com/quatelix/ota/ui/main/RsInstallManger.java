/*
 * Drives installation of a downloaded firmware package and reports its outcome to one
 * InstallListener. startInstall refuses a second request while the UI stage is INSTALL and checks
 * the file, battery, memory and storage. It then runs one of three AsyncTasks: a simulated run in
 * test mode, an A/B run that parses the package and hands its payload to UpdateEngine, or a run
 * through RsFirmwareInstall. UpdateEngine progress and completion arrive through
 * mUpdateEngineCallback, and installResultVerify is called later to check the result, report it
 * and clear files and state. The listener must be set before startInstall, since most paths call
 * it without a null check.
 */
package com.quatelix.ota.ui.main;

import android.content.Context;
import android.os.AsyncTask;
import android.os.ServiceSpecificException;
import android.os.UpdateEngine;
import android.os.UpdateEngineCallback;
import android.text.TextUtils;
import android.util.Log;

import com.quatelix.ota.main.RsFwUpdatePackage;
import com.quatelix.ota.ui.custom.base.RsFirmwareVerify;
import com.quatelix.ota.ui.custom.base.RsResourceManager;
import com.quatelix.ota.ui.ipml.RsConfigListener;
import com.quatelix.ota.ui.ipml.RsDeviceInfoListener;
import com.quatelix.ota.ui.ipml.RsFirmwareInstall;
import com.quatelix.ota.ui.utils.RsFileUtil;
import com.quatelix.ota.util.RsLog;
import com.quatelix.ota.ui.utils.RsPermissionUtil;
import com.quatelix.ota.util.RsWakeLock;
import com.quatelix.ota.ui.utils.UpdateParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class RsInstallManger {
    private static final String TAG = "RsInstallManger";
    /**
     * Working directory whose permissions are widened before an A/B update; installResultVerify
     * deletes its update/ subfolder.
     */
    public static  final String ROOTDIR = "/data/ota_package/";

    private static RsInstallManger INSTANCE;
    /**
     * Single receiver of every install event; setting a new one replaces the previous one.
     */
    private InstallListener listener;
    /**
     * Created on the first A/B install and reused after that; it is bound before each payload is
     * applied and unbound when that payload completes or fails.
     */
    private UpdateEngine mUpdateEngine;

    public void setInstallListener(InstallListener listener) {
        this.listener = listener;
    }

    private RsInstallManger() {
    }

    public static RsInstallManger getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new RsInstallManger();
        }
        return INSTANCE;
    }

    public void startInstall(String path) {
        // In test mode the stage check and the environment checks are skipped and the install is
        // only simulated.
        if (RsDeviceInfoListener.TEST) {
            new TestUiTask().execute(path);
        } else {
            // A request that arrives while the stage is already INSTALL is logged and dropped.
            if (RsUiStage.getInstance().getUIStage() == RsUiStage.RS_UI_STAGE_INSTALL) {//install packageing
                RsLog.d(TAG, "已经处于安装状态，不响应新的安装请求");
                return;
            }
            RsUserData.getInstance().setCountPopRemind(0);
            // A non-zero code goes straight to onFailure and no task is started.
            int code = checkInstallEnvironment(path);
            if (code == 0) {
                if (RsConfiguration.getInstance().isABMode()) {
                    new ABInstallTask().execute(path);
                } else {
                    new InstallTask().execute(path);
                }
            } else {
                listener.onFailure(code);
            }
        }
    }

    /**
     * The tests run in a fixed order and the first failure decides the code: 13 for a missing
     * file, 18 for battery, 16 for memory, 17 for storage, 0 when all pass. An empty path also
     * gives 13 because a File for an empty path does not exist; a null path makes the File
     * constructor throw.
     */
    public int checkInstallEnvironment(String filePath) {
        File packageFile = new File(filePath);
        if (!packageFile.exists() || filePath.isEmpty()) {
            return 13;
        } else if (!RsResourceManager.getInstance().checkBattery()) {//check battery
            return 18;
        } else if (!RsResourceManager.getInstance().checkFreeMemorySize()) {//check memory
            return 16;
        } else if (!RsResourceManager.getInstance().checkFreeSpace()) {//check storage
            return 17;
        } else {
            return 0;
        }
    }

    /**
     * Called by UpdateEngine while the payload is applied; mirrors status and progress into
     * RsUserData and forwards them to the listener.
     */
    private UpdateEngineCallback mUpdateEngineCallback = new UpdateEngineCallback() {
        @Override
        public void onStatusUpdate(int status, float percent) {
            RsLog.d(TAG,"status "+status);
            RsLog.d(TAG, "update progress: " + percent);
            // The status is written only when it differs from the stored one.
            if (status != RsUserData.getInstance().getInstallState()) {
                RsUserData.getInstance().setInstallState(status);
            }
            // percent runs from 0 to 1 and the cast truncates, so 0.456 becomes 45; anything above
            // 1 is held at 100.
            int progress = (int)(percent * 100);
            if (progress > 100) {
                progress = 100;
            }
            // Only downloading, verifying and finalizing update progress; any other status is
            // stored above but not forwarded.
            if (status == UpdateEngine.UpdateStatusConstants.DOWNLOADING) {
                RsUserData.getInstance().setInstallProcess(progress);
                if (listener != null) {
                    listener.onProgress(progress, UpdateEngine.UpdateStatusConstants.DOWNLOADING);
                }
            } else if (status == UpdateEngine.UpdateStatusConstants.VERIFYING) {
                RsUserData.getInstance().setInstallProcess(progress);
                if (listener != null) {
                    listener.onProgress(progress, UpdateEngine.UpdateStatusConstants.VERIFYING);
                }
            } else if (status == UpdateEngine.UpdateStatusConstants.FINALIZING) {
                RsUserData.getInstance().setInstallProcess(progress);
                if (listener != null) {
                    listener.onProgress(progress, UpdateEngine.UpdateStatusConstants.FINALIZING);
                }
            }
        }

        @Override
        public void onPayloadApplicationComplete(int errorCode) {
            RsLog.d(TAG, "errorcode: " + errorCode);
            // On both outcomes the wake lock is released and the engine unbound before the
            // listener hears the result.
            RsWakeLock.releasePartialWakeLock();
            mUpdateEngine.unbind();
            if (errorCode == UpdateEngine.ErrorCodeConstants.SUCCESS) {
                RsLog.d(TAG, "UPDATE SUCCESS!");
                if (listener != null) {
                    RsLog.d(TAG, "success listener");
                    listener.onInstallSuccessNeedReboot();
                    return;
                }
            } else {
                RsLog.d(TAG,"update failed");
                if (listener != null){
                    RsLog.d(TAG,"failed listener");
                    listener.onFailure(-1);
                    // The saved package is deleted only on failure, and only when a listener is
                    // set.
                    if (RsOtaManager.getInstance().getUpdateEntity() != null && !TextUtils.isEmpty(RsOtaManager.getInstance().getUpdateEntity().getFileSavePath())) {
                        RsLog.d(TAG, "delete file");
                        RsFileUtil.deleteFile(RsOtaManager.getInstance().getUpdateEntity().getFileSavePath());
                    }
                }
            }
        }
    };

    /**
     * Non-A/B path. A zero result leaves the stage at INSTALL for installResultVerify to settle
     * later; any other code is a failure.
     */
    class InstallTask extends AsyncTask<String, Void, Integer> {
        @Override
        protected void onPreExecute() {
            // A local install keeps its LOCALINSTALL stage, which installResultVerify uses to pick
            // its branch.
            if (RsUiStage.getInstance().getUIStage() != RsUiStage.RS_UI_STAGE_LOCALINSTALL) {
                RsUiStage.getInstance().setUIStage(RsUiStage.RS_UI_STAGE_INSTALL);
            }
            listener.onStart();
        }

        @Override
        protected Integer doInBackground(String... paths) {
            // Runs on a worker thread; only the first path is used.
            return RsFirmwareInstall.getInstance().updateFirmware(paths[0]);
        }

        @Override
        protected void onPostExecute(Integer installResult) {
            if (installResult != 0) {
                RsLog.d(TAG, "Failed to perform the installation,install result code: " + installResult);
                listener.onFailure(installResult);
                // On failure the saved package is removed and the stage returns to IDLE, so
                // startInstall accepts a new request.
                RsFwUpdatePackage updatePackage = RsOtaManager.getInstance().getUpdateEntity();
                String filePath = updatePackage == null ? null : updatePackage.getFileSavePath();
                if (!TextUtils.isEmpty(filePath)) {
                    RsFileUtil.deleteFile(filePath);
                }
                RsUiStage.getInstance().setUIStage(RsUiStage.RS_UI_STAGE_IDLE);
            }
        }
    }

    /**
     * Settles an install after it has run. Local installs only delete update.zip and return to
     * IDLE, without telling the listener. Otherwise the stage must match the mode, INSTALL for
     * non-A/B and INSTALLEND for A/B, or the call does nothing.
     */
    public void installResultVerify() {
        RsLog.d(TAG, "UiStage " + RsUiStage.getInstance().getUIStage());
        if (RsUiStage.RS_UI_STAGE_LOCALINSTALL == RsUiStage.getInstance().getUIStage() || RsUiStage.RS_UI_STAGE_LOCALINSTALLEND == RsUiStage.getInstance().getUIStage()){
            RsFileUtil.deleteFile(new RsConfigListener().getUPDownloadPath() + "/update.zip");
            RsUiStage.getInstance().setUIStage(RsUiStage.RS_UI_STAGE_IDLE);
        } else {
            if(!RsConfiguration.getInstance().isABMode()){
                if (RsUiStage.getInstance().getUIStage() != RsUiStage.RS_UI_STAGE_INSTALL){
                    return;
                }
            }
            if (RsConfiguration.getInstance().isABMode()){
                if (RsUiStage.getInstance().getUIStage() != RsUiStage.RS_UI_STAGE_INSTALLEND){
                    return;
                }
            }
            int installResult = 0;
            // In debug mode the check is skipped and the install counts as successful.
            if (!RsFirmwareVerify.getInstance().isDebugMode()) {//debug mode
                installResult = RsFirmwareInstall.getInstance().checkUpdateResult();//Installation result verification
            }
            RsLog.d(TAG, "install result verify, install result: " + installResult);
            // Install info is set before the listener runs, and the report is sent after it with
            // the same result code.
            RsReportManager.getInstance().setInstallMsg();
            if (installResult == 0) {
                listener.onInstallSuccess();
            } else {
                listener.onInstallFailue();
            }
            RsReportManager.getInstance().startInstallReport(installResult);
            // This cleanup runs for success and failure alike.
            RsFileUtil.deleteDir(ROOTDIR + "update/");
            RsOtaManager.getInstance().resetStateToIDlE();
        }
    }

    /**
     * A/B path: parses the package on a worker thread and, if it is valid, applies its payload
     * through UpdateEngine.
     */
    class ABInstallTask extends AsyncTask<String, Void, UpdateParser.ParsedUpdate> {
        /**
         * A weak reference does not keep the context from being collected, so get() may return
         * null.
         */
        WeakReference<Context> contextRef = null;

        ABInstallTask() {
            contextRef = new WeakReference<>(RsApplication.getAppContext());
        }

        @Override
        protected void onPreExecute() {
            if (RsUiStage.getInstance().getUIStage() != RsUiStage.RS_UI_STAGE_LOCALINSTALL) {
                RsUiStage.getInstance().setUIStage(RsUiStage.RS_UI_STAGE_INSTALL);
            }
            // The wake lock taken here is released in each failure branch below, in
            // startUpdateSystem's error paths and in onPayloadApplicationComplete.
            RsWakeLock.acquirePartialWakelock(contextRef.get());
            listener.onStart();
        }

        @Override
        protected UpdateParser.ParsedUpdate doInBackground(String... paths) {
            // Having no path, or an IOException from parsing, yields null, which onPostExecute
            // treats as failure.
            if (paths.length > 0) {
                try {
                    return UpdateParser.parse(new File(paths[0]));
                } catch (IOException e) {
                    RsLog.e(TAG,e.toString());
                    return null;
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(UpdateParser.ParsedUpdate result) {
            // Failure cleanup: notify the listener, delete the saved package, unbind any engine,
            // release the wake lock and return to IDLE.
            if (result == null) {
                RsLog.d(TAG, "Failed to perform the installation,install result code: -1");
                listener.onFailure(-1);
                RsFwUpdatePackage updatePackage= RsOtaManager.getInstance().getUpdateEntity();
                if (updatePackage != null){
                    String filePath = updatePackage.getFileSavePath();
                    if (!TextUtils.isEmpty(filePath)) {
                        RsLog.d(TAG, "delete file");
                        RsFileUtil.deleteFile(filePath);
                    }
                }
                // the engine is only created once an update has been started
                if (mUpdateEngine != null) {
                    mUpdateEngine.unbind();
                }
                RsWakeLock.releasePartialWakeLock();
                RsUiStage.getInstance().setUIStage(RsUiStage.RS_UI_STAGE_IDLE);
                return;
            }
            // A package that parses but is not valid gets the same cleanup as a parse failure.
            if (!result.isValid()) {
                RsLog.d(TAG, "Failed to perform the installation,install result code: -1");
                listener.onFailure(-1);
                RsFwUpdatePackage updatePackage= RsOtaManager.getInstance().getUpdateEntity();
                if (updatePackage != null){
                    String filePath = updatePackage.getFileSavePath();
                    if (!TextUtils.isEmpty(filePath)) {
                        RsLog.d(TAG, "delete file");
                        RsFileUtil.deleteFile(filePath);
                    }
                }
                if (mUpdateEngine != null) {
                    mUpdateEngine.unbind();
                }
                RsWakeLock.releasePartialWakeLock();
                RsUiStage.getInstance().setUIStage(RsUiStage.RS_UI_STAGE_IDLE);
                return;
            }
            RsLog.d(TAG,result.toString());
            // On success the stage stays INSTALL, and later events come through
            // mUpdateEngineCallback.
            startUpdateSystem(result);
        }
    }

    /**
     * Runs on the main thread from onPostExecute. It opens up ROOTDIR first, then binds
     * mUpdateEngineCallback before applyPayload so status updates for this payload reach it.
     */
    public void startUpdateSystem(UpdateParser.ParsedUpdate result) {
        // Mode 775 here and the set built in changeFolderPermission both give owner and group full
        // access and others read and execute.
        RsPermissionUtil.chmodDir(775, ROOTDIR);
        RsLog.d(TAG, "Set 775 Path : " + ROOTDIR);
        try {
            RsLog.d(TAG,"start changeFolderPermission");
            changeFolderPermission(new File(ROOTDIR));
        } catch (IOException e) {
            e.printStackTrace();
            RsLog.d(TAG, e.toString());
            mUpdateEngine.unbind();
            RsWakeLock.releasePartialWakeLock();
            listener.onFailure(-1);
        }
        if (mUpdateEngine == null) {
            mUpdateEngine = new UpdateEngine();
        }
        RsLog.d(TAG, "mUpdateEngine : " + (mUpdateEngine != null));
        mUpdateEngine.bind(mUpdateEngineCallback);
        try {
            // The URL, offset, size and property lines all come from the parsed package.
            mUpdateEngine.applyPayload(result.getmUrl(),
                    result.getmOffset(), result.getmSize(), result.getmProps());
        } catch (ServiceSpecificException e) {
            mUpdateEngine.unbind();
            RsLog.e(TAG, Log.getStackTraceString(e));
            RsWakeLock.releasePartialWakeLock();
            listener.onFailure(-1);
        }
    }

    /**
     * Simulated install for test mode; it drives the same listener calls and RsUserData updates as
     * a real install without touching the system.
     */
    class TestUiTask extends AsyncTask<String, Void, UpdateParser.ParsedUpdate> {
        @Override
        protected void onPreExecute() {
            RsLog.d(TAG, "onPreExecute");
            {
                RsUiStage.getInstance().setUIStage(RsUiStage.RS_UI_STAGE_INSTALL);
                listener.onStart();
            }
        }

        @Override
        protected UpdateParser.ParsedUpdate doInBackground(String... paths) {
            // 200 steps: i 0–99 report downloading with progress i at 1 s each, 100–189 report
            // verifying with progress 0–89 at 1 s, and 190–199 report finalizing with progress
            // 90–99 at 10 s, about 290 s in all.
            for (int i = 0; i < 200; i++) {
                try {
                    if (i < 100) {
                        RsLog.d(TAG, "install statu : " + UpdateEngine.UpdateStatusConstants.DOWNLOADING + "; install process:" + i);
                        RsUserData.getInstance().setInstallProcess(i <= 100 ? i : 100);
                        RsUserData.getInstance().setInstallState(UpdateEngine.UpdateStatusConstants.DOWNLOADING);
                        listener.onProgress(i, UpdateEngine.UpdateStatusConstants.DOWNLOADING);
                        Thread.sleep(1000);
                    } else if (i >= 100 && i < 190) {
                        RsUserData.getInstance().setInstallProcess(i - 100);
                        RsUserData.getInstance().setInstallState(UpdateEngine.UpdateStatusConstants.VERIFYING);
                        if (listener != null) {
                            listener.onProgress(i - 100, UpdateEngine.UpdateStatusConstants.VERIFYING);
                        }
                        Thread.sleep(1000);
                    } else {
                        RsLog.d(TAG, "install statu : " + UpdateEngine.UpdateStatusConstants.FINALIZING + " install process" + (i - 100));
                        RsUserData.getInstance().setInstallProcess(i - 100);
                        RsUserData.getInstance().setInstallState(UpdateEngine.UpdateStatusConstants.FINALIZING);
                        listener.onProgress(i - 100, UpdateEngine.UpdateStatusConstants.FINALIZING);
                        Thread.sleep(10000);
                    }
                } catch (InterruptedException e) {
                    // An interrupt only prints the trace; the loop goes on with the next step.
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(UpdateParser.ParsedUpdate result) {
            // Always ends as a success needing reboot, then resets the stored progress and deletes
            // the saved package.
            listener.onInstallSuccessNeedReboot();
            RsUserData.getInstance().setInstallProcess(0);
            RsFwUpdatePackage updatePackage= RsOtaManager.getInstance().getUpdateEntity();
            if (updatePackage != null) {
                String filePath = updatePackage.getFileSavePath();
                if (!TextUtils.isEmpty(filePath)) {
                    RsLog.d(TAG, "delete file");
                    RsFileUtil.deleteFile(filePath);
                }
            }
        }
    }

    /**
     * Reads ROOTDIR/payload_properties.txt into one array element per line. A missing file is only
     * logged; opening it then throws, and the method returns null, as it does on any other
     * exception. An empty file gives an empty array.
     */
    public static String[] getPayloadProperties() {
        String[] properties = null;
        String pathPayloadProperties = ROOTDIR + "payload_properties.txt";
        try {
            //read payload_properties.txt in /data/ota_package
            File payloadProperties = new File(pathPayloadProperties);
            if (!payloadProperties.exists()){
                RsLog.d(TAG,"pathPayloadproperties not exists");
            }
            InputStreamReader inputReader = new InputStreamReader(new FileInputStream(payloadProperties));
            BufferedReader bufReader = new BufferedReader(inputReader);
            String line;
            ArrayList<String> addList = new ArrayList<>();

            while ((line = bufReader.readLine()) != null){
                RsLog.i(TAG,"getPayloadProperties line: " +line);
                addList.add(line);
            }
            bufReader.close();
            inputReader.close();
            properties =addList.toArray(new String[addList.size()]);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e){
            e.printStackTrace();
        }
        return properties;
    }

    //set folder permission to create file in it
    private void changeFolderPermission(File path) throws IOException {
        // Builds rwxrwxr-x. A failure is only logged, so the caller carries on with the update.
        Set<PosixFilePermission> perms = new HashSet<PosixFilePermission>();
        perms.add(PosixFilePermission.OWNER_READ);
        perms.add(PosixFilePermission.OWNER_WRITE);
        perms.add(PosixFilePermission.OWNER_EXECUTE);

        perms.add(PosixFilePermission.GROUP_READ);
        perms.add(PosixFilePermission.GROUP_WRITE);
        perms.add(PosixFilePermission.GROUP_EXECUTE);

        perms.add(PosixFilePermission.OTHERS_READ);
        perms.add(PosixFilePermission.OTHERS_EXECUTE);
        try {
            Files.setPosixFilePermissions(Paths.get(path.getAbsolutePath()), perms);
            RsLog.d(TAG, "Change folder " + path.getAbsolutePath() + " ok.");
        } catch (Exception e){
            RsLog.d(TAG, "Change folder " + path.getAbsolutePath() + " permission failed.");
        }
    }

    public interface InstallListener {
        void onStart();

        void onInstallSuccess();

        void onInstallSuccessNeedReboot();

        void onInstallFailue();

        /**
         * percent is 0 to 100, and statu is UpdateEngine's DOWNLOADING, VERIFYING or FINALIZING.
         */
        void onProgress(float percent, int statu);

        /**
         * code is -1 for engine or parse failures, 13, 16, 17 or 18 from checkInstallEnvironment,
         * or the non-zero result of RsFirmwareInstall.updateFirmware.
         */
        void onFailure(int code);
    }
}
