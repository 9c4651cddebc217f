package com.quatelix.ota.callback;

/**
 * 定义下载请求的回调
 */
public abstract class RsDownloadRequestCallback {

  /**
   * Called when the request starts.
   */
  public abstract void onStart();

  /**
   * Called when there is a progress update.
   *
   * @param progress
   */
  public abstract void onLoading(int progress);

  /**
   * Called if the download fails.
   *
   * @param failureCode error code
   */
  public abstract void onFailure(int failureCode);


  /**
   * Cancel, pause and resume are abstract like the rest, so every subclass must implement them
   * even if it never expects them.
   */
  public abstract void onCancelled();


  public abstract void onPause();

  public abstract void onResume();

  /**
   * Called when a download request is complete and was successfully
   * executed.
   */
  public abstract void onSuccess();



}
