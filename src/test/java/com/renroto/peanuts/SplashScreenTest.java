/*
 * Checks under Robolectric that the launcher activity finishes at once and hands over to
 * SplashScreenActivity by an explicit intent, and that the splash opens a dialog only after its
 * delay on the main looper.
 */
package com.renroto.peanuts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest {

    @Test
    public void launcherHandsOverToTheSplashWhichGoesOnAfterItsDelay() {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).create().get();
        assertTrue(launcher.isFinishing());
        Intent splashIntent = shadowOf(launcher).getNextStartedActivity();
        assertEquals(SplashScreenActivity.class.getName(), splashIntent.getComponent().getClassName());

        Robolectric.buildActivity(SplashScreenActivity.class, splashIntent).setup();
        // Idling 2900 ms and then 100 ms more pins the splash delay between those bounds: no
        // dialog by 2900 ms, one showing by 3000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertNull(ShadowDialog.getLatestDialog());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // First run: no age stored, so the splash goes on to the age gate
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
