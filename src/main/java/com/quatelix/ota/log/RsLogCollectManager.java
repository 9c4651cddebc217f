/*
 * Decides whether a server-requested log collection should run and, when it does, turns the stored
 * JSON path config into shared lists of files and directories, then asks RsOtaAgent for an upload
 * URL. State lives in RsLogConfig preferences and in two static lists that getFileList and
 * getDirList expose directly; clearLogInfo resets both. It also registers the receiver for the log
 * broadcast actions, zips a directory and copies the last recovery log.
 */
package com.quatelix.ota.log;

import android.content.Context;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.util.Log;

import com.quatelix.ota.https.RsLogSession;
import com.quatelix.ota.main.RsOtaAgent;
import com.quatelix.ota.util.FileUtil;
import com.quatelix.ota.util.RsLog;
import com.quatelix.ota.util.ZipManager;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RsLogCollectManager {
    private static RsLogCollectManager INSTANCE;
    private static final String TAG = "RsLogCollectManager";
    private static ArrayList<String> fileList = new ArrayList<>();
    private static ArrayList<String> dirList = new ArrayList<>();
    private RsLogUpLoadReceiver mLogReceiver = new RsLogUpLoadReceiver();


    /**
     * Created lazily on the first call, with no locking.
     */
    public static RsLogCollectManager getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new RsLogCollectManager();
        }
        return INSTANCE;
    }

    /**
     * Proceeds only for the APP_LOG_UPLOAD or ALL_LOG_UPLOAD ordinals; after clearLogInfo the
     * stored DEFAULT_NO makes it return false. The type is handed to RsLogTaskManager and the path
     * lists are rebuilt before reqLogUrl is called.
     */
    public boolean checkLogCollect(Context context) {
        RsLog.d(TAG, "start checkLogCollect");
        int type = RsLogConfig.getInstance().getLogUpType(context);
        if (type == RsLogSession.LogType.APP_LOG_UPLOAD.ordinal() ||
                type == RsLogSession.LogType.ALL_LOG_UPLOAD.ordinal()) {
            RsLogTaskManager.getInstance().setLogType(type);
            getExeLogPath(context);
            RsOtaAgent.getInstance().reqLogUrl(context);
            return true;
        }
        RsLog.d(TAG, "checkLogCollect, but log type is error");
        return false;
    }

    /**
     * Reads a JSON object with optional "files" and "paths" arrays. With no stored config it
     * returns before clearing, leaving earlier lists in place; otherwise both lists are cleared
     * first, so malformed JSON leaves them empty, or partly filled if the error comes midway.
     */
    private void getExeLogPath(Context context) {
        String xmlPathConfig = RsLogConfig.getInstance().getLogExe(context);
        if (TextUtils.isEmpty(xmlPathConfig)) {
            return;
        }
        try {
            dirList.clear();
            fileList.clear();
            JSONObject jsonObject = new JSONObject(xmlPathConfig);
            JSONArray array = jsonObject.optJSONArray("files");
            if (array != null && array.length() > 0) {
                for (int i = 0; i < array.length(); i++) {
                    // Each entry must look like an absolute path: one or more segments each
                    // starting with "/" and holding no spaces, with an optional trailing slash.
                    // "/data/log/a.txt" and "/data/log/" pass; "data/log" and "/my logs" are
                    // rejected and only logged.
                    if (!TextUtils.isEmpty(array.getString(i)) && array.getString(i).matches("^(/[^/ ]*)+/?$")) {
                        fileList.add(array.getString(i));
                    } else {
                        RsLog.d(TAG, "getExeLogPath, this path not a true files: [" + array.getString(i) + "]");
                    }
                }
                RsLog.d(TAG, "Files List: " + fileList.toString());
            }
            array = jsonObject.optJSONArray("paths");
            if (array != null && array.length() > 0) {
                for (int i = 0; i < array.length(); i++) {
                    if (!TextUtils.isEmpty(array.getString(i)) && array.getString(i).matches("^(/[^/ ]*)+/?$")) {
                        dirList.add(array.getString(i));
                    } else {
                        RsLog.d(TAG, "getExeLogPath, this path not a true path: [" + array.getString(i) + "]");
                    }
                }
                RsLog.d(TAG, "Directories List: " + dirList.toString());
            }
        } catch (JSONException e) {
            RsLog.e(TAG, "getExeLogPath error \n" + Log.getStackTraceString(e));
        }
    }


    /**
     * Returns the live static list, not a copy, so callers see later rebuilds and clears.
     */
    public ArrayList<String> getFileList() {
        return fileList;
    }

    private void setFileList(ArrayList<String> fileList) {
        RsLogCollectManager.fileList = fileList;
    }

    public ArrayList<String> getDirList() {
        return dirList;
    }

    private void setDirList(ArrayList<String> dirList) {
        RsLogCollectManager.dirList = dirList;
    }

    /**
     * Recreates the receiver if stopBroadcastListen dropped it, then registers it for the start,
     * zip, URL-request and upload log actions.
     */
    public void startBroadcastListen(Context context) {
        if (mLogReceiver == null) {
            mLogReceiver = new RsLogUpLoadReceiver();
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(RsLogManager.ACTION_RS_LOG_START);
        filter.addAction(RsLogManager.ACTION_RS_LOG_ZIP_REQ);
        filter.addAction(RsLogManager.ACTION_RS_LOG_URL_REQ_NORMAL);
        filter.addAction(RsLogManager.ACTION_RS_LOG_UPLOAD);
        context.registerReceiver(mLogReceiver, filter);
    }

    /**
     * Nulling the field makes a second stop do nothing; unregistering the same receiver twice
     * would throw IllegalArgumentException.
     */
    public void stopBroadcastListen(Context context) {
        if (mLogReceiver != null) {
            context.unregisterReceiver(mLogReceiver);
            mLogReceiver = null;
        }
    }


    /**
     * Wipes the stored path config and URL and sets the type to DEFAULT_NO, so the next
     * checkLogCollect declines.
     */
    public void clearLogInfo(Context context) {
        RsLogConfig.getInstance().setLogExe(context, null);
        RsLogConfig.getInstance().setLogUpType(context, RsLogSession.LogType.DEFAULT_NO.ordinal());
        RsLogConfig.getInstance().setLogUrl(context, null);
        dirList.clear();
        fileList.clear();
    }


    /**
     * The listener only logs and the context is not used, so callers get no completion or error
     * signal from this method.
     */
    public void startZipLog(Context context, String srcDir, String outputZip) {
        ZipManager.zipDirectory(srcDir, outputZip, new ZipManager.ZipListener() {
            @Override
            public void onProgress(int progress) {
                RsLog.d(TAG, "startZipLog, onProgress : " + progress);
            }

            @Override
            public void onComplete() {
                RsLog.d(TAG, "startZipLog, onComplete");

            }

            @Override
            public void onError(Exception e) {
                RsLog.d(TAG, "startZipLog, onError");
            }
        });
    }

    /**
     * 就绪一份最后的异常记录
     */
    public void startCopyLastLog() {
        // An IOException from the copy is logged and not rethrown, so a copy failure does not stop
        // the caller.
        try {
            FileUtil.getInstance().copyDirectory(RsLog.RECOVERY_LOG_SOURCE_DIR, RsLog.RECOVERY_LOG_OUT_DIR);
        } catch (IOException e) {
            RsLog.e(TAG, "startCopyLastLog\n" + Log.getStackTraceString(e));
        }
    }

}
