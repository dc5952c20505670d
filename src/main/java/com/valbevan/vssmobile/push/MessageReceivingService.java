package com.valbevan.vssmobile.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.valbevan.vssmobile.MainActivity;
import com.valbevan.vssviewer.R;

// Hands the push messages that ExternalReceiver stored on to the app
public class MessageReceivingService extends Service {
	/**
	 * A fixed id, so each new alarm notification replaces the previous one instead of adding
	 * another.
	 */
	private static final int NOTIFICATION_ID = 1;

	// the app is in front: MainActivity shows the message button and reloads its list
	public static void sendToMain(Context context) {
		// Only receivers registered for the action MainActivity.TAG get this.
		context.sendBroadcast(new Intent(MainActivity.TAG));
	}

	// the app is in the background: a notification that opens it
	public static void postNotification(Context context, Bundle extras) {
		Intent intent = new Intent(context, MainActivity.class);
		// NEW_TASK lets this start from a context that is not an activity. CLEAR_TOP brings an
		// existing MainActivity to the front.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Request code 0 and no extras, so every notification opens MainActivity the same way.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
		Notification notification = new Notification.Builder(context)
				.setSmallIcon(R.drawable.alarmpush_icon)
				.setContentTitle(extras.getString("title"))
				.setContentText(extras.getString("mediakey"))
				.setContentIntent(pendingIntent)
				.setAutoCancel(true)
				.build();
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.notify(NOTIFICATION_ID, notification);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
