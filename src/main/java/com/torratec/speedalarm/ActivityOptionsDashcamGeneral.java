/*
 * General dash-cam options: focus mode, video save path, recording and picture on start, and
 * back-button behaviour. Rows are drawn from mSQZConfig. A click toggles a value, opens a
 * single-choice dialog that stores the chosen position as an index string, or picks a save
 * directory. Every change is saved with saveConfigData and the list is refreshed with
 * notifyDataSetChanged. The save path comes either from a second storage volume offered in a
 * dialog, or from ActivityFileBrowser, which is started for result with request code 0 and read
 * back in onActivityResult.
 */
package com.torratec.speedalarm;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.widget.EditText;

import com.torratec.sqzshared.SQZActivityOptions;

import java.io.File;

/**************************************************

 Options screen of the app.

**************************************************/

public class ActivityOptionsDashcamGeneral extends SQZActivityOptions
{
	/**
	 * Result of getExternalFilesDirs; it is read again when the user accepts the second-volume
	 * hint.
	 */
	File[]						marrayFilesExternalDirs;
	EditText					mEditText;

	@Override
	public void preCreate()
	{
		// Rows 0 and 4 have no entry here; row 1 opens a path chooser, and rows 2 and 3 are
		// checkboxes.
		mHashMapItemStyles.put(1, SQZ_ITEM_STYLE_MORE);
		mHashMapItemStyles.put(2, SQZ_ITEM_STYLE_CHECKBOX);
		mHashMapItemStyles.put(3, SQZ_ITEM_STYLE_CHECKBOX);
	}

	@Override
	public int getLogoResourceId()
	{
		return R.drawable.options_dashcam;
	}

	@Override
	public int getTitleResourceId()
	{
		return R.string.activity_options_dashcam_title_item_general;
	}

	@Override
	public int getItemLogoResrouceId()
	{
		return 0;
	}

	@Override
	public int getItemTitleResrouceId()
	{
		return R.array.activity_options_dashcam_item_title_general;
	}

	@Override
	public int getItemDetailsResourceId()
	{
		return 0;
	}

	@Override
	public void onDrawListViewItem(ViewItemOptions viewItemOptions, int iIndex)
	{
		switch(iIndex)
		{
			case 0:					// Focus mode
				// Focus mode is stored as an index "0" to "3" in the dialog's item order; an
				// unknown value shows as auto focus, the same as the default.
				final String	strFocusMode	= mSQZConfig.getOption("KEY_VALUE_VR_GENERAL_FOCUS_MODE_AUTO_FOCUS", "0");
				if(strFocusMode.equals("0"))
				{
					viewItemOptions.mTextViewDetails.setText(R.string.activity_options_dashcam_focus_mode_auto_focus);
				}
				else if(strFocusMode.equals("1"))
				{
					viewItemOptions.mTextViewDetails.setText(R.string.activity_options_dashcam_focus_mode_continues_video);
				}
				else if(strFocusMode.equals("2"))
				{
					viewItemOptions.mTextViewDetails.setText(R.string.activity_options_dashcam_focus_mode_infinity);
				}
				else if(strFocusMode.equals("3"))
				{
					viewItemOptions.mTextViewDetails.setText(R.string.activity_options_dashcam_focus_mode_fixed);
				}
				else
				{
					viewItemOptions.mTextViewDetails.setText(R.string.activity_options_dashcam_focus_mode_auto_focus);
				}

				break;

			case 1:					// Video save path
				// The default is the external storage directory plus "/" and the app name, the
				// same default chooseByMyself passes to the browser.
				String	strSavePath	= mSQZConfig.getOption("KEY_OPTION_VR_GENERAL_SAVE_PATH", Environment.getExternalStorageDirectory().toString() + "/" + getString(R.string.app_name));
				viewItemOptions.mTextViewDetails.setText(strSavePath);
				break;

			case 2:					// Record video on app start. CheckBox
				// These two switches default to disabled, unlike the crash-detection switches.
				if(mSQZConfig.getOption("KEY_OPTION_VR_GENERAL_RECORD_VIDEO_ON_START", "DISABLED").equals("ENABLED"))
				{
					viewItemOptions.mTextViewDetails.setText(getString(R.string.common_enabled));
					viewItemOptions.mCheckBox.setChecked(true);
				}
				else
				{
					viewItemOptions.mTextViewDetails.setText(getString(R.string.common_disabled));
					viewItemOptions.mCheckBox.setChecked(false);
				}
				break;

			case 3:					// Take picture on app start. Checked
				if(mSQZConfig.getOption("KEY_OPTION_VR_GENERAL_TAKE_PICTURE_ON_START", "DISABLED").equals("ENABLED"))
				{
					viewItemOptions.mTextViewDetails.setText(getString(R.string.common_enabled));
					viewItemOptions.mCheckBox.setChecked(true);
				}
				else
				{
					viewItemOptions.mTextViewDetails.setText(getString(R.string.common_disabled));
					viewItemOptions.mCheckBox.setChecked(false);
				}

				break;

			case 4:					// Back button press mode. 0 - Ask, 1 - Run in background, 2 - Switch to speed alarm, 3 - Exit
				final String	strExitMode	= mSQZConfig.getOption("KEY_OPTION_VR_GENERAL_EXIT_MODE", "0");
				if(strExitMode.equals("0"))
				{
					viewItemOptions.mTextViewDetails.setText(getString(R.string.activity_options_dashcam_back_ask));
				}
				else if(strExitMode.equals("1"))
				{
					viewItemOptions.mTextViewDetails.setText(getString(R.string.activity_options_dashcam_back_run_in_background));
				}
				else if(strExitMode.equals("2"))
				{
					viewItemOptions.mTextViewDetails.setText(getString(R.string.activity_options_dashcam_back_switch_to_speed_panel));
				}
				else if(strExitMode.equals("3"))
				{
					viewItemOptions.mTextViewDetails.setText(getString(R.string.activity_options_dashcam_back_exit_app));
				}
				else
				{
					// An unknown stored value shows as Ask, the same as the default "0".
					viewItemOptions.mTextViewDetails.setText(getString(R.string.activity_options_dashcam_back_ask));
				}

				break;

			default:
				break;
		}
	}

	@Override
	public void onClickListViewItem(int iIndex)
	{
		final String[]	strArrayTitles	= getResources().getStringArray(miResourceIdItemTitle);

		switch(iIndex)
		{
			case 0:					// Choose focus mode
				final String	strFocusMode					= mSQZConfig.getOption("KEY_VALUE_VR_GENERAL_FOCUS_MODE_AUTO_FOCUS", "0");
				// Integer.valueOf throws if the stored value is not an integer string; the parsed
				// value marks which item starts checked.
				final int		iSelectIndexFocusMode			= Integer.valueOf(strFocusMode);
				// The array order must match the index mapping in onDrawListViewItem, since the
				// tapped position is stored as the value.
				final String[]	strArrayItemsValueFocusMode		= new String[4];
				strArrayItemsValueFocusMode[0] = getString(R.string.activity_options_dashcam_focus_mode_auto_focus);
				strArrayItemsValueFocusMode[1] = getString(R.string.activity_options_dashcam_focus_mode_continues_video);
				strArrayItemsValueFocusMode[2] = getString(R.string.activity_options_dashcam_focus_mode_infinity);
				strArrayItemsValueFocusMode[3] = getString(R.string.activity_options_dashcam_focus_mode_fixed);

				new AlertDialog.Builder(this)
						.setTitle(strArrayTitles[iIndex])
						.setIcon(android.R.drawable.ic_dialog_info)
						.setSingleChoiceItems(strArrayItemsValueFocusMode, iSelectIndexFocusMode, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								dialog.dismiss();
								// Tapping an item saves it at once; there is no OK button, and
								// only Cancel closes the dialog without saving.
								mSQZConfig.setOption("KEY_VALUE_VR_GENERAL_FOCUS_MODE_AUTO_FOCUS", String.valueOf(which));
								mSQZConfig.saveConfigData();
								mSQZAdapterOptions.notifyDataSetChanged();
							}
						})
						.setNegativeButton(getString(R.string.common_cancel), null)
						.show();
				break;

			case 1:					// Select video saved path
				boolean	mbFlagShowExternalSDCardHint	= false;

				// getExternalFilesDirs exists from API 19, so older devices go straight to the
				// directory browser.
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
				{
					marrayFilesExternalDirs = getExternalFilesDirs(null);
					// Element 0 is the primary storage. A second element means another storage
					// volume exists, so the hint offering it is shown, unless that volume is
					// unavailable now and its element is null.
					if(marrayFilesExternalDirs != null && marrayFilesExternalDirs.length > 1 && marrayFilesExternalDirs[1] != null)
					{
						mbFlagShowExternalSDCardHint = true;
					}

					if(mbFlagShowExternalSDCardHint)
					{
						new AlertDialog.Builder(this)
								.setTitle(strArrayTitles[iIndex])
								.setIcon(android.R.drawable.ic_dialog_info)
								.setMessage(R.string.activity_options_dashcam_select_save_path_hint_kitkat)
								.setPositiveButton(R.string.common_yes,
										new android.content.DialogInterface.OnClickListener()
										{
											public void onClick(android.content.DialogInterface dialog, int which)
											{
												dialog.dismiss();
												// The directories are read again when Yes is tapped
												// rather than reusing the array from when the dialog
												// opened; element 1's path, the app's directory on
												// the second volume, becomes the save path.
												marrayFilesExternalDirs = getExternalFilesDirs(null);
												mSQZConfig.setOption("KEY_OPTION_VR_GENERAL_SAVE_PATH", marrayFilesExternalDirs[1].toString());
												mSQZConfig.saveConfigData();
												mSQZAdapterOptions.notifyDataSetChanged();
											}
										})
								.setNeutralButton(R.string.activity_options_dashcam_select_save_path_choose_by_myself,
										new android.content.DialogInterface.OnClickListener()
										{
											public void onClick(android.content.DialogInterface dialog, int which)
											{
												dialog.dismiss();
												chooseByMyself();
											}
										})
								.setNegativeButton(getString(R.string.common_cancel), null)
								.show();
					}
					else
					{
						// With no usable second volume, the hint is skipped and the browser opens
						// directly.
						chooseByMyself();
					}
				}
				else
				{
					chooseByMyself();
				}

				break;

			case 2:					// Record video on app start. CheckBox
				if(mSQZConfig.getOption("KEY_OPTION_VR_GENERAL_RECORD_VIDEO_ON_START", "DISABLED").equals("ENABLED"))
				{
					mSQZConfig.setOption("KEY_OPTION_VR_GENERAL_RECORD_VIDEO_ON_START", "DISABLED");
				}
				else
				{
					mSQZConfig.setOption("KEY_OPTION_VR_GENERAL_RECORD_VIDEO_ON_START", "ENABLED");
				}

				mSQZConfig.saveConfigData();
				mSQZAdapterOptions.notifyDataSetChanged();

				break;

			case 3:					// Take picture on app start. Checked
				if(mSQZConfig.getOption("KEY_OPTION_VR_GENERAL_TAKE_PICTURE_ON_START", "DISABLED").equals("ENABLED"))
				{
					mSQZConfig.setOption("KEY_OPTION_VR_GENERAL_TAKE_PICTURE_ON_START", "DISABLED");
				}
				else
				{
					mSQZConfig.setOption("KEY_OPTION_VR_GENERAL_TAKE_PICTURE_ON_START", "ENABLED");
				}

				mSQZConfig.saveConfigData();
				mSQZAdapterOptions.notifyDataSetChanged();

				break;

			case 4:					// Back button press mode. 0 - Ask, 1 - Run in background, 2 - Switch to speed alarm, 3 - Exit
				final String	strExitMode						= mSQZConfig.getOption("KEY_OPTION_VR_GENERAL_EXIT_MODE", "0");
				final int		iSelectIndexExitMode			= Integer.valueOf(strExitMode);
				final String[]	strArrayItemsValueExitMode		= new String[4];

				strArrayItemsValueExitMode[0] = getString(R.string.activity_options_dashcam_back_ask);
				strArrayItemsValueExitMode[1] = getString(R.string.activity_options_dashcam_back_run_in_background);
				strArrayItemsValueExitMode[2] = getString(R.string.activity_options_dashcam_back_switch_to_speed_panel);
				strArrayItemsValueExitMode[3] = getString(R.string.activity_options_dashcam_back_exit_app);

				new AlertDialog.Builder(this)
						.setTitle(strArrayTitles[iIndex])
						.setIcon(android.R.drawable.ic_dialog_info)
						.setSingleChoiceItems(strArrayItemsValueExitMode, iSelectIndexExitMode, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								dialog.dismiss();
								mSQZConfig.setOption("KEY_OPTION_VR_GENERAL_EXIT_MODE", String.valueOf(which));
								mSQZConfig.saveConfigData();
								mSQZAdapterOptions.notifyDataSetChanged();
							}
						})
						.setNegativeButton(getString(R.string.common_cancel), null)
						.show();
				break;

			default:
				break;
		}
	}

	/**
	 * Opens ActivityFileBrowser in directory-selection mode, starting at the current save path
	 * with the same default as row 1. It waits for a result under request code 0, which
	 * onActivityResult handles by reading the chosen path back.
	 */
	void chooseByMyself()
	{
		Intent	intent	= new Intent();
		intent.setClass(this, ActivityFileBrowser.class);
		intent.setAction("com.torratec.serverstatusmonitorfree.SELECT_DIRECTORY_ACTION");
		intent.putExtra("com.torratec.serverstatusmonitorfree.showCannotRead", false);
		intent.putExtra("com.torratec.serverstatusmonitorfree.directoryPath", mSQZConfig.getOption("KEY_OPTION_VR_GENERAL_SAVE_PATH", Environment.getExternalStorageDirectory().toString() + "/" + getString(R.string.app_name)));
		startActivityForResult(intent, 0);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch(requestCode)
		{
			case 0:					// Directory browser
				if(resultCode == Activity.RESULT_OK)
				{
					// Only RESULT_OK stores the returned path; any other result code leaves the
					// save path unchanged.
					String	strDir	= data.getStringExtra("com.torratec.serverstatusmonitorfree.directoryPathRet");
					mSQZConfig.setOption("KEY_OPTION_VR_GENERAL_SAVE_PATH", strDir);
					mSQZConfig.saveConfigData();
					mSQZAdapterOptions.notifyDataSetChanged();
				}

				break;

			default:
				// Request codes other than 0 are not started here, so they are passed to the base
				// class.
				super.onActivityResult(requestCode, resultCode, data);
				break;
		}
	}
}
