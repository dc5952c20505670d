// Stand-in for Google Cloud Messaging (play-services-gcm, not served by Maven Central):
// register() hands out a new registration id as the GCM service would.
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging();
	}

	/**
	 * No network here; the library's register can throw IOException when the GCM service fails.
	 */
	public String register(String... senderIds) throws IOException {
		if (senderIds.length == 0) {
			throw new IOException("no sender id");
		}
		return "gcm-" + senderIds[0] + "-" + UUID.randomUUID();
	}
}
