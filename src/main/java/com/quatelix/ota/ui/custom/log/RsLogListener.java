/*
 * Implements the log-request callback by only writing one debug line per event: start, loading,
 * cancellation, and success or failure along with the integer code passed in. It holds no state
 * and does nothing beyond logging.
 */
package com.quatelix.ota.ui.custom.log;

import com.quatelix.ota.log.RsLogRequestCallback;
import com.quatelix.ota.util.RsLog;

public class RsLogListener extends RsLogRequestCallback {
    private static String TAG = "RsLogListener";

    @Override
    public void onStart() {
        RsLog.d(TAG,"onStart");
    }

    @Override
    public void onCancelled() {
        RsLog.d(TAG,"onCancelled");
    }

    @Override
    public void onLoading() {
        RsLog.d(TAG,"onLoading");
    }

    @Override
    public void onSuccess(int code) {
        RsLog.d(TAG,"onSuccess : " + code);
    }

    @Override
    public void onFailure(int code) {
        RsLog.d(TAG,"onFailure : " + code);
    }


}
