/*
 * Turns a scheduled alarm broadcast into a visible notification whose tap opens MainActivity.
 */
package com.bradaza.tools;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.renroto.peanuts.GameApplication;
import com.renroto.peanuts.MainActivity;
import com.tapjoy.sdk.R;

public class NotificationReceiver extends BroadcastReceiver

{
	private static final String debugTag = "";
	private static final String channelId = "notifications";
	
	@Override
	public void onReceive(Context context, Intent intent) {

		Log.e(debugTag, "[NotificationReceiver] onReceive -> firing notification");
		
		Bundle extras = intent.getExtras();

		int notificationId = extras.getInt("id");

		String contentTitle = extras.getString("title", "");
		String contentText = extras.getString("text", "");
		
		// A broadcast with neither title nor text posts nothing.
		if (contentTitle.equals("") && contentText.equals(""))
			return;
		
		String packageName = context.getPackageName();
		Resources resources = context.getResources();
		
		// The icon is looked up by resource name at run time.
		int notificationIconId = resources.getIdentifier("ic_notification", "drawable", packageName);
		
		// An empty title falls back to the app name string.
		if (contentTitle.equals("")) {
			contentTitle = resources.getString(R.string.app_name);
		}

		NotificationCompat.Builder builder = new NotificationCompat.Builder(GameApplication.APP_CONTEXT, channelId)
				.setSmallIcon(notificationIconId)
				.setAutoCancel(true)
				.setDefaults(Notification.DEFAULT_SOUND);

		// If the title is still empty, the text alone is shown as the title.
		if (contentTitle.equals(""))
			builder.setContentTitle(contentText);
		else {
			builder.setContentTitle(contentTitle)
				.setContentText(contentText);
		}

		Intent resultIntent = new Intent(GameApplication.APP_CONTEXT, MainActivity.class);
		// addParentStack adds the parents declared for MainActivity, so a tap opens it with that
		// back stack.
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(GameApplication.APP_CONTEXT);
		stackBuilder.addParentStack(MainActivity.class);
		stackBuilder.addNextIntent(resultIntent);
		
		builder.setContentIntent(stackBuilder.getPendingIntent(0, NotificationInterface.getPendingIntentFlags()));
		NotificationManager notificationManager = (NotificationManager) GameApplication.APP_CONTEXT.getSystemService(Context.NOTIFICATION_SERVICE);
		// From Android 8 on, a notification is only shown in a channel, named after the app.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			notificationManager.createNotificationChannel(new NotificationChannel(channelId, resources.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
		}

		// Posting under the id from the extras makes a later notification with the same identifier
		// replace this one.
		notificationManager.notify(notificationId, builder.build());

	}
}
