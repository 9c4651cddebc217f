/*
 * Routes the log broadcasts to the next stage. START checks whether collection is needed, ZIP_REQ
 * runs the collection queue, URL_REQ_NORMAL fetches the plain upload URL, and UPLOAD sends the
 * finished zip.
 */
package com.quatelix.ota.log;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.quatelix.ota.main.RsOtaAgent;
import com.quatelix.ota.util.RsLog;

public class RsLogUpLoadReceiver extends BroadcastReceiver {

    private String TAG = "RsLogUpLoadReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        RsLog.i(TAG, " get Action : " + action);
        if (RsLogManager.ACTION_RS_LOG_START.equals(action)) {
            // 检查是否需要采集日志
            RsLogCollectManager.getInstance().checkLogCollect(context);
        } else if (RsLogManager.ACTION_RS_LOG_ZIP_REQ.equals(action)) {
            // 开始采集日志
            RsLogTaskManager.getInstance().startLogCollectTask();
        } else if (RsLogManager.ACTION_RS_LOG_UPLOAD.equals(action)) {
            // 开始上传日志到服务器
            if (!RsLogConfig.getInstance().isS3UploadType()) {
                // The upload path is chosen when the broadcast arrives. Non-S3 mode uses
                // startSimpleLog and S3 mode uses startLoadLog, both with the same zip file.
                RsOtaAgent.getInstance().startSimpleLog(context, RsLog.LOG_ZIP_FILE);
            } else {
                RsOtaAgent.getInstance().startLoadLog(context, RsLog.LOG_ZIP_FILE);
            }
        } else if (RsLogManager.ACTION_RS_LOG_URL_REQ_NORMAL.equals(action)) {
            // 更新日志上传路径
            RsOtaAgent.getInstance().getLogManager().getLogUrlImmediately(context);
        }
    }


}
