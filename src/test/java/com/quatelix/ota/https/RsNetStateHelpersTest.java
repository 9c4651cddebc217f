/*
 * Checks on Robolectric that RsNetStateHelpers' listen can be called twice without effect and that
 * unListen undoes it. It counts the receivers the app context holds for the connectivity-change
 * action.
 */
package com.quatelix.ota.https;

import android.content.Intent;
import android.net.ConnectivityManager;

import com.syvanex.systemUpdate.OtaTestBase;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class RsNetStateHelpersTest extends OtaTestBase {

    // Rule: listen registers one connectivity receiver on the context it is given, and unListen takes it off again.
    @Test
    public void listenRegistersOneConnectivityReceiver() {
        Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        // Counting first keeps receivers registered elsewhere in the test app out of the
        // comparison.
        int before = shadowOf(app()).getReceiversForIntent(change).size();
        RsNetStateHelpers.getInstance().listen(app());
        // The second call must add nothing, so the +1 below proves there is no duplicate
        // registration.
        RsNetStateHelpers.getInstance().listen(app());
        assertEquals(before + 1, shadowOf(app()).getReceiversForIntent(change).size());
        RsNetStateHelpers.getInstance().unListen();
        assertEquals(before, shadowOf(app()).getReceiversForIntent(change).size());
    }
}
