package com.library.gcmandroid;

/**
 * Set by the host game in Notification.nAction to receive the GCM registration id.
 */
public interface NotificationAction {
	/**
	 * An id delivered before nAction is set is not handed on later.
	 */
	void OnRegisterIdReceived(String registrationId);
}
