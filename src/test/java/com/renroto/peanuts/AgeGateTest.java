/*
 * Robolectric tests for the splash screen's age gate. Each builds SplashScreenActivity, advances
 * the main looper 3 s and takes the latest dialog as the gate. They cover accepting a birth date,
 * the terms-of-use button and the return from it, and a stored age that skips the gate.
 */
package com.renroto.peanuts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.widget.DatePicker;

import com.bradaza.tools.Preferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class AgeGateTest {

    /**
     * Set by splashGoesOn so tests can read the splash's started intents and whether it is
     * finishing.
     */
    private SplashScreenActivity splash;

    @Before
    public void firstRun() {
        // The app's preferences outlive a test in this JVM
        Preferences.removeFromPreferences(Preferences.PREF_AGEGATE);
    }

    /**
     * Returns null when no dialog was shown, which the stored-age test relies on.
     */
    private AlertDialog splashGoesOn() {
        splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        // The 3 s idle lets the splash's delayed work run before the dialog is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void acceptStoresTheAgeAndStartsTheGameWithTheCoppaExtra() {
        AlertDialog gate = splashGoesOn();
        assertTrue(gate.isShowing());
        // January 1 of the year ten years back gives an age of 10 today, stored as "10" below.
        int tenYearsAgo = Calendar.getInstance().get(Calendar.YEAR) - 10;
        ((DatePicker) gate.findViewById(R.id.agegate_picker)).updateDate(tenYearsAgo, 0, 1);
        gate.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("10", Preferences.getFromPreferences(Preferences.PREF_AGEGATE));
        // An age of 10 turns COPPA on, and the game intent carries the extra saying the gate was
        // shown.
        assertTrue(Preferences.isCoppaEnabled());
        Intent game = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), game.getComponent().getClassName());
        assertTrue(game.getBooleanExtra(SplashScreenActivity.INTENT_EXTRA_COPPA_SHOWN, false));
        assertTrue(splash.isFinishing());
    }

    @Test
    public void termsOfUseOpensItsUrlAndTheGateIsBackOnReturn() {
        Uri terms = Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.terms_of_use_url));
        // Registering an activity for this exact VIEW intent gives the terms URL something to
        // resolve to.
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new android.content.pm.ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, terms), browser);

        // The negative button opens the terms of use; it does not decline.
        splashGoesOn().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent opened = shadowOf(splash).getNextStartedActivityForResult().intent;
        assertEquals(terms, opened.getData());
        // The gate is hidden while the terms are open.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // Coming back from the terms, even with a cancelled result, shows the gate again and
        // leaves the splash running.
        shadowOf(splash).receiveResult(opened, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(splash.isFinishing());
    }

    @Test
    public void aStoredAgeGoesStraightToTheGame() {
        Preferences.saveInPreferences(Preferences.PREF_AGEGATE, "30", true);
        // With "30" stored no dialog appears, and the game intent has no COPPA extra.
        assertNull(splashGoesOn());
        Intent game = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), game.getComponent().getClassName());
        assertFalse(game.hasExtra(SplashScreenActivity.INTENT_EXTRA_COPPA_SHOWN));
    }
}
