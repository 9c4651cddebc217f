/*
 * Downloads a firmware file in the background and reports progress and outcome to a listener on
 * the main thread. download first checks the network, memory and storage through the OTA agent's
 * config, then starts a Task on a new thread. Task.run resumes from the current file length, calls
 * transfer for the HTTP part, then checks length and MD5 before reporting success. canceldownload
 * and the worker share the Task's volatile canceled flag and Call, so a cancel can land before,
 * during or after the request.
 */
package com.quatelix.ota.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.quatelix.ota.https.RsNetStateHelpers;
import com.quatelix.ota.main.RsOtaAgent;
import com.quatelix.ota.main.RsUpdateConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Firmware download over OkHttp, one per process. A partial file at the save path is resumed with
 * a Range request. Every listener callback runs on the main thread.
 * Error codes: 905 no network, 16 low memory, 17 download path storage unavailable, 902 HTTP status
 * other than 200/206, 903 broken transfer, 13 file not writable, 1606 size or MD5 mismatch.
 */
public class RsDownloadUtil {
    private static final String TAG = "RsDownloadUtil";

    /**
     * Created lazily under the class lock in get and kept for the life of the process.
     */
    private static RsDownloadUtil mInstance;

    private final Context mContext;
    /**
     * One client serves every task, so OkHttp can reuse its connection pool across downloads.
     */
    private final OkHttpClient mClient = new OkHttpClient();
    /**
     * Every listener callback is posted here, so listeners always run on the main thread whichever
     * thread raised the event.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * The most recently started task; canceldownload reads and clears it under the instance lock.
     */
    private Task mTask;

    public interface DownloadListener {
        void onDownloadSuccess(String path);

        void onDownloading(int percent);

        void onDownloadFailed(int code);

        void onDownloadCancel();
    }

    private RsDownloadUtil(Context context) {
        mContext = context;
    }

    public static synchronized RsDownloadUtil get(Context context) {
        if (mInstance == null) {
            // Keeps the application context so the singleton holds no Activity; the given context
            // is used only when getApplicationContext returns null.
            Context app = context.getApplicationContext();
            mInstance = new RsDownloadUtil(app != null ? app : context);
        }
        return mInstance;
    }

    /**
     * Starts the GET of url into savePath on a worker thread. size (when > 0) and icv (MD5 hex,
     * when given) are checked at the end; a mismatch deletes the file and reports 1606.
     */
    public synchronized void download(String url, String savePath, long size, String icv, DownloadListener listener) {
        RsUpdateConfig config = RsOtaAgent.getInstance().getUpdateConfig();
        // A failed check posts its code and starts no thread, so the listener hears back on the
        // main thread, never synchronously inside this call.
        if (!RsNetStateHelpers.getInstance().isNetworkAvailable(mContext)) {
            postFailed(listener, 905);
            return;
        }
        if (!config.isDevMemoryAvailable()) {
            postFailed(listener, 16);
            return;
        }
        if (!config.isUPDownloadPathStorageAvailable()) {
            postFailed(listener, 17);
            return;
        }
        // mTask is overwritten, so canceldownload reaches only the latest task; an earlier task
        // keeps running to its own end.
        mTask = new Task(url, savePath, size, icv, listener);
        new Thread(mTask, TAG).start();
    }

    /**
     * Stops the running transfer; the partial file is kept and onDownloadCancel is called.
     */
    public synchronized void canceldownload() {
        if (mTask != null) {
            mTask.cancel();
            mTask = null;
        }
    }

    private void postFailed(final DownloadListener listener, final int code) {
        RsLog.e(TAG, "download failed: " + code);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onDownloadFailed(code);
            }
        });
    }

    private class Task implements Runnable {
        private final String url;
        private final String savePath;
        private final long size;
        private final String icv;
        private final DownloadListener listener;
        /**
         * Volatile because cancel runs on the caller's thread while run and transfer poll the flag
         * on the worker thread.
         */
        private volatile boolean canceled = false;
        /**
         * Assigned by transfer before execute; cancel copies it to a local so a concurrent
         * assignment cannot change it between the null check and the cancel.
         */
        private volatile Call call;

        Task(String url, String savePath, long size, String icv, DownloadListener listener) {
            this.url = url;
            this.savePath = savePath;
            this.size = size;
            this.icv = icv;
            this.listener = listener;
        }

        void cancel() {
            canceled = true;
            // cancel writes canceled before it reads call, and transfer writes call before it
            // reads canceled; because both are volatile, at least one side sees the other, so a
            // cancel between newCall and execute is never lost.
            Call c = call;
            if (c != null) {
                c.cancel();
            }
        }

        @Override
        public void run() {
            File file = new File(savePath);
            // The bytes already on disk are the resume point: 400 bytes on disk gives a Range
            // request from byte 400.
            long start = file.exists() ? file.length() : 0;
            // A file already as long as size needs no transfer, only the check below.
            if (size <= 0 || start < size) {
                int err = transfer(file, start);
                if (err != 0) {
                    // transfer also returns 903 when it stops for a cancel, so the flag, not the
                    // code, decides between reporting a cancel and a failure.
                    if (canceled) {
                        postCancel();
                    } else {
                        postFailed(listener, err);
                    }
                    return;
                }
            }
            // A cancel that arrives after a finished transfer, or on the path that skipped it,
            // still takes precedence over success.
            if (canceled) {
                postCancel();
                return;
            }
            // The length is checked first and || short-circuits, so a wrong length skips hashing.
            // fileMd5 gives null when the file is unreadable, and no non-empty icv equals null. A
            // file already longer than size skips transfer and fails here with 1606.
            if ((size > 0 && file.length() != size)
                    || (!StringUtils.isEmpty(icv) && !icv.equalsIgnoreCase(fileMd5(file)))) {
                RsLog.e(TAG, "verify failed, length " + file.length() + ", expected " + size);
                // Deleting the bad file makes the next download start from zero rather than resume
                // from the rejected bytes.
                file.delete();
                postFailed(listener, 1606);
                return;
            }
            RsLog.d(TAG, "download success: " + savePath);
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onDownloadSuccess(savePath);
                }
            });
        }

        /**
         * Returns 0 when the whole body was written, else the error code.
         */
        private int transfer(File file, long start) {
            Request.Builder builder = new Request.Builder().url(url);
            if (start > 0) {
                // Open-ended range from start to the end of the resource.
                builder.header("Range", "bytes=" + start + "-");
            }
            RsLog.d(TAG, "download " + url + " from " + start);
            call = mClient.newCall(builder.build());
            // Catches a cancel that ran before call was assigned, which c.cancel could not reach.
            if (canceled) {
                return 903;
            }
            Response response;
            try {
                // Blocks until the headers arrive; a cancelled call makes execute throw
                // IOException, which is reported as 903.
                response = call.execute();
            } catch (IOException e) {
                RsLog.e(TAG, "request failed: " + e);
                return 903;
            }
            try {
                int code = response.code();
                if (code != 200 && code != 206) {
                    RsLog.e(TAG, "http status " + code);
                    return 902;
                }
                // Only 206 means the server honoured the range. A 200 sends the whole file again,
                // so the file is overwritten and the count restarts at 0.
                boolean append = code == 206;
                long done = append ? start : 0;
                ResponseBody body = response.body();
                // The base for percent is size when it is known, otherwise the bytes already held
                // plus the body length: start 400 and Content-Length 600 give 1000. -1 means
                // unknown and turns progress off.
                long total = size > 0 ? size : (body.contentLength() > 0 ? done + body.contentLength() : -1);
                OutputStream out;
                try {
                    out = new FileOutputStream(file, append);
                } catch (IOException e) {
                    RsLog.e(TAG, "file not writable: " + e);
                    return 13;
                }
                try {
                    InputStream in = body.byteStream();
                    byte[] buf = new byte[8192];
                    int lastPercent = -1;
                    while (true) {
                        int len;
                        try {
                            len = in.read(buf);
                        } catch (IOException e) {
                            RsLog.e(TAG, "transfer broken: " + e);
                            return 903;
                        }
                        if (len == -1) {
                            break;
                        }
                        try {
                            out.write(buf, 0, len);
                        } catch (IOException e) {
                            RsLog.e(TAG, "file write failed: " + e);
                            return 13;
                        }
                        done += len;
                        if (total > 0) {
                            // The long product is taken before the cast so it cannot overflow int:
                            // 250 of 1000 bytes gives 25. Only a changed percent is posted, so
                            // there is at most one post per step.
                            final int percent = (int) (done * 100 / total);
                            if (percent != lastPercent) {
                                lastPercent = percent;
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        listener.onDownloading(percent);
                                    }
                                });
                            }
                        }
                        // Checked after every chunk, so a cancel stops within one 8 KB read; the
                        // bytes already written stay on disk for a later resume.
                        if (canceled) {
                            return 903;
                        }
                    }
                } finally {
                    try {
                        // Runs on every exit, including the error returns inside the loop; a close
                        // failure is only logged and does not change the result.
                        out.close();
                    } catch (IOException e) {
                        RsLog.e(TAG, "close failed: " + e);
                    }
                }
                return 0;
            } finally {
                // Releases the response and its connection on every path out of transfer,
                // including the 902 and 13 returns.
                response.close();
            }
        }

        private void postCancel() {
            RsLog.d(TAG, "download canceled: " + savePath);
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onDownloadCancel();
                }
            });
        }
    }

    /**
     * Lowercase hex MD5 of the file, or null when it cannot be read.
     */
    private static String fileMd5(File file) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            InputStream in = new FileInputStream(file);
            try {
                byte[] buf = new byte[8192];
                int len;
                while ((len = in.read(buf)) != -1) {
                    md.update(buf, 0, len);
                }
            } finally {
                in.close();
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : md.digest()) {
                // b & 0xff turns the signed byte into 0..255 before formatting, so -1 prints as
                // ff.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            RsLog.e(TAG, "md5 failed: " + e);
            return null;
        }
    }
}
