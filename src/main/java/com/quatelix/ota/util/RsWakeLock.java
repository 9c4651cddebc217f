/*
 * Shares one partial wake lock among callers by counting acquire and release calls. The first
 * acquire creates and takes the lock, and a release that finds the count at one frees it.
 */
package com.quatelix.ota.util;

import android.content.Context;
import android.os.PowerManager;

public class RsWakeLock {
    /**
     * Number of outstanding acquire calls; release frees the lock only when the count is exactly
     * one.
     */
    private static int referenceCount = 0;
    private static PowerManager.WakeLock mPartialWakelock = null;
    private static String TAG = "RsWakeLock";

    public static void acquirePartialWakelock(Context context) {
        if (context == null){
            return;
        }

        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // Only an acquire made while no lock exists creates and takes one; later calls only raise
        // the count.
        if (mPartialWakelock == null) {
            mPartialWakelock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "aotauaPartialLock");
            if (!mPartialWakelock.isHeld()) {
                RsLog.d(TAG, "need to aquire partial wake up");
                mPartialWakelock.acquire();
            } else {
                mPartialWakelock = null;
                RsLog.w(TAG, "not need to aquire partial wake up");
            }
        }
        referenceCount++;
    }

    public static void releasePartialWakeLock() {
        if (1 == referenceCount) {
            if (mPartialWakelock != null) {
                if (mPartialWakelock.isHeld()) {
                    // Turning off reference counting lets this single release free the lock
                    // outright.
                    mPartialWakelock.setReferenceCounted(false);
                    mPartialWakelock.release();
                    mPartialWakelock = null;
                    RsLog.d(TAG, "release partial wakelock");
                } else {
                    RsLog.d(TAG, "partial wakelock is not held");
                }
            } else {
                RsLog.d(TAG, "partial wakelock is null");
            }
        }
        referenceCount--;
    }
}
