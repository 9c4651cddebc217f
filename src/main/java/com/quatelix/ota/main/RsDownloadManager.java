/*
 * Downloads a firmware package. download checks the package, picks the normal or priority URL from
 * the stored download type, builds a local path, and hands the work to RsDownloadUtil. The
 * listener callbacks reset the state flags, send a report code from 1601 to 1604 through the
 * report manager, and forward the result to the request callback. Pause and cancel both stop the
 * transfer through canceldownload; mbPause decides whether the cancel callback means a pause or a
 * cancel, and mbResume decides whether the start is reported as onResume. A callback should be set
 * before download, which calls it without a null check in most places.
 */
package com.quatelix.ota.main;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.quatelix.ota.callback.RsDownloadRequestCallback;
import com.quatelix.ota.util.PreferencesUtils;
import com.quatelix.ota.util.RsDownloadUtil;
import com.quatelix.ota.util.RsLog;

public class RsDownloadManager {
    /**
     * Preference key for the download type, which defaults to 1; download uses the priority URL
     * when the value is 2.
     */
    public static final String FW_DL_TYPE  = "fw_dl_type";

    private final static String TAG = "RsDownloadManager";
    /**
     * Suffixes are tested in this order with contains, and the first match wins. For example,
     * "a.bin.zip" gives ".bin".
     */
    private final static String[] suffixList = { ".bin", ".zip", ".apk", ".rar", ".img", ".xlsx", ".csv", ".xls", ".pack" };
    private RsDownloadRequestCallback mDownloadCallback = null;
    private boolean mbRunning = false;
    private boolean mbPause = false;// whether is pause
    private boolean mbResume = false;// whether is resume

    public RsDownloadManager() {
    }

    public void setDownloadRequestCallback(RsDownloadRequestCallback downloadCallback) {
        this.mDownloadCallback = downloadCallback;
    }

    public void setFwDlType(Context context, int type) {
        PreferencesUtils.putInt(context, FW_DL_TYPE, type);
    }

    public int getFwDlType(Context context) {
        return PreferencesUtils.getInt(context, FW_DL_TYPE, 1);
    }

    public synchronized void download(final Context context, final RsFwUpdatePackage updatePackage) {

        // A null package or one without a download URL fails with code 14 before any state
        // changes.
        if (null == updatePackage || !updatePackage.isDataValid()) {
            RsLog.w(TAG, "update package is not valid");
            mDownloadCallback.onFailure(14);
            return;
        }

        // A second call while a download is running is dropped without any callback.
        if (mbRunning) {
            RsLog.w(TAG, "download failed，download as running!");
            return;
        }
        // Clears a pause left over from an earlier run, so the next cancel callback is not
        // mistaken for a pause.
        mbPause = false;

        updatePackage.setFileSavePath(getDownloadFileName(updatePackage));

        String downloadUrl = updatePackage.getDownloadURL();
        if (getFwDlType(context) == 2) { //1:normal download  2:priority download
            downloadUrl = updatePackage.getPDownloadURL();
            // The priority URL is used only when it is non-null and differs from the normal URL;
            // otherwise the normal URL is kept.
            if ((downloadUrl == null) || downloadUrl.equals(updatePackage.getDownloadURL())) {
                downloadUrl = updatePackage.getDownloadURL();
            }
        } else {
            RsLog.d(TAG, "normal download package....: ");
        }

        // download
        if (null != mDownloadCallback) {
            // resumeDownload sets mbResume so that this start reports onResume instead of onStart;
            // the flag is cleared afterwards.
            if (mbResume) {
                mDownloadCallback.onResume();
            } else {
                mDownloadCallback.onStart();
            }

            mbResume = false;
        }

        // The flag is set before the handoff, so isDownloading is already true while
        // RsDownloadUtil runs.
        mbRunning = true;
        RsDownloadUtil.get(context).download(downloadUrl, updatePackage.getFileSavePath(), updatePackage.getSize(),
                updatePackage.getIcv(), new RsDownloadUtil.DownloadListener() {
                    @Override
                    public void onDownloadSuccess(String path) {
                        mbRunning = false;
                        mbResume = false;
                        mbPause = false;
                        RsOtaAgent.getInstance().getReportManager().report(context, updatePackage.getCorrelator(), updatePackage.getKey(),
                                1601);
                        mDownloadCallback.onSuccess();
                    }

                    @Override
                    public void onDownloading(int percent) {
                        mDownloadCallback.onLoading(percent);

                    }

                    @Override
                    public void onDownloadFailed(int nErr) {
                        RsLog.d(TAG, "download error: " + nErr);
                        mbRunning = false;
                        mbResume = false;
                        mbPause = false;
                        // The report receives the mapped code, but the callback receives the raw
                        // nErr.
                        int code = errorCodeTransfer(nErr);
                        RsOtaAgent.getInstance().getReportManager().report(context, updatePackage.getCorrelator(), updatePackage.getKey(),
                                code);

                        mDownloadCallback.onFailure(nErr);
                    }

                    @Override
                    public void onDownloadCancel() {
                        mbRunning = false;
                        mbResume = false;
                        // if download is canceled because of pause,then return resume view
                        if (mbPause) {
                            mDownloadCallback.onPause();
                            mbPause = false;
                        } else {
                            // Only a real cancel is reported, with 1603; a pause gives onPause and
                            // sends no report.
                            RsOtaAgent.getInstance().getReportManager().report(context, updatePackage.getCorrelator(), updatePackage.getKey(),
                                    1603);
                            mDownloadCallback.onCancelled();
                        }
                    }
                });
    }

    public synchronized void cancelDownload(Context context) {
        RsDownloadUtil.get(context).canceldownload();
    }

    /**
     * Setting the flag before canceldownload lets onDownloadCancel tell a pause apart from a
     * cancel.
     */
    public synchronized void pauseDownload(Context context) {
        mbPause = true;
        RsDownloadUtil.get(context).canceldownload();
    }

    public synchronized void resumeDownload(Context context, RsFwUpdatePackage updatePackage) {
        mbResume = true;
        // Runs the full download path again, including the running check, so a resume while a
        // download is still running is ignored.
        download(context, updatePackage);
    }

    public synchronized boolean isDownloading() {
        return mbRunning;
    }

    /**
     * Joins the configured directory, the package key and a suffix. For example, "/sdcard/ota"
     * with key "k1" and a URL containing ".bin" gives "/sdcard/ota/k1.bin". The suffix always
     * comes from the normal URL, even when the priority URL is downloaded.
     */
    private String getDownloadFileName(RsFwUpdatePackage updatePackage) {
        String downloadDir = RsOtaAgent.getInstance().getUpdateConfig().getUPDownloadPath();
        if (!downloadDir.endsWith("/")) {
            downloadDir += "/";
        }
        String extName = getSuffix(updatePackage.getDownloadURL());
        StringBuilder builder = new StringBuilder();
        builder.append(downloadDir);
        builder.append(updatePackage.getKey());
        String localPath = builder.append(extName).toString();
        RsLog.i(TAG, "update package path:" + localPath);
        return localPath;
    }

    /**
     * An empty path, no matching suffix, or an exception while searching all lead to ".zip".
     */
    private String getSuffix(String path) { //can judge suffix
        try {
            if (TextUtils.isEmpty(path)) {
                return ".zip";
            }
            for (int i = 0; i < suffixList.length; i++) {
                if (path.contains(suffixList[i])) {
                    return suffixList[i];
                }
            }
        }catch (Exception e){
            RsLog.e(TAG,Log.getStackTraceString(e));
        }
        return ".zip";
    }

    /**
     * Maps download errors to report codes: 0 to 1601, 19 to 1603, 13 to 1602, and anything else
     * to 1604, so for example 5 becomes 1604.
     */
    private int errorCodeTransfer(int errorCode){
        if(0 == errorCode){
            return 1601;
        }else if(19 == errorCode){
            return 1603;
        }else if(13 == errorCode){
            return 1602;
        }else{
            return 1604;
        }
    }
}
