package com.quatelix.ota.callback;

/**
 * 定义上传Server操作基类回调
 */
public interface RsBaseCallback<T> {


    /**成功
     * @param t   结果
     */
    void  onSuccessfully(T t);


    /**失败
     * @param errorCode  Error code
     */
    void onError(int errorCode);



}
