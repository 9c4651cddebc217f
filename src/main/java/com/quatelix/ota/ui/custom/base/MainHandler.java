/*
 * Handles the force-update message: for INTO_FORCE_UPDATE it checks install timing, posts a
 * firmware notification built from localized strings, starts the forced update and then reports
 * the download with the manager's current update entity. Any other message code is only logged.
 */
package com.quatelix.ota.ui.custom.base;

import android.os.Handler;
import android.os.Message;

import com.quatelix.ota.ui.main.KKSOtaSend;
import com.quatelix.ota.ui.main.RsOtaManager;
import com.quatelix.ota.ui.main.RsResStringManager;
import com.quatelix.ota.util.RsLog;
import com.quatelix.ota.ui.widget.RsNotification;

public class MainHandler extends Handler {

    private static final String TAG = "BwHandler";

    public static final int INTO_FORCE_UPDATE = 1; // 进入强制更新流程

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        int eventType = msg.what;
        RsLog.d(TAG, "get bw handler msg : " + eventType);
        switch (eventType) {
            case INTO_FORCE_UPDATE: // 系统应用更新下载成功后，强制更新
                RsTimeInstall.getInstance().isInstallNow();
                RsNotification.getInstance().create(RsNotification.ID_FIRMWARE,
                        RsResStringManager.getInstance().getString("app_name"),
                        RsResStringManager.getInstance().getString("tip_system_pkg_dl_succeed"));
                RsOtaManager.getInstance().forceUpdate();
                // The entity is read after forceUpdate has run, so the report carries whatever
                // entity the manager holds at that moment.
                KKSOtaSend.getInstance().sendDownload(RsOtaManager.getInstance().getUpdateEntity());
                break;
            default:
                break;
        }
    }
}
