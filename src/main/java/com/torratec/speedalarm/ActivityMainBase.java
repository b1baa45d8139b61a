/*
 * Reads and writes the system screen brightness, speaks sentences through a TextToSpeech engine,
 * and turns one configured hardware key into a voice-command trigger for subclasses. onCreate
 * copies the saved alarm options into the shared globals and starts the speech engine, whose
 * completion listener posts to mHandlerVoiceCommandPlayed. onKeyDown sends the configured key to
 * processOnKeyDown, which either opens voice input at once or counts presses for one second before
 * opening it or replaying the key. The recognized text returns through onActivityResult to
 * processVoiceCommand, which matches it against the eight button limits, a no-limit phrase, or the
 * subclass hook, and then answers aloud.
 */
package com.torratec.speedalarm;

import android.app.Instrumentation;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import com.torratec.sqzshared.SQZActivity;
import com.torratec.sqzshared.SQZCommonApis;

import java.util.HashMap;

/**
 * Subclasses supply the three abstract hooks below; the base class owns the speech engine, the key
 * counting and the command parsing that calls them.
 */
public abstract class ActivityMainBase extends SQZActivity {
	EditText mEditTextVoiceInput;	
	/**
	 * Set true when voice input returns, and cleared in onCreate and onPause, so it only holds
	 * between that return and the next pause.
	 */
	public boolean mbFlagReturnedFromVoiceCommand;	
	
	/**
	 * Falls back to manual mode when the setting cannot be read, because any exception is
	 * swallowed.
	 */
	public int getScreenMode() {
		int brightnessMode = Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL;
		try {
			brightnessMode = Settings.System.getInt(getContentResolver(),
					Settings.System.SCREEN_BRIGHTNESS_MODE);
		} catch (Exception e) {
		}
		return brightnessMode;
	}

	public int getScreenBrightness() {
		// Returned unchanged, as full scale on the 0–255 range, when the setting cannot be read.
		int nowBrightnessValue = 255;
		try {
			nowBrightnessValue = Settings.System.getInt(
					getContentResolver(),
					Settings.System.SCREEN_BRIGHTNESS);
		} catch (Exception e) {
		}
		Log.d("sa", String.format("getScreenBrightness returned %d", nowBrightnessValue));
		return nowBrightnessValue;
	}
	
	/**
	 * Writes the system-wide mode; a failed write is ignored without logging.
	 */
	public void setScreenMode(int iMode) {
		try {
			Settings.System.putInt(getContentResolver(),
					Settings.System.SCREEN_BRIGHTNESS_MODE, iMode);
		} catch (Exception e) {

		}
	}

	/**
	 * Persists the system-wide value, unlike setScreenBrightness, which only changes this window;
	 * a failure is only logged.
	 */
	public void saveScreenBrightness(int iBrightness) {
		try {
			Settings.System.putInt(getContentResolver(),
					Settings.System.SCREEN_BRIGHTNESS, iBrightness);
		} catch (Exception e) {
			Log.d("sa", e.toString());
		}
	}

	public void setScreenBrightness(int iBrightness) {
		Log.d("sa", String.format("setScreenBrightness %d", iBrightness));
		Window localWindow = getWindow();
		WindowManager.LayoutParams localLayoutParams = localWindow
				.getAttributes();
		// Maps the 0–255 setting range onto the window's 0.0–1.0 range; the float divisor avoids
		// integer division, so 128 gives about 0.502 rather than 0.
		float f = iBrightness / 255.0f;
		localLayoutParams.screenBrightness = f;
		localWindow.setAttributes(localLayoutParams);
	}
	
	@Override
    public void onPause() {
		// Cleared here so a later resume that did not come from voice input does not see a stale
		// true.
		mbFlagReturnedFromVoiceCommand=false;
		super.onPause();
	}

	/**
	 * True from the moment voice input is launched until its result arrives in onActivityResult.
	 */
	public boolean mbFlagGotoVoiceCommand;
	/**
	 * Chooses whether the next utterance completion runs processVoiceCommandWhenSentencePlayed;
	 * the most recent speak call decides it.
	 */
	boolean mbFlagPlayDoneCallback;
	TextToSpeech mSpeech;
	/**
	 * Becomes true once onInit has run, whatever its status.
	 */
	boolean mbFlagTTSInitialized;
	/**
	 * True only after a successful init; until then both speak methods return without speaking.
	 */
	boolean mbFlagTTSInitializeOK;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mbFlagReturnedFromVoiceCommand=false;
		mbFlagGotoVoiceCommand=false;
		mbFlagTTSInitialized=false;
		mbFlagTTSInitializeOK=false;
		
		// Runs before the speech engine starts, so the globals hold the saved limit and switches
		// from the start.
		loadSavedAlarmState();
		
		mSpeech = new TextToSpeech(this, new TextToSpeech.OnInitListener() {
			@Override
			public void onInit(int status) {			
				mbFlagTTSInitialized=true;
				
				if (status==TextToSpeech.SUCCESS) {
					mbFlagTTSInitializeOK=true;
					// Completion arrives off the activity's thread, so it only posts a message and
					// lets the handler run the hook on the thread that created it.
					mSpeech.setOnUtteranceCompletedListener(new TextToSpeech.OnUtteranceCompletedListener() {						
						@Override
						public void onUtteranceCompleted(String utteranceId) {							
							Message msg = Message.obtain();
							msg.what=0;
							mHandlerVoiceCommandPlayed.sendMessage(msg);			
						}
					});
				}else{
					mbFlagTTSInitializeOK=false;	
				}
			}
		});
	}

	/**
	 * Default values of the eight speed-limit buttons, used wherever a button has no stored value.
	 */
	public static final String[] DEFAULT_SPEED_LIMITS = {"50", "60", "70", "80", "100", "110", "120", "0"};
	
	/**
	 * iButton runs from 1 to 8 and maps to index iButton - 1; button 5 with no stored value gives
	 * "100".
	 */
	public String getButtonSpeedLimit(int iButton) {
		return mSQZConfig.getOption("KEY_OPTION_BUTTON" + iButton + "_SPEED_LIMIT", DEFAULT_SPEED_LIMITS[iButton - 1]);
	}
	
	/**
	 * The service reads the alarm switches and the current limit from the globals only, so every
	 * screen that can start it loads them here from the saved options first.
	 */
	public void loadSavedAlarmState() {
		mSQZAppGlobalVars.mbSound = mSQZConfig.getOption("KEY_OPTION_ALARM_SOUND", "DISABLED").equals("ENABLED");
		mSQZAppGlobalVars.mbVoice = mSQZConfig.getOption("KEY_OPTION_ALARM_VOICE", "DISABLED").equals("ENABLED");
		mSQZAppGlobalVars.mbLight = mSQZConfig.getOption("KEY_OPTION_ALARM_LIGHT", "DISABLED").equals("ENABLED");
		// With last selected button "3" and no stored limit for it, the lookup gives "70", so the
		// current limit becomes 70.
		mSQZAppGlobalVars.miGPSCurrentSpeedLimit = Integer.valueOf(getButtonSpeedLimit(
				Integer.valueOf(mSQZConfig.getOption("KEY_OPTION_LAST_SELECTED_BUTTON", "1"))));
	}

	/**
	 * Speaks without triggering the hook; QUEUE_FLUSH drops anything still queued, and the
	 * utterance id is what makes the engine report completion to the listener.
	 */
	public void saySentence(String strSentence) {
		// Cleared even when speech is unavailable, so the completion of an earlier callback
		// sentence no longer runs the hook.
		mbFlagPlayDoneCallback=false;				
		if (mbFlagTTSInitializeOK) {
			try {
				HashMap<String, String> params = new HashMap<String, String>();
				params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "speedalarmtts");
				mSpeech.speak(strSentence, TextToSpeech.QUEUE_FLUSH, params);
				}catch (Exception e) {				
			}			
		}
	}	
	
	public void saySentenceWithCallback(String strSentence) {
		// Set before speaking so the completion that follows runs
		// processVoiceCommandWhenSentencePlayed.
		mbFlagPlayDoneCallback=true;				
		if (mbFlagTTSInitializeOK) {
			try {
				HashMap<String, String> params = new HashMap<String, String>();
				params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "speedalarmtts");
				mSpeech.speak(strSentence, TextToSpeech.QUEUE_FLUSH, params);
			}catch (Exception e) {				
			}			
		}
	}	

	/**
	 * stop and shutdown sit in separate try blocks so a failing stop still lets shutdown release
	 * the engine.
	 */
	protected void onDestroy() {
		if (mSpeech!=null) {
			try {
				mSpeech.stop();		
			}catch (Exception e) {				
			}			
			try {
				mSpeech.shutdown();
			}catch (Exception e) {
			}			
		}

		super.onDestroy();
	}

	
	public abstract void processVoiceCommandWhenSentencePlayed();
	/**
	 * Called after the global limit has been set; returning false makes the base class save
	 * iButton as the last selected button.
	 */
	public abstract boolean processVoiceCommandSpeedLimitChanged(int iSpeedLimitButton);
	/**
	 * Receives the trimmed, upper-cased command; returning true makes the reply say the command
	 * was received.
	 */
	public abstract boolean processVoiceCommandIndivisual(String strVoiceCommand);
	/**
	 * Time of the first press in the current counting window; the watcher thread measures the
	 * one-second window from it.
	 */
	long mlVoiceCommandKeyPressedTick;	
	/**
	 * Presses in the current window; the watcher takes and resets it under the activity's monitor.
	 */
	int miVoiceCommandKeyPressedTimes;
	/**
	 * Set just before the key is replayed, so onKeyDown lets that one replayed event through to
	 * default handling instead of counting it.
	 */
	boolean mbFlagVoiceCommandByPass;
	/**
	 * Set when a different key is pressed during the window, which makes the watcher stop without
	 * opening voice input or replaying the key.
	 */
	boolean mbFlagVoiceCommandOtherKeyPressed;
		
	Instrumentation mInstrumentation;
	
	Handler mHandlerVoiceCommandPlayed = new Handler() {
		@Override
		public void handleMessage(Message msg) {			
			switch (msg.what) {				
			case 0:												
				if (mbFlagPlayDoneCallback) {
					processVoiceCommandWhenSentencePlayed();
				}
				break;				
			}

			// Drops any further queued completions of the same kind, so a burst of them runs the
			// hook once.
			removeMessages(msg.what);
		}

	};	
	
	/**
	 * Opens voice input on the thread that created the handler, since the watcher thread only
	 * posts here; request code 1000 is the one onActivityResult checks.
	 */
	Handler mHandlerKeyDown = new Handler() {
		@Override
		public void handleMessage(Message msg) {			
			switch (msg.what) {				
			case 0:
				mbFlagGotoVoiceCommand=true;
				Intent intent = new Intent();
                intent.setClass(ActivityMainBase.this, SQZActivityVoiceInput.class);                             
                startActivityForResult(intent, 1000);
                break;     
			}

			removeMessages(msg.what);
		}
	};
	
	/**
	 * Trigger method "0" opens voice input on a single press; any other value uses press counting.
	 * The press is always consumed, since the method returns true.
	 */
	boolean processOnKeyDown(int keyCode, KeyEvent event) {
		if (mSQZConfig.getOption("KEY_OPTION_VOICE_COMMANDS_TRIGGER_METHOD", "1").equals("0")) {
			Message msg = Message.obtain();
			msg.what=0;					
			mHandlerKeyDown.sendMessage(msg);
		}else{			
			synchronized (this) {
			// Only the first press of a window starts a watcher; later presses in the same window
			// only raise the count.
			if (miVoiceCommandKeyPressedTimes==0) {								
				Log.i("com.torratec.speedalarm", "First time onkeydown");		
				mbFlagVoiceCommandOtherKeyPressed=false;
				mlVoiceCommandKeyPressedTick=System.currentTimeMillis();	
				// Count presses for one second; two or more open voice input, otherwise the key is replayed
				new Thread(new Runnable() {
					@SuppressWarnings("deprecation")
					@Override
					public void run() {
						while (true) {
							// Polls every 100 ms for another key or the end of the window.
							try{Thread.sleep(1*100);}catch(Exception e){}
							if (mbFlagVoiceCommandOtherKeyPressed) {
								Log.i("com.torratec.speedalarm", "other key pressed");	
								return;
							}
							
							// The window ends one second after the first press; presses at 0 ms
							// and 400 ms leave a count of 2, which opens voice input.
							if ((System.currentTimeMillis()-mlVoiceCommandKeyPressedTick)>=(1*1000)) {
								Log.i("com.torratec.speedalarm", "timeout");
								break;
							}						
						}							
														
						// The count is taken and reset in one step, so a press that comes after
						// it starts a fresh window instead of being reset away.
						int iPressedTimes;
						synchronized (ActivityMainBase.this) {
							iPressedTimes=miVoiceCommandKeyPressedTimes;
							miVoiceCommandKeyPressedTimes=0;
						}
						if(iPressedTimes>=2) {						
							Log.i("com.torratec.speedalarm", "pressed more than 2 times");
							Message msg = Message.obtain();
							msg.what=0;					
							mHandlerKeyDown.sendMessage(msg);
						}else{							
							// A single press is replayed as a normal key press; the bypass flag
							// keeps onKeyDown from counting it as a new trigger.
							mbFlagVoiceCommandByPass=true;
							// A non-numeric option value throws here and ends the watcher.
							int iVoiceKeyCode=Integer.valueOf(mSQZConfig.getOption("KEY_OPTION_VOICE_COMMANDS_KEY_CODE", "25"));
							
							// The replay is sent from this watcher thread and not from the
							// activity's thread.
							mInstrumentation = new Instrumentation();					
							mInstrumentation.sendKeyDownUpSync(iVoiceKeyCode);							
						}	
					}
				}).start();							
			}			
			
			// Counts every press, the first included, under the same lock the watcher uses to take
			// and reset the count.
			miVoiceCommandKeyPressedTimes++;		
			}
		}
		return true;		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {								
		// Any stored value other than "DISABLED" turns voice commands on.
		if (!mSQZConfig.getOption("KEY_OPTION_VOICE_COMMANDS", "DISABLED").equals("DISABLED")) {
			// The bypass is used up by exactly one event, the one replayed by the watcher.
			if (mbFlagVoiceCommandByPass) {
				mbFlagVoiceCommandByPass=false;
				return super.onKeyDown(keyCode, event);
			}else{
				int iVoiceKeyCode=Integer.valueOf(mSQZConfig.getOption("KEY_OPTION_VOICE_COMMANDS_KEY_CODE", "25"));
				if (iVoiceKeyCode==keyCode) {
					return processOnKeyDown(keyCode, event);
				}else{
					// Another key cancels the window: the count is cleared and the watcher ends on
					// its next poll.
					miVoiceCommandKeyPressedTimes=0;
					mbFlagVoiceCommandOtherKeyPressed=true;
					return super.onKeyDown(keyCode, event);
				}		
			}	
		}else{
			return super.onKeyDown(keyCode, event);
		}			
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {                
        // 1000 is the request code mHandlerKeyDown uses when it opens voice input.
        switch (requestCode) {
        case 1000:              
        	mbFlagReturnedFromVoiceCommand=true;   
        	mbFlagGotoVoiceCommand=false;
            switch (resultCode) {
            case RESULT_OK:
            	// The recognized text comes back in the "KEY_SERVICE_DATA" extra.
            	String strCommand=data.getStringExtra("KEY_SERVICE_DATA");            	
            	Toast.makeText(this, strCommand, Toast.LENGTH_SHORT).show();            	  
            	
                processVoiceCommand(strCommand);
            	break;
            // Any result other than RESULT_OK counts as cancelled; it is spoken with the callback
            // so the subclass hook still runs afterwards.
            default:
            	Toast.makeText(this, getString(R.string.activity_options_voice_commands_command_canceled), Toast.LENGTH_SHORT).show();            	
                
            	saySentenceWithCallback(getString(R.string.activity_options_voice_commands_command_canceled));
                
            	break;        	 
            }          
            super.onActivityResult(requestCode, resultCode, data);                       
            break;         
        default:
            super.onActivityResult(requestCode, resultCode, data);
            break;
        }        
    }   
	
	public void processVoiceCommand(String strCommand) {
		String strCommandBak;
		String strValue;
		String strCommandNormalized;
    	
    	// A blank command is treated as cancelled.
    	if (strCommand.trim().length()==0) {
    		saySentenceWithCallback(getString(R.string.activity_options_voice_commands_command_canceled));
    	}else{	 
    		strCommandNormalized=strCommand.trim();
        	// Keeps the original-case text so the spoken reply repeats what was said.
        	strCommandBak=SQZCommonApis.cloneFrom(strCommandNormalized);
    		strCommandNormalized=strCommandNormalized.toUpperCase();    		  				                
            
            boolean bFlagSpeedLimit;
            bFlagSpeedLimit=false;
    		try {
        		// A command counts as a speed limit only if the whole string parses as an integer.
        		Integer.valueOf(strCommandNormalized).intValue();          
        		bFlagSpeedLimit=true;
        	}catch (Exception e1) {        
        	}
        	
    		// Buttons are tried in order 1 to 8 and the first equal stored value wins, so with
    		// duplicate limits the lower button is chosen. Matching compares strings, so "080"
    		// does not match "80"; with default values "100" selects button 5 and sets the limit
    		// to 100.
    		if (bFlagSpeedLimit) {
    			strCommandNormalized=strCommandNormalized.replace(" ", "");    			    			
    			    					                   
                // These fallback defaults are the same values as DEFAULT_SPEED_LIMITS.
                strValue=mSQZConfig.getOption("KEY_OPTION_BUTTON1_SPEED_LIMIT", "50");
                if (strValue.equals(strCommandNormalized)) {
                	mSQZAppGlobalVars.miGPSCurrentSpeedLimit=Integer.valueOf(strValue);
                	if (!processVoiceCommandSpeedLimitChanged(1)) {
                		mSQZConfig.setOption("KEY_OPTION_LAST_SELECTED_BUTTON", "1");
                		mSQZConfig.saveConfigData();
                	}
                	saySentenceWithCallback(getString(R.string.activity_options_voice_commands_command_received)+
                			strCommandBak);
                }else{
                	strValue=mSQZConfig.getOption("KEY_OPTION_BUTTON2_SPEED_LIMIT", "60");
                	if (strValue.equals(strCommandNormalized)) {                					                					
                    	mSQZAppGlobalVars.miGPSCurrentSpeedLimit=Integer.valueOf(strValue);	
                    	if (!processVoiceCommandSpeedLimitChanged(2)) {
                    		mSQZConfig.setOption("KEY_OPTION_LAST_SELECTED_BUTTON", "2");
                    		mSQZConfig.saveConfigData();
                    	}
                    	saySentenceWithCallback(getString(R.string.activity_options_voice_commands_command_received)+
                    			strCommandBak);
                	}else{		
                		strValue=mSQZConfig.getOption("KEY_OPTION_BUTTON3_SPEED_LIMIT", "70");
                		if (strValue.equals(strCommandNormalized)) {                					                					
                			mSQZAppGlobalVars.miGPSCurrentSpeedLimit=Integer.valueOf(strValue);	
                			if (!processVoiceCommandSpeedLimitChanged(3)) {
                				mSQZConfig.setOption("KEY_OPTION_LAST_SELECTED_BUTTON", "3");
                            	mSQZConfig.saveConfigData();
                			}
                        	saySentenceWithCallback(getString(R.string.activity_options_voice_commands_command_received)+
                        			strCommandBak);
                		}else{						                	
                			strValue=mSQZConfig.getOption("KEY_OPTION_BUTTON4_SPEED_LIMIT", "80");
                			if (strValue.equals(strCommandNormalized)) {                					                					
                				mSQZAppGlobalVars.miGPSCurrentSpeedLimit=Integer.valueOf(strValue);	
                				if (!processVoiceCommandSpeedLimitChanged(4)) {
                					mSQZConfig.setOption("KEY_OPTION_LAST_SELECTED_BUTTON", "4");
                            		mSQZConfig.saveConfigData();
                				}
                            	saySentenceWithCallback(getString(R.string.activity_options_voice_commands_command_received)+
                            			strCommandBak);
                			}else{						                	
                				strValue=mSQZConfig.getOption("KEY_OPTION_BUTTON5_SPEED_LIMIT", "100");
                				if (strValue.equals(strCommandNormalized)) {                					                					
                					mSQZAppGlobalVars.miGPSCurrentSpeedLimit=Integer.valueOf(strValue);	
                					if (!processVoiceCommandSpeedLimitChanged(5)) {
                						mSQZConfig.setOption("KEY_OPTION_LAST_SELECTED_BUTTON", "5");
                                		mSQZConfig.saveConfigData();
                					}
                                	saySentenceWithCallback(getString(R.string.activity_options_voice_commands_command_received)+
                                			strCommandBak);
                				}else{		
                					strValue=mSQZConfig.getOption("KEY_OPTION_BUTTON6_SPEED_LIMIT", "110");
                					if (strValue.equals(strCommandNormalized)) {                					                					
                						mSQZAppGlobalVars.miGPSCurrentSpeedLimit=Integer.valueOf(strValue);
                						if (!processVoiceCommandSpeedLimitChanged(6)) {
                							mSQZConfig.setOption("KEY_OPTION_LAST_SELECTED_BUTTON", "6");
                                    		mSQZConfig.saveConfigData();
                						}
                						saySentenceWithCallback(getString(R.string.activity_options_voice_commands_command_received)+
                                    			strCommandBak);
                					}else{						                	
                						strValue=mSQZConfig.getOption("KEY_OPTION_BUTTON7_SPEED_LIMIT", "120");
                						if (strValue.equals(strCommandNormalized)) {                					                					
                							mSQZAppGlobalVars.miGPSCurrentSpeedLimit=Integer.valueOf(strValue);
                							if (!processVoiceCommandSpeedLimitChanged(7)) {
                								mSQZConfig.setOption("KEY_OPTION_LAST_SELECTED_BUTTON", "7");
                                        		mSQZConfig.saveConfigData();
                							}
                							saySentenceWithCallback(getString(R.string.activity_options_voice_commands_command_received)+
                                        			strCommandBak);
                						}else{		
                							strValue=mSQZConfig.getOption("KEY_OPTION_BUTTON8_SPEED_LIMIT", "0");
                							if (strValue.equals(strCommandNormalized)) {                					                					
                								mSQZAppGlobalVars.miGPSCurrentSpeedLimit=Integer.valueOf(strValue);
                								if (!processVoiceCommandSpeedLimitChanged(8)) {
                									mSQZConfig.setOption("KEY_OPTION_LAST_SELECTED_BUTTON", "8");
                                            		mSQZConfig.saveConfigData();
                								}
                								saySentenceWithCallback(getString(R.string.activity_options_voice_commands_command_received)+
                                            			strCommandBak);
                							}else{
                								// A number that matches no button is answered as an
                								// unknown command.
                								saySentenceWithCallback(getString(R.string.activity_options_voice_commands_unknown_command)+
                            							strCommandBak);
                							}
                						}
                					}
                				}        					                					
                			}        					                				
                		}        					                						                						
                	}        					                		
                }
            }else{
    		
    		
	    		// The no-limit phrase can be set in options and falls back to a string resource;
	    		// it is upper-cased so the match ignores case.
	    		strValue=mSQZConfig.getOption("KEY_OPTION_VOICE_COMMANDS_NO_SPEED_LIMIT", getString(R.string.activity_options_voice_commands_no_speed_limit)).toUpperCase();
	    		if (strCommandNormalized.equals(strValue)) {	    			  					
	    			// The limit becomes 0 whether or not any button stores 0.
	    			mSQZAppGlobalVars.miGPSCurrentSpeedLimit=0;
	    			
	    			// Selects the first button whose stored limit is "0", button 8 with default
	    			// values; if none holds 0, no button is saved but the reply still says
	    			// received.
	    			strValue=mSQZConfig.getOption("KEY_OPTION_BUTTON1_SPEED_LIMIT", "50");	
	        		if (strValue.equals("0")) {
	        			if (!processVoiceCommandSpeedLimitChanged(1)) {
	        				mSQZConfig.setOption("KEY_OPTION_LAST_SELECTED_BUTTON", "1");
                    		mSQZConfig.saveConfigData();
	        			}	        			
	        		}else{
	        			strValue=mSQZConfig.getOption("KEY_OPTION_BUTTON2_SPEED_LIMIT", "60");	
	            		if (strValue.equals("0")) {
	            			if (!processVoiceCommandSpeedLimitChanged(2)) {
	            				mSQZConfig.setOption("KEY_OPTION_LAST_SELECTED_BUTTON", "2");
	                    		mSQZConfig.saveConfigData();
	            			}	            			
	            		}else{
	            			strValue=mSQZConfig.getOption("KEY_OPTION_BUTTON3_SPEED_LIMIT", "70");
	                		if (strValue.equals("0")) {
	                			if (!processVoiceCommandSpeedLimitChanged(3)) {
	                				mSQZConfig.setOption("KEY_OPTION_LAST_SELECTED_BUTTON", "3");
	                        		mSQZConfig.saveConfigData();
	                			}	                			
	                		}else{
	                			strValue=mSQZConfig.getOption("KEY_OPTION_BUTTON4_SPEED_LIMIT", "80");	
		                		if (strValue.equals("0")) {
		                			if (!processVoiceCommandSpeedLimitChanged(4)) {
		                				mSQZConfig.setOption("KEY_OPTION_LAST_SELECTED_BUTTON", "4");
		                        		mSQZConfig.saveConfigData();
		                			}		                			
		                		}else{
		                			strValue=mSQZConfig.getOption("KEY_OPTION_BUTTON5_SPEED_LIMIT", "100");	
			                		if (strValue.equals("0")) {
			                			if (!processVoiceCommandSpeedLimitChanged(5)) {
			                				mSQZConfig.setOption("KEY_OPTION_LAST_SELECTED_BUTTON", "5");
			                        		mSQZConfig.saveConfigData();
			                			}			                			
			                		}else{
			                			strValue=mSQZConfig.getOption("KEY_OPTION_BUTTON6_SPEED_LIMIT", "110");	
				                		if (strValue.equals("0")) {
				                			if (!processVoiceCommandSpeedLimitChanged(6)) {
				                				mSQZConfig.setOption("KEY_OPTION_LAST_SELECTED_BUTTON", "6");
				                                mSQZConfig.saveConfigData();
				                			}				                			
				                		}else{
				                			strValue=mSQZConfig.getOption("KEY_OPTION_BUTTON7_SPEED_LIMIT", "120");	
					                		if (strValue.equals("0")) {
					                			if (!processVoiceCommandSpeedLimitChanged(7)) {
					                				mSQZConfig.setOption("KEY_OPTION_LAST_SELECTED_BUTTON", "7");
					                                mSQZConfig.saveConfigData();
					                			}					                			
					                		}else{
					                			strValue=mSQZConfig.getOption("KEY_OPTION_BUTTON8_SPEED_LIMIT", "0");	
						                		if (strValue.equals("0")) {
						                			if (!processVoiceCommandSpeedLimitChanged(8)) {
						                				mSQZConfig.setOption("KEY_OPTION_LAST_SELECTED_BUTTON", "8");
						                                mSQZConfig.saveConfigData();
						                			}						                			
						                		}
					                		}
				                		}
			                		}
		                		}
	                		}
	            		}
	        		}
	        		
	        		saySentenceWithCallback(getString(R.string.activity_options_voice_commands_command_received)+
	            			strCommandBak);
	    		}else{	    			
	    			// Anything that is neither a number nor the no-limit phrase goes to the
	    			// subclass hook.
	    			if (processVoiceCommandIndivisual(strCommandNormalized)) {
	    				saySentenceWithCallback(getString(R.string.activity_options_voice_commands_command_received)+
		            			strCommandBak);
	    			}else{
	    				saySentenceWithCallback(getString(R.string.activity_options_voice_commands_unknown_command)+
	        					strCommandBak);	
	    			}	    			    			
	    		}		    	               
    		}    		
    	}
	}
	
	
	
}
