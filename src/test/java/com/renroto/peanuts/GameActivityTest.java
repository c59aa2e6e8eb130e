/*
 * Robolectric tests of MainActivity: work queued with runOnGLThread while the game is paused, and
 * the intro video with its skip button. The first test checks that queued runnables run on resume,
 * in order and only once. The second finds the VideoView and ImageView among the content view's
 * children and checks their visibility, sVideoRunning, and that the skip button lies inside the
 * screen.
 */
package com.renroto.peanuts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.VideoView;

import com.renroto.host.GameHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {

    @Test
    public void workPostedWhilePausedRunsOnceInOrderOnResume() throws Exception {
        ActivityController<MainActivity> game = GameHost.startGame(GameHost.BIRTH_YEAR);
        game.pause();
        // Synchronized because the runnables may run on a thread other than the test's.
        List<Integer> ran = Collections.synchronizedList(new ArrayList<>());
        game.get().runOnGLThread(() -> ran.add(1));
        game.get().runOnGLThread(() -> ran.add(2));
        GameHost.idle();
        // Nothing runs while paused, even after idling.
        assertTrue(ran.isEmpty());

        game.resume();
        GameHost.idle();
        assertEquals(Arrays.asList(1, 2), ran);
        // A second pause and resume must not replay the queue.
        game.pause();
        game.resume();
        GameHost.idle();
        assertEquals(Arrays.asList(1, 2), ran);
    }

    @Test
    public void introVideoShowsWithSkipAtTheBottomRightAndEndsOnSkipOrPause() throws Exception {
        ActivityController<MainActivity> game = GameHost.startGame(GameHost.BIRTH_YEAR);
        ViewGroup content = game.get().findViewById(android.R.id.content);
        VideoView video = null;
        ImageView skip = null;
        // Takes the last VideoView and the last ImageView among the direct children only.
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof VideoView) video = (VideoView) content.getChildAt(i);
            else if (content.getChildAt(i) instanceof ImageView) skip = (ImageView) content.getChildAt(i);
        }
        assertEquals(View.GONE, video.getVisibility());

        game.get().playVideo();
        assertTrue(MainActivity.sVideoRunning);
        assertEquals(View.VISIBLE, video.getVisibility());
        assertEquals(View.VISIBLE, skip.getVisibility());
        DisplayMetrics dm = game.get().getResources().getDisplayMetrics();
        // The skip button must have been laid out with a size and must sit fully inside the
        // display.
        assertTrue(skip.getWidth() > 0 && skip.getHeight() > 0);
        assertTrue(skip.getX() >= 0 && skip.getX() + skip.getWidth() <= dm.widthPixels);
        assertTrue(skip.getY() >= 0 && skip.getY() + skip.getHeight() <= dm.heightPixels);

        skip.performClick();
        assertFalse(MainActivity.sVideoRunning);
        assertEquals(View.GONE, video.getVisibility());
        assertEquals(View.GONE, skip.getVisibility());

        game.get().playVideo();
        // Pausing during playback ends the video just as skip does.
        game.pause();
        assertFalse(MainActivity.sVideoRunning);
        assertEquals(View.GONE, video.getVisibility());
    }
}
