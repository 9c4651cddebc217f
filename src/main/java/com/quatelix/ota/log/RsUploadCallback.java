package com.quatelix.ota.log;

/**
 * 上传进度的回调方法
 */
public interface RsUploadCallback {
    /**
     * 当前进度回调
     *
     * @param mProgress 当前进度
     */
    void onProgressUpdate(long mProgress);

    /**
     * 上传失败回调
     */
    void onError();

    /**
     * 上传成功回调
     */
    void onFinish();
}
