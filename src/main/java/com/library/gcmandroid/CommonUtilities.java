/*
 * Holds the GCM sender id and a helper that broadcasts a text with DISPLAY_MESSAGE_ACTION, putting
 * it under the "message" extra for receivers registered for that action.
 */
package com.library.gcmandroid;

import android.content.Context;
import android.content.Intent;

public final class CommonUtilities {
	
	// Google project id
	public static final String SENDER_ID = "YOUR_GCM_SENDER_ID"; 

	/**
	 * Tag used on log messages.
	 */
	static final String TAG = "CommonUtilities";

	static final String DISPLAY_MESSAGE_ACTION =
	        "com.androidhive.pushnotifications.DISPLAY_MESSAGE";

	static final String EXTRA_MESSAGE = "message";

	static void displayMessage(Context context, String message) {
	    Intent intent = new Intent(DISPLAY_MESSAGE_ACTION);
	    intent.putExtra(EXTRA_MESSAGE, message);
	    context.sendBroadcast(intent);
	}
}
