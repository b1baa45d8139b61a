/*
 * Offers two options: row 0 toggles the voice alarm and row 1 edits its text. When the alarm is
 * switched on, or new text is confirmed, TextToSpeech synthesizes the text into
 * speedalarm_voice.wav at the external storage root. When the utterance with id "SAVE" completes,
 * sendMessage posts SAVE_VOICE_OK to DisplayHandler, which shows a toast and plays the file
 * through playGeneratedFile. If external storage is not mounted, preCreate shows an error and
 * finishes, and neither the speech engine nor the handler is created.
 */
package com.torratec.speedalarm;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.speech.tts.TextToSpeech;
import android.widget.EditText;
import android.widget.Toast;

import com.torratec.sqzshared.SQZActivityOptions;

import java.util.HashMap;

public class ActivityOptionsVoiceAlarm extends SQZActivityOptions {
	TextToSpeech mSpeech;
	/**
	 * Set only by the onInit callback. saveTextToVoiceFile checks both flags, so it refuses to
	 * synthesize until the engine has reported success.
	 */
	boolean mbFlagTTSInitialized;
	boolean mbFlagTTSInitializeOK;
	String mstrText;

	TextToSpeech.OnUtteranceCompletedListener mOnUtteranceCompletedListener;

	EditText mEditText;

	// for generating voice file to SD card.
	boolean mbFlagSDCardExists;
	String mstrSDCardPath;

	private DisplayHandler mDisplayHandler;
	
	/**
	 * Codes passed through DisplayHandler; sendMessage is called with SAVE_VOICE_OK only.
	 */
	static final int PLAY_VOICE_OK = 0;
	static final int PLAY_VOICE_ERROR = 1;
	static final int SAVE_VOICE_OK = 2;
	static final int SAVE_VOICE_ERROR = 3;
	@Override
	public void preCreate() {
		mHashMapItemStyles.put(0, SQZActivityOptions.SQZ_ITEM_STYLE_CHECKBOX);
		mbFlagSDCardExists = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) ;

		if(mbFlagSDCardExists){
			mstrSDCardPath = Environment.getExternalStorageDirectory().toString();
			
			// The handler keeps a reference back to this activity so that it can show toasts and
			// start playback.
			mDisplayHandler = new DisplayHandler();
			mDisplayHandler.mActivityOptionsVoiceAlarm = this ;
			
			
			
			mbFlagTTSInitialized = false;
			mbFlagTTSInitializeOK = false;
			mstrText = "";
			
			mSpeech = new TextToSpeech(this, new TextToSpeech.OnInitListener() {
				@Override
				public void onInit(int status) {
					mbFlagTTSInitialized = true;
					if (status == TextToSpeech.SUCCESS) {
						mbFlagTTSInitializeOK = true;
					} else {
						mbFlagTTSInitializeOK = false;
					}
				}
			});
			mOnUtteranceCompletedListener = new TextToSpeech.OnUtteranceCompletedListener() {
				@Override
				public void onUtteranceCompleted(String utteranceId) {
					// Only the utterance id that saveTextToVoiceFile sets ("SAVE") leads to
					// playback.
					if (utteranceId.equals("SAVE")) {
						sendMessage(SAVE_VOICE_OK);
					}
				}
			};
		}else {
			mstrSDCardPath = "";
			
			Toast.makeText(this, getString(R.string.common_error_no_sd_card), Toast.LENGTH_LONG).show();
			
			finish() ;
		}
	}
	/**
	 * Shows a toast while the engine is still initializing or if it failed. Otherwise it registers
	 * the completion listener and asks the engine to write strText to the fixed wav path under
	 * utterance id "SAVE". An ERROR return or an exception gives a save-error toast; a success
	 * arrives later through the listener.
	 */
	public void saveTextToVoiceFile(String strText){
		HashMap<String, String> hashMapParameters;
		
		hashMapParameters = new HashMap<String, String>();
		
		strText.length();
		if(!mbFlagTTSInitialized){
			Toast.makeText(this, getString(R.string.common_operation_play_voice_waiting_for_initializing), 
					Toast.LENGTH_LONG).show();
		}else if(!mbFlagTTSInitializeOK){
			Toast.makeText(this, getString(R.string.common_operation_play_voice_tts_engine_error), 
					Toast.LENGTH_LONG).show();
		}else{
			mSpeech.setOnUtteranceCompletedListener(mOnUtteranceCompletedListener);
			
			String strVoiceFilename = mstrSDCardPath + "/speedalarm_voice.wav";
			hashMapParameters.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "SAVE");
			
			try {
				if (mSpeech.synthesizeToFile(strText, hashMapParameters, strVoiceFilename) == TextToSpeech.ERROR) {
					Toast.makeText(
							this,
							getString(R.string.common_operation_play_voice_save_error),
							Toast.LENGTH_LONG).show();
				}
			} catch (Exception e) {
				Toast.makeText(
						this,
						getString(R.string.common_operation_play_voice_save_error),
						Toast.LENGTH_LONG).show();
			}
		}
	}
	

	@Override
	public int getLogoResourceId() {
		return R.drawable.options_voice_alarm;
	}

	@Override
	public int getTitleResourceId() {
		return R.string.activity_options_title_item_voice_alarm;
	}

	@Override
	public int getItemTitleResrouceId() {
		return R.array.activity_options_voice_alarm_item_title;
	}

	@Override
	public int getItemDetailsResourceId() {
		return 0;// No details resource id for this item.
	}

	@Override
	public void onDrawListViewItem(ViewItemOptions viewItemOptions, int iIndex) {
		switch (iIndex) {
		case 0:
			if (mSQZConfig.getOption("KEY_OPTION_ALARM_VOICE", "DISABLED")
					.equals("ENABLED")) {
				viewItemOptions.mTextViewDetails
						.setText(getString(R.string.common_enabled));
				viewItemOptions.mCheckBox.setChecked(true);
			} else {
				viewItemOptions.mTextViewDetails
						.setText(getString(R.string.common_disabled));
				viewItemOptions.mCheckBox.setChecked(false);
			}
			break;
		case 1:
			viewItemOptions.mTextViewDetails.setText(mSQZConfig.getOption("KEY_OPTION_ALARM_VOICE_TEXT",""));
			break;
		default:
			break;
		}
	}

	@Override
	public void onClickListViewItem(int iIndex) {
		String[] strArrayTitles = getResources().getStringArray(
				R.array.activity_options_voice_alarm_item_title);

		switch (iIndex) {
		case 0:
			// Switching on saves the option and regenerates the voice file from the stored text;
			// switching off only saves and redraws.
			if (mSQZConfig.getOption("KEY_OPTION_ALARM_VOICE", "DISABLED")
					.equals("ENABLED")) {
				mSQZConfig.setOption("KEY_OPTION_ALARM_VOICE", "DISABLED");
			} else {
				mSQZConfig.setOption("KEY_OPTION_ALARM_VOICE", "ENABLED");
				mSQZConfig.saveConfigData() ;

				saveTextToVoiceFile(mSQZConfig.getOption("KEY_OPTION_ALARM_VOICE_TEXT", "")) ;
			}
			mSQZConfig.saveConfigData();
			mSQZAdapterOptions.notifyDataSetChanged();
			break;
		case 1:
			mEditText = new EditText(this);
		    // The dialog opens with the current text. OK stores whatever was typed, even an empty
		    // string, and then regenerates the voice file.
		    mEditText.setText(mSQZConfig.getOption("KEY_OPTION_ALARM_VOICE_TEXT", ""));
		    new AlertDialog.Builder(this)
			.setTitle(strArrayTitles[iIndex])
			.setIcon(android.R.drawable.ic_dialog_info)
			.setView(mEditText)
			.setPositiveButton(getString(R.string.common_ok),
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(
						DialogInterface dialog,
						int which) {
					mSQZConfig.setOption(
							"KEY_OPTION_ALARM_VOICE_TEXT", 
							mEditText.getText().toString());
					mSQZConfig.saveConfigData() ;
					mSQZAdapterOptions.notifyDataSetChanged();
					
					saveTextToVoiceFile(mSQZConfig.getOption("KEY_OPTION_ALARM_VOICE_TEXT", "")) ;
				}
			}).setNegativeButton(getString(R.string.common_cancel), null)
			.show();
		    break ;
		default:
			break;
		}
	}


	@Override
	protected void onDestroy() {
		// mSpeech stays null when no storage was mounted. Stop and shutdown are guarded
		// separately, so one failing still lets the other run.
		if (mSpeech != null) {
			try {
				mSpeech.stop();
			} catch (Exception e) {

			}

			try {
				mSpeech.shutdown();
			} catch (Exception e) {

			}
		}
		super.onDestroy();
	}
	/**
	 * Builds a message carrying only the code in `what` and posts it to DisplayHandler.
	 */
	public void sendMessage(int iMessage) {
		Message message = Message.obtain();
		message.what = iMessage;
		message.obj = null;

		mDisplayHandler.sendMessage(message);
	}
	static class DisplayHandler extends Handler {
		ActivityOptionsVoiceAlarm mActivityOptionsVoiceAlarm = null;

		public void handleMessage(Message message) {
			// Drops any queued messages with the same code, so a burst of identical notices
			// produces only one toast and one playback.
			this.removeMessages(message.what);
			if (mActivityOptionsVoiceAlarm != null) {
				switch (message.what) {
				case PLAY_VOICE_OK:
					break;
				case PLAY_VOICE_ERROR:
					break;
				case SAVE_VOICE_OK:
					Toast.makeText(mActivityOptionsVoiceAlarm,
							mActivityOptionsVoiceAlarm.getString(R.string.common_operation_play_voice_save_ok),
							Toast.LENGTH_LONG).show();
					mActivityOptionsVoiceAlarm.playGeneratedFile() ;
					break;
				case SAVE_VOICE_ERROR:
					Toast.makeText(mActivityOptionsVoiceAlarm,
							mActivityOptionsVoiceAlarm.getString(R.string.common_operation_play_voice_save_error),
							Toast.LENGTH_LONG).show();
					break;
				}
			}
		}
	}
	// for playing generated voice file
	public void playGeneratedFile() {
		// A local player rather than a field, so it is released only by its completion listener.
		// The path must match the one used in saveTextToVoiceFile. A null from create, for example
		// for an unreadable file, fails on the next call and gives the error toast.
		MediaPlayer mediaPlayer;
		String strVoiceFilename = mstrSDCardPath + "/speedalarm_voice.wav";
		try {
			mediaPlayer = MediaPlayer.create(this, Uri.parse("file://"+strVoiceFilename));
			// The player frees itself once the file has played.
			mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					mp.release();
				}
			});
			mediaPlayer.start();
			Toast.makeText(this, getString(R.string.common_operation_play_voice_ok),
					Toast.LENGTH_LONG).show();
		} catch (Exception e) {
			Toast.makeText(this, getString(R.string.common_operation_play_voice_error),
					Toast.LENGTH_LONG).show();
		}
	}
	
	@Override
	public int getItemLogoResrouceId() {
		return 0;
	}
}
