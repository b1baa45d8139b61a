/*
 * Shows the voice-commands help pages from the app's assets in a WebView. It picks the folder by
 * the locale_name string, so each translation loads its own index.html. Back first steps back
 * through pages visited inside the WebView and only leaves the screen when there is no history.
 */
package com.torratec.speedalarm;

import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.torratec.sqzshared.SQZActivity;

public class SQZActivityHelp extends SQZActivity
{
	/********************************************
	 * 数据定义
	 ********************************************/
	WebView 	mWebView;	

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sqz_activity_help);

        mWebView = (WebView)findViewById(R.id.webViewHelp);

        String strFileToLoad = String.format("file:///android_asset/docs/help/voice_commands/%s/index.html", getString(R.string.locale_name));
        mWebView.loadUrl(strFileToLoad);
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) 
    {
    	boolean bResult;
	    if(keyCode == KeyEvent.KEYCODE_BACK)
	    {
	    	// Only when the WebView has no earlier page does Back fall through to the default
	    	// handling.
	    	if(mWebView.canGoBack())
	    	{
	    		mWebView.goBack();
	    		bResult = true;
	    	}
	    	else
	    	{
	    		bResult = super.onKeyDown(keyCode, event);
	    	}
	    }
	    else
	    {
	    	bResult = super.onKeyDown(keyCode, event);
	    }
	    
	    return bResult;
	}
}
