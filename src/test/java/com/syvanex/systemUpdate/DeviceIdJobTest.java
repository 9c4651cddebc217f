/*
 * Plants a device id in the checksummed external file, with preferences empty, and confirms the
 * check request sends it as utdid and copies it into preferences. The file's content is the id's
 * MD5 string followed by the id itself.
 */
package com.syvanex.systemUpdate;

import android.os.Environment;

import com.quatelix.ota.ui.activity.RsMainActivity;
import com.talribex.udid.Md5Util;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import static org.junit.Assert.assertEquals;

public class DeviceIdJobTest extends OtaTestBase {

    // Job 21: the id kept in the checksummed external file (preferences wiped) is sent as utdid and restored to the preferences
    @Test
    public void keptIdIsSentAsUtdid() throws Exception {
        String id = "AAECAwQFBgcICQoLDA0ODxAR";
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File kept = new File(Environment.getExternalStoragePublicDirectory(".GlobeUdidData"), "Udid");
        kept.getParentFile().mkdirs();
        // The checksum precedes the id with no separator.
        Files.write(kept.toPath(), (Md5Util.getMD5String(id) + id).getBytes());
        RsMainActivity activity = Robolectric.buildActivity(RsMainActivity.class).setup().get();
        // checkThroughRelay returns the bodies of check requests. The first one carries the id.
        List<String> checks = checkThroughRelay(activity);
        assertEquals(id, new JSONObject(checks.get(0)).getString("utdid"));
        assertEquals(id, app().getSharedPreferences("com_talribex_udid", 0).getString("udid", null));
    }
}
