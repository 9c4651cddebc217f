/*
 * Singleton that polls the size of the update package file during download and reports its growth
 * to a registered Handler. schedule reads the package from RsOtaManager, records the starting
 * length and starts a Timer whose task posts DOWNLOAD_ON_PROGRESS messages carrying the current
 * length. cancel stops the timer and clears the running flag, which is mirrored into RsUserData. A
 * Handler must be set with setHandler before any message is sent, and sendMsg runs on the Timer's
 * own thread.
 */
package com.quatelix.ota.ui.activity;

import android.os.Handler;
import android.os.Message;

import com.quatelix.ota.main.RsFwUpdatePackage;
import com.quatelix.ota.ui.main.RsConfiguration;
import com.quatelix.ota.ui.main.RsOtaManager;
import com.quatelix.ota.ui.main.RsUserData;
import com.quatelix.ota.util.RsLog;

import java.io.File;
import java.text.DecimalFormat;
import java.util.Timer;
import java.util.TimerTask;

public class RsProgressTimer {

    private String TAG = RsProgressTimer.class.getSimpleName();
    private static RsProgressTimer INSTANCE;
    /**
     * Both values are read once, on the first getInstance: the period between polls in
     * milliseconds, and the minimum growth in bytes before a message is sent.
     */
    private static int REFRESH_INTERVAL_TIME;
    private static int REFRESH_INTERVAL_SIZE;

    public static final int NET_CHANGE_TO_MOBILE = -11;
    public static final int DOWNLOAD_ON_CANCEL = -12;
    public static final int DOWNLOAD_ON_PROGRESS = -10;

    private Timer mTimer = null;
    private Task mTask = null;

    private static File mFile;
    private boolean isRunning = false;
    private DecimalFormat mDF = new DecimalFormat("0.00");

    private Handler mHandler = null;
    private RsFwUpdatePackage entity;
    private long oldLength;

    public static RsProgressTimer getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new RsProgressTimer();
            REFRESH_INTERVAL_TIME = RsConfiguration.getInstance().getUiProgressIntervalTime();
            // The configured size is in kilobytes, e.g. 64 becomes 65536 bytes.
            REFRESH_INTERVAL_SIZE = RsConfiguration.getInstance().getUiProgressIntervalSize() * 1024;
        }
        return INSTANCE;
    }

    public void setHandler(Handler handler) {
        this.mHandler = handler;
    }

    public Handler getHandler() {
        return mHandler;
    }

    public void schedule() {
        RsLog.d(TAG, "schedule()");
        // Guards against a second schedule, because a TimerTask that is already scheduled can't be
        // scheduled again.
        if (isRunning) {
            RsLog.d(TAG, "schedule: is running,return!");
            return;
        }
        this.entity = RsOtaManager.getInstance().getUpdateEntity();
        if (entity == null || entity.getFileSavePath() == null) {
            RsLog.e(TAG, "getUpdatePackage == null");
            return;
        }
        mFile = new File(entity.getFileSavePath());
        if (!mFile.exists()) {
            RsLog.d(TAG, "package path not exists!");
            return;
        }
        if (mTimer == null) {
            mTimer = new Timer();
        }
        if (mTask == null) {
            mTask = new Task();
        }
        oldLength = mFile.length();
        // The first poll runs at once, then one runs every REFRESH_INTERVAL_TIME milliseconds.
        mTimer.schedule(mTask, 0, REFRESH_INTERVAL_TIME);
        isRunning = true;
        RsUserData.getInstance().setProgressTimerRunning(true);
        RsLog.d(TAG, "start \ninterval time: " + REFRESH_INTERVAL_TIME
                + "   interval size: " + REFRESH_INTERVAL_SIZE);
    }

    private class Task extends TimerTask {
        @Override
        public void run() {
            sendMsg();
        }
    }

    private void sendMsg() {
        if (mFile == null) {
            RsLog.d(TAG, "mFile is null");
            return;
        }
        if (mHandler == null) {
            RsLog.d(TAG, "handler is null");
            return;
        }
        Message message = mHandler.obtainMessage();
        message.what = DOWNLOAD_ON_PROGRESS;
        long currentLength = mFile.length();
        // Sends when the file grew by at least REFRESH_INTERVAL_SIZE since the last send, or when
        // its length equals the package size. E.g. with 65536, old 100000 and current 170000, the
        // 70000-byte growth sends 170000, which becomes the new baseline.
        if ((mFile.exists() && currentLength - oldLength >= REFRESH_INTERVAL_SIZE)
                || (currentLength == entity.getSize())) {
            RsLog.d(TAG, "send msg...");
            message.obj = currentLength;
            mHandler.sendMessage(message);
            oldLength = currentLength;
        }

    }

    public void cancel() {
        RsLog.d(TAG, "cancel()");
        if (!isRunning) {
            RsLog.d(TAG, "isRunning is false,return");
            return;
        }
        if (mTask != null) {
            // A cancelled Timer or TimerTask can't be reused, so both are dropped and the next
            // schedule builds new ones.
            mTask.cancel();
            mTask = null;
        }
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        isRunning = false;
        RsUserData.getInstance().setProgressTimerRunning(false);
        oldLength = 0;
        RsLog.d(TAG, "stop");
    }

    public boolean isRunning() {
        return isRunning;
    }

}
