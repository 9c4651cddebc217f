package com.syvanex.systemUpdate;

import android.widget.TextView;

import com.quatelix.ota.ui.activity.RsMainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;

public class CheckJobTest extends OtaTestBase {

    @Test
    public void checkShowsTheNewVersion() throws Exception {
        addFirmware("OTAMODEL_RedEx_V1.1.zip", zip("payload.bin", "firmware"));
        addFirmware("OTAMODEL_RedEx_V1.1.txt", "Fixes".getBytes());
        RsMainActivity activity = Robolectric.buildActivity(RsMainActivity.class).setup().get();
        activity.findViewById(R.id.main_btn_check).performClick();
        TextView newVersion = activity.findViewById(R.id.tv_main_new_version_code);
        waitUntil("the new version", () -> "RedEx_V1.1".contentEquals(newVersion.getText()));
        assertEquals("RedEx_V1.1", newVersion.getText().toString());
    }
}
