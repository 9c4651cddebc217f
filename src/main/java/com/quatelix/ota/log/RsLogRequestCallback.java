/*
 * Receives the results of RsLogManager's requests: loading, a success result code, a failure code,
 * or cancellation.
 */
package com.quatelix.ota.log;

/**
 * 日志请求回调
 */
public abstract class RsLogRequestCallback {
    public abstract void onStart();

    public abstract void onLoading();

    public abstract void onSuccess(int result);

    public abstract void onFailure(int errCode);

    public abstract void onCancelled();
}
