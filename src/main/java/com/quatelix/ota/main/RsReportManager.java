/*
 * Sends one OTA progress report at a time to the server through RsOtaSession.syncReport and passes
 * the outcome to the registered RsReportRequestCallback. The mbReporting flag blocks overlapping
 * reports; it is set before the request and cleared on success, on error, or when the call throws.
 * On success it compares the stored last and next check intervals from the server and, when they
 * differ, saves the new one and restarts the auto-check timer through the agent's check manager.
 */
package com.quatelix.ota.main;

import android.content.Context;
import android.util.Log;

import com.quatelix.ota.callback.RsBaseCallback;
import com.quatelix.ota.callback.RsReportRequestCallback;
import com.quatelix.ota.https.RsOtaSession;
import com.quatelix.ota.util.RsLog;

/**此类为用来进行OTA升级结果上报的类
 */
public class RsReportManager {

    /**
     * Tag
     * */
    private static final String TAG = "RsReportManager";

    /**
     * 回调函数
     * */
    private RsReportRequestCallback mReportCallback = null;

    /**
     * 是否正在上报
     * */
    private boolean mbReporting = false;

    /**
     * 构造函数
     * */
    public RsReportManager() {
    }

    /**
     * Function to set report-callback listener
     *
     * @param callback::RsReportRequestCallback
     */
    public void setReportRequestCallback(RsReportRequestCallback callback){
        // Until a callback is set, report() returns at once and sends nothing.
        mReportCallback = callback;
    }

    /**
     * Function to report
     *
     * @param context:CONTEXT
     * @param processCode:processCode
     * @param processMsg:processMessage
     * @param stepCode:stepCode
     */
    public void report(final Context context, String processCode, String processMsg, int stepCode){
        if(null == mReportCallback){
            return;
        }

        // A call made while an earlier report is still pending is dropped with a warning, not
        // queued.
        if(mbReporting){
            RsLog.w(TAG, "last report has not finished!");
            return;
        }


        try{
            mbReporting = true;
            RsLog.d(TAG, "reportImmediately");
            // onReporting fires before the request, so if syncReport throws, the listener still
            // gets onFailure from the catch below.
            mReportCallback.onReporting();

            RsOtaSession.syncReport(context, processCode, processMsg, stepCode, new RsBaseCallback<Integer>() {
                @Override
                public void onSuccessfully(Integer result) {
                    int nLastInterval = RsOtaAgent.getInstance().getUpdateConfig().getLastCheckIntervalFromServer(context);
                    int nNextInterval = RsOtaAgent.getInstance().getUpdateConfig().getNextCheckIntervalFromServer(context);

                    // Example: stored last 480, next 60 saves 60 and re-arms the timer so the new
                    // cycle applies; equal values leave the timer alone.
                    if(nLastInterval != nNextInterval){
                        RsOtaAgent.getInstance().getUpdateConfig().setLastCheckIntervalFromServer(context, nNextInterval);
                        //cancel auto Timer
                        RsOtaAgent.getInstance().getCheckManager().cancelAutoCheck(context);
                        //set a new timer
                        RsOtaAgent.getInstance().getCheckManager().autoCheck(context);
                    }

                    //report feedback
                    mReportCallback.onSuccess();
                    //report finished
                    mbReporting = false;
                }

                // The server's error code is not passed on; the listener always receives -1.
                @Override
                public void onError(int errorCode) {
                    //report failed
                    mReportCallback.onFailure(-1);
                    //report finished
                    mbReporting = false;
                }
            });


        }catch(Exception ex){
            //report finished
            mbReporting = false;
            RsLog.d(TAG, Log.getStackTraceString(ex));
            mReportCallback.onFailure(-1);
        }

    }
}
