/*
 * Shows the options menu as a list whose logos, titles and details come from resource arrays
 * supplied by the getters. A click opens the sub-screen for that row by index, except row 8, which
 * asks for confirmation and then resets and reloads the configuration before closing with result
 * code 21.
 */
package com.torratec.speedalarm;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Toast;

import com.torratec.sqzshared.SQZActivityOptions;

public class ActivityOptions extends SQZActivityOptions {
	EditText mEditText;
	
	/**
	 * Every row shows the "more" style except row 8, the reset row, which opens a dialog instead
	 * of a screen and so has no style.
	 */
	public void preCreate() {
		miItemDefaultStyle=SQZ_ITEM_STYLE_MORE;
		
		mHashMapItemStyles.put(8, SQZ_ITEM_STYLE_NONE);
	}
	
	@Override
	public int getLogoResourceId() {
		return R.drawable.logo_small;
	}

	@Override
	public int getTitleResourceId() {
		return R.string.activity_options_title;
	}

	@Override
	public int getItemLogoResrouceId() {
		return R.array.activity_options_item_logos;
	}

	@Override
	public int getItemTitleResrouceId() {
		return R.array.activity_options_item_title;
	}

	@Override
	public int getItemDetailsResourceId() {
		return R.array.activity_options_item_details;
	}
	
	@Override
	public void onDrawListViewItem(ViewItemOptions viewItemOptions, int iIndex) {
	}
	
	/**
	 * Row indexes follow the order of the item resource arrays; an index outside 0 to 9 does
	 * nothing.
	 */
	public void onClickListViewItem(int iIndex) {
		Intent intent = new Intent();
        switch (iIndex) {
       	case 0:
       		intent.setClass(this,ActivityOptionsGeneral.class);        		               	                    	            
       		startActivity(intent);
       		break;
		case 1:
			intent.setClass(this,ActivityOptionsSpeedLimits.class);        		               	                    	            
			startActivity(intent);
			break;
		case 2:
			intent.setClass(this,ActivityOptionsSoundAlarm.class);        		               	                    	            
			startActivity(intent);
			break;
		case 3:
			intent.setClass(this,ActivityOptionsFlashlightAlarm.class);        		               	                    	            
			startActivity(intent);
			break;
		case 4:
			intent.setClass(this,ActivityOptionsVoiceAlarm.class);        		               	                    	            
			startActivity(intent);
			break;
		case 5:
			intent.setClass(this,ActivityOptionsFloatingWindow.class);        		               	                    	            
			startActivity(intent);
			break;
		case 6:
			intent.setClass(this,ActivityOptionsDashcam.class);        		               	                    	            
			startActivity(intent);
			break;	
		case 7:
			intent.setClass(this,ActivityOptionsVoiceCommands.class);        		               	                    	            
			startActivity(intent);
			break;					
		case 8:																			
			// Nothing changes unless the user confirms; "No" just closes the dialog.
			new AlertDialog.Builder(ActivityOptions.this)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setTitle(getString(R.string.common_confirm))
			.setMessage(getString(R.string.activity_options_initialize_confirm))
			.setPositiveButton(R.string.common_yes,new DialogInterface.OnClickListener() {							    	
			    public void onClick(DialogInterface dialog,int which) {
					// The in-memory configuration is reloaded right after the reset so this
					// process sees the reset values.
					mSQZConfig.initConfigData();
					mSQZConfig.loadConfigData();			
								
					Toast.makeText(ActivityOptions.this, getString(R.string.activity_options_restart), Toast.LENGTH_LONG).show();	
					// Result code 21 tells the calling activity that the options were reset; the
					// toast asks the user to restart.
					setResult(21);
					finish();									
			    }
			})
			.setNegativeButton(R.string.common_no, null).show();	
			break;		
		case 9:
			intent.setClass(this,ActivityAbout.class);        		               	                    	            
			startActivity(intent);
			break;			       		
        }						
	}
}
