package com.library.rest;

/**
 * Allowed REST Methods
 */
public enum RequestMethod {
	/**
	 * The only HTTP methods a request can be sent with.
	 */
	DELETE, GET, POST, PUT;
}
