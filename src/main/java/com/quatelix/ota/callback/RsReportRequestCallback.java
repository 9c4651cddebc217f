package com.quatelix.ota.callback;

/**
 * 定义上报请求的回调
 */
public abstract class RsReportRequestCallback {

    /**
     * Called when the report request starts. Does nothing unless overridden.
     */
    public void onReporting() {
    }

    /**
     * Called when the server accepted the report.
     */
    public abstract void onSuccess();

    /**
     * Called if the report fails.
     *
     * @param failureCode error code
     */
    public abstract void onFailure(int failureCode);
}
