/*
 * Static helpers that an activity calls for common tasks: sending the app to the home screen,
 * opening a photo picker, uploading a file to a REST endpoint, finding a device account, checking
 * for installed packages and reading one-shot intent extras. The photo picker and the
 * install-referrer code are configured through static fields, so a listener set here is read later
 * by the launched activity or by DbtorReceiver. SetDbtorEventHandler stores a handler and wakes a
 * DbtorReceiver thread waiting on its TAG lock, so a referrer that arrives before the handler
 * exists can still be delivered during that wait.
 */
package com.library;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.library.Distributor.DbtorEvent;
import com.library.Distributor.DbtorReceiver;
import com.library.gcmandroid.Notification;
import com.library.pickphoto.IPickPhotoResult;
import com.library.pickphoto.PickPhotoActivity;
import com.library.rest.IUploadDone;
import com.library.rest.RequestObject;
import com.library.rest.RestClient;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityAction 
{
	public static void OnBackpressed(Activity activity)
	{
		activity.onBackPressed();
	}
	public static void QuitApplication(Activity activity) 
	{
		Notification.logToSdcard("ActivityAction","QuitApplication: "+activity.getClass().toString(), null);
		// Launching the HOME intent with NEW_TASK moves the app to the background instead of
		// finishing the activity, so the process and its static state stay alive.
		Intent startMain = new Intent(Intent.ACTION_MAIN);
		startMain.addCategory(Intent.CATEGORY_HOME);
		startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		activity.startActivity(startMain);
	}
	
	/********* pick image from gallery ***********/
	public static void PickPhotoFromGallery(Activity activity, IPickPhotoResult iPickPhotoListener, boolean getPhotoFromCamera) 
	{
		// The listener and camera flag reach PickPhotoActivity through static fields set before
		// startActivity; a second call before the first pick completes replaces both.
		PickPhotoActivity.iPickPhotoListener = iPickPhotoListener;
		PickPhotoActivity.getPhotoFromCamera = getPhotoFromCamera;
		activity.startActivity(new Intent(activity.getApplicationContext(), PickPhotoActivity.class));
	}

	/**
	 * Stored as the request's extra so that onComplete can tell which function the response
	 * belongs to.
	 */
	private static final int FUNCTION_UPLOAD_AVATAR = 0;
	public static void uploadAvatar(Activity activity, final IUploadDone uploadListener, String filePath, String REST_URL)
	{
		try
		{
			/***** create client *****/
			RestClient client = new RestClient(REST_URL);
			RequestObject req = new RequestObject();
			
			/***** set file path *****/
			req.setFilePath(filePath);

			/***** create listener *****/
			req.setListener(new RequestObject.RequestObjectListener() 
			{
				public void onComplete(String result, RequestObject req) 
				{
					// The extra set before execute comes back with the request; only
					// FUNCTION_UPLOAD_AVATAR is routed to executeUploadResult, and any other value
					// drops the result.
					int extra = req.getExtra();
					switch(extra)
					{
						case FUNCTION_UPLOAD_AVATAR:
							executeUploadResult(uploadListener, result, req);
							break;
						default:
							break;
					}
					
				}
			});
			
			/***** set extra to request *******/
			req.setExtra(FUNCTION_UPLOAD_AVATAR);
			
			/**** execute ******/
			req.execute(client);
		}
		catch(Exception e)
		{
			// Any exception while building or starting the request is reported as failure (true,
			// ""); with a null listener the failure is silent.
			if(uploadListener!=null)
				uploadListener.onUploadDone(true, "");
		}
	}

	/**
	 * Expects JSON such as {"err_code":0,"url":"..."}; err_code 0 yields onUploadDone(false, url),
	 * anything else, or no result because the request failed, onUploadDone(true, "").
	 */
	private static void executeUploadResult(final IUploadDone uploadListener, String result, RequestObject req)
	{
		/***** parse result ******/
		if(result!=null)
		{
			try 
			{
				JSONObject json = new JSONObject(result);
				// A missing or non-integer err_code throws JSONException, which the catch below
				// reports as failure.
				int err_code = json.getInt("err_code");
				switch(err_code)
				{
					case 0:
						// A missing url also throws, so err_code 0 without a url is treated as
						// failure and not as success.
						String url = json.getString("url");
						if(uploadListener!=null)
							uploadListener.onUploadDone(false, url);
						break;
					default:
						if(uploadListener!=null)
							uploadListener.onUploadDone(true, "");
						break;
				}
			} 
			catch (JSONException e) 
			{
				if(uploadListener!=null)
					uploadListener.onUploadDone(true, "");
			}
		}
		else if(uploadListener!=null)
			uploadListener.onUploadDone(true, "");
	}

	public static String GetDeviceAccount(Activity activity) 
	{
		String res = "";
		AccountManager acc = AccountManager.get(activity);
		Account[] accounts = acc.getAccounts();
		// The first account is kept as a fallback, and the loop stops at the first "com.google"
		// account; e.g. [other "a", google "b"] gives "b", [other "a"] gives "a", and no accounts
		// give "".
		for (int i = 0; i < accounts.length; i++) {
			if(i==0)
			res = accounts[i].name;
			if (accounts[i].type.equals("com.google")) {
				res = accounts[i].name;
				break;
			}
		}
		return res;
	}

	public static boolean isAppInstalled(Activity activity, String package_name) {
		PackageManager packageManager = activity.getPackageManager();
		boolean app_installed = false;
		try {
			// Only the exception matters here; getPackageInfo throws NameNotFoundException when
			// the package is absent, and its return value is discarded.
			packageManager.getPackageInfo(package_name, PackageManager.GET_ACTIVITIES);
			app_installed = true;
		} catch (PackageManager.NameNotFoundException e) {
			app_installed = false;
		}
		return app_installed;
	}
	/**
	 * Reads a string extra once: it is removed from the intent after reading, and missing keys or
	 * extras give "".
	 */
	public static String getExtra(Activity activity, String key) 
	{
		Bundle extras = activity.getIntent().getExtras();
		String  result = "";
		if(extras != null && extras.containsKey(key))
		{
			// Bundle.getString returns null when the key holds a non-string value, so the result
			// can be null despite the "" default.
			result = extras.getString(key);
			activity.getIntent().removeExtra(key);
		}
		return result;
	}
	
	/************* process dbtor tracked *****************/
	public static DbtorEvent dbtorEvent = null;
	public static void SetDbtorEventHandler(DbtorEvent handler)
	{
		Notification.sendNotify("SetDbtorEventHandler: "+((handler==null)?"null":handler.toString()));
		ActivityAction.dbtorEvent = handler;
		// notify must be called while holding TAG's monitor, which is the same object
		// DbtorReceiver's thread waits on; it wakes only one waiting thread.
		synchronized (DbtorReceiver.TAG) {
			DbtorReceiver.TAG.notify();
		}
	}
}
