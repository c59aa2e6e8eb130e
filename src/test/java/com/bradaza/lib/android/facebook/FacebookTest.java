/*
 * Robolectric tests for Facebook login, link sharing, page opening and picture download against a
 * started game. Login and sharing are checked by the activity they start, and the cancelled login
 * result is delivered while the game is paused so it can be seen waiting in
 * MainActivity.runnables. The download tests serve bytes from a local HttpServer on a free port,
 * then check for the written file under the storage path's Resources folder, or for its absence
 * when the server has nothing to serve.
 */
package com.bradaza.lib.android.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.bradaza.tools.Device;
import com.renroto.host.GameHost;
import com.renroto.peanuts.MainActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;

@RunWith(RobolectricTestRunner.class)
public class FacebookTest {

    @Test
    public void loginCancelShareAndPageGoThroughTheGame() throws Exception {
        // Each test starts its own game controller; later steps read started intents and results
        // from its shadow.
        ActivityController<MainActivity> game = GameHost.startGame(GameHost.BIRTH_YEAR);
        FacebookInterface.initInterface();
        assertFalse(FacebookInterface.isLoggedIn());

        FacebookInterface.login(new String[] {"public_profile"});
        GameHost.idle();
        Intent login = shadowOf(game.get()).getNextStartedActivityForResult().intent;
        assertEquals("com.facebook.FacebookActivity", login.getComponent().getClassName());
        // The result comes back while the game is paused, so the native call waits in the queue
        game.pause();
        shadowOf(game.get()).receiveResult(login, Activity.RESULT_CANCELED, null);
        // Exactly one queued runnable: the cancel is reported once and is not run while the game
        // is paused.
        assertEquals(1, MainActivity.runnables.size());
        game.resume();

        FacebookInterface.shareLink("Peanuts", "Play with me", "https://www.example.com/", "https://www.example.com/icon.png");
        GameHost.idle();
        assertEquals("com.facebook.FacebookActivity", shadowOf(game.get()).getNextStartedActivity().getComponent().getClassName());

        // With page id "0", the intent that is opened must carry the second argument, the page
        // URL, as its data.
        FacebookInterface.openFacebookPage("0", "https://www.example.com/page");
        GameHost.idle();
        assertEquals(Uri.parse("https://www.example.com/page"), shadowOf(game.get()).getNextStartedActivity().getData());
    }

    @Test
    public void aDownloadedPictureIsWrittenUnderResources() throws Exception {
        GameHost.startGame(GameHost.BIRTH_YEAR);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // An 8x8 PNG; reading back a width of 8 shows the served bytes were stored as they are,
        // not scaled to the 100x100 in the file name.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // Port 0 lets the system choose a free port, which getAddress reports for building the
        // URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/picture.png", exchange -> {
            exchange.sendResponseHeaders(200, png.size());
            exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        server.start();
        // The game's writable Resources folder, which the engine makes
        new File(Device.getStoragePath(), "Resources").mkdirs();

        // The expected file name 42_100x100 is built from the first three arguments: id "42", then
        // width 100 and height 100.
        new DownloadImageTask("42", 100, 100, true).execute("http://localhost:" + server.getAddress().getPort() + "/picture.png");
        GameHost.idle();
        // Stopped only after GameHost.idle has let the download run.
        server.stop(0);
        File written = new File(Device.getStoragePath() + "/Resources/42_100x100");
        assertTrue(written.exists());
        assertEquals(8, BitmapFactory.decodeFile(written.getPath()).getWidth());
    }

    @Test
    public void aFailedDownloadIsReportedOnceAndWritesNoFile() throws Exception {
        ActivityController<MainActivity> game = GameHost.startGame(GameHost.BIRTH_YEAR);
        new File(Device.getStoragePath(), "Resources").mkdirs();
        // No context is registered, so any path, including /missing.png, gets a 404.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
        // Paused, the game queues each native report
        game.pause();

        new DownloadImageTask("42", 100, 100, true).execute("http://localhost:" + server.getAddress().getPort() + "/missing.png");
        GameHost.idle();
        server.stop(0);
        // One queued runnable means the failure reached the game a single time.
        assertEquals(1, MainActivity.runnables.size());
        assertFalse(new File(Device.getStoragePath() + "/Resources/42_100x100").exists());
    }
}
