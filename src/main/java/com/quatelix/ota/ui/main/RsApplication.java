/*
 * Application entry point that saves the application context for static use and starts the OTA
 * manager. It also turns on file logging, writes app info to the log, and at each process start
 * dumps filtered logcat output to a timestamped text file in the public Documents directory.
 */
package com.quatelix.ota.ui.main;

import android.app.Application;
import android.content.Context;
import android.os.Environment;

import com.quatelix.ota.util.RsLog;

import java.io.File;
import java.io.IOException;

public class RsApplication extends Application {

    private static Context mContext;
    private final String TAG = "RsApplication";

    @Override
    public void onCreate() {
        super.onCreate();
        RsLog.d(TAG, "onCreate");
        // Must run before initAll and before any KKSOtaSend or receiver code calls getAppContext,
        // which returns null until this line runs.
        mContext = getApplicationContext();
        RsOtaManager.getInstance().initAll();
        RsLog.setOtaLogToFile(true);
        RsLog.printAppInfo(mContext);
        try {
            //save logcat file on sdcard when the application starts.
            String save_file = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS)
                    + File.separator + "logcat_" + System.currentTimeMillis() + ".txt";
            RsLog.d(TAG,"LogFile : " + save_file);
            // The dump runs through "sh -c" so the pipe and redirection work. exec does not wait,
            // so the file may still be written after onCreate returns.
            String command = "logcat -d *:V | grep 'update_engine|avc' > " + save_file;
            Runtime.getRuntime().exec(new String[] {"sh", "-c", command});
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static Context getAppContext() {
        return mContext;
    }
}
