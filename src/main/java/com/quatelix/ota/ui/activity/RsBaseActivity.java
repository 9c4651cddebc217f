/*
 * Base activity that routes runtime permission handling through PermissionUtils. Subclasses call
 * checkPermission to request the permission set, the system answer arrives in
 * onRequestPermissionsResult, and both use the same grant callback. onResume checks permission
 * index 0 and, only when it is granted, index 1.
 */
package com.quatelix.ota.ui.activity;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;

import com.quatelix.ota.ui.utils.PermissionUtils;
import com.quatelix.ota.util.RsLog;

public abstract class RsBaseActivity extends Activity {

    /**
     * Shared by the request and the result handler; its granted hook takes no further action.
     */
    private PermissionUtils.PermissionGrant mPermissionGrant = new PermissionUtils.PermissionGrant() {
        @Override
        public void onPermissionGranted(int requestCode) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        if (PermissionUtils.isPermissionGranted(this, 0)) {
            PermissionUtils.isPermissionGranted(this, 1);
        }
        super.onResume();
    }

    public void checkPermission() {
        RsLog.d("RsDeviceInfo", "checkPermission,  sdk version : " + Build.VERSION.SDK_INT);
        PermissionUtils.requestMultiPermissions(this, mPermissionGrant);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        PermissionUtils.requestPermissionsResult(this, requestCode, permissions, grantResults, mPermissionGrant);
    }
}
