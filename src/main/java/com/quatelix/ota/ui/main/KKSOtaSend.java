/*
 * Builds and sends the outbound OTA broadcasts that report check results, download start and end,
 * install result, reboot need, low space, current stage and download byte progress. Every method
 * first checks the configuration's broadcast switch and returns quietly when it is off. Each then
 * sends through the application context from RsApplication, so that context must already be set by
 * onCreate.
 */
package com.quatelix.ota.ui.main;

import android.content.Intent;

import com.quatelix.ota.main.RsFwUpdatePackage;
import com.quatelix.ota.util.RsLog;

public class KKSOtaSend {
    private static final String TAG = "KKSOtaSend";

    /**
     * Created eagerly. getInstance rebuilds it only if it has been set to null, since the field is
     * public and not final.
     */
    public static KKSOtaSend INSTANCE = new KKSOtaSend();

    public static KKSOtaSend getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new KKSOtaSend();
        }
        return INSTANCE;
    }

    public void sendCheckEnd(RsFwUpdatePackage info) {
        if (!RsConfiguration.getInstance().isEnableBroadcast()) {
            return;
        }

        Intent intent = new Intent();
        intent.setAction(KKSOtaRecevice.OTA_CHECKEND);
        // A null package is reported with version "_NO_" rather than left out, so receivers always
        // get a "version" extra.
        if (info != null) {
            intent.putExtra("version", info.getVersion());
        } else {
            intent.putExtra("version", "_NO_");
        }
        RsApplication.getAppContext().sendBroadcast(intent);
        RsLog.d(TAG, "send check result");

    }

    public void sendDownload(RsFwUpdatePackage info) {
        if (!RsConfiguration.getInstance().isEnableBroadcast()) {
            return;
        }

        Intent intent = new Intent();
        intent.setAction(KKSOtaRecevice.OTA_DOWNLOADEND);
        // Unlike sendCheckEnd, info must not be null here, as getVersion is called on it directly.
        intent.putExtra("version", info.getVersion());
        RsApplication.getAppContext().sendBroadcast(intent);
        RsLog.d(TAG, "send Download end");

    }

    public void sendstartDownload(RsFwUpdatePackage info) {
        if (!RsConfiguration.getInstance().isEnableBroadcast()) {
            return;
        }

        Intent intent = new Intent();
        intent.setAction(KKSOtaRecevice.OTA_STARTDOWNLOAD);
        intent.putExtra("version", info.getVersion());
        RsApplication.getAppContext().sendBroadcast(intent);
        RsLog.d(TAG, "send Download end");

    }

    public void sendforceUpdateDownload(RsFwUpdatePackage info) {
        if (!RsConfiguration.getInstance().isEnableBroadcast()) {
            return;
        }

        Intent intent = new Intent();
        // Sends the same start-download action and extras as sendstartDownload.
        intent.setAction(KKSOtaRecevice.OTA_STARTDOWNLOAD);
        intent.putExtra("version", info.getVersion());
        RsApplication.getAppContext().sendBroadcast(intent);
        RsLog.d(TAG, "send Download end");

    }


    public void sendInstallStatus(int status) {
        if (!RsConfiguration.getInstance().isEnableBroadcast()) {
            return;
        }

        Intent intent = new Intent();
        intent.setAction(KKSOtaRecevice.OTA_INSTALLSTATUS);
        // Only status 0 is reported as "SUCCESS"; every other value, negative ones included, is
        // reported as "FAIL".
        if (status == 0) {
            intent.putExtra("Install", "SUCCESS");
        } else {
            intent.putExtra("Install", "FAIL");
        }
        RsApplication.getAppContext().sendBroadcast(intent);
        RsLog.d(TAG, "send Install result");

    }

    public void sendNeedReboot() {
        if (!RsConfiguration.getInstance().isEnableBroadcast()) {
            return;
        }

        Intent intent = new Intent();
        intent.setAction(KKSOtaRecevice.OTA_NEEDREBOOT);
        RsApplication.getAppContext().sendBroadcast(intent);
        RsLog.d(TAG, "send ota needreboot");

    }

    public void sendLowSpace() {
        if (!RsConfiguration.getInstance().isEnableBroadcast()) {
            return;
        }

        Intent intent = new Intent();
        intent.setAction(KKSOtaRecevice.OTA_LOWSPACE);
        RsApplication.getAppContext().sendBroadcast(intent);
        RsLog.d(TAG, "send low space");

    }

    public void sendCurrentStatus(int stage) {
        if (!RsConfiguration.getInstance().isEnableBroadcast()) {
            return;
        }

        Intent intent = new Intent();
        intent.setAction(KKSOtaRecevice.OTA_CURRENT_STATUS);
        // The stage is sent as its raw int value from RsUiStage, the same value onReceive compares
        // against.
        intent.putExtra("status", stage);
        RsApplication.getAppContext().sendBroadcast(intent);
        RsLog.d(TAG, "send ota status");

    }

    public void sendDownloadProgress(long now, long total) {
        if (!RsConfiguration.getInstance().isEnableBroadcast()) {
            return;
        }

        // Inconsistent counts are dropped rather than sent: now=10, total=5 sends nothing, while
        // now=5, total=5 sends. A zero total with zero progress still passes.
        if (total < now) {
            return;
        }

        Intent intent = new Intent();
        intent.setAction(KKSOtaRecevice.OTA_DOWNLOAD_PROGRESS);
        intent.putExtra("size", now);
        intent.putExtra("total", total);
        RsApplication.getAppContext().sendBroadcast(intent);
        RsLog.d(TAG, "send ota size");

    }

}
