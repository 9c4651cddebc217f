/*
 * Checks that commands in the ext field of a check answer are carried out. A PW part opens a
 * dialog with its text, a BS part sends the named broadcast, and EX parts become that broadcast's
 * extras. The second test sends RsInstallAlarmReceiver's test broadcast directly and expects one
 * toast per extra.
 */
package com.syvanex.systemUpdate;

import android.app.AlarmManager;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.quatelix.ota.ui.custom.base.RsInstallAlarmReceiver;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ServerCommandJobTest extends OtaTestBase {

    // Job 17: the ext of a background check's answer pops the server's window and sends its BS broadcast with the EX extra
    @Test
    public void checkAnswerRunsServerCommands() throws Exception {
        addFirmware("OTAMODEL_RedEx_V1.1.zip", zip("payload.bin", "firmware"));
        addFirmware("OTAMODEL_RedEx_V1.1.txt", "notes".getBytes());
        addFirmware("OTAMODEL_RedEx_V1.1.json", ("{\"remindtype\":1,\"ext\":\"PW:Service visit today;"
                + "BS:" + RsInstallAlarmReceiver.TEST_EXT_BROADCAST + ";EX:extString,Hello from server,string\"}").getBytes());
        // Firing the next scheduled alarm starts a background check, and its answer carries the
        // .json members beside the package as fw fields.
        shadowOf(app().getSystemService(AlarmManager.class)).getNextScheduledAlarm().operation.send();
        // The check and its commands finish later than the call above, so the test waits for the
        // EX string's toast before reading the sent broadcasts.
        waitUntil("the server's broadcast", () -> ShadowToast.showedToast("Hello from server"));
        Intent sent = shadowOf(app()).getBroadcastIntents().stream()
                .filter(i -> RsInstallAlarmReceiver.TEST_EXT_BROADCAST.equals(i.getAction())).findFirst().get();
        assertEquals("Hello from server", sent.getStringExtra("extString"));
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> "Service visit today".equals(
                ((TextView) d.findViewById(R.id.tv_dialog_msg)).getText().toString())));
    }

    // Job 19: the test broadcast shows each extra it carries as a toast
    @Test
    public void testBroadcastShowsItsExtras() {
        app().sendBroadcast(new Intent(RsInstallAlarmReceiver.TEST_EXT_BROADCAST).putExtra("extString", "hi")
                .putExtra("extBoolean", true).putExtra("extDouble", 1.5).putExtra("extFloat", 2.5f)
                .putExtra("extLong", 7L).putExtra("extInt", 3));
        // Robolectric delivers the broadcast on the main looper, so no toast exists until the
        // looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        for (String text : new String[] {"hi", "extBoolean : true", "extDouble : 1.5", "extFloat : 2.5", "extLong : 7", "extInt : 3"}) {
            assertTrue(text, ShadowToast.showedToast(text));
        }
        // Exactly six toasts means each extra is shown once and nothing else toasts.
        assertEquals(6, ShadowToast.shownToastCount());
    }
}
