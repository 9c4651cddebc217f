/*
 * Builds the collection pipeline that runs once an upload URL or credentials are ready. It clears
 * old output, captures the system log, copies the last cached log, optionally copies extra files
 * and folders, and zips the result. The steps run one by one on the main thread through a
 * TaskQueue, one second apart. When the queue empties, it broadcasts the upload action. logType
 * decides whether the extra copy step does anything.
 */
package com.quatelix.ota.log;

import android.net.Uri;
import android.util.Log;

import com.quatelix.ota.https.RsLogSession;
import com.quatelix.ota.main.RsOtaAgent;
import com.quatelix.ota.util.FileUtil;
import com.quatelix.ota.util.RsLog;

import java.io.File;
import java.util.List;

/**
 * 日志任务管理
 */
public class RsLogTaskManager {
    private String TAG = "RsLogTaskManager";
    private static RsLogTaskManager INSTANCE = null;
    /**
     * Compared against RsLogSession.LogType ordinals. Only ALL_LOG_UPLOAD makes otherCopyTask copy
     * anything.
     */
    private int logType = 0;
    private TaskQueue taskQueue;

    public static RsLogTaskManager getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new RsLogTaskManager();
        }
        return INSTANCE;
    }

    /**
     * Removes the output of an earlier run so stale files are not zipped again. Errors are logged
     * and caught, so the queue still moves on.
     */
    Runnable clearLogTask = new Runnable() {
        public void run() {
            try {
                RsLog.d(TAG, "run clearLogTask");
                // 移除可恢复性的日志文件夹
                FileUtil.delFolder(RsLog.RECOVERY_LOG_OUT_DIR);
                // 移除其他日志文件夹
                FileUtil.delFolder(RsLog.OTHER_LOG_OUT_DIR);
                // 移除剩余系统日志
                File file = new File(RsLog.LOG_SYS_FILE);
                if (file.exists()) {
                    file.delete();
                }
            } catch (Exception mE) {
                RsLog.e(TAG, "clearLogTask Exception\n" + Log.getStackTraceString(mE));
            }

        }
    };

    /**
     * Writes the system log to LOG_SYS_FILE, which clearLogTask deletes at the start of the next
     * run.
     */
    Runnable sysLogTask = new Runnable() {
        public void run() {
            RsLog.d(TAG, "run sysLogTask");
            // 生成系统日志
            RsLog.saveSystemLogByAbd(RsLog.LOG_SYS_FILE);
        }
    };

    /**
     * Zips LOG_PATH into LOG_ZIP_FILE, the path both upload methods and the retry read.
     */
    Runnable zipLogTask = new Runnable() {
        public void run() {
            RsLog.d(TAG, "run zipLogTask");
            // 压缩日志
            RsLogCollectManager.getInstance().startZipLog(RsOtaAgent.getInstance().getSdkContext(),
                    RsLog.LOG_PATH, RsLog.LOG_ZIP_FILE);
        }
    };

    Runnable cacheCopyTask = new Runnable() {
        public void run() {
            RsLog.d(TAG, "run cacheCopyTask");
            RsLogCollectManager.getInstance().startCopyLastLog();
        }
    };

    Runnable otherCopyTask = new Runnable() {
        public void run() {
            RsLog.d(TAG, "run otherCopyTask");
            // logType is read when the task runs, not when it is queued, so a change made while
            // earlier steps run still applies.
            if (getLogType() != RsLogSession.LogType.ALL_LOG_UPLOAD.ordinal()) {
                RsLog.d(TAG, "no need other copy");
                return;
            }
            try {
                FileUtil.createFolder(RsLog.OTHER_LOG_OUT_DIR);
                // 拷贝可供希望的日志文件到指定目录中
                List<String> fileList = RsLogCollectManager.getInstance().getFileList();
                if (!fileList.isEmpty()) {
                    for (int i = 0; i < fileList.size(); i++) {
                        RsLog.d(TAG, "Copy file : " + fileList.get(i));
                        FileUtil.copyFile(fileList.get(i), RsLog.OTHER_LOG_OUT_DIR);
                    }
                }

                // 拷贝可供希望的日志文件夹到指定目录中
                List<String> dirList = RsLogCollectManager.getInstance().getDirList();
                if (!dirList.isEmpty()) {
                    for (int i = 0; i < dirList.size(); i++) {
                        // 仅处理一个路径，如：content://android/sdcard/test1
                        Uri uri = Uri.parse(dirList.get(i));
                        // 获得路径的最后一个部分
                        String name = Uri.decode(uri.getLastPathSegment());

                        // Each folder gets its own subfolder under OTHER_LOG_OUT_DIR, named after
                        // its decoded last path segment, so folders with different names do not
                        // mix.
                        FileUtil.getInstance().copyDirectoryNoLogDir(dirList.get(i), RsLog.OTHER_LOG_OUT_DIR + File.separator + name);
                    }
                }
            } catch (Exception mE) {
                RsLog.e(TAG, "otherCopyTask Exception\n" + Log.getStackTraceString(mE));
            }

        }
    };

    /**
     * A new queue is built on each call. The order matters: clearing comes first so old output is
     * gone, and zipping comes last so it includes every copy.
     */
    public void startLogCollectTask() {
        taskQueue = new TaskQueue(RsOtaAgent.getInstance().getSdkContext());
        taskQueue.addTask(clearLogTask);
        taskQueue.addTask(sysLogTask);
        taskQueue.addTask(cacheCopyTask);
        taskQueue.addTask(otherCopyTask);
        taskQueue.addTask(zipLogTask);
        taskQueue.start();
    }

    public int getLogType() {
        return logType;
    }

    public void setLogType(int logType) {
        this.logType = logType;
    }
}
