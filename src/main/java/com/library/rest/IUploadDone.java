package com.library.rest;

public interface IUploadDone {
	/**
	 * Gets whether the upload succeeded and the path it concerned.
	 */
	abstract void onUploadDone(boolean isSuccess, String path);

}
