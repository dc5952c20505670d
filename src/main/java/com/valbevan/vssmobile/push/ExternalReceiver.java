/*
 * Handles push broadcasts for two actions: a RECEIVE message is matched to a known device and
 * stored, then passed to the main screen or posted as a notification depending on whether the app
 * is in the background. A REGISTRATION broadcast saves the new registration id in Profile and
 * flushes it. All extras are then logged.
 */
package com.valbevan.vssmobile.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.valbevan.vssmobile.MainActivity;
import com.valbevan.vssmobile.db.DeviceInfoDBManager;
import com.valbevan.vssmobile.db.MessageDBManager;
import com.valbevan.vssmobile.db.PushDBManager;
import com.valbevan.vssmobile.entity.DeviceInfo;
import com.valbevan.vssmobile.utils.Profile;

public class ExternalReceiver extends BroadcastReceiver {

	private String message = "";

	@Override
	public void onReceive(final Context context, Intent intent) {
		if (intent == null) {
			return;
		}
		final Bundle extras = intent.getExtras();
		final MessageDBManager mdb = MessageDBManager.getInstance(context);
		final PushDBManager pdb = PushDBManager.getInstance(context);
		String action = intent.getAction();
		if (action.equals("com.google.android.c2dm.intent.RECEIVE")) {
			Bundle b = intent.getExtras();
			// The device key is the first 8 characters of the "mediakey" extra, which must be at
			// least 8 characters long.
			final String uuid = b.getString("mediakey").substring(0, 8);
			final DeviceInfo info = DeviceInfoDBManager
					.getItemByUUID(uuid, context);
			// unknown device or push disabled for it: ignore the message
			if (info.getUuid().equals("") || pdb.getPush(uuid) == 1) {
				return;
			}
			// The message is stored before routing, so both the main screen and the notification
			// path find it in the database.
			mdb.insertMsg(b);
			if (!MainActivity.inBackGround) {
				MessageReceivingService.sendToMain(context);
			} else {
				MessageReceivingService.postNotification(context, extras);
			}
		} else if (action
				.equals("com.google.android.c2dm.intent.REGISTRATION")) {
			Profile pro = Profile.getInstance(context);
			String registId = extras.getString("registration_id");
			pro.setRegistrationId(registId);
			pro.flush();
		}

		// This logging runs for both actions but is skipped when a message is ignored by the early
		// return above.
		for (String key : extras.keySet()) {
			message += key + "=" + extras.getString(key);
		}
		Log.e("MESSAGE", message);
	}
}
