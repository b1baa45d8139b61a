/*
 * Base for the app's screens. On create it gets the shared application object, makes sure that
 * object has a configuration, and loads it; if loading fails it writes defaults instead and
 * reports the outcome in a toast. The back key is sent through onClickBack, which subclasses may
 * override. The resume and pause callbacks set a shared flag to false while one of these screens
 * is in the foreground and back to true when it leaves.
 */
package com.torratec.sqzshared;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import com.torratec.speedalarm.R;

public abstract class SQZActivity extends Activity
{
	public SQZConfig mSQZConfig;
	public SQZAppGlobalVars mSQZAppGlobalVars;
	
	//setup basic initial tasks
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		//hide title bar
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		boolean bResult;
		
		// The cast only holds if the manifest names SQZAppGlobalVars as the application class.
		mSQZAppGlobalVars = (SQZAppGlobalVars)getApplicationContext();
		bResult = true;
		mSQZConfig = mSQZAppGlobalVars.mSQZConfig;
		if (null==mSQZAppGlobalVars.mSQZConfig)
		{
			mSQZAppGlobalVars.createConfigVar();
			mSQZConfig = mSQZAppGlobalVars.mSQZConfig;
		}
		
		// Defaults are written only when loading fails.
		if (!mSQZConfig.loadConfigData())
		{
			bResult = mSQZConfig.initConfigData();
			if (!bResult)
			{
				Toast.makeText(this, getString(R.string.common_ui_create_default_options_error), Toast.LENGTH_SHORT).show();
			}
			else
			{
				Toast.makeText(this, getString(R.string.common_ui_default_options_created), Toast.LENGTH_SHORT).show();
			}
		}
	}
	
    //no options menu is shown
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        return false;
    }
    
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean bResult;

		// The base onClickBack finishes the activity and returns true, so the default handling is
		// reached only when an override returns false.
		if ( keyCode == KeyEvent.KEYCODE_BACK)
		{
			bResult=onClickBack(null);
			if (bResult)
			{
				return true;
			}
			else
			{
				return super.onKeyDown(keyCode, event);
			}
		}
		else
		{
			return super.onKeyDown(keyCode, event);
		}
	}
    
    public boolean onClickBack(View v)
    {
		finish();
		return true;
	}
    
    @Override
	public void onPause()
	{
    	mSQZAppGlobalVars.mbFlagCanShowFloatWindow = true;
		
		super.onPause();
	}
    
    @Override
	public void onResume()
	{
		super.onResume();
		
		mSQZAppGlobalVars.mbFlagCanShowFloatWindow = false;
	}
    
}
