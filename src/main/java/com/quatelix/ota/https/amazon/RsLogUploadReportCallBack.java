package com.quatelix.ota.https.amazon;

import com.quatelix.ota.callback.RsBaseCallback;
import com.quatelix.ota.log.RsLogManager;
import com.quatelix.ota.main.RsOtaAgent;
import com.quatelix.ota.util.RsLog;

/**
 * Receives the outcome of the UPLOAD_SUC report sent after an S3 upload: success tells
 * RsLogManager the report is finished, using RsOtaAgent's SDK context, while failure is only
 * logged.
 */
public class RsLogUploadReportCallBack implements RsBaseCallback<Integer> {
    private String TAG = "RsLogUploadReportCallBack";

    @Override
    public void onSuccessfully(Integer data) {
        RsLog.d(TAG, "Upload report 1700 suc: ");
        RsLogManager.getInstance().postReportFinish(RsOtaAgent.getInstance().getSdkContext());
    }

    @Override
    public void onError(int errorCode) {
        RsLog.d(TAG, "Upload report failed: ");
    }
}
