/*
 * Captures a single hardware key for the voice-command trigger and returns its code to the caller.
 * onCreate shows the currently stored code, and every key press except Back replaces the shown
 * code. OK returns the last code as a decimal string under KEY_SERVICE_DATA with RESULT_OK; Back
 * and Cancel return RESULT_CANCELED.
 */
package com.torratec.speedalarm;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.torratec.sqzshared.SQZActivity;

public class SQZActivityGetKeyCode extends SQZActivity
{	
	TextView 	mTextViewKeyCode;
	int 		miInputKeyCode;
	
	/********************************************
	 * 功能描述			将按键代码转换成可读的字符串以显示
	 *                 
	 * 参数介绍							
	 *	[in]	iKeyCode			按键代码
	 *											
	 *  [ret]	返回可读的字符串
	 *
	 ********************************************/
	public static String keyCodeToString(int iKeyCode)
	{
		// Codes are shown as plain decimal numbers, e.g. code 42 shows as 42.
		return String.valueOf(iKeyCode);
	}	

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {    	
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.sqz_activity_get_key_code);        
        
        mTextViewKeyCode = (TextView)findViewById(R.id.textViewKeyCode);
        String strKeyCode = mSQZConfig.getOption("KEY_OPTION_VOICE_COMMANDS_KEY_CODE", String.valueOf(KeyEvent.KEYCODE_VOLUME_DOWN));
        // A stored value that is not a valid integer falls back to KEYCODE_VOLUME_DOWN.
        try
        {
        	miInputKeyCode = Integer.valueOf(strKeyCode);
        }
        catch(Exception e)
        {
        	miInputKeyCode = KeyEvent.KEYCODE_VOLUME_DOWN;
        }
        
        mTextViewKeyCode.setText(keyCodeToString(miInputKeyCode));        
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {    	
    	if (keyCode == KeyEvent.KEYCODE_BACK)
    	{
    		setResult(RESULT_CANCELED);
    		finish();
    	}
    	else
    	{
    		// Only the latest key is kept; pressing several keys before OK returns the last one.
    		miInputKeyCode = keyCode;
    		mTextViewKeyCode.setText(keyCodeToString(miInputKeyCode));
    	}
    	// Returning true consumes every key, so keys such as volume are recorded instead of acting
    	// normally.
    	return true;
    }
    
    public void onClickOK(View v)
    {
    	Intent intent = new Intent();
		intent.putExtra("KEY_SERVICE_DATA", String.valueOf(miInputKeyCode));
		setResult(RESULT_OK, intent);
		finish();
    }
    
    public void onClickCancel(View v)
    {
    	setResult(RESULT_CANCELED);
		finish();
    }    
}
