package com.library.gcmandroid;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.library.pluginv1.R;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * Status-bar notifications for pushed messages, and the library's trace and log lines.
 */
public class Notification {

	private static final String TAG = "Notification";

	/**
	 * Name of the log file that logToSdcard appends to, under external storage.
	 */
	public static final String LOG_FILE_NAME = "library_log.txt";

	/**
	 * Set by the host game; receives the registration id when GCM registers the device.
	 */
	public static NotificationAction nAction = null;

	/**
	 * Each message gets its own id, so a new message does not replace the one before it.
	 */
	private static int notificationId = 0;

	/**
	 * The title is the app name, and setAutoCancel removes the notification when it is tapped.
	 */
	public static void generateNotification(Context context, String message) {
		android.app.Notification notification = new android.app.Notification.Builder(context)
				.setSmallIcon(R.drawable.app_icon)
				.setContentTitle(context.getString(R.string.app_name))
				.setContentText(message)
				.setAutoCancel(true)
				.build();
		NotificationManager notificationManager =
				(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Post-increment gives ids 0, 1, 2, …; the static counter starts again from 0 in a new
		// process.
		notificationManager.notify(notificationId++, notification);
	}

	/**
	 * Only writes to logcat under TAG; the user sees nothing.
	 */
	public static void sendNotify(String message) {
		Log.d(TAG, message);
	}

	/**
	 * Appends "tag: message" and the error's stack trace, when one is given, to LOG_FILE_NAME.
	 */
	public static void logToSdcard(String tag, String message, Throwable error) {
		// This is the root of shared external storage, not the app's own folder.
		File file = new File(Environment.getExternalStorageDirectory(), LOG_FILE_NAME);
		try {
			// true appends, so lines from earlier runs stay in the file.
			PrintWriter writer = new PrintWriter(new FileWriter(file, true));
			writer.println(tag + ": " + message);
			if (error != null) {
				error.printStackTrace(writer);
			}
			writer.close();
		} catch (IOException e) {
			// A failed write is only logged; the caller is never told.
			Log.e(TAG, "logToSdcard: " + e.getMessage());
		}
	}
}
