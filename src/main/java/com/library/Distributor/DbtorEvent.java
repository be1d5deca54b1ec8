package com.library.Distributor;

/**
 * Set by the host game through ActivityAction.SetDbtorEventHandler; receives the install
 * referrer's source (the distributor channel) and medium.
 */
public interface DbtorEvent {
	/**
	 * dbtor is "s88" for a m.facebook.com source.
	 */
	void OnDbtorReceived(String dbtor, String medium);
}
