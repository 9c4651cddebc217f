/*
 * Uploads a local file in one of two ways. The first streams it as the body of an HTTP PUT to a
 * given URL and reports byte progress and the result through RsUploadCallback. The second sends it
 * to object storage described by a MiniIoEntity, using AmazonUploadManager when the endpoint
 * mentions amazonaws and a MinIO client otherwise. The storage path reports nothing back to the
 * caller and only logs failures. The two methods share no state, so an instance needs no setup
 * before either is called.
 */
package com.quatelix.ota.https;

import android.content.Context;
import android.util.Log;

import cn.hutool.core.date.DateTime;
import cn.hutool.core.date.DateUtil;
import cn.hutool.core.io.file.FileNameUtil;
import cn.hutool.core.util.IdUtil;

import com.quatelix.ota.https.amazon.AmazonUploadManager;
import com.quatelix.ota.log.RsUploadCallback;
import com.quatelix.ota.util.RsLog;

import io.minio.MinioClient;
import io.minio.UploadObjectArgs;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 文件上传
 */
public class RsFileUploader {

	private static final String TAG = "RsFileUploader";

	/**
	 * Sends the whole file as the raw PUT body. HTTP 200 leads to onFinish, while any other
	 * status, or any exception along the way, leads to onError.
	 */
	public void uploadFileByPut(String uploadUrl, String filePath, RsUploadCallback callback) {

		HttpURLConnection c = null;
		try {
			URL url = new URL(uploadUrl);
			c = (HttpURLConnection) url.openConnection();
			c.setRequestMethod("PUT");
			c.setDoOutput(true);
			c.setRequestProperty("Connection", "Keep-Alive");
			c.setRequestProperty("Cache-Control", "no-cache");
			c.setRequestProperty("Content-Type", "application/octet-stream");

			try (DataOutputStream outputStream = new DataOutputStream(c.getOutputStream());
				 BufferedInputStream bufferedInputStream = new BufferedInputStream(new FileInputStream(filePath))) {
				int bufferSize = 4096;
				byte[] buf = new byte[bufferSize];

				long transferSize = 0;
				int len = 0;
				// Progress is a running byte count, not a percentage: a 10000-byte file reports
				// 4096, 8192, then 10000.
				while ((len = bufferedInputStream.read(buf)) != -1) {
					outputStream.write(buf, 0, len);
					transferSize += len;
					callback.onProgressUpdate(transferSize);
				}

				outputStream.flush();
			}

			// The try-with-resources has already closed the body stream here, so the whole file
			// has been written before the status is read.
			int responseCode = c.getResponseCode();
			RsLog.d(TAG, "Response Code : " + responseCode);

			if (responseCode == HttpURLConnection.HTTP_OK) {
				callback.onFinish();
			}else {
				callback.onError();
			}

		} catch (Exception e) {
			RsLog.e("LOG", Log.getStackTraceString(e));
			callback.onError();
		} finally {
			// Runs on both success and failure, so the connection is released either way.
			if (c != null) {
				c.disconnect();
			}
		}
	}

	public void uploadFileByMinIo(Context context,MiniIoEntity ioEntity,String filePath) {
		if(ioEntity == null){
			RsLog.d(TAG, "uploadFileByMinIo, but info is null");
			return;
		}

		try {

			// Any endpoint containing amazonaws goes to the S3 manager; every other endpoint is
			// handled as a MinIO endpoint.
			if (ioEntity.getEndpoint().contains("amazonaws")){
				AmazonUploadManager amazonUploadManager = new AmazonUploadManager();
				amazonUploadManager.uploadFileToS3(context,ioEntity,new File(filePath));
			}else {
				MinioClient minioClient = MinioClient.builder()
						.endpoint(ioEntity.getEndpoint())
						.credentials(ioEntity.getKey(),ioEntity.getSecret())
						.region(ioEntity.getRegion())
						.build();

				// The extension comes from the fixed name log.zip, not from filePath, so every
				// object ends in .zip. With the date prefix below, the key has the form
				// yyyy/MM/dd/<32 hex chars>.zip.
				String fileType = FileNameUtil.extName("log.zip");
				String objectName = IdUtil.fastSimpleUUID()+"."+fileType ;

				objectName = DateUtil.format(new DateTime(),"yyyy/MM/dd") + "/" + objectName;

				minioClient.uploadObject(UploadObjectArgs.builder().bucket(ioEntity.getBucket()).object(objectName).filename(filePath).build());
			}

		}catch (Exception e){
			// Failures are only logged; the caller gets no signal of success or failure.
			RsLog.e(TAG,"uploadFileByMinIo error \n" ,e);
		}

	}
}
