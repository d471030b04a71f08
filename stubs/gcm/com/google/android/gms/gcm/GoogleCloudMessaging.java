/*
 * Stand-in for Google Cloud Messaging (play-services-gcm), which is not served here. It has only
 * the two members that MainActivity calls, and register hands out a new registration id of its
 * own instead of asking Google's servers for one.
 */
package com.google.android.gms.gcm;

import java.io.IOException;
import java.util.UUID;

import android.content.Context;

public class GoogleCloudMessaging {

	private static GoogleCloudMessaging instancia;

	public static synchronized GoogleCloudMessaging getInstance(Context context) {
		if (instancia == null) {
			instancia = new GoogleCloudMessaging();
		}
		return instancia;
	}

	public String register(String... senderIds) throws IOException {
		return "gcm-" + String.join(",", senderIds) + "-" + UUID.randomUUID();
	}
}
