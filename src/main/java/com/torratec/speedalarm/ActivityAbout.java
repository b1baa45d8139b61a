/*
 * Shows an about screen with the installed version name and handles taps that open release notes,
 * a store listing with a website fallback, the vendor homepage and a hidden dialog. Two logo taps
 * within one second open a dialog whose correct answer sets a stored option and saves the
 * configuration.
 */
package com.torratec.speedalarm;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.torratec.sqzshared.SQZActivity;
import com.torratec.sqzshared.SQZCommonApis;

public class ActivityAbout extends SQZActivity
{
	TextView mTextViewVersion;
	EditText mEditTextReleaseNotes;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_about);
		
		mTextViewVersion = (TextView)findViewById(R.id.textViewAppVersion);
		
        try
        {
            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            // The version name is looked up for this app's own package, and if the lookup fails
            // the label is left blank.
            mTextViewVersion.setText("V" + pi.versionName);
        }
        catch (PackageManager.NameNotFoundException e)
        {  
        	mTextViewVersion.setText("");
        } 
	}
	
	public void onClickReleaseNotes(View v)
	{
		SQZCommonApis.displayReleaseNotes(this, mEditTextReleaseNotes);
	}
	
	public void onClickAllProducts(View v)
	{
		String strURL = "http://play.google.com/store/apps/dev?id=DEVELOPER_ID";
		
		try
		{
			Intent browserIntent =new Intent(Intent.ACTION_VIEW, Uri.parse(strURL));
			// Pinning the store activity makes startActivity throw when that app is missing, which
			// sends control to the website fallback below.
			browserIntent.setClassName("com.android.vending", "com.android.vending.AssetBrowserActivity");
			browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			startActivity(browserIntent);			
		}
		catch (Exception e)
		{
	    	try
	    	{
	    		strURL = "http://www.vendor.example";
	    		
		    	Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(strURL));
				startActivity(intent);
	    	}
	    	catch (Exception e1)
	    	{
	    	}				
		}
	}
	
	// A second tap within one second opens the unlock challenge dialog
	public void onClickLogo(View v)
	{
		// The challenge is the millisecond clock from its ninth digit on, so it changes with every
		// tap; for example 1700000012345 gives "12345".
		mstrChallenge = String.valueOf(System.currentTimeMillis()).substring(8);
		
		mstrOK = "UNLOCK_PREFIX" + mstrChallenge + mstrChallenge;
		
		// mlLastClickTick starts at zero, so the first tap always takes the else branch and only
		// records the time.
		if (System.currentTimeMillis() - mlLastClickTick <= 1000)
		{		
			mEditText = new EditText(this);
			
			new AlertDialog.Builder(this)
				.setTitle(mstrChallenge)
				.setIcon(android.R.drawable.ic_dialog_info)
				.setView(mEditText)
				.setPositiveButton("Try", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
						
						// mEditText is replaced on each qualifying tap, so this reads the input
						// box of the most recently built dialog.
						if (mEditText.getText().toString().equals(mstrOK))
						{
							mSQZConfig.setOption("KEY_OPTION_PURCHASED", "ENABLED");

							mSQZConfig.saveConfigData();
							
							Toast.makeText(ActivityAbout.this, "OK", Toast.LENGTH_SHORT).show();
						}
					}
				})
				.setNegativeButton(getString(R.string.common_cancel), null)
				.show();			
		}
		else
		{
			// The tick is updated only on a slow tap, so opening a dialog does not reset it and
			// another quick tap can open a second one.
			mlLastClickTick = System.currentTimeMillis();
		}
	}
	
	public void accessHomepage()
	{
		try
		{
	    	String strURL = "http://www.vendor.example/";
	    	
	    	Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(strURL));
			startActivity(intent);
		}
		catch (Exception e)
		{
			// If no app can handle the link, the address is shown as text instead.
			new AlertDialog.Builder(this)
			.setTitle("")
			.setIcon(android.R.drawable.ic_dialog_info)
			.setMessage("Please visit http://www.vendor.example")
			.show();
		}		
	}

	String mstrChallenge;
	String mstrOK;
	EditText mEditText;
	long mlLastClickTick;
}
