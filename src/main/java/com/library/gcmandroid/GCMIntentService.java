/*
 * GCM callback service, built with CommonUtilities.SENDER_ID, that turns incoming messages into
 * notifications and forwards registration events. A message's text is read from its "msg" extra
 * and shown through Notification.generateNotification; a new registration id is given to
 * Notification.nAction when one is set, and unregistration is passed on to ServerUtilities. Errors
 * are only logged.
 */
package com.library.gcmandroid;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.library.pluginv1.R;

public class GCMIntentService extends GCMBaseIntentService {
 
    private static final String TAG = "GCMIntentService";
 
    public GCMIntentService() {
        super(CommonUtilities.SENDER_ID);
    }
 
    /**
     * Method called on Receiving a new message
     * */
    @Override
    protected void onMessage(Context context, Intent intent) {
        // A message without a "msg" key yields a null text, which is still passed to
        // generateNotification.
        String msg = intent.getExtras().getString("msg");
        
        Log.d(TAG, "message: "+msg);
        
        Notification.generateNotification(context,msg);
    }
 
    /**
     * Method called on device un registred
     * */
    @Override
    protected void onUnregistered(Context context, String registrationId) {
        Log.d(TAG, "Device unregistered");
        ServerUtilities.unregister(context, registrationId);
    }
    
    /**
     * Method called on device registered
     **/
    @Override
    protected void onRegistered(Context context, String registrationId) {
    	Log.d(TAG, "Device registered: regId = " + registrationId);
    	
    	// With no nAction registered when the id arrives, the id is only logged and not kept here.
    	if(Notification.nAction!=null)
    	{
    		Notification.nAction.OnRegisterIdReceived(registrationId);
    	}
    	
    }
 
    /**
     * Method called on Error
     * */
    @Override
    public void onError(Context context, String errorId) {
    	Log.d(TAG, "Received error: " + errorId);
    }
 
    @Override
    protected boolean onRecoverableError(Context context, String errorId) {
        // log message
    	Log.d(TAG, "Received recoverable error: " + errorId);
        // Delegating keeps the GCM library's default decision on whether to retry.
        return super.onRecoverableError(context, errorId);
    }
    
    /**
     * Method called on receiving a deleted message
     * */
    @Override
    protected void onDeletedMessages(Context context, int total) {
    	Log.d(TAG, "Received deleted messages notification");
        // The count of deleted messages is formatted into the gcm_deleted string resource.
        Notification.generateNotification(context, getString(R.string.gcm_deleted, total));
    }

}
