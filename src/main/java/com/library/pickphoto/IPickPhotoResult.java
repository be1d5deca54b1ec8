package com.library.pickphoto;

/**
 * Called once per pick, just before the picker activity finishes.
 */
public interface IPickPhotoResult {
	/**
	 * Gets the local file path of the picked photo, or "" when none was picked.
	 */
	abstract void onPickPhotoResult(String path);

}
