/*
 * Feeds JSON bodies to OtaSessionJsonParse.parseSyncResponse and checks the returned package and
 * the values it stores in the update and log configs. Code 1500 marks success in these bodies, and
 * fw holds the offered package.
 */
package com.quatelix.ota.util;

import android.content.Context;

import com.quatelix.ota.log.RsLogConfig;
import com.quatelix.ota.main.RsOtaAgent;
import com.syvanex.systemUpdate.OtaTestBase;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class OtaSessionJsonParseTest extends OtaTestBase {

    // Rule: an answer without fw is no update, yet its interval and log request are stored.
    @Test
    public void noUpdateStillStoresIntervalAndLogRequest() {
        Context c = app();
        // exe is itself JSON text; the replace escapes its quotes so it travels as one string
        // value, and the assertion below expects it back unescaped.
        String exe = "{\"files\":[\"/data/a.log\"]}";
        assertNull(OtaSessionJsonParse.parseSyncResponse(c, "{\"version\":\"A1.0\",\"session\":\"FUMO-RSP\",\"code\":1500,"
                + "\"interval\":120,\"logtype\":2,\"exe\":\"" + exe.replace("\"", "\\\"") + "\"}"));
        assertEquals(120, RsOtaAgent.getInstance().getUpdateConfig().getNextCheckIntervalFromServer(c));
        assertEquals(2, RsLogConfig.getInstance().getLogUpType(c));
        assertEquals(exe, RsLogConfig.getInstance().getLogExe(c));
    }

    // Rule: empty, unparsable, failed (code != 1500) or malformed fw answers give no package.
    @Test
    public void badBodiesGiveNoPackage() {
        // An fw object left open at size so each body can finish it; 10}} closes size, fw and the
        // root object.
        String fw = "\"fw\":{\"key\":\"k\",\"version\":\"V2\",\"url\":\"http://localhost/k.zip\",\"size\":";
        // Covers null, empty, HTML, truncated JSON, an array root, a wrong code, a missing code, a
        // non-numeric size and fw as a string. The body is also the assertion message, so a
        // failure names it.
        for (String body : new String[] {null, "", "<html>502 Bad Gateway</html>", "{\"code\":1500,", "[1500]",
                "{\"code\":1501," + fw + "10}}", "{" + fw + "10}}", "{\"code\":1500," + fw + "\"ten\"}}", "{\"code\":1500,\"fw\":\"none\"}"}) {
            assertNull(body, OtaSessionJsonParse.parseSyncResponse(app(), body));
        }
    }

    // Rule: a package published without notes gets an empty description, which the screens show as is.
    @Test
    public void missingDescriptionIsEmpty() {
        // This fw carries no url and no description, yet still yields a package whose description
        // is the empty string.
        assertEquals("", OtaSessionJsonParse.parseSyncResponse(app(),
                "{\"code\":1500,\"fw\":{\"key\":\"k\",\"version\":\"V2\",\"size\":10}}").getDescription());
    }
}
