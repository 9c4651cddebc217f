/*
 * Checks and requests the app's runtime permissions from an Activity. A single permission is
 * addressed by its index in PERMISSIONS, and that index is also its request code, so
 * requestPermissionsResult can map the answer back to the same index and pass it to a
 * PermissionGrant. A batch request uses CODE_MULTI_PERMISSION instead, but the result handler maps
 * each permission by name, so both kinds of answer are handled alike. doPermission needs no
 * Activity: it checks through the application context and hands the request to
 * RsMainActivity.INSTANCE when that is set.
 */
package com.quatelix.ota.ui.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import com.quatelix.ota.ui.activity.RsMainActivity;
import com.quatelix.ota.ui.main.RsApplication;
import com.quatelix.ota.util.RsLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Runtime permissions the app asks for. The request code of a permission is its index in
 * PERMISSIONS: 0 is READ_PHONE_STATE, 1 is WRITE_EXTERNAL_STORAGE.
 */
public class PermissionUtils {
    private static final String TAG = "PermissionUtils";

    private static final int CODE_READ_PHONE_STATE = 0;
    private static final int CODE_WRITE_EXTERNAL_STORAGE = 1;
    /**
     * Request code for the batch request. It lies outside the index range of PERMISSIONS, so it
     * never matches a single-permission code.
     */
    private static final int CODE_MULTI_PERMISSION = 100;

    private static final String[] PERMISSIONS = {
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    public interface PermissionGrant {
        void onPermissionGranted(int requestCode);
    }

    private static boolean granted(Context context, String permission) {
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Returns true when the permission of requestCode is granted; otherwise asks for it and
     * returns false.
     */
    public static boolean isPermissionGranted(Activity activity, int requestCode) {
        // A requestCode outside 0..1 throws ArrayIndexOutOfBoundsException here.
        String permission = PERMISSIONS[requestCode];
        if (granted(activity, permission)) {
            return true;
        }
        RsLog.d(TAG, "request " + permission);
        // The request is asynchronous and the user's answer arrives later in the activity's
        // onRequestPermissionsResult, so false means only "not yet".
        activity.requestPermissions(new String[]{permission}, requestCode);
        return false;
    }

    /**
     * Asks at once for every permission that is not granted yet.
     */
    public static void requestMultiPermissions(Activity activity, PermissionGrant grant) {
        List<String> missing = new ArrayList<>();
        for (String permission : PERMISSIONS) {
            if (!granted(activity, permission)) {
                missing.add(permission);
            }
        }
        RsLog.d(TAG, "missing permissions: " + missing);
        // Nothing is requested when everything is already granted, so no dialog appears.
        if (!missing.isEmpty()) {
            activity.requestPermissions(missing.toArray(new String[0]), CODE_MULTI_PERMISSION);
        }
    }

    /**
     * Hands each permission granted in the answer to grant, with that permission's request code.
     */
    public static void requestPermissionsResult(Activity activity, int requestCode, String[] permissions,
                                                int[] grantResults, PermissionGrant grant) {
        for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
            // Stays -1 for a permission that is not in PERMISSIONS, which is then never passed to
            // grant.
            int code = -1;
            for (int j = 0; j < PERMISSIONS.length; j++) {
                if (PERMISSIONS[j].equals(permissions[i])) {
                    code = j;
                }
            }
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                if (code >= 0 && grant != null) {
                    grant.onPermissionGranted(code);
                }
            } else {
                RsLog.w(TAG, "permission denied: " + permissions[i]);
            }
        }
    }

    /**
     * When READ_PHONE_STATE is not granted, asks the main screen (if it was opened) to request
     * the permissions.
     */
    public static void doPermission() {
        if (granted(RsApplication.getAppContext(), PERMISSIONS[CODE_READ_PHONE_STATE])) {
            return;
        }
        if (RsMainActivity.INSTANCE != null) {
            RsMainActivity.INSTANCE.requestPermission();
        } else {
            RsLog.w(TAG, "READ_PHONE_STATE not granted and no main screen");
        }
    }
}
