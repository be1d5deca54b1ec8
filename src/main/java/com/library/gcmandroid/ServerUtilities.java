package com.library.gcmandroid;

import android.content.Context;

/**
 * What the device's GCM registration changes are told to; no push server's address is known
 * here, so the app hears of them through the in-app broadcast.
 */
public final class ServerUtilities {

	/**
	 * The message carries the id, so receivers of the broadcast can read which registration ended.
	 */
	static void unregister(Context context, String registrationId) {
		CommonUtilities.displayMessage(context, "Device unregistered: " + registrationId);
	}
}
