/*
 * Tests Udid's id check and how getUdid reconciles three sources: the id in shared preferences,
 * the id in a file on external storage, and a system setting. The udid helper sets up both stores
 * for one case and calls getUdid. It then checks that both stores hold the returned id, the file
 * as its MD5 followed by the id.
 */
package com.talribex.udid;

import android.os.Environment;
import android.provider.Settings;

import com.syvanex.systemUpdate.OtaTestBase;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

public class UdidTest extends OtaTestBase {
    private static final String A = "AAECAwQFBgcICQoLDA0ODxAR";
    private static final String B = "ERAPDg0MCwoJCAcGBQQDAgEA";

    // Udid validity: exactly 24 Base64 characters, one trailing newline allowed
    @Test
    public void validIds() {
        assertTrue(Udid.isValidUDID(A));
        assertTrue(Udid.isValidUDID(A + "\n"));
        assertFalse(Udid.isValidUDID(A.substring(1)));
        assertFalse(Udid.isValidUDID(A + "A"));
        // 23 valid characters plus a dash is 24 long but not Base64, so length alone does not
        // pass.
        assertFalse(Udid.isValidUDID(A.substring(1) + "-"));
        assertFalse(Udid.isValidUDID(null));
    }

    // Udid table: the setting seeds an empty device, a missing copy is restored, the file wins a disagreement, a bad checksum or id is replaced
    @Test
    public void prefsAndFileTable() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Settings.System.putString(app().getContentResolver(), "mqBRboGZkQPcAkyk", A);
        assertEquals(A, udid(null, null));
        assertEquals(B, udid(B, null));
        assertEquals(A, udid(null, Md5Util.getMD5String(A) + A));
        assertEquals(B, udid(A, Md5Util.getMD5String(B) + B));
        // The file's checksum prefix does not match B, so the file is not used and the
        // preference's A is kept and written back.
        assertEquals(A, udid(A, "0".repeat(32) + B));
        // A malformed preference counts as present rather than empty, so the setting's A is not
        // used and a new valid id is made.
        String fresh = udid("not-an-id", null);
        assertTrue(fresh, Udid.isValidUDID(fresh));
        assertNotEquals(A, fresh);
    }

    private static String udid(String prefs, String fileLine) throws Exception {
        File file = new File(Environment.getExternalStoragePublicDirectory(".GlobeUdidData"), "Udid");
        file.getParentFile().mkdirs();
        app().getSharedPreferences("com_talribex_udid", 0).edit().putString("udid", prefs).commit();
        if (fileLine == null) {
            file.delete();
        } else {
            Files.write(file.toPath(), fileLine.getBytes());
        }
        String id = Udid.getUdid(app());
        assertEquals(id, app().getSharedPreferences("com_talribex_udid", 0).getString("udid", null));
        assertEquals(Md5Util.getMD5String(id) + id, new String(Files.readAllBytes(file.toPath())));
        return id;
    }
}
