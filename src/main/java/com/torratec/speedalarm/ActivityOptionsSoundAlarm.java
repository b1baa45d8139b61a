/*
 * Presents a four-row options list for the sound alarm. Row 0 toggles the alarm, row 1 picks one
 * of ten built-in sounds or the custom file, row 2 opens a file browser to choose that custom
 * file, and row 3 toggles the warning sound option keyed to a missing GPS signal. Each click reads
 * and writes string options through mSQZConfig, saves them and calls notifyDataSetChanged, so that
 * onDrawListViewItem redraws each row from the stored values. Picking a sound or a file ends in
 * playSound, which keeps a single preview player in mMediaPlayer; onDestroy stops and releases it.
 */
package com.torratec.speedalarm;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.widget.EditText;
import android.widget.Toast;

import com.torratec.sqzshared.SQZActivityOptions;

public class ActivityOptionsSoundAlarm extends SQZActivityOptions{
	MediaPlayer mMediaPlayer;

	int miSelectedIndex;

	EditText mEditText;

	final int REQUEST_CODE_PICK_DIR = 1;
	final int REQUEST_CODE_PICK_FILE = 2;

	String[] mstrArrayKeys = {
		"KEY_OPTION_BUTTON1_SPEED_LIMIT", 
		"KEY_OPTION_BUTTON2_SPEED_LIMIT", 
		"KEY_OPTION_BUTTON3_SPEED_LIMIT",
		"KEY_OPTION_BUTTON4_SPEED_LIMIT", 
		"KEY_OPTION_BUTTON5_SPEED_LIMIT", 
		"KEY_OPTION_BUTTON6_SPEED_LIMIT",
		"KEY_OPTION_BUTTON7_SPEED_LIMIT", 
		"KEY_OPTION_BUTTON8_SPEED_LIMIT"};

	@Override
	public void preCreate() {
		// Rows 0 and 3 get a checkbox and row 2 the MORE style; row 1 keeps the base class's
		// default style.
		mHashMapItemStyles.put(0, SQZActivityOptions.SQZ_ITEM_STYLE_CHECKBOX);
		mHashMapItemStyles.put(2, SQZActivityOptions.SQZ_ITEM_STYLE_MORE);
		mHashMapItemStyles.put(3, SQZActivityOptions.SQZ_ITEM_STYLE_CHECKBOX);
	}

	@Override
	public int getLogoResourceId() {
		return R.drawable.options_sound_alarm;
	}

	@Override
	public int getTitleResourceId() {
		return R.string.activity_options_title_item_sound_alarm;
	}

	@Override
	public int getItemTitleResrouceId() {
		return R.array.activity_options_sound_alarm_item_title;
	}

	@Override
	public int getItemDetailsResourceId() {
		return 0;// No details resource id for this item.
	}

	@Override
	public void onDrawListViewItem(ViewItemOptions viewItemOptions, int iIndex) {
		switch (iIndex) {
		case 0:
			// On/off options are stored as the strings "ENABLED" and "DISABLED"; a missing or any
			// other value is shown as disabled.
			if (mSQZConfig.getOption("KEY_OPTION_ALARM_SOUND", "DISABLED")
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
			String strValue = mSQZConfig.getOption("KEY_OPTION_ALARM_SOUND_INDEX", "0");
			// Stored index "10" is the custom-file choice, so its label replaces the number; for
			// example "4" is shown as "4".
			if(strValue.equals("10")){
				viewItemOptions.mTextViewDetails.setText(this.getString(R.string.activity_options_sound_alarm_customized_sound_file));
			}else {
				viewItemOptions.mTextViewDetails.setText(strValue);
			}
			break;
		case 2:
			viewItemOptions.mTextViewDetails.setText(mSQZConfig.getOption("KEY_OPTION_ALARM_SOUND_CUSTOMIZED_FILE", ""));
			break;
		case 3:
			if (mSQZConfig
					.getOption("KEY_OPTION_PLAY_WARNING_SOUND_WHEN_NO_GPS_SIGNAL", "DISABLED")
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
		default:
			break;
		}
	}

	@Override
	public void onClickListViewItem(int iIndex) {
		String[] strArrayTitles = getResources().getStringArray(
				miResourceIdItemTitle);

		String[] strArraySubItems;

		miSelectedIndex = iIndex;

		switch (iIndex) {
		case 0:
			if (mSQZConfig.getOption("KEY_OPTION_ALARM_SOUND", "DISABLED")
					.equals("ENABLED")) {
				// The toggled value is saved and the list redrawn, so the checkbox and text follow
				// the new state.
				mSQZConfig.setOption("KEY_OPTION_ALARM_SOUND", "DISABLED");
			} else {
				mSQZConfig.setOption("KEY_OPTION_ALARM_SOUND", "ENABLED");
			}
			mSQZConfig.saveConfigData();
			mSQZAdapterOptions.notifyDataSetChanged();
			break;
		case 1:
			// A stored value that is not an integer makes Integer.valueOf throw here.
			int iSelectIndex = Integer.valueOf(mSQZConfig.getOption("KEY_OPTION_ALARM_SOUND_INDEX", "0"));
			// List position equals the stored index: 0 to 9 are built-in sounds and 10 is the
			// custom file. So `which` is saved as is; tapping the third entry stores "2" and plays
			// R.raw.alarm0 + 2.
			strArraySubItems = new String[11] ;
			strArraySubItems[0]="0" ;
			strArraySubItems[1]="1" ;
			strArraySubItems[2]="2" ;
			strArraySubItems[3]="3" ;
			strArraySubItems[4]="4" ;
			strArraySubItems[5]="5" ;
			strArraySubItems[6]="6" ;
			strArraySubItems[7]="7" ;
			strArraySubItems[8]="8" ;
			strArraySubItems[9]="9" ;
			strArraySubItems[10]=this.getString(R.string.activity_options_sound_alarm_customized_sound_file) ;
			new AlertDialog.Builder(this)
				.setTitle(strArrayTitles[iIndex])
				.setIcon(android.R.drawable.ic_dialog_info)
				.setSingleChoiceItems(strArraySubItems, iSelectIndex,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// A tap in the single-choice list applies at once, with no OK
								// button; Cancel leaves the option unchanged.
								dialog.dismiss() ;
								mSQZConfig.setOption("KEY_OPTION_ALARM_SOUND_INDEX", String.valueOf(which));
								mSQZConfig.saveConfigData() ;
								mSQZAdapterOptions.notifyDataSetChanged();
								playSound(which);
							}
				}).setNegativeButton(getString(R.string.common_cancel), null)
				.show();
			break ;
		case 2:
			Intent intent = new Intent();
			intent.setClass(this, ActivityFileBrowser.class);
			intent.setAction("com.torratec.serverstatusmonitorfree.SELECT_FILE_ACTION");
			intent.putExtra("com.torratec.serverstatusmonitorfree.showCannotRead", false);

			// The request code lets onActivityResult tell the file-pick result apart from other
			// results.
			startActivityForResult(intent, REQUEST_CODE_PICK_FILE);
			break ;
		case 3:
			if (mSQZConfig
					.getOption("KEY_OPTION_PLAY_WARNING_SOUND_WHEN_NO_GPS_SIGNAL", "DISABLED")
					.equals("ENABLED")) {
				mSQZConfig.setOption("KEY_OPTION_PLAY_WARNING_SOUND_WHEN_NO_GPS_SIGNAL", "DISABLED");
			} else {
				mSQZConfig.setOption("KEY_OPTION_PLAY_WARNING_SOUND_WHEN_NO_GPS_SIGNAL", "ENABLED");
			}
			mSQZConfig.saveConfigData();
			mSQZAdapterOptions.notifyDataSetChanged();
			
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only file-pick results are handled here; every other request code goes to the base
		// class.
		if(requestCode == REQUEST_CODE_PICK_DIR){
			super.onActivityResult(requestCode, resultCode, data);
		}else if(requestCode == REQUEST_CODE_PICK_FILE){
			if(resultCode == RESULT_OK){
				String strFilename = data.getStringExtra("com.torratec.serverstatusmonitorfree.filePathRet") ;
				mSQZConfig.setOption("KEY_OPTION_ALARM_SOUND_CUSTOMIZED_FILE", strFilename) ;
				mSQZConfig.saveConfigData() ;
				mSQZAdapterOptions.notifyDataSetChanged() ;

				playSound(10);
			}
        }else{
        	super.onActivityResult(requestCode, resultCode, data) ;
        }
	}
	/**
	 * Maps iIndex 0 to 9 onto a raw resource ID, so iIndex 3 gives R.raw.alarm0 + 3. Any index of
	 * 10 or more plays the stored custom file instead. Any exception, including one from a null
	 * player, is reported in a toast rather than thrown.
	 */
	public void playSound(int iIndex){
		int iSoundIndex = 0;
		// built-in sounds are consecutive raw resources starting at alarm0
		iSoundIndex = R.raw.alarm0 + iIndex;
		try {
			// The previous preview's player is released before a new one is made.
			if (mMediaPlayer != null) {
				mMediaPlayer.release();
			}
			if (iIndex >= 10) {
				mMediaPlayer = MediaPlayer.create(this, Uri.parse("file://"+mSQZConfig.getOption("KEY_OPTION_ALARM_SOUND_CUSTOMIZED_FILE", "")));
			} else {
				mMediaPlayer = MediaPlayer.create(this, iSoundIndex);
			}
			// The preview plays once and is not repeated.
			mMediaPlayer.setLooping(false);
			mMediaPlayer.stop();
			mMediaPlayer.prepare();
			mMediaPlayer.start();
		} catch (Exception e) {
			// For example an unreadable custom file, for which create returns null.
			Toast.makeText(this, getString(R.string.common_error) + " " + e.toString(), Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onDestroy() {
		// Stop and release are guarded separately, so a failed stop still lets release run and
		// super.onDestroy is always reached.
		if (mMediaPlayer != null) {
			try {
				mMediaPlayer.stop();
			} catch (Exception e) {
			}
			try {
				mMediaPlayer.release();
			} catch (Exception e) {
			}
		}
		super.onDestroy();
	}

	@Override
	public int getItemLogoResrouceId() {
		return 0;
	}
}
