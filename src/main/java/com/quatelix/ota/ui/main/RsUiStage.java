/*
 * Tracks which step of the update flow the UI is in, as one of the int constants below. The stage
 * is not kept in memory: setUIStage writes it to RsUserData's SharedPreferences and getUIStage
 * reads it back. It therefore survives a process restart and reads as RS_UI_STAGE_IDLE when none
 * is stored.
 */
package com.quatelix.ota.ui.main;

import com.quatelix.ota.util.RsLog;

/**
 * UI流程阶段
 */
public class RsUiStage {
    private final static String TAG = "RsUiStage";

    private static RsUiStage INSTANCE;// 单例实例化对象

    // 检查到更新
    public final static int RS_UI_STAGE_CHECK = 0x30;

    // 检查到更新流程结束
    public final static int RS_UI_STAGE_CHECK_END = 0x31;

    // 下载
    public final static int RS_UI_STAGE_DOWNLOAD = 0x32;

    // 下载过程结束
    public final static int RS_UI_STAGE_DOWNLOAD_END = 0x33;

    // 安装
    public final static int RS_UI_STAGE_INSTALL = 0x34;

    // ota 安装类型时，wipe data提示结束
    public final static int RS_UI_STAGE_INSTALLEND = 0x3d;



    // 整个自动更新流程结束，进入空闲状态
    public final static int RS_UI_STAGE_IDLE = 0x39;

    // 本地安装，在用户选择立即安装后，已经准备好进入安装流程
    public final static int RS_UI_STAGE_LOCALINSTALL = 0x3c;

    // 本地安装结束，安装失败或者验签失败走此流程
    public final static int RS_UI_STAGE_LOCALINSTALLEND = 0x3e;

    private RsUiStage() {

    }

    /**
     * Lazily creates the single instance, which holds no state of its own because every call goes
     * through RsUserData.
     */
    public static RsUiStage getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new RsUiStage();
        }
        return INSTANCE;
    }

    /**
     * 设置当前的 ui状态
     */
    public void setUIStage(int state) {
        RsLog.d(TAG, "update ui stage: " + state);
        RsUserData.getInstance().setUIStage(state);// 将界面状态存进sp
    }

    /**
     * 获取当前定义的ui流程状态
     */
    public int getUIStage() {
        return RsUserData.getInstance().getUIStage();
    }

}
