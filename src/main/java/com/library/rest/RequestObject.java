/*
 * Runs one request on a background thread using the RestClient passed to execute, then hands the
 * response text to the listener. If a non-empty file path was set beforehand, the file is posted
 * as multipart to the client's request string; otherwise a GET is issued. The extra value, page
 * path and bundle are only stored here and read back through the object given to onComplete.
 */
package com.library.rest;

import android.os.AsyncTask;
import android.os.Bundle;

import java.io.File;

public class RequestObject extends AsyncTask<RestClient, String, String> {
	public static final String TAG = "RequestObject";

	private RequestObjectListener listener;
	private int extra = -1;
	private String pagePath;
	private String filePath = null;
	private Bundle bundle;

	public RequestObject() {

	}

	public void setListener(RequestObjectListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		// The listener must be set before execute, or this throws NullPointerException.
		listener.onComplete(result, this);
	}

	@Override
	protected void onProgressUpdate(String... values) {
		super.onProgressUpdate(values);
	}

	@Override
	protected String doInBackground(RestClient... params) {
		String response = null;
		try {
			if (filePath != null && !filePath.equals("")) {
				params[0].postMultiPart(params[0].toRequestString(), new File(
						filePath));
			} else {
				params[0].execute(RequestMethod.GET);
			}
			response = params[0].getResponse();
		} catch (Exception e) {
		}
		// Stays null if the client threw, so onComplete then receives null.
		return response;
	}

	public void setExtra(int extra) {
		this.extra = extra;
	}

	public int getExtra() {
		return extra;
	}

	public String  getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public void setPagePath(String pagePath) {
		this.pagePath = pagePath;
	}

	public String  getPagePath() {
		return pagePath;
	}

	public static interface RequestObjectListener {
		public void onComplete(String result, RequestObject object);
	}

	public Bundle getBundle() {
		return bundle;
	}

	public void setBundle(Bundle bundle) {
		this.bundle = bundle;
	}
}
