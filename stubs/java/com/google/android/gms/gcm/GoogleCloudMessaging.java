/*
 * Stand-in for play-services-gcm's GoogleCloudMessaging (not served). There is no Google push
 * service here: register hands out a registration id made on this device, kept in this class's
 * own preferences so it stays the same, and the app's registration path (store
 * the id, tell the server) runs as with the real one. Pushes reach the app as the broadcast the
 * manifest's GcmBroadcastReceiver listens for. Called members only.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
	private static final String PREFS = "gcm_standin";
	private static GoogleCloudMessaging instance;

	private final Context context;

	private GoogleCloudMessaging(Context context) {
		this.context = context.getApplicationContext();
	}

	public static synchronized GoogleCloudMessaging getInstance(Context context) {
		if (instance == null)
			instance = new GoogleCloudMessaging(context);
		return instance;
	}

	/** The registration id for these sender ids; IOException when none is given. */
	public String register(String... senderIds) throws IOException {
		if (senderIds == null || senderIds.length == 0 || senderIds[0] == null || senderIds[0].length() == 0)
			throw new IOException("INVALID_SENDER");
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		String key = "regid_" + senderIds[0];
		String id = prefs.getString(key, null);
		if (id == null) {
			id = UUID.randomUUID().toString().replace("-", "");
			prefs.edit().putString(key, id).commit();
		}
		return id;
	}
}
