package com.quatelix.ota.callback;

import com.quatelix.ota.main.RsFwUpdatePackage;

/**
 * 定义检测请求的回调
 */
public abstract class RsCheckRequestCallback {

    /**
     * Called when the request starts.
     */
    public abstract void onStart();

    /**
     * Called when the check request is being sent or is still running.
     */
    public abstract void onLoading();

    /**
     * Called with the parsed server answer; null when there is no update.
     *
     * @param rfup update package info
     */
    public abstract void onSuccess(RsFwUpdatePackage rfup);

    /**
     * Called if the check fails.
     *
     * @param failureCode error code
     */
    public abstract void onFailure(int failureCode);

    /**
     * Called when a running check was cancelled.
     */
    public abstract void onCancelled();
}
