/*
 * Stores the OTA app's lasting settings and flow flags as typed getters and setters over one
 * private SharedPreferences file named user_data. Every setter writes with commit(), which saves
 * synchronously and returns whether the write worked; some setters pass that result back and
 * others drop it. Getters supply a default when a key was never written, mostly 0, false or null.
 * Auto download and check cycle instead fall back to values from RsConfiguration.
 */
package com.quatelix.ota.ui.main;

import android.content.Context;
import android.content.SharedPreferences;

import com.quatelix.ota.util.RsLog;

public class RsUserData {
    // 周期
    private static final String AUTO_CYCLE = "auto_cycle";
    // 是否自动下载
    private static final String AUTO_DOWNLOAD = "auto_download";
    // 用户进行是否为第一次打开ota软件的标识
    private static final String FIRST_RUNNING = "first_running";
    // 更新流程，界面的流程
    private static final String UI_STAGE = "flow_stage";
    // 进度条是否在运行
    private static final String TIMER_RUNNING = "timer_running";

    // 保存的是上一次报错的错误码
    private static final String LAST_ERROR = "last_error";

    /**
     * Created lazily by getInstance; it has no instance fields, so every value lives in the
     * preferences file.
     */
    private static RsUserData INSTANCE;

    private static final String USER_DATA_SP_NAME = "user_data";
    // 检测到更新后重新弹出对话框的计数
    public static final String COUNT_POPREMIND = "count_popremind";

    // 安装成功，上报服务器的标志
    private static final String NEED_REPORT = "need_report";
    // 空中升级包的标识
    private static final String REPORT_CORRELATOR = "report_correlator";
    /**
     * Key of the package being reported, written by RsReportManager.setInstallMsg together with
     * the correlator.
     */
    private static final String REPORT_TASK_KEY = "report_task_key";
    // 出错的信息
    private static final String UPDATE_RESULT = "update_result";
    // 要求当前点击进行的次数
    private static final String POP_COUNT = "pop_count";

    // 下载超时的时间记录
    public static final String DOWNLOAD_OVERTIME_PREF_KEY_LAST_TIME = "download_overtime_pref_key_last_time";

    // 异常退出时的崩溃次数
    private static final String CRASH_COUNT = "crash_count";

    // 本次安装结束时需要被reboot，
    private static final String NEEDREBOOT = "need_reboot";

    private static final String KEY_CRASH_APP = "crash_app";// 存储包名
    private static final String KEY_INSTALL_STATE = "install_state";//存储安装类型
    private static final String KEY_INSTALL_PROCESS = "install_process";

    // 用户手动点击流量下载所对应的SP的标识
    private static final String KEY_MANUAL_GPRS_DOWNLOAD = "gprs_download_agree";

    /**
     * Target version name, read back as null until set.
     */
    private static final String KEY_TARGET_VERSION = "target_version";

    // 记录清除日志的次数
    private static final String EXT_CLEAR_TIMES = "ext_clear_times";

    private static final String EXT_VERSION_NAME = "ext_version_name";//记录填写的版本信息

    /**
     * 获取class实例
     */
    public static RsUserData getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new RsUserData();
        }
        return INSTANCE;
    }

    public int getCountPopRemind() {
        return getSP().getInt(COUNT_POPREMIND, 0);
    }

    public void setCountPopRemind(int count) {
        getSP().edit().putInt(COUNT_POPREMIND, count).commit();
    }

    // 默认是自动下载,从配置中取
    public boolean getAutoDownload() {
        // Only when no choice was ever stored does the configured default apply, so a change in
        // RsConfiguration affects just those users.
        return getSP().getBoolean(AUTO_DOWNLOAD, RsConfiguration.getInstance().isAutoDownload());
    }

    public boolean setAutoDownload(boolean isAutoDownload) {
        return getSP().edit().putBoolean(AUTO_DOWNLOAD, isAutoDownload).commit();
    }

    // 默认检测周期,从配置中取
    public int getAutoCycle() {
        return getSP().getInt(AUTO_CYCLE, RsConfiguration.getInstance().getAutoCheckCycle());
    }

    public boolean setAutoCycle(int time) {
        return getSP().edit().putInt(AUTO_CYCLE, time).commit();
    }

    /**
     * 是否为第一次运行
     */
    public boolean getFirstRunning() {
        // Defaults to true, so a new install or a cleared file counts as a first run until
        // setFirstRunning(false) is called.
        return getSP().getBoolean(FIRST_RUNNING, true);
    }

    public boolean setInstallState(int type) {
        return getSP().edit().putInt(KEY_INSTALL_STATE, type).commit();
    }

    public int getInstallState() {
        return getSP().getInt(KEY_INSTALL_STATE, 0);
    }

    public boolean setInstallProcess(int process) {
        RsLog.d("SP", "setInstallProcess : " + process);
        return getSP().edit().putInt(KEY_INSTALL_PROCESS, process).commit();
    }

    public int getInstallProcess() {
        return getSP().getInt(KEY_INSTALL_PROCESS, 0);
    }

    public boolean setFirstRunning(boolean state) {
        return getSP().edit().putBoolean(FIRST_RUNNING, state).commit();
    }

    public void setUIStage(int state) {
        getSP().edit().putInt(UI_STAGE, state).commit();
    }

    public int getUIStage() {
        // Defaults to RS_UI_STAGE_IDLE, so a missing stage, including after clear(), reads as
        // idle.
        return getSP().getInt(UI_STAGE, RsUiStage.RS_UI_STAGE_IDLE);
    }

    /**
     * 获取进度条的状态（上一次运行后退出应用时的状态）
     */
    public boolean getProgressTimerRunning() {
        // Defaults to false; the receiver writes false here after a reboot so only the state of
        // the previous run is read.
        return getInstance().getSP().getBoolean(TIMER_RUNNING, false);

    }

    /**
     * 存储进度条运行的状态
     *
     * @param isRunning 进度条是否在运行
     */
    public boolean setProgressTimerRunning(boolean isRunning) {
        return getInstance().getSP().edit().putBoolean(TIMER_RUNNING, isRunning).commit();
    }

    /**
     *
     * 清除sp
     */
    public void clear() {
        // Removes every key, including the pending install report, UI stage and crash count, so
        // all getters return their defaults afterwards.
        if (getSP() != null) {
            getSP().edit().clear().commit();
        }
    }

    /**
     * 保存最后一次请求错误码
     */
    public void setLastError(int errorCode) {
        getSP().edit().putInt(LAST_ERROR, errorCode).commit();
    }

    public int getLastError() {
        return getSP().getInt(LAST_ERROR, 0);
    }

    /**
     *
     * 获取sp
     */
    private SharedPreferences getSP() {
        // MODE_PRIVATE limits the file to this app, and the file is looked up again on each call
        // instead of being cached.
        return RsApplication.getAppContext().getSharedPreferences(USER_DATA_SP_NAME, Context.MODE_PRIVATE);
    }

    // ---------------------------安装结果回传需要的内容--------------------------------

    public void setNeedReport(boolean isNeed) {
        getSP().edit().putBoolean(NEED_REPORT, isNeed).commit();
    }

    public boolean getNeedReport() {
        // False by default, so nothing is reported until startInstallReport sets it.
        return getSP().getBoolean(NEED_REPORT, false);
    }

    public void setReportCorrelator(String correlator) {
        getSP().edit().putString(REPORT_CORRELATOR, correlator).commit();
    }

    public String getReportCorrelator() {
        // Null until setInstallMsg runs; RsReportManager treats null or empty as nothing to report
        // and clears the pending state.
        return getSP().getString(REPORT_CORRELATOR, null);
    }

    public void setUpdateResult(int result) {
        getSP().edit().putInt(UPDATE_RESULT, result).commit();
    }

    public int getUpdateResult() {
        // Reads 0 when unset and after clearInstallMsg; startInstallReport only ever writes codes
        // from 1600 to 1606.
        return getSP().getInt(UPDATE_RESULT, 0);
    }

    public void setPopCount(int popCount) {
        getSP().edit().putInt(POP_COUNT, popCount).commit();
    }

    public int getPopCount() {
        return getSP().getInt(POP_COUNT, 0);
    }

    public void setReportTaskKey(String key) {
        getSP().edit().putString(REPORT_TASK_KEY, key).commit();
    }

    public String getReportTaskKey() {
        return getSP().getString(REPORT_TASK_KEY, null);
    }

    // -------------------------异常情况的处理----------------------------------

    /**
     * 清除异常情况下，记录清除的次数
     */
    public void setExtClearTime(int times) {
        getSP().edit().putInt(EXT_CLEAR_TIMES, times).commit();
    }

    public int getExtClearTime() {
        return getSP().getInt(EXT_CLEAR_TIMES, 0);
    }

    /**
     * 记录异常情况下的版本名
     */
    public void setExtLastVersion(String str) {
        getSP().edit().putString(EXT_VERSION_NAME, str).commit();
    }

    public String getExtLastVersion() {
        return getSP().getString(EXT_VERSION_NAME, null);
    }

    public void setDownloadOverTime(String time) {
        // Kept as text; the receiver writes System.currentTimeMillis() as a decimal string, and
        // the getter returns an empty string when it was never set.
        getSP().edit().putString(DOWNLOAD_OVERTIME_PREF_KEY_LAST_TIME, time).commit();

    }

    public String getDownloadOverTime() {
        return getSP().getString(DOWNLOAD_OVERTIME_PREF_KEY_LAST_TIME, "");

    }

    // --------------------------安装完成--------------------------------------

    public boolean getNeedReboot() {
        // False unless set, so a file without the flag means no reboot is needed.
        return getSP().getBoolean(NEEDREBOOT, false);
    }

    public void setNeedReboot(boolean flag) {
        getSP().edit().putBoolean(NEEDREBOOT, flag).commit();
    }

    public String getTargetVersion() {
        return getSP().getString(KEY_TARGET_VERSION, null);
    }

    public void setTargetVersion(String name) {
        getSP().edit().putString(KEY_TARGET_VERSION, name).commit();
    }

    // ---------------------------存储crash数量-------------------------

    public void setCrashCount(int count) {
        getSP().edit().putInt(CRASH_COUNT, count).commit();
    }

    public int getCrashCount() {
        // Reads 0 until a count is stored.
        return getSP().getInt(CRASH_COUNT, 0);
    }

    /**
     * 获取流量允许条件
     */
    public boolean getGprsAllow() {
        // False until the user allows it; the receiver treats true like a server autodl of 2, so
        // downloads continue on mobile data.
        return getSP().getBoolean(KEY_MANUAL_GPRS_DOWNLOAD, false);
    }

    public void setGprsAllow(boolean state) {
        RsLog.d("TAG", "setGprsAllow : " + state);
        getSP().edit().putBoolean(KEY_MANUAL_GPRS_DOWNLOAD, state).commit();
    }

}
