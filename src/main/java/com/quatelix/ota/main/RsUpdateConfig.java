package com.quatelix.ota.main;

import android.content.Context;

import com.quatelix.ota.callback.IConfigCallback;
import com.quatelix.ota.util.PreferencesUtils;

/**此类为用来处理初始的OTA升级相关的配置类
 */
public class RsUpdateConfig {

    /**
     * Tag
     * */
    public static final String TAG = "RsUpdateConfig";

    /**
     * 外部传入的回调接口
     * */
    private IConfigCallback mConfigCallback = null;

    /**
     * 常量定义
     * */
    private static final String PREF_KEY_LAST_CHECK_CYCLE_FROM_SERVER = "server_last_check_cycle";
    /**
     * Preference keys for the stored server intervals. Renaming them loses values already saved on
     * devices.
     */
    private static final String PREF_KEY_NEXT_CHECK_CYCLE_FROM_SERVER = "server_next_check_cycle";
    /**
     * Fallback used only when no strategy callback is set.
     */
    private static int TIME_REPEAT_INTERVAL_CHECK_FROM_CLIENT = 480;//客户端自己设置的检查周期
    /**
     * Default for both server intervals when nothing is stored or no context is given. It is
     * public and static, so a change affects every instance.
     */
    public static int TIME_REPEAT_INTERVAL_CHECK_FROM_SERVER = 0;//服务器返回的检查周期，默认为0

    /**
     * 构造函数
     * */
    public RsUpdateConfig() {
    }

    /**
     * Function to set update strategy
     *
     * @param iConfig:IConfigCallback
     */
    public void setConfigStrategy(IConfigCallback iConfig){
        mConfigCallback = iConfig;
    }

    /**
     * Function to get check url
     */
    public String getQueryServerUrl(){
        // Every URL getter returns null until setConfigStrategy is called.
        if(mConfigCallback == null){
            return null;
        }

        return mConfigCallback.getOTAServerUrl();
    }

    /**
     * Function to get report url
     */
    public String getReportServerUrl(){
        if(mConfigCallback == null){
            return null;
        }

        return mConfigCallback.getOTAReportServerUrl();
    }

    /**
     * Function to get log info url
     */
    public String getLogInfoServerUrl(){
        if(mConfigCallback == null){
            return null;
        }

        return mConfigCallback.getLogInfoServerUrl();
    }

    /**
     * Function to get log upload url
     */
    public String getLogS3ServerUrl(){
        if(mConfigCallback == null){
            return null;
        }

        return mConfigCallback.getLogS3ServerUrl();
    }

    /**
     * Function to get log report url
     */
    public String getLogReportServerUrl(){
        if(mConfigCallback == null){
            return null;
        }

        return mConfigCallback.getLogReportServerUrl();
    }

    /**
     * Function to get check interval set by the client
     */
    public int getCheckIntervalFromClient(){
        // With no strategy set, the fallback is 480. Otherwise the callback value is returned as
        // is, with no range check.
        if(mConfigCallback == null){
            return TIME_REPEAT_INTERVAL_CHECK_FROM_CLIENT;
        }

        return mConfigCallback.getCheckInterval();
    }

    /**
     * Function to get last check interval from server
     */
    public int getLastCheckIntervalFromServer(Context context){
        // A null context skips storage and returns the default, 0 unless changed.
        if(context != null){
            return PreferencesUtils.getInt(context, PREF_KEY_LAST_CHECK_CYCLE_FROM_SERVER, TIME_REPEAT_INTERVAL_CHECK_FROM_SERVER);
        }else{
            return TIME_REPEAT_INTERVAL_CHECK_FROM_SERVER;
        }
    }

    /**
     * Function to save last check interval from server
     */
    public void setLastCheckIntervalFromServer(Context context, int nInterval){
        // A null context means the value is not saved, with no error.
        if(context != null){
            PreferencesUtils.putInt(context, PREF_KEY_LAST_CHECK_CYCLE_FROM_SERVER, nInterval);
        }
    }

    /**
     * Function to get next check interval from server
     */
    public int getNextCheckIntervalFromServer(Context context){
        if(context != null){
            return PreferencesUtils.getInt(context, PREF_KEY_NEXT_CHECK_CYCLE_FROM_SERVER, TIME_REPEAT_INTERVAL_CHECK_FROM_SERVER);
        }else{
            return TIME_REPEAT_INTERVAL_CHECK_FROM_SERVER;
        }
    }

    /**
     * Function to save next check interval from server
     */
    public void setNextCheckIntervalFromServer(Context context, int nInterval){
        if(context != null){
            PreferencesUtils.putInt(context, PREF_KEY_NEXT_CHECK_CYCLE_FROM_SERVER, nInterval);
        }
    }

    /**
     * Function to check if device allow auto download only in wifi
     */
    public boolean isAutoDownloadUPOnlyWifi(){
        // With no strategy set, the checks in this group (wifi-only, storage, memory, battery) all
        // return true.
        if(mConfigCallback == null){
            return true;
        }

        return mConfigCallback.isAutoDownloadUPOnlyWifi();
    }

    /**
     * Function to specify download path
     */
    public String getUPDownloadPath(){
        // Null without a strategy, so callers must handle a missing download path.
        if(mConfigCallback == null){
            return null;
        }

        return mConfigCallback.getUPDownloadPath();
    }

    /**
     * 查询UP下载路径存储空间是否可用
     */
    public boolean isUPDownloadPathStorageAvailable() {
        if (mConfigCallback == null) {
            return true;
        }
        return mConfigCallback.isUPDownloadPathStorageAvailable();
    }

    /**
     * Function to check if device have enough memory
     */
    public boolean isDevMemoryAvailable(){
        if(mConfigCallback == null){
            return true;
        }

        return mConfigCallback.isDevMemoryAvailable();
    }

    /**
     * Function to check if battery valid for download
     */
    public boolean isDevBatteryAvailable(){
        if(mConfigCallback == null){
            return true;
        }

        return mConfigCallback.isDevBatteryAvailable();
    }

}
