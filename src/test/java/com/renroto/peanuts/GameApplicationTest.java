/*
 * Checks that the application's start sets the asset manager, fills Misc with version, build,
 * bundle id and store, and creates the billing setup listener.
 */
package com.renroto.peanuts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.bradaza.tools.IABInterface;
import com.bradaza.tools.Misc;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GameApplicationTest {

    @Test
    public void startLoadsTheLibraryAndFillsMisc() {
        // Robolectric has created GameApplication from the manifest and run its onCreate.
        assertNotNull(GameApplication.ASSET_MANAGER);
        assertEquals("4.17", Misc.appVersion);
        // Compared as a float with zero tolerance, so the build must be exactly 1198.
        assertEquals(1198f, Misc.buildVersion, 0f);
        assertEquals("com.bradaza.peanuts", Misc.bundleId);
        assertEquals("GooglePlay", Misc.androidStore);
        assertNotNull(IABInterface.listener_setup_finished);
    }
}
