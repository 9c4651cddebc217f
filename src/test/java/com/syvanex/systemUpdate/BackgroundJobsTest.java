/*
 * Drives the app's unattended work by firing its alarms and sending system and network broadcasts,
 * then reads what followed. Helpers read state from shadows: the UI stage, broadcasts sent,
 * notifications and scheduled alarms. fire and idleFor move Robolectric's clock forward, so the
 * app's timers run in test time. Gate is a loopback HTTP server that sends half of FW and then
 * holds the connection until its latch opens, which leaves a download running mid-way. Every Gate
 * goes into the static GATES list, so closeGates can release and stop each one after every test.
 */
package com.syvanex.systemUpdate;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.RecoverySystem;
import android.os.SystemClock;

import com.quatelix.ota.ui.activity.RsMainActivity;
import com.quatelix.ota.ui.main.KKSOtaRecevice;
import com.quatelix.ota.ui.main.RsDownloadOverTimeAlarm;
import com.quatelix.ota.ui.main.RsOtaManager;
import com.quatelix.ota.ui.main.RsResStringManager;
import com.quatelix.ota.ui.main.RsUiStage;
import com.quatelix.ota.ui.main.RsUserData;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSystem;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 12-16: what the app does on its own, from alarms and system broadcasts; app code runs on Robolectric's clock. */
@Config(instrumentedPackages = {"com.quatelix", "com.talribex"})
public class BackgroundJobsTest extends OtaTestBase {
    // Alarm and broadcast actions that the app's receivers are registered for. fire and alarm look
    // up alarms by these actions.
    static final String CHECK = "com.quatelix.action.ua.CHECK_REPEAT", POWER_ON = "com.quatelix.poweron.check.action",
            OVERTIME = "com.quatelix.aota.ui.download_overtime", INSTALL = "com.quatelix.ota.installalarm",
            REMIND = "com.quatelix.fota.ui.popremind";
    static final byte[] FW = new byte[300_000];
    // Static and thread-safe, because Gate constructors add to it and the @After method drains it.
    static final List<Gate> GATES = new CopyOnWriteArrayList<>();

    // The install test needs this fixed clock: its window, weekday 3 at hour 15, then falls five
    // hours later on the same day.
    @Before
    public void wednesdayTenOClock() {
        SystemClock.setCurrentTimeMillis(LocalDateTime.of(2025, 6, 4, 10, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli());
    }

    @Test // job 12: the alarm's check notifies (remind type 1), is set again a day on, and downloads on Wi-Fi once auto download is on
    public void alarmCheckNotifiesThenDownloads() throws Exception {
        offer("\"remindtype\":1");
        fire(CHECK);
        // The check alarm must be set again about 86,400,000 ms (one day) ahead, with up to two
        // minutes of slack.
        assertTrue(Math.abs(alarm(CHECK).getTriggerAtMs() - ShadowSystem.currentTimeMillis() - 86_400_000L) <= 120_000);
        waitUntil("the update notification", () -> notified("tip_system_need_upgrade"));
        // The first check only notified. With auto download on, the next fired check also
        // downloads, which ends in report 1601 and stage 51.
        RsUserData.getInstance().setAutoDownload(true);
        fire(CHECK);
        waitUntil("the download report", () -> reported(1601));
        assertEquals(51, stage());
        assertEquals(FW.length, new File(RsOtaManager.getInstance().getUpdateEntity().getFileSavePath()).length());
    }

    @Test // job 13: BOOT_COMPLETED checks 10 s later; the power-on broadcast checks at once when idle
    public void bootAndPowerOnBroadcastsCheck() throws Exception {
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // At 9,900 ms the boot check has not started, so the stage is still 57. The next 100 ms
        // reach 10 s, and the check runs at stage 48.
        idleFor(9_900);
        assertEquals(57, stage());
        idleFor(100);
        assertEquals(48, stage());
        waitUntil("the boot check's end", () -> sent(KKSOtaRecevice.OTA_CHECKEND) == 1);
        offer("\"remindtype\":1");
        app().sendBroadcast(new Intent(POWER_ON));
        // The count rises to 2, so each check sends its own check-end broadcast.
        waitUntil("the power-on check", () -> stage() == 49 && sent(KKSOtaRecevice.OTA_CHECKEND) == 2);
        assertTrue(notified("tip_system_need_upgrade"));
    }

    @Test // job 14: Wi-Fi lost mid-download pauses it on mobile data; Wi-Fi back resumes it from the partial file
    public void networkChangesPauseAndResumeDownload() throws Exception {
        Gate gate = new Gate();
        offer("\"autodl\":1,\"url\":\"" + gate.url() + "\"");
        app().sendBroadcast(new Intent(POWER_ON));
        File saved = waitForHalf(gate);
        // Wi-Fi off and mobile data on. The running download should pause, and the entity's state
        // becomes 4.
        networkChange(false, true);
        waitUntil("the pause", () -> RsOtaManager.getInstance().getUpdateEntity().getState() == 4);
        // Releasing the gate lets the first, stalled connection finish, so the server can take the
        // resumed request.
        gate.open.countDown();
        idleFor(3_000);
        networkChange(true, false);
        waitUntil("the download report", () -> reported(1601));
        // The second request must ask for bytes from the half onward, here "bytes=150000-". That
        // shows the partial file was kept and resumed.
        assertEquals("bytes=" + FW.length / 2 + "-", gate.ranges.get(1));
        assertEquals(FW.length, saved.length());
        assertEquals(51, stage());
    }

    @Test // job 14, issue 6 item 2: a download the user allowed on mobile data goes on after a network change
    public void downloadAllowedOnMobileGoesOnAfterNetworkChange() throws Exception {
        Gate gate = new Gate();
        offer("\"url\":\"" + gate.url() + "\"");
        setNetwork(false, true);
        // The check and download are started from the UI. The dialog's btn_1 accepts the download
        // on mobile data.
        RsMainActivity main = Robolectric.buildActivity(RsMainActivity.class).setup().get();
        main.findViewById(R.id.main_btn_check).performClick();
        waitUntil("the update", () -> stage() == 49);
        idleFor(1_000);
        main.findViewById(R.id.main_btn_download).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_1).performClick();
        waitForHalf(gate);
        networkChange(false, true);
        gate.open.countDown();
        waitUntil("the download report", () -> reported(1601));
        // Only one request is made, so the network change neither paused nor restarted this
        // download.
        assertEquals(1, gate.ranges.size());
    }

    @Test // job 14: back on the network, a check that failed with 905 is retried (offline, the host still reaches localhost)
    public void networkReturnRetriesA905Check() throws Exception {
        setNetwork(false, false);
        fire(CHECK);
        // The host can still reach localhost. Error 905 comes only from the app seeing no network.
        waitUntil("the offline check's 905", () -> RsUserData.getInstance().getLastError() == 905);
        offer("\"remindtype\":1");
        networkChange(true, false);
        // Exactly one check-end is counted, so the failed offline check sent none. The retried
        // check does find the offer.
        waitUntil("the retried check", () -> stage() == 49 && sent(KKSOtaRecevice.OTA_CHECKEND) == 1);
    }

    @Test // job 14: an install report that failed offline is sent when the network comes back
    @Config(shadows = RecoveryRefuses.class)
    public void networkReturnResendsInstallReport() throws Exception {
        Gate gate = new Gate();
        offer("\"autodl\":1,\"force\":1,\"remindtype\":1,\"url\":\"" + gate.url() + "\"");
        app().sendBroadcast(new Intent(POWER_ON));
        waitForHalf(gate);
        setNetwork(false, false);
        gate.open.countDown();
        waitUntil("the failed install", () -> stage() == 57);
        // The network was down when the install failed, so report 1602 is held until connectivity
        // returns.
        assertFalse(reported(1602));
        networkChange(true, false);
        waitUntil("the install report", () -> reported(1602));
    }

    @Test // job 15: the overtime alarm notifies for a download still running; once the server forces the update it resets to idle
    public void downloadOvertimeNotifiesOrResets() throws Exception {
        Gate gate = new Gate();
        offer("\"autodl\":1,\"url\":\"" + gate.url() + "\"");
        app().sendBroadcast(new Intent(POWER_ON));
        File saved = waitForHalf(gate);
        fire(OVERTIME);
        // While the download still runs, the overtime alarm only notifies, and the stage stays 50
        // (downloading).
        assertTrue(notified("tip_download_overtime"));
        assertEquals(50, stage());
        offer("\"autodl\":1,\"force\":1,\"url\":\"" + gate.url() + "\"");
        fire(CHECK);
        waitUntil("the forced update", () -> RsOtaManager.getInstance().getUpdateEntity().getForceUpdate() == 1);
        // Once the entity is forced, the overtime alarm instead drops the download: stage 57, file
        // deleted, alarm cleared and report 1603.
        fire(OVERTIME);
        assertEquals(57, stage());
        assertFalse(saved.exists());
        assertNull(alarm(OVERTIME));
        waitUntil("the cancel report", () -> reported(1603));
    }

    @Test // job 15: the overtime alarm still set when the app's process restarts is cancelled by the new process
    public void overtimeAlarmCancelledAfterRestart() throws Exception {
        // The constructor is private, so reflection builds two instances that stand for two
        // processes. The second can cancel an alarm it did not set.
        Constructor<RsDownloadOverTimeAlarm> process = RsDownloadOverTimeAlarm.class.getDeclaredConstructor();
        process.setAccessible(true);
        process.newInstance().startAlarm(10080L, OVERTIME);
        process.newInstance().cancelAlarm();
        assertNull(alarm(OVERTIME));
    }

    @Test // job 16: a forced update's prompt comes back by the remind alarm up to 3 times; the install alarm installs in the server's window
    public void remindAlarmAndInstallWindow() throws Exception {
        // AsyncTasks submitted after this never run, because the executor drops every runnable.
        ShadowPausedAsyncTask.overrideExecutor(r -> { });
        // A forced offer with remind type 3, remind time 1, and a server install window of weekday
        // 3 at hour 15.
        offer("\"autodl\":1,\"force\":1,\"remindtype\":3,\"remindtime\":1,\"serverinstall\":1,\"weekdays\":[3],\"hours\":[15]");
        app().sendBroadcast(new Intent(POWER_ON));
        waitUntil("the download report", () -> reported(1601) && ShadowDialog.getLatestDialog() != null);
        // The install alarm must fall at 15:00 the same day, the first hour in the window after
        // 10:00.
        assertEquals(LocalDateTime.of(2025, 6, 4, 15, 0), LocalDateTime.ofInstant(
                java.time.Instant.ofEpochMilli(alarm(INSTALL).getTriggerAtMs()), ZoneId.systemDefault()));
        // Each pass dismisses the prompt with btn_1 and fires the remind alarm. The dialog count
        // rises 1, 2, 3, and the third remind must not show a fourth prompt.
        for (int shown = 1; shown <= 3; shown++) {
            assertEquals(shown, ShadowDialog.getShownDialogs().size());
            ShadowDialog.getLatestDialog().findViewById(R.id.btn_1).performClick();
            fire(REMIND);
        }
        assertEquals(3, ShadowDialog.getShownDialogs().size());
        fire(INSTALL);
        // Firing the install alarm moves the app to stage 52.
        assertEquals(52, stage());
    }

    @After
    public void closeGates() {
        for (Gate g : GATES) {
            g.open.countDown();
            g.http.stop(0);
        }
        GATES.clear();
    }

    @Implements(RecoverySystem.class)
    public static class RecoveryRefuses {
        @Implementation
        protected static void installPackage(Context context, File packageFile) throws IOException {
            throw new IOException("no room for the command file");
        }
    }

    // Each call writes the package, its notes, and a json file. The fragment passed in is wrapped
    // in braces to form that json, and it carries the server's options such as url, autodl, force
    // and remind settings.
    static void offer(String fw) throws IOException {
        addFirmware("OTAMODEL_RedEx_V1.1.zip", FW);
        addFirmware("OTAMODEL_RedEx_V1.1.txt", "notes".getBytes());
        addFirmware("OTAMODEL_RedEx_V1.1.json", ("{" + fw + "}").getBytes());
    }

    static int stage() {
        return RsUiStage.getInstance().getUIStage();
    }

    // Runs every main-looper task due within ms, advancing the shadow clock by that much.
    static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    // Idling after the broadcast makes the connectivity receiver handle it before this method
    // returns.
    static void networkChange(boolean wifi, boolean mobile) {
        setNetwork(wifi, mobile);
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Counts every broadcast with this action that the app has sent since the test began, so the
    // totals grow across checks.
    static long sent(String action) {
        return shadowOf(app()).getBroadcastIntents().stream().filter(i -> action.equals(i.getAction())).count();
    }

    // Looks up the text for key and compares it exactly with each posted notification's text. True
    // if any notification matches.
    static boolean notified(String key) {
        String text = RsResStringManager.getInstance().getString(key);
        for (Notification n : shadowOf(app().getSystemService(NotificationManager.class)).getAllNotifications()) {
            if (text.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))) {
                return true;
            }
        }
        return false;
    }

    // Returns the first scheduled alarm whose PendingIntent carries this action, or null when none
    // is set.
    static ScheduledAlarm alarm(String action) {
        for (ScheduledAlarm a : shadowOf(app().getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            if (action.equals(shadowOf(a.operation).getSavedIntent().getAction())) {
                return a;
            }
        }
        return null;
    }

    static void fire(String action) {
        ScheduledAlarm a = alarm(action);
        assertTrue("no alarm " + action, a != null);
        // The clock moves forward to the trigger time, never back: an overdue alarm gives 0. The
        // alarm is then fired, and the looper is idled so its receiver runs.
        idleFor(Math.max(0, a.getTriggerAtMs() - ShadowSystem.currentTimeMillis()));
        shadowOf(app().getSystemService(AlarmManager.class)).fireAlarm(a);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static File waitForHalf(Gate gate) {
        // FW.length / 2 is 150,000 bytes, the most the first request sends before the gate blocks.
        // One request and a file of that length mean the download is paused mid-way.
        waitUntil("the first half", () -> gate.ranges.size() == 1 && RsOtaManager.getInstance().getUpdateEntity() != null
                && new File(RsOtaManager.getInstance().getUpdateEntity().getFileSavePath()).length() == FW.length / 2);
        return new File(RsOtaManager.getInstance().getUpdateEntity().getFileSavePath());
    }

    // The server binds to loopback on a free port and runs handlers on a cached pool, so a blocked
    // request does not stall later ones.
    static class Gate {
        final CountDownLatch open = new CountDownLatch(1);
        final List<String> ranges = new CopyOnWriteArrayList<>();
        final HttpServer http;

        Gate() throws IOException {
            http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            http.setExecutor(Executors.newCachedThreadPool());
            http.createContext("/", ex -> {
                // A missing header becomes the string "null". It doesn't start with "bytes=", so
                // the transfer starts at 0.
                String range = String.valueOf(ex.getRequestHeaders().getFirst("Range"));
                ranges.add(range);
                // For "bytes=150000-", substring(6, indexOf('-')) yields "150000".
                int from = range.startsWith("bytes=") ? Integer.parseInt(range.substring(6, range.indexOf('-'))) : 0;
                // Only the first request stops at the half. Later requests send through to the
                // end.
                int stop = ranges.size() == 1 ? FW.length / 2 : FW.length;
                // The length given is always the full remainder, so the first client waits for
                // bytes the server holds back. A nonzero start answers 206.
                ex.sendResponseHeaders(from > 0 ? 206 : 200, FW.length - from);
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(FW, from, stop - from);
                    out.flush();
                    // Blocks until open is counted down. Once it has been, later requests pass at
                    // once and their second write is empty. Errors such as a closed client are
                    // ignored.
                    open.await();
                    out.write(FW, stop, FW.length - stop);
                } catch (Exception ignored) {
                }
                ex.close();
            });
            http.start();
            GATES.add(this);
        }

        String url() {
            return "http://localhost:" + http.getAddress().getPort() + "/OTAMODEL_RedEx_V1.1.zip";
        }
    }
}
