/*
 * Collects device identifiers: a telephony ID tagged IMEI or MEID with a MAC address as fallback,
 * the first six subscriber-ID digits, and the serial number. A lazily created singleton keeps the
 * application context and the telephony and Wi-Fi services in static fields, so getInstance must
 * run before any method uses them.
 */
package com.quatelix.ota.ui.custom.base;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.quatelix.ota.ui.main.RsApplication;
import com.quatelix.ota.ui.utils.PermissionUtils;
import com.quatelix.ota.util.RsLog;

import java.net.NetworkInterface;

/**
 * @Descriptoin 获取设备信息
 */
public final class RsDeviceInfo {
    private static RsDeviceInfo INSTANCE = null;
    private static TelephonyManager mTelephonyManager = null;
    private static WifiManager mWifiManager = null;
    private static Context mContext = null;
    private static final String TAG = "RsDeviceInfo";

    /**
     * Each call fills whichever cached static is still null, so each service is looked up once and
     * later calls reuse it.
     */
    public static RsDeviceInfo getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new RsDeviceInfo();
        }

        if (mContext == null) {
            mContext = RsApplication.getAppContext();
        }

        if (mTelephonyManager == null) {
            mTelephonyManager = (TelephonyManager) RsApplication.getAppContext()
                    .getSystemService(Context.TELEPHONY_SERVICE);
        }

        if (mWifiManager == null) {
            mWifiManager = (WifiManager) RsApplication.getAppContext().getSystemService(Context.WIFI_SERVICE);
        }

        return INSTANCE;
    }

    /**
     * 获取设备ID（优先获取IMEI/MEID类型，若IMEI和MEID都不存在，取MAC地址类型）
     */
    public String getDeviceId() {
        String deviceId = "";
        try {
            PermissionUtils.doPermission();
            // Any exception from here on, including a refused permission, is logged and turns the
            // result into an empty string.
            deviceId = mTelephonyManager.getDeviceId();
            if (TextUtils.isEmpty(deviceId)) {
                deviceId = getLocalMacAddress();
            } else {
                // A 14-character ID is tagged MEID and any other length IMEI, so a 15-digit ID
                // becomes "IMEI:" followed by its digits.
                deviceId = 14 == deviceId.length() ? "MEID:" + deviceId : "IMEI:" + deviceId;
            }
            RsLog.d(TAG, "device id: " + deviceId);
        } catch (Exception e) {
            RsLog.e(TAG, e.getMessage());
            return "";
        }
        return deviceId;
    }

    /**
     * 获取MAC地址
     */
    public String getLocalMacAddress() {
        String macAddress;
        WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
        macAddress = wifiInfo.getMacAddress();
        // A colon-separated MAC is 17 characters, so shorter text is discarded, and a discarded
        // address is appended below as the text "null".
        if (null == macAddress || macAddress.length() < 15) {
            macAddress = null;
        }
        // Only this fixed reported value leads to reading the hardware address, trying eth1 before
        // wlan0; if neither exists or the read fails, the fixed value is kept.
        if (macAddress != null && "02:00:00:00:00:00".equals(macAddress)) {
            StringBuffer buf = new StringBuffer();
            NetworkInterface networkInterface = null;
            try {
                networkInterface = NetworkInterface.getByName("eth1");
                if (networkInterface == null) {
                    networkInterface = NetworkInterface.getByName("wlan0");
                }
                if (networkInterface != null) {
                    byte[] addr = networkInterface.getHardwareAddress();
                    for (byte b : addr) {
                        // Each byte prints as two uppercase hex digits plus a colon, negative
                        // bytes included, so {0x0A, 0xFF} gives "0A:FF:" before the trailing colon
                        // is dropped.
                        buf.append(String.format("%02X:", b));
                    }
                    if (buf.length() > 0) {
                        buf.deleteCharAt(buf.length() - 1);
                    }
                    macAddress = buf.toString();
                }
            } catch (Exception e) {
                RsLog.e(TAG, Log.getStackTraceString(e));
            }
        }
        RsLog.d(TAG, "mac address: " + macAddress);
        return "MAC:" + macAddress;
    }

    /**
     * 获取 IMSI前6位（运营商代号）
     */
    public String getProvidersName() {
        String imsi = "";
        try {
            PermissionUtils.doPermission();
            imsi = mTelephonyManager.getSubscriberId();
            if (imsi == null || "".equals(imsi)) {
                RsLog.d(TAG, "imsi is null!");
                return null;
            }
            // A subscriber ID shorter than six characters throws here and ends as an empty string,
            // while a null or empty one returns null.
            return imsi.substring(0, 6);
        } catch (Exception e) {
            RsLog.e(TAG, e.getMessage());
        }
        return "";
    }

    /**
     * 获取设备的序列号
     */
    public String getSN() {
        return "SN:" + Build.getSerial();
    }
}
