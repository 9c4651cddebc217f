/*
 * Answers connectivity questions through ConnectivityManager: whether any network, Wi-Fi, or
 * mobile data is connected. It also keeps at most one connectivity-change receiver registered on a
 * remembered context. The checks read the current state on each call and cache nothing; only
 * listen and unListen share state, through mReceiver and mContext. The shared instance comes from
 * getInstance, while isMobileDataAvailable is static and needs none.
 */
package com.quatelix.ota.https;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.quatelix.ota.util.RsLog;

/**
 * 网络状态辅助类
 */

public class RsNetStateHelpers {

    private static final String TAG = "RsNetStateHelpers";

    /**
     * Created on the first getInstance call and reused after that.
     */
    private static RsNetStateHelpers mNetHelper;

    private InnerBroadcastReceiver mReceiver = null;
    /**
     * The context given to listen. It is kept after unListen, and the next listen replaces it.
     */
    private Context mContext = null;


    /**
     * 返回单例
     */
    public static RsNetStateHelpers getInstance() {
        if (mNetHelper == null) {
            mNetHelper = new RsNetStateHelpers();
        }
        return mNetHelper;
    }

    /**
     * Any receiver already registered is unregistered first, so at most one is registered at a
     * time. The receiver is registered on the given context, which unListen uses too.
     */
    public void listen(Context context) {

        if (mReceiver != null) {
            unListen();
        }

        mContext = context;
        mReceiver = new InnerBroadcastReceiver();
        IntentFilter mFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);

        mContext.registerReceiver(mReceiver, mFilter);
    }


    /**
     * Does nothing unless listen has run. It clears mReceiver so a second call does not unregister
     * the same receiver again, but it leaves mContext set.
     */
    public void unListen() {
        if (mReceiver != null && mContext != null){
            mContext.unregisterReceiver(mReceiver);
            mReceiver = null;
        }
    }


    /**
     * Receiver type that listen registers for connectivity-change broadcasts; a null intent or
     * context is ignored.
     */
    private class InnerBroadcastReceiver extends BroadcastReceiver {

        public InnerBroadcastReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent == null || context == null)
                return;

            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            }

        }
    }

    /**
     * 判断网络是否已经链接成功
     */
    public boolean isNetworkAvailable(Context context) {
        // Returns true when any network type is CONNECTED, not only Wi-Fi. A null context or a
        // missing service gives false.
        if (context == null) {
            return false;
        }

        ConnectivityManager conn = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        boolean connected = false;

        if (conn != null) {
            NetworkInfo[] networkInfos = conn.getAllNetworkInfo();

            if (networkInfos != null) {
                // Stops at the first entry in CONNECTED state, whatever its type, and logs it as
                // TypeName[SubtypeName].
                for (int i = 0; i < networkInfos.length; i++) {

                    if (networkInfos[i].getState() == NetworkInfo.State.CONNECTED) {
                        RsLog.d(TAG, networkInfos[i].getTypeName() + "[" + networkInfos[i].getSubtypeName() + "]" + " is connected");
                        connected = true;
                        break;
                    }
                }
            }
        }
        return connected;
    }

    /**
     * 判断wifi 是否已经链接成功
     */
    public boolean isWifiAvailable(Context context) {

        if (context == null) {
            return false;
        }

        ConnectivityManager conn = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        boolean wifiConnected = false;

        if (conn != null) {
            NetworkInfo[] networkInfos = conn.getAllNetworkInfo();

            if (networkInfos != null) {
                // Every connected entry is logged, but the loop stops only on a Wi-Fi one. With
                // mobile and Wi-Fi both connected, both may be logged and the result is true; with
                // only mobile connected, the result is false.
                for (int i = 0; i < networkInfos.length; i++) {

                    if (networkInfos[i].getState() == NetworkInfo.State.CONNECTED) {
                        RsLog.d(TAG, networkInfos[i].getTypeName() + "[" + networkInfos[i].getSubtypeName() + "]" + " is connected");

                        if (networkInfos[i].getType() == ConnectivityManager.TYPE_WIFI) {
                            wifiConnected = true;
                            break;
                        }
                    }
                }
            }
        }

        RsLog.d(TAG,"wifi available =  " + wifiConnected);

        return wifiConnected;

    }

    /**
     * Static, so it works without getInstance. It checks only TYPE_MOBILE and returns that entry's
     * isConnected; a null NetworkInfo gives false.
     */
    public static boolean isMobileDataAvailable(Context context) {
        ConnectivityManager ConnMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo info = ConnMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (info != null)
            return info.isConnected();
        else
            return false;
    }

}
