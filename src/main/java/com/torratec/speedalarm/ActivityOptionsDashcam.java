/*
 * Shows the dash-cam options root list and opens the matching sub-screen when a row is tapped. The
 * getters give the logo, title and per-row resource arrays that the SQZActivityOptions base class
 * lists, and each row tap arrives in onClickListViewItem as the row's position.
 */
package com.torratec.speedalarm;

import android.app.AlertDialog;
import android.content.Intent;
import android.hardware.Sensor;

import com.torratec.sqzshared.SQZActivityOptions;
import com.torratec.sqzshared.SQZCommonApis;

/**************************************************

 Options screen of the app.

**************************************************/

public class ActivityOptionsDashcam extends SQZActivityOptions
{
	
	@Override
	public void preCreate()
	{
		// Every row here opens another screen, so the "more" style is set as the default for all
		// rows.
		miItemDefaultStyle = SQZ_ITEM_STYLE_MORE;
	}
	
	@Override
	public int getLogoResourceId()
	{
		return R.drawable.options_dashcam;
	}
	
	@Override
	public int getTitleResourceId()
	{
		return R.string.activity_options_dashcam_title;
	}

	@Override
	public int getItemLogoResrouceId()
	{
		return R.array.activity_options_dashcam_item_logos;
	}

	@Override
	public int getItemTitleResrouceId()
	{
		return R.array.activity_options_dashcam_item_title;
	}

	@Override
	public int getItemDetailsResourceId()
	{
		return R.array.activity_options_dashcam_item_details;
	}

	/**
	 * Nothing is drawn per row, because each row's text comes from the title and details arrays
	 * returned above.
	 */
	@Override
	public void onDrawListViewItem(ViewItemOptions viewItemOptions, int iIndex)
	{

	}

	@Override
	public void onClickListViewItem(int iIndex)
	{
		Intent	intent	= new Intent();
		// The index is the row position, so these cases must follow the order of the item title
		// array.
		switch(iIndex)
		{
			case 0:					// General
				intent.setClass(this, ActivityOptionsDashcamGeneral.class);
				startActivity(intent);
				break;

			case 1:					// Record video
				intent.setClass(this, ActivityOptionsDashcamRecordVideo.class);
				startActivity(intent);
				break;

			case 2:					// Take picture
				intent.setClass(this, ActivityOptionsDashcamTakePicture.class);
				startActivity(intent);
				break;

			case 3:					// Crash detection
				// Crash detection needs an accelerometer. Without one, an error dialog is shown
				// and the break leaves the switch before startActivity, so the sub-screen is never
				// opened.
				if(!SQZCommonApis.isSensorSupported(this, Sensor.TYPE_ACCELEROMETER))
				{
					new AlertDialog.Builder(this)
							.setTitle(R.string.common_error)
							.setIcon(android.R.drawable.ic_dialog_alert)
							.setMessage(R.string.activity_options_dashcam_accelerometer_sensor_not_supported)
							.setPositiveButton(getString(R.string.common_ok), null)
							.show();

					break;
				}

				intent.setClass(this, ActivityOptionsDashcamCrashDetection.class);
				startActivity(intent);

				break;

			default:
				break;
		}
	}
}
