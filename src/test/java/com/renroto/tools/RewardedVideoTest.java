/*
 * Boots the game through GameHost as a young player and checks, from the IronSource log tag, the
 * child setup of the ad SDK and that a shown rewarded video reports each event in order, leaving
 * five entries in MainActivity.runnables.
 */
package com.renroto.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.renroto.host.GameHost;
import com.renroto.peanuts.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class RewardedVideoTest {

    /**
     * The messages are trimmed because the assertions compare whole strings.
     */
    private static List<String> log(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(log -> log.msg.trim()).collect(Collectors.toList());
    }

    @Test
    public void aChildGetsTheCoppaKeyAndAWatchedVideoRewards() throws Exception {
        // The current year minus 10 makes startGame enter 1 January of that year, an age of nine
        // or ten.
        ActivityController<MainActivity> game = GameHost.startGame(Calendar.getInstance().get(Calendar.YEAR) - 10);
        assertTrue(log("IronSource").contains("IronSource MSG: init IRONSOURCE_COPPA_APP_KEY 0"));
        assertTrue(log("IronSource").contains("IronSource MSG: setMetaData AdMob_TFCD=true 0"));
        assertTrue(IronSourceInterface.hasRewardedVideo());

        // Clearing drops the init lines, so the next assertion matches only the video's events.
        ShadowLog.clear();
        // The ad covers the game, so each report to native code waits for the GL thread
        game.pause();
        IronSourceInterface.playRewardedVideo();
        GameHost.idle();
        assertEquals(Arrays.asList("onRewardedVideoAdOpened", "onRewardedVideoAdStarted", "onRewardedVideoAdEnded",
                "onRewardedVideoAdRewarded DefaultRewardedVideo: 1 Virtual Item", "onRewardedVideoAdClosed"), log("IronSource"));
        assertEquals(5, MainActivity.runnables.size());
    }
}
