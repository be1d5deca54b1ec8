/*
 * Handles the Play Store install-referrer broadcast: it decodes the referrer query string, saves
 * its utm_* values in shared preferences, then reads the source and medium back and reports them.
 * The source is also saved as the channel under utm_source and written to a file in the app's
 * private GameCnf directory, with facebook.com sources replaced by a fixed channel tagged
 * "@facebook". When ActivityAction.dbtorEvent is set, the handler is called at once; otherwise a
 * background thread waits up to five seconds on TAG for SetDbtorEventHandler to notify it, then
 * calls the handler if one is present.
 */
package com.library.Distributor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;

import com.library.ActivityAction;
import com.library.gcmandroid.Notification;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public class DbtorReceiver extends BroadcastReceiver {

    /**
     * Also serves as the lock object shared with ActivityAction.SetDbtorEventHandler for the wait
     * and notify handshake.
     */
    public static final String TAG = "DbtorReceiver";
    
    @Override
    public void onReceive(Context context, Intent intent) {
    	Notification.sendNotify("Dbtor: onReceive");
        
        // touching the extras forces them to be unparceled; a broken bundle aborts here
    	try
    	{
    		Bundle extras = intent.getExtras();
    		if (extras != null) {
    			extras.containsKey(null);
    		}
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();
    		return;
    	}
        

    	Notification.sendNotify("Dbtor 1: onReceive");
    	Map<String, String> referralParams = new HashMap<String, String>();
        
        String action = intent.getAction();
    	// Only the install-referrer action is processed; any other broadcast ends here after the
    	// unparcel check.
    	if(action.equals("com.android.vending.INSTALL_REFERRER")) {
    		String referrer = intent.getStringExtra("referrer");
            if (referrer == null || referrer.length() == 0){
    			return;
    		}
            Notification.sendNotify("Dbtor 2: onReceive");
            try {
    	           // The referrer arrives URL-encoded, e.g.
    	           // "utm_source%3Dgoogle%26utm_medium%3Dcpc" decodes to
    	           // "utm_source=google&utm_medium=cpc".
    	           referrer = URLDecoder.decode(referrer,"UTF-8");
             } catch (UnsupportedEncodingException e) {
    			return; //broken string, go away
    		 }
            Notification.sendNotify("Dbtor 3: onReceive");
            String []params = referrer.split("&");
            for (String p: params) {
    			// split drops trailing empty strings, so "utm_term=" and "flag" give one element
    			// and are skipped; "a=b=c" keeps only "b" as its value.
    			String[] keyValueParams = p.split("=");
                if (keyValueParams.length < 2) {
                    continue;
                }
                String key = keyValueParams[0];
                String value = keyValueParams[1];
    			referralParams.put(key, value);
            }
   		
            // Only the five EXPECTED_PARAMETERS keys are saved, and absent keys leave earlier
            // stored values unchanged.
            storeReferralParams(context, referralParams);
            
            // Read back from preferences instead of the map, so a source stored by an earlier
            // referrer is returned when this one lacks utm_source, with any "@" suffix removed.
            String dbtorchannel = retrieveReferralSource(context);
            
            Notification.sendNotify("Dbtor 4: onReceive: dbtorchannel = "+dbtorchannel);
            String campaign_medium_param = retrieveReferralMedium(context);
            
            if(dbtorchannel!=null && dbtorchannel.length()>0)
            {
	            //fix for Facebook
    			if(dbtorchannel.contains("facebook.com"))
    			{	
    				dbtorchannel = "s88";
    				// The stored value becomes "s88@facebook", while the channel passed to the
    				// handler is "s88"; retrieveReferralSource strips from the "@" on later reads.
    				storeReferralParams(context, dbtorchannel+"@"+TRACKING_FACEBOOK);
    			}
    			else
    			{
    				// Saving dbtor
    				storeReferralParams(context, dbtorchannel);
    			}
                Notification.sendNotify("Dbtor: "+dbtorchannel+", ActivityAction.dbtorEvent = "+ActivityAction.dbtorEvent);
                if(ActivityAction.dbtorEvent!=null)
                	ActivityAction.dbtorEvent.OnDbtorReceived(dbtorchannel, campaign_medium_param);
                else
                {
                	// Copied into a final local so the anonymous Runnable can capture it.
                	String dbtor = dbtorchannel;
                	new Thread(new Runnable() 
                	{
						@Override
						public void run() 
						{
							synchronized(TAG)
							{
			                	try {
				    				// Returns after 5000 ms or earlier when notified; if the
				    				// handler is still null after that, the referrer is not
				    				// reported, though it remains stored.
				    				TAG.wait(5000);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
                			if(ActivityAction.dbtorEvent!=null)
                				ActivityAction.dbtorEvent.OnDbtorReceived(dbtor,campaign_medium_param);
						}
					}).start();
                }
            }
    	}
    }
	
    
    /**
     * Both storing and retrieving of the map go through this list, so other referrer keys are
     * never persisted.
     */
    private static final String[] EXPECTED_PARAMETERS = {
        "utm_source",
        "utm_medium",
        "utm_term",
        "utm_content",
        "utm_campaign"
    };
    
    private static final String PREFS_FILE_NAME = "ReferralParamsFile";
    
    public static void storeReferralParams(Context context, Map<String, String> params) {
        SharedPreferences storage = context.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = storage.edit();
        for (String key : EXPECTED_PARAMETERS) {
            String data = params.get(key);
            if (data != null) {
                editor.putString(key, data);
            }
        }
        // commit writes synchronously, so the retrieve calls that follow in onReceive see these
        // values.
        editor.commit();
    }
    
    public static void storeReferralParams(Context context, String channel) {
    	if (channel == null || channel.length() == 0){
			return;
		}
        SharedPreferences storage = context.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = storage.edit();
        // Overwrites any utm_source saved from the map with the channel, including a suffix such
        // as "@facebook".
        editor.putString(SOURCE_KEY, channel);
        editor.commit();
        
        storeReferralParamsToFile(context,channel);
    }
    
    private static final String FOLDER_NAME = "GameCnf";
    public static void storeReferralParamsToFile(Context context, String channel) 
    {
    	if (channel == null || channel.length() == 0){
			return;
		}
        File folder = context.getDir(FOLDER_NAME, Context.MODE_PRIVATE);
        if (!folder.exists()) 
        {
    		folder.mkdirs();
    	}
        
        File file = new File(folder.getPath(), "dbtor_c_f_n");
		try 
		{
			if (!file.exists()) {
				file.createNewFile();
			}
		
			// Opened with append false, so the file holds only the latest channel.
			FileWriter fw = new FileWriter(file, false);
			fw.append(channel);
			fw.flush();
			fw.close();
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		}
			
    }
    
    public static final String TRACKING_FACEBOOK = "facebook";
    public static final String SOURCE_KEY = "utm_source";
    public static final String UTM_MEDIUM = "utm_medium";
    public static final String UTM_TERM = "utm_term";
    public static final String UTM_CONTENT = "utm_content";
    public static final String UTM_CAMPAIGN = "utm_campaign";
    /**
     * Preferences take precedence, returning the text before the first "@" ("s88@facebook" gives
     * "s88"); if none is stored, it reads the first line of dbtor_c_f_n in GameCnf under the
     * external storage directory, and returns "" when the folder or file is missing, the file is
     * empty or reading fails.
     */
    public static String retrieveReferralSource(Context context) {
    	String utm_value = "";
        SharedPreferences storage = context.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
        
        utm_value = storage.getString(SOURCE_KEY, null);
        
        if(utm_value!=null)
        {
        	int index = utm_value.indexOf('@');
        	if(index!=-1)
        		utm_value = utm_value.substring(0, index);
        }
        else
        {
	    	String folderPath = Environment.getExternalStorageDirectory().getAbsolutePath() +
	    						File.separator + FOLDER_NAME + File.separator;
			File folder = new File(folderPath);
			if (!folder.exists()) {
				return "";
			}
			File myfile = new File(folderPath, "dbtor_c_f_n");
			if (!myfile.exists()) {
				return "";
			}
			BufferedReader br = null;
			try {
				br = new BufferedReader(new FileReader(myfile));
				utm_value = br.readLine();
				br.close();
				if(utm_value==null)
					utm_value = "";
		
				int index = utm_value.indexOf('@');
	        	if(index!=-1)
	        		utm_value = utm_value.substring(0, index);
			} catch (IOException e) {
				e.printStackTrace();
				utm_value = "";
			}
        } 
        return utm_value;
    }
    public static String retrieveReferralMedium(Context context) {
        return getUTM(context, UTM_MEDIUM);
    }
    
    /**
     * Returns "" rather than null for a key that was never stored.
     */
    private static String getUTM(Context context, String key_utm){
    	String utm_value = "";
        SharedPreferences storage = context.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
        
        utm_value = storage.getString(key_utm, null);
        
        if(utm_value==null)
        	utm_value = "";
        
        return utm_value;
    }
    
    /**
     * Keys with no stored value are absent from the map, not mapped to "".
     */
    public static Map<String, String> retrieveReferralParams(Context context) {
        Map<String, String> params = new HashMap<String, String>();
        SharedPreferences storage = context.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
        for (String key : EXPECTED_PARAMETERS) {
            String data = storage.getString(key, null);
            if (data != null) {
                params.put(key, data);
            }
        }
        return params;
    }

}
