/*
 * Shows the live speed panel with its eight preset-limit buttons and alarm switches, and starts or
 * stops the speed alarm service. State lives in two places: options in mSQZConfig, which are saved
 * at each change, and run-time switches and the current limit in the shared mSQZAppGlobalVars,
 * which the service also uses. reloadUI rebuilds the screen from the options, and
 * showAlarmSwitches repaints from the shared flags. Each click handler updates the state, saves
 * it, then repaints. Voice commands arrive through the base class's hooks and either change the
 * selected button or switch to the dashcam.
 */
package com.torratec.speedalarm;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The launcher and speed panel screen: the speed panel, the eight speed-limit buttons, the sound,
 * voice and light switches, and the controls that start the speed alarm service and open the
 * options and the dashcam. With the dashcam chosen as the launch screen it opens that instead.
 */
public class ActivityMain extends ActivityMainBase {
	SQZSpeedPanel		mSQZSpeedPanel;
	LinearLayout		mLinearLayoutMain;
	LinearLayout		mLinearLayoutControls;
	TextView[]			mTextViewSpeeds = new TextView[8];
	TextView			mTextViewSound;
	TextView			mTextViewVoice;
	TextView			mTextViewLight;
	TextView			mTextViewStart;
	
	/**
	 * Set by processVoiceCommandIndivisual when the switch-mode phrase is heard.
	 * processVoiceCommandWhenSentencePlayed consumes it, so the dashcam opens only after the
	 * spoken reply ends.
	 */
	boolean				mbFlagVoiceCommandSwitchMode;
	
	/**
	 * Runs the delayed GPS check; onDestroy clears it, so the check never fires on a finished
	 * screen.
	 */
	Handler				mHandlerCheckGPS = new Handler();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();
		
		// Mode "1" launches the dashcam, unless the dashcam itself sent us here.
		if(mSQZConfig.getOption("KEY_OPTION_CURRENT_MODE", "0").equals("1") &&
				!intent.getBooleanExtra("KEY_UI_DO_NOT_START_DASHCAM", false)) {
			openDashcam();
			// Returns before setContentView, so every view field stays null; the lifecycle methods
			// below test mSQZSpeedPanel for this case.
			return;
		}
		
		setContentView(R.layout.activity_main);
		
		mLinearLayoutMain = (LinearLayout)findViewById(R.id.linearLayoutMain);
		mLinearLayoutControls = (LinearLayout)findViewById(R.id.linearLayoutControls);
		mSQZSpeedPanel = (SQZSpeedPanel)findViewById(R.id.viewSpeed);
		mTextViewSpeeds[0] = (TextView)findViewById(R.id.textViewSpeed1);
		mTextViewSpeeds[1] = (TextView)findViewById(R.id.textViewSpeed2);
		mTextViewSpeeds[2] = (TextView)findViewById(R.id.textViewSpeed3);
		mTextViewSpeeds[3] = (TextView)findViewById(R.id.textViewSpeed4);
		mTextViewSpeeds[4] = (TextView)findViewById(R.id.textViewSpeed5);
		mTextViewSpeeds[5] = (TextView)findViewById(R.id.textViewSpeed6);
		mTextViewSpeeds[6] = (TextView)findViewById(R.id.textViewSpeed7);
		mTextViewSpeeds[7] = (TextView)findViewById(R.id.textViewSpeed8);
		mTextViewSound = (TextView)findViewById(R.id.textViewSound);
		mTextViewVoice = (TextView)findViewById(R.id.textViewVoice);
		mTextViewLight = (TextView)findViewById(R.id.textViewLight);
		mTextViewStart = (TextView)findViewById(R.id.textViewStart);
		
		reloadUI();
		// reloadUI places and configures the panel before its refresh starts; onPause and onResume
		// pause and resume this same refresh.
		mSQZSpeedPanel.doStartRefresh();
		
		// The dashcam's remove-ad button leads to the about screen, where the purchase path is.
		if(intent.getBooleanExtra("KEY_UI_DO_REMOVE_AD", false)) {
			Intent intentAbout = new Intent();
			intentAbout.setClass(this, ActivityAbout.class);
			startActivity(intentAbout);
		} else if(mSQZConfig.getOption("KEY_OPTION_AUTO_START_WHEN_LAUNCHED", "DISABLED").equals("ENABLED") ||
				intent.getBooleanExtra("KEY_POWER_CONNECTED", false)) {
			// Either the auto-start option or a launch carrying KEY_POWER_CONNECTED starts the
			// service. The remove-ad path takes precedence and starts neither.
			startSpeedAlarmService();
		}
	}
	
	/**
	 * Redraws the whole screen from the options: full screen, the landscape side of the speed
	 * panel, the panel's settings, the buttons and the switches.
	 */
	void reloadUI() {
		// Full screen defaults to ENABLED when the option was never saved.
		if(mSQZConfig.getOption("KEY_OPTION_FULL_SCREEN", "ENABLED").equals("ENABLED")) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
								 WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		
		// Landscape puts the panel beside the controls: "0" on the right, "1" on the left.
		mLinearLayoutMain.removeView(mSQZSpeedPanel);
		// The panel was removed first, so addView below never finds it already attached, whichever
		// index it goes to.
		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			mLinearLayoutMain.setOrientation(LinearLayout.HORIZONTAL);
			if(mSQZConfig.getOption("KEY_OPTION_LANDSCAPE_LAYOUT", "0").equals("1")) {
				mLinearLayoutMain.addView(mSQZSpeedPanel, 0);
			} else {
				mLinearLayoutMain.addView(mSQZSpeedPanel);
			}
		} else {
			mLinearLayoutMain.setOrientation(LinearLayout.VERTICAL);
			// In portrait the panel always goes above the controls, whatever the landscape option
			// says.
			mLinearLayoutMain.addView(mSQZSpeedPanel, 0);
		}
		
		SQZSpeedPanel.initPanelByConfig(this, mSQZSpeedPanel, mSQZConfig);
		
		showSpeedLimitButtons();
		showAlarmSwitches();
	}
	
	/**
	 * Labels the buttons with their limits, "0" as the struck-through limit word, and marks the
	 * last selected one.
	 */
	void showSpeedLimitButtons() {
		// Buttons are numbered 1 to 8 in the options while the array is 0-based, so a saved "3"
		// selects mTextViewSpeeds[2].
		int iSelected = Integer.valueOf(mSQZConfig.getOption("KEY_OPTION_LAST_SELECTED_BUTTON", "1"));
		
		for(int iIndex = 0; iIndex < mTextViewSpeeds.length; iIndex++) {
			String strSpeed = getButtonSpeedLimit(iIndex + 1);
			if(strSpeed.equals("0")) {
				mTextViewSpeeds[iIndex].getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
				mTextViewSpeeds[iIndex].setText(getString(R.string.common_limit));
			} else {
				// setFlags(0) replaces every paint flag, which clears the strike-through set while
				// the limit was "0" once the button gets a real value.
				mTextViewSpeeds[iIndex].getPaint().setFlags(0);
				mTextViewSpeeds[iIndex].setText(strSpeed);
			}
			mTextViewSpeeds[iIndex].setSelected(iSelected == iIndex + 1);
		}
	}
	
	void showAlarmSwitches() {
		mTextViewSound.setSelected(mSQZAppGlobalVars.mbSound);
		mTextViewVoice.setSelected(mSQZAppGlobalVars.mbVoice);
		mTextViewLight.setSelected(mSQZAppGlobalVars.mbLight);
		mTextViewStart.setSelected(mSQZAppGlobalVars.mbFlagRunning);
		// Start doubles as stop: its label and selected state follow mbFlagRunning, which is
		// shared with the service.
		mTextViewStart.setText(mSQZAppGlobalVars.mbFlagRunning ? R.string.activity_main_stop : R.string.activity_main_start);
	}
	
	/**
	 * Starts the service. A second later, if the service found GPS off and stopped itself, the
	 * screen asks to turn GPS on.
	 */
	void startSpeedAlarmService() {
		// The intent names an action and is pinned to this package, so only this app's service can
		// receive it.
		startService(new Intent("com.torratec.SPEED_ALARM_SERVICE").setPackage(getPackageName()));
		
		mHandlerCheckGPS.postDelayed(new Runnable() {
			@Override
			public void run() {
				// After one second, not running together with GPS off means the service stopped
				// for lack of GPS. The repaint runs either way, so Start shows the real state.
				if(!mSQZAppGlobalVars.mbFlagRunning && !mSQZAppGlobalVars.mbFlagGPSEnabled) {
					askToTurnOnGPS();
				}
				showAlarmSwitches();
			}
		}, 1000);
		
		if(mSQZConfig.getOption("KEY_OPTION_AUTO_MINIMIZE_WHEN_SERVICE_STARTED", "DISABLED").equals("ENABLED")) {
			// true moves the whole task back even when this is not its root activity.
			moveTaskToBack(true);
		}
	}
	
	void askToTurnOnGPS() {
		new AlertDialog.Builder(this)
		.setTitle(R.string.common_error)
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setMessage(R.string.activity_main_turn_on_gps)
		.setNegativeButton(R.string.common_cancel, null)
		.setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// A device without a location settings screen throws here; the exception is
				// dropped and the dialog just closes.
				try {
					startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
				} catch(Exception e) {}
			}
		})
		.show();
	}
	
	void openDashcam() {
		Intent intent = new Intent();
		intent.setClass(this, ActivityDashcam.class);
		startActivity(intent);
		// Finishing keeps this screen out of the back stack, so the dashcam replaces it rather
		// than sitting above it.
		finish();
	}
	
	public void onClickSpeedLimit(View v) {
		for(int iIndex = 0; iIndex < mTextViewSpeeds.length; iIndex++) {
			// Matches by identity against the eight buttons; a view that is not among them changes
			// nothing but still triggers a repaint.
			if(mTextViewSpeeds[iIndex] == v) {
				// Like SpeedAlarmService.changeSpeedLimit: the service reads the new limit with
				// the next fix.
				mSQZAppGlobalVars.miGPSCurrentSpeedLimit = Integer.valueOf(getButtonSpeedLimit(iIndex + 1));
				// Saved at once, so the highlighted button survives a restart.
				mSQZConfig.setOption("KEY_OPTION_LAST_SELECTED_BUTTON", String.valueOf(iIndex + 1));
				mSQZConfig.saveConfigData();
			}
		}
		showSpeedLimitButtons();
	}
	
	public void onClickSound(View v) {
		mSQZAppGlobalVars.mbSound = !mSQZAppGlobalVars.mbSound;
		// Each switch mirrors its flag into an ENABLED or DISABLED option and saves it, so later
		// launches start with the same value.
		mSQZConfig.setOption("KEY_OPTION_ALARM_SOUND", mSQZAppGlobalVars.mbSound ? "ENABLED" : "DISABLED");
		mSQZConfig.saveConfigData();
		showAlarmSwitches();
	}
	
	public void onClickVoice(View v) {
		mSQZAppGlobalVars.mbVoice = !mSQZAppGlobalVars.mbVoice;
		mSQZConfig.setOption("KEY_OPTION_ALARM_VOICE", mSQZAppGlobalVars.mbVoice ? "ENABLED" : "DISABLED");
		mSQZConfig.saveConfigData();
		showAlarmSwitches();
	}
	
	public void onClickLight(View v) {
		mSQZAppGlobalVars.mbLight = !mSQZAppGlobalVars.mbLight;
		mSQZConfig.setOption("KEY_OPTION_ALARM_LIGHT", mSQZAppGlobalVars.mbLight ? "ENABLED" : "DISABLED");
		mSQZConfig.saveConfigData();
		showAlarmSwitches();
	}
	
	public void onClickStart(View v) {
		if(mSQZAppGlobalVars.mbFlagRunning) {
			// The flag is cleared at once instead of waiting for the service, so the button flips
			// to Start immediately.
			stopService(new Intent("com.torratec.SPEED_ALARM_SERVICE").setPackage(getPackageName()));
			mSQZAppGlobalVars.mbFlagRunning = false;
			showAlarmSwitches();
		} else {
			startSpeedAlarmService();
		}
	}
	
	public void onClickOptions(View v) {
		Intent intent = new Intent();
		intent.setClass(this, ActivityOptions.class);
		// Request code 100 is matched in onActivityResult.
		startActivityForResult(intent, 100);
	}
	
	public void onClickDashcam(View v) {
		openDashcam();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == 100) {
			// Result code 21 means the options were reset, which ends the app.
			if(resultCode == 21) {
				stopService(new Intent("com.torratec.SPEED_ALARM_SERVICE").setPackage(getPackageName()));
				finish();
			} else {
				// Any other result, including cancel, reloads, because options such as full screen
				// or the landscape layout may have changed.
				reloadUI();
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Null when onCreate forwarded to the dashcam; there is then nothing to refresh or
		// repaint.
		if(mSQZSpeedPanel != null) {
			mSQZSpeedPanel.doResumeRefresh();
			showAlarmSwitches();
		}
	}
	
	@Override
	public void onPause() {
		if(mSQZSpeedPanel != null) {
			mSQZSpeedPanel.doPauseRefresh();
		}
		
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		if(mSQZSpeedPanel != null) {
			mSQZSpeedPanel.doStopRefresh();
		}
		// Drops a GPS check still pending from startSpeedAlarmService.
		mHandlerCheckGPS.removeCallbacksAndMessages(null);
		
		super.onDestroy();
	}
	
	@Override
	public boolean processVoiceCommandSpeedLimitChanged(int iSpeedLimitButton) {
		// iSpeedLimitButton is 1-based like the saved option, so 2 highlights mTextViewSpeeds[1].
		mSQZConfig.setOption("KEY_OPTION_LAST_SELECTED_BUTTON", String.valueOf(iSpeedLimitButton));
		showSpeedLimitButtons();
		// false lets the base class save the selected button.
		return false;
	}
	
	@Override
	public boolean processVoiceCommandIndivisual(String strVoiceCommand) {
		// Only the configured switch-mode phrase, upper-cased, is claimed, and the result both
		// marks the command as handled and arms the switch. A command therefore matches only if it
		// arrives in that same upper case.
		mbFlagVoiceCommandSwitchMode = strVoiceCommand.equals(mSQZConfig.getOption("KEY_OPTION_VOICE_COMMANDS_SWITCH_MODE",
				getString(R.string.activity_options_voice_commands_switch_mode)).toUpperCase());
		return mbFlagVoiceCommandSwitchMode;
	}
	
	@Override
	public void processVoiceCommandWhenSentencePlayed() {
		// Reset before opening, so a later sentence does not switch again.
		if(mbFlagVoiceCommandSwitchMode) {
			mbFlagVoiceCommandSwitchMode = false;
			openDashcam();
		}
	}
}
