/*
 * Lists eight speed-limit rows. Each row edits the value stored under the mstrArrayKeys entry at
 * the same index, and its default comes from ActivityMainBase.DEFAULT_SPEED_LIMITS at that index.
 * Clicking a row opens a numeric dialog. OK stores the text, saves it and redraws the list through
 * onDrawListViewItem. Because the row index addresses both arrays, only rows 0 to 7 are valid.
 */
package com.torratec.speedalarm;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.InputFilter;
import android.text.InputType;
import android.widget.EditText;

import com.torratec.sqzshared.SQZActivityOptions;

public class ActivityOptionsSpeedLimits extends SQZActivityOptions {
	int miSelectedIndex;
	String[] mstrArrayKeys = {
		"KEY_OPTION_BUTTON1_SPEED_LIMIT", 
		"KEY_OPTION_BUTTON2_SPEED_LIMIT", 
		"KEY_OPTION_BUTTON3_SPEED_LIMIT",
		"KEY_OPTION_BUTTON4_SPEED_LIMIT", 
		"KEY_OPTION_BUTTON5_SPEED_LIMIT", 
		"KEY_OPTION_BUTTON6_SPEED_LIMIT",
		"KEY_OPTION_BUTTON7_SPEED_LIMIT", 
		"KEY_OPTION_BUTTON8_SPEED_LIMIT"};
		
	EditText mEditText ;	

	public ActivityOptionsSpeedLimits() {
		
	}

	@Override
	public void preCreate() {
	}

	@Override
	public int getLogoResourceId() {
		return R.drawable.options_limit_buttons;
	}

	@Override
	public int getTitleResourceId() {
		return R.string.activity_options_title_item_speed_limits;
	}

	@Override
	public int getItemTitleResrouceId() {
		return R.array.activity_options_speed_limits_item_title;
	}

	@Override
	public int getItemDetailsResourceId() {
		return 0;//No details resource id for this item.
	}

	@Override
	public void onDrawListViewItem(ViewItemOptions viewItemOptions, int iIndex) {
		String strValue ;
		strValue = mSQZConfig.getOption(mstrArrayKeys[iIndex], ActivityMainBase.DEFAULT_SPEED_LIMITS[iIndex]) ;
		// An empty value or "0" means no limit. Line breaks in that label become spaces so it fits
		// on the details line.
		if(strValue.length() == 0 || strValue.equals("0")){
			viewItemOptions.mTextViewDetails.setText(getString(R.string.common_no_limit)
					.replace("\n", " "));
		}else{
			viewItemOptions.mTextViewDetails.setText(strValue);
		}
	}

	@Override
	public void onClickListViewItem(int iIndex) {
		String[] strArrayTitles = getResources().getStringArray(miResourceIdItemTitle);
		
		miSelectedIndex = iIndex ;
		// A fresh EditText is made on each click and kept in a field so the OK listener can read
		// it. It accepts at most six characters from a number keyboard.
		mEditText = new EditText(this);
		mEditText.setFilters(new InputFilter[]{
	            new InputFilter.LengthFilter(6)});
	    mEditText.setInputType(InputType.TYPE_CLASS_NUMBER) ;
		
	    String strValue = mSQZConfig.getOption(mstrArrayKeys[iIndex], ActivityMainBase.DEFAULT_SPEED_LIMITS[iIndex]);
		mEditText.setText(strValue);
		  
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
				String strEdit = mEditText.getText().toString() ;
				// An empty entry is stored as "0", which onDrawListViewItem shows as no limit. The
				// key comes from miSelectedIndex, which is set before the dialog opens.
				if(strEdit.length() == 0){
					strEdit = "0" ;
				}
				mSQZConfig.setOption(
						mstrArrayKeys[miSelectedIndex], 
						strEdit);
				mSQZConfig.saveConfigData();
				mSQZAdapterOptions.notifyDataSetChanged();
				
				
			}
		}).setNegativeButton(getString(R.string.common_cancel), null)
				.show();
	}

	@Override
	public int getItemLogoResrouceId() {
		return 0;
	}
}
