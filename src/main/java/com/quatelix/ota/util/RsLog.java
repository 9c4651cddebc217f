/*
 * Sends each log message to Android logcat and, while file logging is switched on, appends a copy
 * to RsOta_0.log under the public Documents folder. Each file copy carries a timestamp, a level
 * mark and the process and thread ids. Appends are queued on one background thread, so they keep
 * call order and callers don't wait on disk. changeLogFile rotates the numbered log files, and
 * saveSystemLogByAbd dumps the logcat buffer into a file.
 */
package com.quatelix.ota.util;

import android.content.Context;
import android.icu.text.SimpleDateFormat;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class RsLog {
    public static final boolean DEBUGI = true;
    public static final boolean DEBUGV = true;
    public static final boolean DEBUGD = true;
    public static final boolean DEBUGW = true;
    private static boolean sLogOn = true;
    private static RsLog mCustomLog = null;
    private static final String LOGTAG = "RsOta ";
    /**
     * A single worker thread runs every queued file write, so lines land in the file in the order
     * the log calls were made.
     */
    static ExecutorService mSingleThreadPool = Executors.newSingleThreadExecutor();

    public static final String PREFIX_NAME = "RsOta_";
    public static final String SUFFIX_NAME = ".log";
    public static final String LOG_FILE = PREFIX_NAME + "0" + SUFFIX_NAME;
    public static final String RECOVERY_LOG_SOURCE_DIR = "/cache/recovery";
    /**
     * Highest rotation index: changeLogFile deletes RsOta_20.log and shifts RsOta_0 through
     * RsOta_19 up by one.
     */
    public static final int LOG_MAX_SIZE = 20;
    /**
     * Resolved once when the class loads, from the public Documents directory on external storage,
     * and ends with a separator so file names can be appended directly.
     */
    public static final String FOTA_PATH = Environment.getExternalStoragePublicDirectory(
            Environment.DIRECTORY_DOCUMENTS).toString() + File.separator;
    public static final String LOG_PATH = FOTA_PATH + "fotalogs/";
    public static final String LOG_ZIP_PATH = FOTA_PATH+"logup";

    public static final String LOG_ZIP_FILE = FOTA_PATH + "log.zip";
    public static final String LOG_SYS_FILE = LOG_PATH + "logcat.txt";
    public static final String RECOVERY_LOG_OUT_DIR = LOG_PATH + "recovery";
    public static final String OTHER_LOG_OUT_DIR = LOG_PATH + "other";
    /**
     * Gate for file output: write drops every message while this is false, and setOtaLogToFile
     * changes it.
     */
    public static Boolean mUploadingLogFile = false;

    public static final String COLON = ": ";

    private static String TAG = "rsotaua";
    /**
     * Each thread gets its own formatter, so threads that log at the same time never share one
     * formatter instance.
     */
    private static final ThreadLocal<SimpleDateFormat> format = ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS"));

    public static void setTag(String tag) {
        TAG = tag;
    }

    public static String getTAG() {
        return TAG;
    }

    public static void setLogOn(boolean logOn) {
        sLogOn = logOn;
    }

    /**
     * Creates the instance on the first call and returns that same instance afterwards.
     */
    public static RsLog getLog(){
        if(mCustomLog==null){
            mCustomLog = new RsLog();
        }
        return mCustomLog;
    }
    /**
     * The logcat tag is "RsOta " plus the current TAG, and the message is tag, colon and text; the
     * file line gets the same text after the pid/tid block and a D/ level mark.
     */
    public static void d(String tag, String s) {
        Log.d(LOGTAG+ getTAG(), tag+COLON+s);
        String string = formatFileLogString(LOGTAG,tag + COLON + s);
        write(format.get().format(new Date())+" D/ "+string);
    }
    public static void e(String tag, String s) {
        Log.e(LOGTAG+ getTAG(), tag+COLON+s);
        String string = formatFileLogString(LOGTAG,tag + COLON + s);
        write(format.get().format(new Date())+" E/ "+string);
    }
    public static void i(String tag, String s) {
        Log.i(LOGTAG+ getTAG(), tag+COLON+s);
        String string = formatFileLogString(LOGTAG,tag + COLON + s);
        write(format.get().format(new Date())+" I/ "+string);
    }
    public static void w(String tag, String s) {
        Log.w(LOGTAG+ getTAG(), tag+COLON+s);
        String string = formatFileLogString(LOGTAG,tag + COLON + s);
        write(format.get().format(new Date())+" W/ "+string);
    }
    public static void v(String tag, String s) {
        Log.v(LOGTAG+ getTAG(), tag+COLON+s);
        String string = formatFileLogString(LOGTAG,tag + COLON + s);
        write(format.get().format(new Date())+" V/ "+string);
    }
    /**
     * The three-argument forms log to logcat under tag2 with the bare message, and use tag2 as the
     * tag inside the file line.
     */
    public static void d(String tag1, String tag2, String s) {
        Log.d(tag2, s);
        String string = formatFileLogString(tag2,s);
        write(format.get().format(new Date())+" D/ "+string);
    }
    public static void e(String tag1, String tag2, String s) {
        Log.e(tag2, s);
        String string = formatFileLogString(tag2,s);
        write(format.get().format(new Date())+" E/ "+string);
    }

    public static void i(String tag1, String tag2, String s) {
        Log.i(tag2, s);
        String string = formatFileLogString(tag2,s);
        write(format.get().format(new Date())+" I/ "+string);
    }
    public static void w(String tag1, String tag2, String s) {
        Log.w(tag2, s);
        String string = formatFileLogString(tag2,s);
        write(format.get().format(new Date())+" W/ "+string);
    }
    public static void v(String tag1, String tag2, String s) {
        Log.v(tag2, s);
        String string = formatFileLogString(tag2,s);
        write(format.get().format(new Date())+" V/ "+string);
    }

    /**
     * Logs through the two-argument e under TAG, with tag2 followed on a new line by the
     * exception's full stack trace.
     */
    public static void e(String tag1, String tag2, Exception ex) {
        e(TAG,tag2+"\n"+Log.getStackTraceString(ex));
    }

    /**
     * Example: pid 1234, tid 1240, tag "RsOta " and text "Net: ok" give " [1234-1240] RsOta  >
     * Net: ok"; the callers then prepend the timestamp and level mark.
     */
    private static String formatFileLogString(String tag ,String logstr){
        StringBuilder builder = new StringBuilder();
        builder.append(" [").append(android.os.Process.myPid()).append("-").append(android.os.Process.myTid()).append("] ").append(tag).append(" > ").append(logstr);
        return builder.toString();
    }


    /**
     * Returns at once when file logging is off; otherwise it hands the line to the single-thread
     * executor, so the caller never blocks on disk I/O.
     */
    private static void write(final String logs) {
        if (!mUploadingLogFile) return;
        Runnable writeRunnable = new Runnable() {
            @Override
            public void run() {

                writeLogsToFile(logs);
            }

        };

        if (mSingleThreadPool != null) {
            mSingleThreadPool.execute(writeRunnable);
        }

    }

    /**
     * Appends one line to RsOta_0.log, first creating the log directory when the file does not
     * exist yet.
     */
    private synchronized static void writeLogsToFile(String logs){
        File file = new File(LOG_PATH);
        File realfile = new File(LOG_PATH,LOG_FILE);
        if (!realfile.exists()) {
            try {
                file.mkdirs();
            }catch (Exception e){
                Log.getStackTraceString(e);
            }
        }
        // Each entry ends with CRLF.
        String line = logs + "\r\n";
        try {
            // In rwd mode the written content reaches storage before write returns; the file is
            // opened and closed for each line, so no handle is held between messages.
            RandomAccessFile mRandomAccessLogFile = new RandomAccessFile(realfile, "rwd");
            // Seeking to the current length makes the write an append.
            mRandomAccessLogFile.seek(realfile.length());
            mRandomAccessLogFile.write(line.getBytes());
            mRandomAccessLogFile.close();
        } catch (Exception e) {
            Log.getStackTraceString(e);
        }
    }

    /**
     * Rotates the numbered log files so that new lines go to a fresh RsOta_0.log.
     */
    private static void changeLogFile(){

        RsLog.d("RsOta------------->","changeLogFile");
        try {
            // The oldest slot is removed first so that the rename of index 19 has a free target.
            FileUtil.getInstance().deleteFile(LOG_PATH + PREFIX_NAME + LOG_MAX_SIZE + SUFFIX_NAME);

            // Counting down keeps each rename from landing on a file that has not moved yet; for
            // example, with files 0 and 1 present, 1 becomes 2 before 0 becomes 1.
            for (int i = LOG_MAX_SIZE -1; i >= 0; i--) {
                String oldLogFileStr = LOG_PATH + PREFIX_NAME + i + SUFFIX_NAME;
                String newLogFileStr = LOG_PATH + PREFIX_NAME + (i + 1) +  SUFFIX_NAME;
                if (FileUtil.getInstance().fileIsExists(oldLogFileStr)) {
                    FileUtil.getInstance().renameFile(oldLogFileStr, newLogFileStr);
                }
            }
        } catch (Exception e){
            RsLog.e("RsOta",Log.getStackTraceString(e));
        }

    }

    /**
     * Rotates the files, then logs the process name, version code, version name and the path of
     * the current log file.
     */
    public static void printAppInfo(Context context){
        changeLogFile();
        RsLog.d(TAG, "printAppInfo AppName : " + PackageUtil.getProcessName(context, android.os.Process.myPid())
                + "\n VersionCode : " + PackageUtil.getVersionCode(context)
                + "\n VersionName : " + PackageUtil.getVersionName(context));
        RsLog.d(TAG,"LOGFILE:"+LOG_PATH+PREFIX_NAME + "0" +  SUFFIX_NAME);

    }

    public static void setOtaLogToFile(Boolean b){
        mUploadingLogFile = b;
    }

    public static void saveSystemLogByAbd(String outputFileName) {
        Process pro = null;
        BufferedReader buReader = null;
        FileOutputStream fos = null;
        try {
            Runtime runTime = Runtime.getRuntime();
            // logcat -d dumps the current buffer and exits, so the read loop ends when the stream
            // ends.
            pro = runTime.exec("logcat -d");// getlog
            buReader = new BufferedReader(new InputStreamReader(pro.getInputStream()));
            // saveinfile
            fos = new FileOutputStream(new File(outputFileName));
            // Copies in 1024-char chunks and re-encodes each chunk with the default charset.
            char[] buffer = new char[1024];
            int readCount = 0;
            while ((readCount = buReader.read(buffer)) != -1) {
                String content = new String(buffer, 0, readCount);
                fos.write(content.getBytes());
            }
        } catch (Exception e) {
            RsLog.e(RsLog.getTAG(), "saveSystemLogByAbd Running Exception\n", e);
        } finally {
            // Closes the reader and the file, then ends the logcat process, whether or not the
            // copy succeeded.
            try {
                if (null != buReader) {
                    buReader.close();
                }

                if (null != fos) {
                    fos.close();
                }

                if (null != pro) {
                    pro.destroy();
                }
            } catch (Exception e) {
                e(RsLog.getTAG(), "saveSystemLogByAbd finally Exception\n", e);
            }
        }
    }
}
