package com.syvanex.systemUpdate;

import android.os.Environment;
import android.widget.TextView;

import com.quatelix.ota.ui.activity.RsMainActivity;
import com.sun.net.httpserver.HttpServer;
import com.talribex.udid.Md5Util;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;

public class DeviceIdJobTest extends OtaTestBase {

    // Job 21: the id kept in the checksummed external file (preferences wiped) is sent as utdid and restored to the preferences
    @Test
    public void keptIdIsSentAsUtdid() throws Exception {
        String id = "AAECAwQFBgcICQoLDA0ODxAR";
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File kept = new File(Environment.getExternalStoragePublicDirectory(".GlobeUdidData"), "Udid");
        kept.getParentFile().mkdirs();
        Files.write(kept.toPath(), (Md5Util.getMD5String(id) + id).getBytes());
        List<String> checks = new CopyOnWriteArrayList<>();
        HttpServer tap = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        tap.createContext("/", ex -> {
            byte[] body = ex.getRequestBody().readAllBytes();
            checks.add(new String(body, UTF_8));
            HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + server.port() + "/ota/check").openConnection();
            c.setDoOutput(true);
            c.getOutputStream().write(body);
            byte[] answer = c.getInputStream().readAllBytes();
            ex.sendResponseHeaders(200, answer.length);
            ex.getResponseBody().write(answer);
            ex.close();
        });
        tap.start();
        ShadowSystemProperties.override("ro.fota.pullurl", "http://localhost:" + tap.getAddress().getPort() + "/ota/check");
        try {
            RsMainActivity activity = Robolectric.buildActivity(RsMainActivity.class).setup().get();
            activity.findViewById(R.id.main_btn_check).performClick();
            waitUntil("the check request", () -> !checks.isEmpty());
        } finally {
            tap.stop(0);
        }
        assertEquals(id, new JSONObject(checks.get(0)).getString("utdid"));
        assertEquals(id, app().getSharedPreferences("com_talribex_udid", 0).getString("udid", null));
    }
}
