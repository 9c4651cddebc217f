package com.quatelix.ota.callback;

/**
 * 获取 当前Device信息
 */
public interface IDeviceInfoCallback {

    /**设备id*/
    String getDeviceId();

    /** 制造商名称*/
    String getManufacturer();

    /** 设备型号*/
    String getModel();

    /** 运营商*/
    String getCarrier();

    /** 系统发布版本号*/
    String getSystemReleaseVersion();

    /** 当前固件的版本号*/
    String getFirmwareVersion();

    /** 当前构建的时间*/
    String getBuildTime();

    /** 升级区版本号*/
    String getTargetVersion();
}
