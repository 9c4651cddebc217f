package com.quatelix.ota.log;

import java.io.File;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.Buffer;
import okio.BufferedSink;
import okio.Okio;
import okio.Source;

/**
 * Streams a file as octet-stream in reads of up to 2048 bytes, reporting percent progress as it
 * goes.
 */
public class ProgressRequestBody extends RequestBody {
    private final File file;
    private final RsUploadCallback listener;
    private static final int DEFAULT_BUFFER_SIZE = 2048;

    public ProgressRequestBody(File file, RsUploadCallback listener) {
        this.file = file;
        this.listener = listener;
    }

    @Override
    public MediaType contentType() {
        return MediaType.parse("application/octet-stream");
    }

    @Override
    public long contentLength() throws IOException {
        return file.length();
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        long fileLength = file.length();
        Buffer buf = new Buffer();
        long total = 0;
        long read;

        try (Source source = Okio.source(file)) {
            while ((read = source.read(buf, DEFAULT_BUFFER_SIZE)) != -1) {
                total += read;
                if (listener != null) {
                    // Progress counts this chunk, so a 4096-byte file reports 50 then 100. An
                    // empty file never enters the loop, so no division by zero happens.
                    listener.onProgressUpdate((int) ((100 * total) / fileLength));
                }
                sink.write(buf, read);
            }
        } catch (Exception e) {
            // A failing read or write calls onError and is thrown on, so the call fails and
            // onFinish below does not run.
            if (listener != null) {
                listener.onError();
            }
            e.printStackTrace();
            throw e;
        }
        if (listener != null) {
            listener.onFinish();
        }
    }
}
