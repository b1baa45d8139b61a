/*
 * Lets the user set crash-detection options: a sensitivity threshold in whole G units and two
 * on/off switches for saving video and taking a picture. Each row is drawn from values in
 * mSQZConfig. Each tap writes the new value, saves the config and refreshes the list through
 * mSQZAdapterOptions.notifyDataSetChanged. Sensitivity is stored as a decimal string where "0"
 * means disabled, and the switches store "ENABLED" or "DISABLED" with enabled as the default. The
 * sensitivity dialog uses mSensorManager, which is assigned only when row 0 is drawn, so that row
 * must be drawn before it is clicked.
 */
package com.torratec.speedalarm;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.torratec.sqzshared.SQZActivityOptions;

/**************************************************

 Options screen of the app.

**************************************************/

public class ActivityOptionsDashcamCrashDetection extends SQZActivityOptions
{
	/**
	 * Seek bar inside the sensitivity dialog; it is looked up again from a newly inflated layout
	 * each time the dialog opens.
	 */
	SeekBar		mSeekBarSelectValue;
	TextView	mTextViewSelectValue;
	int			miSelectedIndex;
	int			miValue;
	/**
	 * Last seek bar position. The OK handler saves this value rather than miValue, so Cancel
	 * leaves the stored sensitivity unchanged.
	 */
	int			miProgress;
	EditText	mEditText;

	/**
	 * Assigned while drawing row 0 and read when row 0 is clicked.
	 */
	SensorManager	mSensorManager;
	Sensor			mSensorAccelerometer;

	@Override
	public void preCreate()
	{
		// Row styles are keyed by row index: row 0 opens a dialog, and rows 1 and 2 toggle with a
		// checkbox.
		mHashMapItemStyles.put(0, SQZ_ITEM_STYLE_MORE);
		mHashMapItemStyles.put(1, SQZ_ITEM_STYLE_CHECKBOX);
		mHashMapItemStyles.put(2, SQZ_ITEM_STYLE_CHECKBOX);
	}

	@Override
	public int getLogoResourceId()
	{
		return R.drawable.options_dashcam_crash_detection;
	}

	@Override
	public int getTitleResourceId()
	{
		return R.string.activity_options_dashcam_title_item_crash_detection;
	}

	/**
	 * Returns zero for the logo and details arrays because rows here have titles only; the details
	 * text is set in onDrawListViewItem.
	 */
	@Override
	public int getItemLogoResrouceId()
	{
		return 0;
	}

	@Override
	public int getItemTitleResrouceId()
	{
		return R.array.activity_options_dashcam_item_title_crash_detection;
	}

	@Override
	public int getItemDetailsResourceId()
	{
		return 0;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onDrawListViewItem(ViewItemOptions viewItemOptions, int iIndex)
	{
		switch(iIndex)
		{
			case 0:					// Sensitivity
				mSensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);

				// The default "0" shows as disabled; any other value gets a G suffix, so "16"
				// reads "16G".
				String	strValue	= mSQZConfig.getOption("KEY_OPTION_VR_CRASH_DETECTION_SENSITIVITY", "0");
				if(strValue.equals("0"))
				{
					viewItemOptions.mTextViewDetails.setText(getString(R.string.common_disabled));
				}
				else
				{
					viewItemOptions.mTextViewDetails.setText(strValue + "G");
				}

				break;

			case 1:					// Saving video
				// A missing key counts as enabled, so the text and the checkbox both start in the
				// on state.
				if(mSQZConfig.getOption("KEY_OPTION_VR_CRASH_DETECTION_SAVING_VIDEO", "ENABLED").equals("ENABLED"))
				{
					viewItemOptions.mTextViewDetails.setText(R.string.common_enabled);
					viewItemOptions.mCheckBox.setChecked(true);
				}
				else
				{
					viewItemOptions.mTextViewDetails.setText(R.string.common_disabled);
					viewItemOptions.mCheckBox.setChecked(false);
				}

				break;

			case 2:					// Taking picture
				if(mSQZConfig.getOption("KEY_OPTION_VR_CRASH_DETECTION_TAKING_PICTURE", "ENABLED").equals("ENABLED"))
				{
					viewItemOptions.mTextViewDetails.setText(R.string.common_enabled);
					viewItemOptions.mCheckBox.setChecked(true);
				}
				else
				{
					viewItemOptions.mTextViewDetails.setText(R.string.common_disabled);
					viewItemOptions.mCheckBox.setChecked(false);
				}

				break;

			default:
				break;
		}
	}

	@Override
	public void onClickListViewItem(int iIndex)
	{
		// The item titles are reused as the dialog title for the tapped row.
		final String[]	strArrayTitles	= getResources().getStringArray(miResourceIdItemTitle);

		miSelectedIndex = iIndex;
		switch(iIndex)
		{
			case 0:					// Sensitivity
				View	viewLayout	= LayoutInflater.from(this).inflate(R.layout.layout_common_select_value, null);
				// The stored value must be a decimal integer string, because Integer.valueOf
				// throws on anything else.
				miValue = Integer.valueOf(mSQZConfig.getOption("KEY_OPTION_VR_CRASH_DETECTION_SENSITIVITY", "0"));
				if(miValue > 40 && miValue < 0)
				{
					miValue = 16;
				}

				mSeekBarSelectValue = (SeekBar)viewLayout.findViewById(R.id.seekBarValue);
				mSensorAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
				// The bar's maximum is the accelerometer's maximum range truncated to an int; for
				// example, a range of 39.2 gives a maximum of 39.
				mSeekBarSelectValue.setMax((int)mSensorAccelerometer.getMaximumRange());
				mSeekBarSelectValue.setProgress(miValue);
				// Seeds miProgress so that pressing OK without moving the bar saves the current
				// value again.
				miProgress = miValue;
				mSeekBarSelectValue.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{

					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{

					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						miProgress = progress;
						// Position 0 is labelled disabled, matching how the stored "0" is shown in
						// the list.
						if(miProgress == 0)
						{
							mTextViewSelectValue.setText(R.string.common_disabled);
						}
						else
						{
							mTextViewSelectValue.setText(String.valueOf(progress) + "G");
						}
					}
				});

				// setProgress ran before the listener was attached, so the label was never updated
				// by it; it is set here directly from miValue.
				mTextViewSelectValue = (TextView)viewLayout.findViewById(R.id.textViewValue);
				if(miValue == 0)
				{
					mTextViewSelectValue.setText(R.string.common_disabled);
				}
				else
				{
					mTextViewSelectValue.setText(String.valueOf(miValue) + "G");
				}

				new AlertDialog.Builder(this)
						.setTitle(strArrayTitles[iIndex])
						.setIcon(android.R.drawable.ic_dialog_info)
						.setView(viewLayout)
						.setPositiveButton(getString(R.string.common_ok),
								new android.content.DialogInterface.OnClickListener()
								{
									public void onClick(android.content.DialogInterface dialog, int which)
									{
										dialog.dismiss();
										// Saves the seek bar position as a decimal string, then
										// persists it and redraws the list so the row shows the
										// new value.
										mSQZConfig.setOption("KEY_OPTION_VR_CRASH_DETECTION_SENSITIVITY", String.valueOf(miProgress));
										mSQZConfig.saveConfigData();
										mSQZAdapterOptions.notifyDataSetChanged();
									}
								})
						.setNegativeButton(getString(R.string.common_cancel), null)
						.show();

				break;

			case 1:					// Saving video
				// Uses the same enabled default as the drawing code, so the first tap on a missing
				// key stores "DISABLED".
				if(mSQZConfig.getOption("KEY_OPTION_VR_CRASH_DETECTION_SAVING_VIDEO", "ENABLED").equals("ENABLED"))
				{
					mSQZConfig.setOption("KEY_OPTION_VR_CRASH_DETECTION_SAVING_VIDEO", "DISABLED");
				}
				else
				{
					mSQZConfig.setOption("KEY_OPTION_VR_CRASH_DETECTION_SAVING_VIDEO", "ENABLED");
				}

				mSQZConfig.saveConfigData();
				mSQZAdapterOptions.notifyDataSetChanged();
				break;

			case 2:					// Taking picture
				if(mSQZConfig.getOption("KEY_OPTION_VR_CRASH_DETECTION_TAKING_PICTURE", "ENABLED").equals("ENABLED"))
				{
					mSQZConfig.setOption("KEY_OPTION_VR_CRASH_DETECTION_TAKING_PICTURE", "DISABLED");
				}
				else
				{
					mSQZConfig.setOption("KEY_OPTION_VR_CRASH_DETECTION_TAKING_PICTURE", "ENABLED");
				}

				mSQZConfig.saveConfigData();
				mSQZAdapterOptions.notifyDataSetChanged();

				break;

			default:
				break;
		}
	}
}
