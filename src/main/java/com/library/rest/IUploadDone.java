package com.library.rest;

public interface IUploadDone {
	/**
	 * Gets whether the upload failed and the url of the uploaded file, which is "" on failure.
	 */
	abstract void onUploadDone(boolean isError, String url);

}
