/*
 * Schedules local notifications as one-shot wall-clock alarms that broadcast to
 * NotificationReceiver, and cancels them all later. init must supply the context first.
 * notification_id counts scheduled alarms and serves as each PendingIntent's request code, which
 * flushAllPendingNotifications walks back down to 1 to cancel them. The count is kept in the
 * preferences, so alarms scheduled before the process was killed are cancelled too.
 */
package com.bradaza.tools;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import java.util.Calendar;

public class NotificationInterface {

	private static Context app_context;
	private static int notification_id = 0;
	private static final String PREF_NOTIFICATION_ID = "notification_id";

	public static final String NOTIFICATION_ACTION_1 = "";
	public static final String NOTIFICATION_ACTION_2 = "";
	
	public static void init(Context context) {
		NotificationInterface.app_context = context;
		if (Preferences.inPreferences(PREF_NOTIFICATION_ID)) {
			NotificationInterface.notification_id = Integer.parseInt(Preferences.getFromPreferences(PREF_NOTIFICATION_ID));
		}
	}

	//----------------------------------------------------------------
	
	public static void notification (int identifier, int delay, String title, String message) {

		// Request codes start at 1 and grow by one per call, so each alarm gets its own
		// PendingIntent; identifier goes into the extras as the id the receiver posts under.
		NotificationInterface.notification_id++;
		Preferences.saveInPreferences(PREF_NOTIFICATION_ID, String.valueOf(NotificationInterface.notification_id), true);

		final int ID = NotificationInterface.notification_id;

		Intent alarmIntent = new Intent(NotificationInterface.app_context, NotificationReceiver.class);
		alarmIntent.putExtra("id", identifier);

		alarmIntent.putExtra("title", title);
		alarmIntent.putExtra("text", message);

		PendingIntent pendingIntent = PendingIntent.getBroadcast(NotificationInterface.app_context, ID, alarmIntent, NotificationInterface.getPendingIntentFlags());

		Calendar calendar = Calendar.getInstance();

		// delay is in seconds: 3600 schedules the alarm 3600000 ms from now.
		long notificationDate = System.currentTimeMillis() + (delay * 1000L);
		calendar.setTimeInMillis(notificationDate);

		final String debugTag = "GG-NotificationInterface";
		Log.e(debugTag, "planning a notification " + NotificationInterface.notification_id + " with id: " + identifier + " with text: " + message + " with delay: " + delay);
		
		AlarmManager alarmManager = (AlarmManager) NotificationInterface.app_context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
	}

	/**
	 * FLAG_IMMUTABLE is added from API 23 on; FLAG_UPDATE_CURRENT replaces the extras of a
	 * matching existing PendingIntent.
	 */
	public static int getPendingIntentFlags() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
		}

		return PendingIntent.FLAG_UPDATE_CURRENT;
	}

	public static void flushAllPendingNotifications() {
		final String debugTag = "GG-NotificationInterface";
		Log.e(debugTag, "flush pending notifications");
		// PendingIntents match on component and request code, not extras, so an empty intent
		// rebuilt per id cancels that id's alarm; the counter ends at 0.
		while (NotificationInterface.notification_id > 0) {
			Log.e(debugTag, "flush notification with id : " + NotificationInterface.notification_id);
			Intent alarmIntent = new Intent(NotificationInterface.app_context, NotificationReceiver.class);
			PendingIntent pendingIntent = PendingIntent.getBroadcast(NotificationInterface.app_context, NotificationInterface.notification_id, alarmIntent, NotificationInterface.getPendingIntentFlags());
			AlarmManager alarmManager = (AlarmManager) NotificationInterface.app_context.getSystemService(Context.ALARM_SERVICE);
			alarmManager.cancel(pendingIntent);
			pendingIntent.cancel();
			NotificationInterface.notification_id--;
		}
		Preferences.saveInPreferences(PREF_NOTIFICATION_ID, "0", true);
	}
}
