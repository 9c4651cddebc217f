package com.quatelix.ota.callback;

/**
 * 获取Config参数回调 <br>
 */
public interface IConfigCallback {

    /**
     * 获取检测更新时间间隔
     * 
     * @return
     */
    int getCheckInterval();

    /**
     * 获取下载存储路径
     * 
     * @return
     */
    String getUPDownloadPath();

    /**
     * 获取OTA服务器地址
     * 
     * @return
     */
    String getOTAServerUrl();

    /**
     * 获取OTA服务器状态回报地址
     * 
     * @return
     */
    String getOTAReportServerUrl();

    /**
     * 获取log信息服务器地址，Minio log信息
     *
     * @return
     */
    String getLogInfoServerUrl();

    /**
     * 获取log服务器地址,含上传地址
     *
     * @return
     */
    String getLogS3ServerUrl();



    /**
     * Read by RsLogSession.syncReport as the log status report address. A null or empty value
     * makes syncReport report error 15 without sending anything.
     */
    String getLogReportServerUrl();


    /**
     * 自动下载升级包 是否是只在wifi下载
     * 
     * @return
     */
    boolean isAutoDownloadUPOnlyWifi();

    /**
     * 是否检测设备内存
     * 
     * @return
     */
    boolean isDevMemoryAvailable();

    /**
     * 是否检测设备电量
     * 
     * @return
     */
    boolean isDevBatteryAvailable();

    /**
     * 是否检测存储空间
     * 
     * @return
     */
    boolean isUPDownloadPathStorageAvailable();

}
