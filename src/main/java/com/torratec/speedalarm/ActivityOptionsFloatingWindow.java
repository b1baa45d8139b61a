/*
 * Shows options for the floating window. Row 0 toggles KEY_OPTION_FLOATING_WINDOW, and rows 1 to 3
 * show width, height and transparency percentages (defaults 80, 20 and 50). Clicking row 1, 2 or 3
 * opens a dialog with a seek bar. The click stores the chosen key index in miSelectedIndex, and
 * the bar's listener keeps miProgress current. The OK button then writes miProgress under that
 * key, saves, and refreshes the list so the new percentage is drawn.
 */
package com.torratec.speedalarm;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.torratec.sqzshared.SQZActivityOptions;

public class ActivityOptionsFloatingWindow extends SQZActivityOptions {
	SeekBar mSeekBarSelectValue;
	TextView mTextViewSelectValue;
	int miValue;
	/**
	 * Latest seek bar value, read by the dialog's OK handler; it is kept at 1 or more once the bar
	 * moves.
	 */
	int miProgress;
	/**
	 * Index into mstrArrayKeys, equal to the clicked row minus one.
	 */
	int miSelectedIndex;
	/**
	 * Order must match list rows 1 to 3 minus one: width, height, transparence.
	 */
	String[] mstrArrayKeys = {
			"KEY_OPTION_FLOATING_WINDOW_WIDTH_PERCENTAGE",
			"KEY_OPTION_FLOATING_WINDOW_HEIGHT_PERCENTAGE",
			"KEY_OPTION_FLOATING_WINDOW_TRANSPARENCE"};

	@Override
	public void preCreate() {
	    mHashMapItemStyles.put(0, SQZ_ITEM_STYLE_CHECKBOX);
	}

	@Override
	public int getLogoResourceId() {
		return R.drawable.options_floating_window;
	}

	@Override
	public int getTitleResourceId() {
		return R.string.activity_options_title_item_floating_window;
	}
	
	@Override
	public int getItemTitleResrouceId() {
		return R.array.activity_options_floating_window_item_title;
	}

	@Override
	public int getItemLogoResrouceId() {
		return 0;
	}

	@Override
	public int getItemDetailsResourceId() {
		return 0;
	}

	@Override
	public void onDrawListViewItem(ViewItemOptions viewItemOptions, int iIndex) {
		switch (iIndex) {
		case 0:
			if (mSQZConfig.getOption("KEY_OPTION_FLOATING_WINDOW",
					"DISABLED")
					.equals("ENABLED")) {
				viewItemOptions.mTextViewDetails.setText(getString(R.string.common_enabled));
				viewItemOptions.mCheckBox.setChecked(true);
			} else {
				viewItemOptions.mTextViewDetails.setText(getString(R.string.common_disabled));
				viewItemOptions.mCheckBox.setChecked(false);
			}
			break;
		case 1:
			viewItemOptions.mTextViewDetails.setText(mSQZConfig.getOption(
					"KEY_OPTION_FLOATING_WINDOW_WIDTH_PERCENTAGE",
					"80")
					+ "%");
			break;
		case 2:
			viewItemOptions.mTextViewDetails.setText(mSQZConfig.getOption(
					"KEY_OPTION_FLOATING_WINDOW_HEIGHT_PERCENTAGE",
					"20")
					+ "%");
			break;
		case 3:
			viewItemOptions.mTextViewDetails.setText(mSQZConfig.getOption(
					"KEY_OPTION_FLOATING_WINDOW_TRANSPARENCE",
					"50")
					+ "%");
			break;
		}

	}

	@Override
	public void onClickListViewItem(int iIndex) {
		String strValue;
		String[] strArrayTitles = getResources().getStringArray(
				miResourceIdItemTitle);

		switch (iIndex) {
		case 0:
			if (mSQZConfig.getOption("KEY_OPTION_FLOATING_WINDOW",
					"DISABLED").equals(
					"ENABLED")) {
				mSQZConfig.setOption("KEY_OPTION_FLOATING_WINDOW", "DISABLED");
			} else {
				mSQZConfig.setOption("KEY_OPTION_FLOATING_WINDOW", "ENABLED");
			}
			mSQZConfig.saveConfigData();
				
			mSQZAdapterOptions.notifyDataSetChanged();
			break;
		case 1:
		case 2:
		case 3:
			// Rows 1, 2 and 3 map to key indexes 0, 1 and 2; for example, row 2 selects the height
			// key.
			miSelectedIndex = iIndex - 1;
			switch (miSelectedIndex) {
			case 0:
				strValue = mSQZConfig.getOption(mstrArrayKeys[miSelectedIndex],
						"80");
				break;
			case 1:
				strValue = mSQZConfig.getOption(mstrArrayKeys[miSelectedIndex],
						"20");
				break;
			case 2:
				strValue = mSQZConfig.getOption(mstrArrayKeys[miSelectedIndex],
						"50");
				break;
			// Only rows 1 to 3 reach here, so this branch just keeps strValue definitely assigned.
			default:
				strValue = "50";
				break;
			}

			View view = LayoutInflater.from(this).inflate(
					R.layout.layout_common_select_value, null);

			// A stored value that is not an integer falls back to 50.
			try {
				miValue = Integer.valueOf(strValue);
			} catch (Exception e) {
				miValue = 50;
			}

			mSeekBarSelectValue = (SeekBar) view
					.findViewById(R.id.seekBarValue);
			mSeekBarSelectValue.setMax(100);
			// This is set before the listener is attached, so no change callback fires while
			// mTextViewSelectValue is still unassigned.
			mSeekBarSelectValue.setProgress(miValue);
			// Start from the current value so OK without moving the bar keeps it
			miProgress = miValue;
			mSeekBarSelectValue
					.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

						@Override
						public void onStopTrackingTouch(SeekBar seekBar) {

						}

						@Override
						public void onStartTrackingTouch(SeekBar seekBar) {

						}

						@Override
						public void onProgressChanged(SeekBar seekBar,
								int progress, boolean fromUser) {
							miProgress = progress;

							// Zero is pushed back to 1, so the saved percentage is never 0.
							// setProgress(1) calls this listener again with 1.
							if (miProgress == 0) {
								mSeekBarSelectValue.setProgress(1);
								miProgress = 1;
							}

							mTextViewSelectValue.setText(String
									.valueOf(miProgress) + "%");
						}
					});

			mTextViewSelectValue = (TextView) view
					.findViewById(R.id.textViewValue);
			mTextViewSelectValue.setText(String.valueOf(miValue) + "%");

			new AlertDialog.Builder(this)
					.setTitle(strArrayTitles[iIndex])
					.setIcon(android.R.drawable.ic_dialog_info)
					.setView(view)
					.setPositiveButton(getString(R.string.common_ok),
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialogInterface, int i) {
									dialogInterface.dismiss();

									// Saves the value as a string, for example "65", under the
									// selected key. Cancel has no listener, so it leaves the
									// config unchanged.
									mSQZConfig.setOption(
											mstrArrayKeys[miSelectedIndex],
											String.valueOf(miProgress));
									mSQZConfig.saveConfigData();
							
									mSQZAdapterOptions.notifyDataSetChanged();
								}

							}).setNegativeButton(getString(R.string.common_cancel), null)
					.show();

			break;
		}
	}
}
