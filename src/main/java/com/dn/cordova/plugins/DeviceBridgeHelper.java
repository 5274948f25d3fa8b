/*
 * Returns one random UUID per install, read from the private DeviceBridge preferences file and
 * generated there only when the UID key is absent.
 */
package com.dn.cordova.plugins;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Gives the id of this install: a random UUID, kept in the app's preferences the first time it is
 * asked, so the same string comes back on every call and after restarts.
 */
public class DeviceBridgeHelper {
	static public String getUIDKey(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("DeviceBridge", Context.MODE_PRIVATE);
		String uid = prefs.getString("UID", null);
		if(uid == null) {
			uid = UUID.randomUUID().toString();
			// commit, unlike apply, writes to disk before returning, so the id is stored before
			// any caller sees it.
			prefs.edit().putString("UID", uid).commit();
		}
		return uid;
	}
}
