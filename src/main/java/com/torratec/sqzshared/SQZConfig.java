/*
 * Every option lives in a map guarded by the instance lock, so one SQZConfig can be shared across
 * threads. Separate instances do not share the map: a change made through one reaches another only
 * after the first saves and the second loads.
 */
package com.torratec.sqzshared;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

/**
 * The options store shared by every screen, service and receiver. Options are strings held in
 * memory; saveConfigData writes all of them to the app's preferences, and loadConfigData reads
 * them back, so a new SQZConfig sees what an earlier one saved.
 */
public class SQZConfig
{
	static final String PREFERENCES_NAME = "SQZConfig";
	// Written with every save, so loadConfigData can tell "saved with no options" from "never saved".
	static final String KEY_CONFIG_SAVED = "SQZ_CONFIG_SAVED";
	
	Context mContext;
	HashMap<String, String> mHashMapOptions;
	
	public SQZConfig(Context context)
	{
		// Keeps the application context where one exists, so holding the config does not hold an
		// activity.
		mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		mHashMapOptions = new HashMap<String, String>();
	}
	
	// The default is returned only when the key was never set.
	public synchronized String getOption(String strKey, String strDefault)
	{
		return mHashMapOptions.containsKey(strKey) ? mHashMapOptions.get(strKey) : strDefault;
	}
	
	public synchronized void setOption(String strKey, String strValue)
	{
		mHashMapOptions.put(strKey, strValue);
	}
	
	public synchronized boolean saveConfigData()
	{
		SharedPreferences.Editor editor = mContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit();
		
		// Clearing first makes storage match memory exactly, so an option removed from the map is
		// removed from storage too.
		editor.clear();
		for (Map.Entry<String, String> entry : mHashMapOptions.entrySet())
		{
			editor.putString(entry.getKey(), entry.getValue());
		}
		editor.putString(KEY_CONFIG_SAVED, "1");
		return editor.commit();
	}
	
	// Returns false when nothing was ever saved; the options in memory are then left as they are.
	public synchronized boolean loadConfigData()
	{
		SharedPreferences sharedPreferences = mContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		
		if (!sharedPreferences.contains(KEY_CONFIG_SAVED))
		{
			return false;
		}
		// Memory is replaced, not merged, so options set but not yet saved are lost.
		mHashMapOptions.clear();
		for (Map.Entry<String, ?> entry : sharedPreferences.getAll().entrySet())
		{
			// The marker is skipped, so it never shows up as an option.
			if (!entry.getKey().equals(KEY_CONFIG_SAVED))
			{
				mHashMapOptions.put(entry.getKey(), (String)entry.getValue());
			}
		}
		return true;
	}
	
	// Defaults are the callers' own: with no option set, every getOption returns its default.
	public synchronized boolean initConfigData()
	{
		// Leaves storage holding only the marker, so a later loadConfigData returns true with an
		// empty map.
		mHashMapOptions.clear();
		return saveConfigData();
	}
}
