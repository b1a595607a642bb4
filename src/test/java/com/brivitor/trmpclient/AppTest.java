/*
 * Checks that the Robolectric application is App and that App.getContext returns it. It also
 * checks that settings round-trip, which needs Sets.init to have run, and that ACRA started.
 */
package com.brivitor.trmpclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brivitor.trmpclient.utils.Sets;

import org.acra.ACRA;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Test
    public void appStartsWithSettingsAndCrashReporter() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof App);
        assertEquals(RuntimeEnvironment.getApplication(), App.getContext());
        Sets.set("login", "user");
        assertEquals("user", Sets.getString("login", ""));
        assertTrue(ACRA.isInitialised());
    }
}
