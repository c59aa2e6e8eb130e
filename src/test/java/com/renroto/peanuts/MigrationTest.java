/*
 * Robolectric test of the save migration the splash runs when Misc.isAmazonIAP is true. Without a
 * save file it goes on to the age gate. With one it decodes the stored id into preferences,
 * deletes the file and leaves a .data_tmp file. With the done flag removed and storage permission
 * denied, it asks for READ_EXTERNAL_STORAGE and still reaches the gate.
 */
package com.renroto.peanuts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;

import com.bradaza.tools.Misc;
import com.bradaza.tools.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MigrationTest {

    private SplashScreenActivity splashGoesOn() {
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        return splash;
    }

    @Test
    public void amazonReadsTheMigrationSaveOnceItIsThere() throws Exception {
        // Makes Misc.isAmazonIAP return true for the splash runs below.
        Misc.androidStore = "Amazon";
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        File save = new File(Environment.getExternalStorageDirectory(), ".peanuts_migration_save");

        // No file: nothing stored, and the splash goes on to the age gate
        splashGoesOn();
        assertFalse(Preferences.inPreferences("pogid"));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // The save holds the pogid XOR "RENROTO"
        String key = "RENROTO", pogid = "PLAYER-4711";
        // Encodes as XOREncryption.encryptDecrypt does, repeating the key: with an 11-character id
        // and a 7-character key, character 7 uses key character 0 again (7 % 7), and XOR with the
        // same key decodes it.
        StringBuilder coded = new StringBuilder();
        for (int i = 0; i < pogid.length(); i++) {
            coded.append((char) (pogid.charAt(i) ^ key.charAt(i % key.length())));
        }
        try (FileOutputStream out = new FileOutputStream(save)) {
            // Both strings are ASCII, so each XORed char stays below 128 and UTF-8 writes one byte
            // per char.
            out.write(coded.toString().getBytes(StandardCharsets.UTF_8));
        }
        splashGoesOn();
        assertEquals(pogid, Preferences.getFromPreferences("pogid"));
        // The save is deleted once read, and .data_tmp is left on external storage.
        assertFalse(save.exists());
        assertTrue(new File(Environment.getExternalStorageDirectory(), ".data_tmp").exists());

        // On a device not yet migrated, a refused storage permission still leads on to the age gate
        Preferences.removeFromPreferences("_migration_done");
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Reset so the later isShowing check sees a dialog from this run, not the one left from
        // the earlier run.
        ShadowDialog.reset();
        SplashScreenActivity splash = splashGoesOn();
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(splash).getLastRequestedPermission().requestedPermissions[0]);
        // The denial is delivered by hand with request code 1, as if the user had refused.
        splash.onRequestPermissionsResult(1, new String[] {Manifest.permission.READ_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
