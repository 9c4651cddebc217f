/*
 * Uploads a log file to S3 with the temporary credentials, region, bucket and object path held in
 * a MiniIoEntity, and on completion asks RsLogSession to report UPLOAD_SUC, whose outcome
 * RsLogUploadReportCallBack handles. Progress, failure and errors are only logged.
 */
package com.quatelix.ota.https.amazon;

import android.content.Context;

import com.amazonaws.auth.BasicSessionCredentials;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferNetworkLossHandler;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.regions.Region;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.CannedAccessControlList;
import com.quatelix.ota.https.MiniIoEntity;
import com.quatelix.ota.https.RsLogSession;
import com.quatelix.ota.util.RsLog;

import java.io.File;

public class AmazonUploadManager {

    private static final String TAG = "AmazonUploadManager";

    /**
     * 上传文件到S3
     */
    public void uploadFileToS3(Context context, MiniIoEntity miniIoEntity, File file) {
        // Session credentials take key, secret and token together; the client is bound to the
        // region named by the entity through Region.getRegion.
        BasicSessionCredentials credentials = new BasicSessionCredentials(miniIoEntity.getKey(), miniIoEntity.getSecret(), miniIoEntity.getToken());
        AmazonS3Client s3Client = new AmazonS3Client(credentials, Region.getRegion(miniIoEntity.getRegion()));
        TransferUtility transferUtility = TransferUtility.builder().context(context).s3Client(s3Client).build();
        // The network-loss handler is set up before the upload so TransferUtility can pause and
        // resume the transfer when connectivity changes.
        TransferNetworkLossHandler.getInstance(context);
        TransferObserver observer = transferUtility.upload(
                miniIoEntity.getBucket(),
                miniIoEntity.getCloudPath(),
                file,
                CannedAccessControlList.Private
        );
        observer.setTransferListener(new TransferListener() {
            @Override
            public void onStateChanged(int id, TransferState state) {
                // Only COMPLETED triggers the report; FAILED just logs, so a failed upload is
                // neither reported nor retried here.
                if (state == TransferState.COMPLETED) {
                    RsLog.d(TAG, "上传成功！");
                    RsLogSession.syncReport(context, RsLogSession.UPLOAD_SUC, new RsLogUploadReportCallBack());
                } else if (state == TransferState.FAILED) {
                    RsLog.d(TAG, "上传失败！");
                }
            }

            @Override
            public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
                // Float division: 512 of 2048 bytes logs 25.0, and a bytesTotal of 0 yields NaN or
                // Infinity rather than an exception.
                float percentage = (float) bytesCurrent / bytesTotal * 100;
                RsLog.d(TAG, "上传进度: " + percentage + "%");
            }

            @Override
            public void onError(int id, Exception ex) {
                RsLog.e(TAG, "上传出错: ", ex);
            }
        });
    }
}
