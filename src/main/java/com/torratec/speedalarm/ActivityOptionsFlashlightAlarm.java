/*
 * Shows an options screen with one checkbox row that switches the KEY_OPTION_ALARM_LIGHT setting
 * between "ENABLED" and "DISABLED". Drawing the row reads the setting to set the checkbox and its
 * detail text. A click flips the setting, saves it and refreshes the list so the row is drawn
 * again with the new state.
 */
package com.torratec.speedalarm;

import com.torratec.sqzshared.SQZActivityOptions;

public class ActivityOptionsFlashlightAlarm extends SQZActivityOptions {
	@Override
	public void preCreate() {
	    // Row 0 is drawn as a checkbox row.
	    mHashMapItemStyles.put(0, SQZ_ITEM_STYLE_CHECKBOX);
	}

	@Override
	public int getLogoResourceId() {
		return R.drawable.options_flashlight;
	}

	@Override
	public int getTitleResourceId() {
		return R.string.activity_options_title_item_flashlight_alarm;
	}
	
	@Override
	public int getItemTitleResrouceId() {
		return R.array.activity_options_flashlight_alarm_item_title;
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
			// Only the exact string "ENABLED" counts as on, so a missing or any other value shows
			// as disabled.
			if (mSQZConfig.getOption("KEY_OPTION_ALARM_LIGHT",
					"DISABLED").equals("ENABLED")) {
				viewItemOptions.mTextViewDetails.setText(getString(R.string.common_enabled));
				viewItemOptions.mCheckBox.setChecked(true);
			} else {
				viewItemOptions.mTextViewDetails.setText(getString(R.string.common_disabled));
				viewItemOptions.mCheckBox.setChecked(false);
			}
			break;
		}

	}

	@Override
	public void onClickListViewItem(int iIndex) {
		switch (iIndex) {
		case 0:
			if (mSQZConfig.getOption("KEY_OPTION_ALARM_LIGHT",
					"DISABLED").equals("ENABLED")) {
				mSQZConfig.setOption("KEY_OPTION_ALARM_LIGHT", "DISABLED");
			} else {
				mSQZConfig.setOption("KEY_OPTION_ALARM_LIGHT", "ENABLED");
			}
			// Save the flipped value, then notify the adapter so onDrawListViewItem redraws row 0
			// from it.
			mSQZConfig.saveConfigData();
				
			mSQZAdapterOptions.notifyDataSetChanged();
			break;
		}
	}
}
