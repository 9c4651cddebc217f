// A stand-in for the device's A/B update engine on Robolectric (shadows android.os.UpdateEngine): not the
// real one. No binder service is looked up. applyPayload checks that the file:// url's file holds `size`
// bytes at `offset`, then posts to the bound callback on the main looper DOWNLOADING, VERIFYING and
// FINALIZING with rising percent and onPayloadApplicationComplete(SUCCESS); a payload that is not there
// ends in DOWNLOAD_TRANSFER_ERROR (no file) or PAYLOAD_SIZE_MISMATCH_ERROR (too short). Nothing is
// delivered once unbound. Register with @Config(shadows = {ShadowUpdateEngine.class}).
package stubs;

import android.os.Handler;
import android.os.Looper;
import android.os.UpdateEngine;
import android.os.UpdateEngineCallback;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.io.File;

@Implements(UpdateEngine.class)
public class ShadowUpdateEngine {
    private static String lastPayloadUrl;
    private UpdateEngineCallback callback;

    @Implementation
    protected void __constructor__() {
    }

    @Implementation
    protected boolean bind(UpdateEngineCallback callback) {
        this.callback = callback;
        // Always true here, with no service behind it.
        return true;
    }

    @Implementation
    protected boolean unbind() {
        callback = null;
        return true;
    }

    @Implementation
    protected void applyPayload(String url, long offset, long size, String[] headerKeyValuePairs) {
        // Unlike the real engine, which reads the payload's hash and size from
        // headerKeyValuePairs, this ignores them.
        lastPayloadUrl = url;
        File file = new File(url.startsWith("file://") ? url.substring("file://".length()) : url);
        // Only the file's length is checked; unlike the real engine, the payload's contents,
        // metadata and signature are never verified.
        int error = !file.isFile() ? UpdateEngine.ErrorCodeConstants.DOWNLOAD_TRANSFER_ERROR
                : size <= 0 || offset < 0 || file.length() < offset + size
                ? UpdateEngine.ErrorCodeConstants.PAYLOAD_SIZE_MISMATCH_ERROR : UpdateEngine.ErrorCodeConstants.SUCCESS;
        UpdateEngineCallback bound = callback;
        Handler main = new Handler(Looper.getMainLooper());
        if (error == UpdateEngine.ErrorCodeConstants.SUCCESS) {
            for (int status : new int[] {UpdateEngine.UpdateStatusConstants.DOWNLOADING,
                    UpdateEngine.UpdateStatusConstants.VERIFYING, UpdateEngine.UpdateStatusConstants.FINALIZING}) {
                for (int percent = 0; percent <= 100; percent += 25) {
                    float p = percent / 100f;
                    main.post(() -> {
                        if (callback == bound && bound != null) {
                            bound.onStatusUpdate(status, p);
                        }
                    });
                }
            }
        }
        main.post(() -> {
            if (callback == bound && bound != null) {
                bound.onPayloadApplicationComplete(error);
            }
        });
    }

    /** The url last handed to applyPayload, or null. */
    public static String getLastPayloadUrl() {
        return lastPayloadUrl;
    }

    @Resetter
    public static void reset() {
        lastPayloadUrl = null;
    }
}
