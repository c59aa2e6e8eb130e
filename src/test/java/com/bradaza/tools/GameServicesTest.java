/*
 * Robolectric tests for the Firebase layer, the in-app rating and image resizing on external
 * storage. Crashlytics messages are found through ShadowLog under the "Crashlytics" tag, so the
 * assertions read the device log rather than any remote service.
 */
package com.bradaza.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.renroto.host.GameHost;
import com.renroto.peanuts.GameApplication;
import com.renroto.tools.RateApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class GameServicesTest {

    /**
     * True when any log line under the Crashlytics tag contains the text; the log builds up during
     * a test, so earlier messages still match later.
     */
    private static boolean crashlyticsGot(String part) {
        return ShadowLog.getLogsForTag("Crashlytics").stream().anyMatch(log -> log.msg.contains(part));
    }

    @Test
    public void firebaseLogsAfterInitAndRatingWithoutTheStoreLogsItsFailure() throws Exception {
        GameHost.startGame(GameHost.BIRTH_YEAR);
        assertTrue(FirebaseLayer.isAnalyticsEnabled());
        Bundle level = new Bundle();
        level.putString("level", "2");
        FirebaseLayer.logEvent("level_up", level);
        FirebaseLayer.crashlyticsLog("level 2 started");
        assertTrue(crashlyticsGot("level 2 started"));

        // The test name says no store is present to rate in, so the review flow is expected to
        // fail and log "Review Error".
        RateApp.rateApp();
        GameHost.idle();
        assertTrue(crashlyticsGot("Review Error"));
    }

    @Test
    public void anImageIsResizedInTheExternalFilesAndAMissingOneIsOnlyPrinted() throws Exception {
        File files = GameApplication.APP_CONTEXT.getExternalFilesDir(null);
        try (FileOutputStream out = new FileOutputStream(new File(files, "big.png"))) {
            Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // A scale of 0.5 on the 100x50 source gives 50x25, as checked below.
        ResourcesUtils.resizeImageOnDeviceStorage("big.png", "small.png", 0.5f);
        Bitmap small = BitmapFactory.decodeFile(new File(files, "small.png").getPath());
        assertEquals(50, small.getWidth());
        assertEquals(25, small.getHeight());

        // A missing source must not throw and must not create the target file.
        ResourcesUtils.resizeImageOnDeviceStorage("missing.png", "none.png", 0.5f);
        assertFalse(new File(files, "none.png").exists());
    }
}
