/*
 * Checks that the stream client opens sessions only while the SDK is initialised: createSession
 * gives -1 before init and after finishLib, and a non-negative id in between.
 */
package com.hikvision.hatomplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.hikvision.hpsclient.HPSClient;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HatomPlayerSDKTest {

    @After
    public void tearDown() {
        HatomPlayerSDK.finishLib();
    }

    @Test
    public void sessionsOpenOnlyBetweenInitAndFinish() {
        // Finishing first makes sure no earlier state leaves the library open. tearDown finishes
        // it again.
        HatomPlayerSDK.finishLib();
        assertEquals(-1, HPSClient.createSession());

        assertTrue(HatomPlayerSDK.init(RuntimeEnvironment.getApplication(), "", true));
        int session = HPSClient.createSession();
        assertTrue(session >= 0);
        assertTrue(HPSClient.destroySession(session));
        assertFalse(HatomPlayerSDK.getVersion().isEmpty());

        HatomPlayerSDK.finishLib();
        assertEquals(-1, HPSClient.createSession());
    }
}
