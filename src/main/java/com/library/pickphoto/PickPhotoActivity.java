package com.library.pickphoto;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Shows nothing of its own: it asks the camera or the gallery for a photo and hands its local
 * path to iPickPhotoListener, or "" when none was picked.
 */
public class PickPhotoActivity extends Activity {

	/**
	 * Static fields carry the listener and the source, because an intent cannot carry such objects
	 * to this activity.
	 */
	public static IPickPhotoResult iPickPhotoListener = null;
	public static boolean getPhotoFromCamera = false;

	private static final int REQUEST_PHOTO = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A recreated activity is already waiting for its result.
		if (savedInstanceState != null)
			return;
		Intent intent;
		if (getPhotoFromCamera) {
			intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// With EXTRA_OUTPUT the camera saves to this file, so the result's data is not read in
			// that branch.
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(getCameraFile()));
		} else {
			intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		}
		startActivityForResult(intent, REQUEST_PHOTO);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		String path = "";
		if (resultCode == RESULT_OK) {
			// getPhotoFromCamera is read again here, so it must not change while the picker is
			// open.
			if (getPhotoFromCamera)
				path = getCameraFile().getAbsolutePath();
			else if (data != null && data.getData() != null)
				path = copyToCache(data.getData());
		}
		if (iPickPhotoListener != null)
			iPickPhotoListener.onPickPhotoResult(path);
		// Finishes on every result, including a cancel, so the caller's activity comes back.
		finish();
	}

	/**
	 * The camera app writes here, in the app's own folder on external storage.
	 */
	private File getCameraFile() {
		return new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), "camera_photo.jpg");
	}

	/**
	 * Copies the picked content into the app's cache; "" when it cannot be read.
	 */
	private String copyToCache(Uri uri) {
		// The name is fixed, so each pick overwrites the previous copy.
		File file = new File(getCacheDir(), "picked_photo.jpg");
		try (InputStream in = getContentResolver().openInputStream(uri);
				OutputStream out = new FileOutputStream(file)) {
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1)
				out.write(buffer, 0, count);
		} catch (IOException e) {
			return "";
		}
		return file.getAbsolutePath();
	}
}
