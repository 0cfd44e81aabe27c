package com.melnebex.hseq.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings.Secure;

import java.io.UnsupportedEncodingException;
import java.util.UUID;

/**
 * A UUID identifying this installation: made from the device's ANDROID_ID when it has a usable
 * one, random otherwise, and kept in preferences so it stays the same.
 */
public class DeviceUuidFactory {
	private static final String PREFS_FILE = "device_id";
	private static final String PREFS_DEVICE_ID = "device_id";
	/** The ANDROID_ID many devices of one old model share. */
	private static final String SHARED_ANDROID_ID = "9774d56d682e549c";

	private static UUID uuid;

	public DeviceUuidFactory(Context context) {
		synchronized (DeviceUuidFactory.class) {
			if (uuid != null)
				return;
			SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
			String id = prefs.getString(PREFS_DEVICE_ID, null);
			if (id != null) {
				uuid = UUID.fromString(id);
				return;
			}
			String androidId = Secure.getString(context.getContentResolver(), Secure.ANDROID_ID);
			try {
				if (androidId != null && !SHARED_ANDROID_ID.equals(androidId))
					uuid = UUID.nameUUIDFromBytes(androidId.getBytes("utf8"));
				else
					uuid = UUID.randomUUID();
			} catch (UnsupportedEncodingException e) {
				uuid = UUID.randomUUID();
			}
			prefs.edit().putString(PREFS_DEVICE_ID, uuid.toString()).commit();
		}
	}

	public UUID getDeviceUuid() {
		return uuid;
	}
}
