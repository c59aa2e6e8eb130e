/*
 * Robolectric test of scheduled local notifications: NotificationInterface.notification sets an
 * alarm, the test fires it by hand through ShadowAlarmManager and reads what NotificationManager
 * posted. It then checks the title fallback, the case with nothing to show, and that a game
 * created again cancels the alarms still pending when it resumes.
 */
package com.bradaza.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.service.notification.StatusBarNotification;

import com.renroto.host.GameHost;
import com.renroto.peanuts.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {

    /**
     * Both fields read the same application the game runs in, so alarms and notifications the game
     * sets are visible here.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

    /**
     * Fires the last alarm in the scheduled list, the one the latest notification call set, then
     * returns the posted notification with the given id, or null when none was posted.
     */
    private Notification fire(int id) throws Exception {
        alarms.fireAlarm(alarms.getScheduledAlarms().get(alarms.getScheduledAlarms().size() - 1));
        GameHost.idle();
        for (StatusBarNotification posted : ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getActiveNotifications()) {
            if (posted.getId() == id) return posted.getNotification();
        }
        return null;
    }

    @Test
    public void anAlarmAMinuteAheadPostsTheNotificationAndResumeCancelsTheRest() throws Exception {
        ActivityController<MainActivity> game = GameHost.startGame(GameHost.BIRTH_YEAR);
        long now = System.currentTimeMillis();
        NotificationInterface.notification(7, 60, "Title", "Text");
        // A delay of 60 seconds is 60000 ms; up to 2 s more is allowed for the time between
        // reading now and scheduling.
        long due = alarms.getScheduledAlarms().get(0).getTriggerAtMs() - now;
        assertTrue(due >= 60000 && due < 62000);
        Notification seven = fire(7);
        assertEquals("Title", seven.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Text", seven.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(MainActivity.class.getName(), shadowOf(seven.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals("Peanuts", ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel(seven.getChannelId()).getName());

        // An empty title falls back to the same name the channel has.
        NotificationInterface.notification(8, 60, "", "Text");
        assertEquals("Peanuts", fire(8).extras.getString(Notification.EXTRA_TITLE));
        NotificationInterface.notification(9, 60, "", "");
        // With both title and text empty nothing is posted, so fire returns null.
        assertNull(fire(9));

        NotificationInterface.notification(10, 60, "Later", "Text");
        NotificationInterface.notification(11, 60, "Later", "Text");
        // The process is killed in the background, and the game is created again
        ReflectionHelpers.setStaticField(NotificationInterface.class, "notification_id", 0);
        NotificationInterface.init(game.get());
        game.pause();
        game.resume();
        // No alarm may remain, including those set for ids 10 and 11.
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }
}
