/*
 * TestApp.onCreate rebuilds every start from scratch. resetStatics restores the app's static
 * fields, and startServer launches the server on a fresh port with new folders and points the
 * ro.fota URLs at it. The device's network, battery, memory and storage are set before
 * RsApplication sees them. Tests then drive the app through tap and waitUntil, write packages with
 * addFirmware and zip, and read server results through reports and reported. stopServer tears down
 * the server and any relay after each test.
 */
package com.syvanex.systemUpdate;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Looper;

import com.quatelix.ota.ui.main.RsApplication;
import com.quatelix.ota.ui.main.RsConfiguration;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import stubs.OtaServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host's side of every job test: a device (Wi-Fi up, battery 80%, free memory and storage, the
 * ro.fota.* properties pointing at the stand-in server), the stand-in server on a free port, and a
 * fresh start of the app's singletons before RsApplication.onCreate, as a new process would have.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = OtaTestBase.TestApp.class)
public abstract class OtaTestBase {
    /**
     * The current server, replaced by each start and by tests that restart it.
     */
    protected static OtaServer server;
    /**
     * firmwareDir holds what the server offers; both folders are created anew by every startServer
     * call.
     */
    protected static File firmwareDir;
    /**
     * The folder where the server writes reports.log and any uploads.
     */
    protected static File dataDir;
    /** Extra server options for the next start, e.g. "--logtype", "1". */
    protected static String[] serverOptions = new String[0];

    /**
     * Static values as the first start found them, kept for the whole JVM.
     */
    private static Map<Field, Object> initialStatics;
    /**
     * Wall-clock time of the last tap, shared across tests.
     */
    private static long lastTap;
    /**
     * Set only by checkThroughRelay and stopped in stopServer.
     */
    private static HttpServer relay;

    public static class TestApp extends RsApplication {
        @Override
        public void onCreate() {
            // This runs first, so singletons and cached Contexts from an earlier test are gone
            // before anything below or the app touches them.
            resetStatics(this);
            try {
                // The server starts before super.onCreate, so the ro.fota properties already name
                // it when the app reads them.
                startServer();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            setNetwork(true, false);
            setBattery(this, 80);
            shadowOf((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE))
                    .setMemoryInfo(memory(512L << 20));
            // Storage has 100000 blocks, with 50000 free and 50000 available; the install-check
            // test overrides this with zero.
            ShadowStatFs.registerStats(getFilesDir(), 100000, 50000, 50000);
            super.onCreate();
        }
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
            server = null;
        }
        if (relay != null) {
            relay.stop(0);
            relay = null;
        }
        // Options apply to one test only.
        serverOptions = new String[0];
    }

    static void startServer() throws IOException {
        firmwareDir = Files.createTempDirectory("fw").toFile();
        dataDir = Files.createTempDirectory("data").toFile();
        // Port 0 lets the server take any free port, which is read back through server.port().
        List<String> args = new ArrayList<>(List.of("--port", "0", "--firmware", firmwareDir.getPath(),
                "--data", dataDir.getPath()));
        // serverOptions are appended after the defaults.
        Collections.addAll(args, serverOptions);
        server = OtaServer.start(args.toArray(new String[0]));
        String base = "http://localhost:" + server.port();
        ShadowSystemProperties.override("ro.fota.pullurl", base + "/ota/check");
        ShadowSystemProperties.override("ro.fota.posturl", base + "/ota/report");
        ShadowSystemProperties.override("ro.fota.logpathurl", base + "/log/info");
        ShadowSystemProperties.override("ro.fota.logstateurl", base + "/log/report");
        ShadowSystemProperties.override("ro.fota.logs3url", base + "/log/s3");
    }

    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Wi-Fi and mobile data as the host reports them; a connectivity broadcast is up to the test. */
    protected static void setNetwork(boolean wifi, boolean mobile) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo w = ShadowNetworkInfo.newInstance(wifi ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                wifi ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        NetworkInfo m = ShadowNetworkInfo.newInstance(mobile ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true,
                mobile ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, w);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, m);
        // The active network prefers Wi-Fi, then mobile, and is null when neither is up, which is
        // how the app sees offline.
        shadowOf(cm).setActiveNetworkInfo(wifi ? w : mobile ? m : null);
    }

    protected static void setBattery(Context context, int level) {
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
        battery.putExtra(BatteryManager.EXTRA_LEVEL, level);
        battery.putExtra(BatteryManager.EXTRA_SCALE, 100);
        // The broadcast is sticky, so a later registration for ACTION_BATTERY_CHANGED gets it at
        // once. Level over a scale of 100 gives the percentage, so 20 means 20%.
        context.sendStickyBroadcast(battery);
    }

    protected static ActivityManager.MemoryInfo memory(long availMem) {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        info.availMem = availMem;
        // totalMem is twice availMem; 512 MiB available gives 1 GiB total.
        info.totalMem = availMem * 2;
        return info;
    }

    /** One value of assets/config.xml as another device's build sets it, for this start. */
    @SuppressWarnings("unchecked")
    protected static void setConfig(String key, String value) throws Exception {
        // Reaches RsConfiguration's mMap by reflection and puts one value into the current
        // instance's map, where it lasts as long as that instance does.
        Field map = RsConfiguration.class.getDeclaredField("mMap");
        map.setAccessible(true);
        ((Map<String, String>) map.get(RsConfiguration.getInstance())).put(key, value);
    }

    /** Writes a firmware package into the server's folder, as the server's operator would. */
    protected static File addFirmware(String name, byte[] content) throws IOException {
        File f = new File(firmwareDir, name);
        // Overwrites any earlier file of the same name.
        Files.write(f.toPath(), content);
        return f;
    }

    /** A zip with the given entries (name, content), all stored, as an A/B package has them. */
    protected static byte[] zip(String... entries) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            // Arguments are name and content pairs, so zip("META-INF/x", "ota") gives one 3-byte
            // entry; an odd count fails on entries[i + 1].
            for (int i = 0; i < entries.length; i += 2) {
                byte[] data = entries[i + 1].getBytes();
                ZipEntry e = new ZipEntry(entries[i]);
                // Stored entries must have their size and CRC set before putNextEntry.
                e.setMethod(ZipEntry.STORED);
                e.setSize(data.length);
                CRC32 crc = new CRC32();
                crc.update(data);
                e.setCrc(crc.getValue());
                zip.putNextEntry(e);
                zip.write(data);
                zip.closeEntry();
            }
        }
        return out.toByteArray();
    }

    /** The lines the server wrote to reports.log, one per report. */
    protected static List<String> reports() throws IOException {
        File log = new File(dataDir, "reports.log");
        // A missing file means no report has arrived yet, which gives an empty list.
        return log.exists() ? Files.readAllLines(log.toPath()) : new ArrayList<>();
    }

    /** Whether the server has logged a report with this code. */
    protected static boolean reported(int code) {
        try {
            // Spaces on both sides match the whole number, so code 160 does not match a line with
            // code=1600 in it.
            return reports().stream().anyMatch(l -> l.contains(" code=" + code + " "));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** A tap as a user makes it: the main screen drops taps within 500 ms (wall clock) of the last one. */
    protected static void tap(Activity activity, int id) {
        // Waits until more than 500 ms have passed, then records the time before clicking.
        waitUntil("the next tap", () -> System.currentTimeMillis() - lastTap > 500);
        lastTap = System.currentTimeMillis();
        activity.findViewById(id).performClick();
    }

    /** Taps Check on the main screen through a relay in front of the server; returns the check requests as sent. */
    protected static List<String> checkThroughRelay(Activity main) throws IOException {
        List<String> checks = new CopyOnWriteArrayList<>();
        String target = "http://localhost:" + server.port() + "/ota/check";
        // Binds to loopback on a free port with the default backlog.
        relay = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        relay.createContext("/", ex -> {
            byte[] body = ex.getRequestBody().readAllBytes();
            checks.add(new String(body, StandardCharsets.UTF_8));
            // setDoOutput makes HttpURLConnection send the recorded body onward as a POST to the
            // real check URL.
            HttpURLConnection c = (HttpURLConnection) new URL(target).openConnection();
            c.setDoOutput(true);
            c.getOutputStream().write(body);
            byte[] answer = c.getInputStream().readAllBytes();
            // The server's body is passed back with status 200 and its exact length.
            ex.sendResponseHeaders(200, answer.length);
            ex.getResponseBody().write(answer);
            ex.close();
        });
        relay.start();
        // Only the check URL is redirected; reports and logs still go straight to the server.
        ShadowSystemProperties.override("ro.fota.pullurl", "http://localhost:" + relay.getAddress().getPort() + "/ota/check");
        tap(main, R.id.main_btn_check);
        waitUntil("the check request", () -> !checks.isEmpty());
        return checks;
    }

    /** Runs the main looper until the condition holds: the server answers on real threads. */
    protected static void waitUntil(String what, BooleanSupplier condition) {
        // The deadline is 15 s of wall clock.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            // idle runs every task due now without moving the clock, and the condition is tested
            // after it.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                // The pause gives the server's and the app's background threads time to post their
                // results.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // The interrupt flag is restored rather than swallowed.
                Thread.currentThread().interrupt();
            }
        }
        // The condition is checked once more so the failure names what was awaited.
        assertTrue("timed out waiting for " + what, condition.getAsBoolean());
    }

    /**
     * Puts the app's static fields back as a new process has them: the first start records them,
     * later starts restore them, hand every static Context the new application and empty the
     * static lists.
     */
    static void resetStatics(Application app) {
        try {
            // RsApplication.mContext is pointed at the new application before anything else,
            // including on the first start when the snapshot is taken.
            Field appContext = RsApplication.class.getDeclaredField("mContext");
            appContext.setAccessible(true);
            appContext.set(null, app);
            // Only the first start takes the snapshot. Reading a static field through reflection
            // initializes its class, so the recorded values are those that class initialization
            // leaves, taken before the app's onCreate ran.
            if (initialStatics == null) {
                initialStatics = new LinkedHashMap<>();
                for (Field f : appStatics()) {
                    initialStatics.put(f, f.get(null));
                }
            }
            // Collections recorded at the first start are emptied in place and the field is not
            // reassigned; other recorded values, null included, are written back.
            for (Map.Entry<Field, Object> e : initialStatics.entrySet()) {
                Field f = e.getKey();
                // Context fields always get the new application, since a recorded one belongs to
                // an earlier start.
                if (f.getType() == Context.class) {
                    f.set(null, app);
                } else if (e.getValue() instanceof Collection) {
                    ((Collection<?>) e.getValue()).clear();
                } else {
                    f.set(null, e.getValue());
                }
            }
        } catch (Exception e) {
            // Any reflection failure stops the start, so no test runs with half-reset state.
            throw new IllegalStateException(e);
        }
    }

    private static List<Field> appStatics() throws Exception {
        // Compiled app classes are found under target/classes, relative to the working directory.
        Path classes = Paths.get("target/classes");
        List<Field> fields = new ArrayList<>();
        try (Stream<Path> files = Files.walk(classes)) {
            for (Path p : (Iterable<Path>) files::iterator) {
                String name = classes.relativize(p).toString();
                // Only classes under the app's two package prefixes are taken; other files and
                // library classes are skipped.
                if (!name.endsWith(".class") || !(name.startsWith("com/quatelix") || name.startsWith("com/talribex"))) {
                    continue;
                }
                // Classes are loaded without initialization through TestApp's class loader, so the
                // Field objects belong to the same classes the app runs.
                Class<?> c = Class.forName(name.replace('/', '.').replace(".class", ""), false,
                        TestApp.class.getClassLoader());
                for (Field f : c.getDeclaredFields()) {
                    int m = f.getModifiers();
                    // Only static fields that can be written back are collected; final and
                    // synthetic fields are left alone.
                    if (Modifier.isStatic(m) && !Modifier.isFinal(m) && !f.isSynthetic()) {
                        f.setAccessible(true);
                        fields.add(f);
                    }
                }
            }
        }
        return fields;
    }
}
