/*
 * Lets the user view and change six dashcam video-recording settings in an options list built by
 * SQZActivityOptions. Each row position maps to one key in mSQZConfig, where every value is kept
 * as a string. onDrawListViewItem reads the stored value to fill the row. onClickListViewItem
 * changes it by flipping an ENABLED/DISABLED flag, by a single-choice dialog that stores the
 * picked position, or by a numeric text dialog. Each accepted change is followed by saveConfigData
 * and notifyDataSetChanged, so the value is persisted and the list repaints. The draw and click
 * paths must use the same key and default for a row, or a row could show one value while a tap
 * acts on another.
 */
package com.torratec.speedalarm;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.widget.EditText;

import com.torratec.sqzshared.SQZActivityOptions;

public class ActivityOptionsDashcamRecordVideo extends SQZActivityOptions
{
	/**
	 * Labels for the stored video quality, which is a position in this array: "0" and "1" select
	 * the two localized labels and "4" shows "480P (720 x 480)". Entries 0 and 1 are empty strings
	 * until onCreate fills them.
	 */
	String[] STRING_ARRAY_VIDEO_QUALITY = {"","","QCIF (176 x 144)","CIF (352 x 288)","480P (720 x 480)","720P (1280 x 720)","1080P (1920 x 1080)","2160P (4K 3840x2160)"};
	
    // position of select item
    int miSelectedIndex;
    
    // dialog with edit text
    EditText mEditText;
    
    /**
     * Marks rows 0, 2 and 5, the on/off settings, as checkbox rows. onDrawListViewItem sets a
     * checkbox only in those cases, so a row added or moved here needs matching cases in both list
     * methods.
     */
    @Override
    public void preCreate()
    {
    	mHashMapItemStyles.put( 0, SQZ_ITEM_STYLE_CHECKBOX );				// High Speed Recording
    	mHashMapItemStyles.put( 2, SQZ_ITEM_STYLE_CHECKBOX );				// Record sound
    	mHashMapItemStyles.put( 5, SQZ_ITEM_STYLE_CHECKBOX );				// Generate video subtitle file
    }
    
	@Override
	public int getLogoResourceId()
	{
        return R.drawable.options_dashcam_record_video;
	}

	@Override
	public int getTitleResourceId()
	{
        return R.string.activity_options_dashcam_title_item_record_video;
	}

	@Override
	public int getItemLogoResrouceId()
	{
        return 0;
	}

	@Override
	public int getItemTitleResrouceId()
	{
        return R.array.activity_options_dashcam_item_title_record_video;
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

		// The first two labels come from string resources, so they follow the device language. The
		// resolution labels after them are the same in every language.
		STRING_ARRAY_VIDEO_QUALITY[0] = getString( R.string.activity_options_dashcam_video_quality_highest );
		STRING_ARRAY_VIDEO_QUALITY[1] = getString( R.string.activity_options_dashcam_video_quality_lowest );
	}

	/**
	 * Fills a row's detail text, and for checkbox rows its checkbox, from the stored option.
	 * iIndex uses the same row numbering as preCreate and onClickListViewItem.
	 */
	@Override
	public void onDrawListViewItem( ViewItemOptions viewItemOptions, int iIndex )
	{
		String strValue;
		int iValue;

    	switch( iIndex )
    	{
    	case 0:		// High Speed Recording
    		// High speed defaults to DISABLED when nothing is stored, while sound and subtitles
    		// default to ENABLED. onClickListViewItem uses the same defaults for the same keys.
    		if( mSQZConfig.getOption( "KEY_OPTION_VR_VIDEO_HIGH_SPEED", "DISABLED" ).equals("ENABLED") )
    		{
    			viewItemOptions.mTextViewDetails.setText( R.string.common_enabled );
    			viewItemOptions.mCheckBox.setChecked( true );
    		}
    		else
    		{
    			viewItemOptions.mTextViewDetails.setText( R.string.common_disabled );
    			viewItemOptions.mCheckBox.setChecked( false );
    		}
    		break;
       	case 1:		// Video quality
        	strValue = mSQZConfig.getOption( "KEY_OPTION_VR_VIDEO_QUALITY", "0" );
    		// The stored string is parsed and used directly as a position in
    		// STRING_ARRAY_VIDEO_QUALITY, e.g. "5" shows "720P (1280 x 720)".
    		iValue = Integer.valueOf( strValue );
       		viewItemOptions.mTextViewDetails.setText( STRING_ARRAY_VIDEO_QUALITY[iValue] );
       		break;
       	case 2:		// Record sound
    		if( mSQZConfig.getOption( "KEY_OPTION_VR_VIDEO_RECORD_AUDIO", "ENABLED" ).equals("ENABLED") )
    		{
    			viewItemOptions.mTextViewDetails.setText( R.string.common_enabled );
    			viewItemOptions.mCheckBox.setChecked( true );
    		}
    		else
    		{
    			viewItemOptions.mTextViewDetails.setText( R.string.common_disabled );
    			viewItemOptions.mCheckBox.setChecked( false );
    		}
    		break;
      	case 3:		// Length of video file
        	// File length and loop count are shown exactly as typed, with "60" and "3" when unset.
        	strValue = mSQZConfig.getOption( "KEY_OPTION_VR_VIDEO_FILE_LENGTH", "60" );
       		viewItemOptions.mTextViewDetails.setText( strValue );
       		break;
      	case 4:		// Number of looping video files
        	strValue = mSQZConfig.getOption( "KEY_OPTION_VR_VIDEO_LOOP_FILES", "3" );
       		viewItemOptions.mTextViewDetails.setText( strValue );
       		break;
       	case 5:		// Generate video subtitle file
    		if( mSQZConfig.getOption( "KEY_OPTION_VR_VIDEO_GENERATE_SUBTITLE_FILE", "ENABLED" ).equals("ENABLED") )
    		{
    			viewItemOptions.mTextViewDetails.setText( R.string.common_enabled );
    			viewItemOptions.mCheckBox.setChecked( true );
    		}
    		else
    		{
    			viewItemOptions.mTextViewDetails.setText( R.string.common_disabled );
    			viewItemOptions.mCheckBox.setChecked( false );
    		}
       		break;
    	}
	}

	/**
	 * Changes the setting behind the tapped row. Toggle rows save at once. Dialog rows save only
	 * inside the dialog's listener, so nothing has changed when show() returns, and Cancel, whose
	 * listener is null, only closes the dialog.
	 */
	@Override
	public void onClickListViewItem( int iIndex )
	{
		int iSelectIndex;
		String strValue;
        // Dialog titles reuse the row titles, looked up by the same row position.
        String[] arrayItemTitle = getResources().getStringArray( miResourceIdItemTitle );

    	miSelectedIndex = iIndex;
    	
    	switch( iIndex )
    	{
    	case 0:		// High Speed Recording
    		// Flips the stored flag. With the DISABLED default, an unset key counts as DISABLED,
    		// so the first tap stores ENABLED.
    		if( mSQZConfig.getOption( "KEY_OPTION_VR_VIDEO_HIGH_SPEED", "DISABLED" ).equals("ENABLED") )
    		{
    			mSQZConfig.setOption( "KEY_OPTION_VR_VIDEO_HIGH_SPEED", "DISABLED" );
    		}
    		else
    		{
    			mSQZConfig.setOption( "KEY_OPTION_VR_VIDEO_HIGH_SPEED", "ENABLED" );
    		}
    		// Persists the change, then has the adapter refresh so the row shows the new state.
    		mSQZConfig.saveConfigData();
       		mSQZAdapterOptions.notifyDataSetChanged();
    		break;
    	case 1:		// Video quality
        	strValue = mSQZConfig.getOption( "KEY_OPTION_VR_VIDEO_QUALITY", "0" );
    		iSelectIndex = Integer.valueOf( strValue );
        	// Opens a single-choice list with the stored position checked. Tapping an entry closes
        	// the dialog and stores that entry's position as a string; e.g. tapping the third
        	// entry (QCIF) stores "2".
        	new AlertDialog.Builder(this)
		        .setTitle( arrayItemTitle[iIndex] )
		        .setIcon(android.R.drawable.ic_dialog_info)
		        .setSingleChoiceItems( STRING_ARRAY_VIDEO_QUALITY, iSelectIndex,
		        		new DialogInterface.OnClickListener()
		        		{
		        			public void onClick( DialogInterface dialog, int which )
		        			{
		        				dialog.dismiss();
		        				mSQZConfig.setOption( "KEY_OPTION_VR_VIDEO_QUALITY", String.valueOf(which) );
		        				mSQZConfig.saveConfigData();
		        				mSQZAdapterOptions.notifyDataSetChanged();
		        			}
		        		}
		        )
		        .setNegativeButton( getString(R.string.common_cancel), null )
		        .show();
    		break;
    	case 2:		// Record sound
    		// Toggles like row 0 but with ENABLED as the unset default, so the first tap on a
    		// fresh config turns sound off.
    		if( mSQZConfig.getOption( "KEY_OPTION_VR_VIDEO_RECORD_AUDIO", "ENABLED" ).equals("ENABLED") )
    		{
    			mSQZConfig.setOption( "KEY_OPTION_VR_VIDEO_RECORD_AUDIO", "DISABLED" );
    		}
    		else
    		{
    			mSQZConfig.setOption( "KEY_OPTION_VR_VIDEO_RECORD_AUDIO", "ENABLED" );
    		}
    		mSQZConfig.saveConfigData();
       		mSQZAdapterOptions.notifyDataSetChanged();
    		break;
      	case 3:		// Length of video file
            // Creates a new box on each tap and assigns it to the shared field, which the OK
            // listener reads when pressed, so it gets this dialog's box. The filter allows at most
            // 8 characters and the number input type asks for digits.
            mEditText = new EditText( this );
            mEditText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(8) });
            mEditText.setInputType( InputType.TYPE_CLASS_NUMBER );
        	strValue = mSQZConfig.getOption( "KEY_OPTION_VR_VIDEO_FILE_LENGTH", "60" );
            mEditText.setText( strValue );
        	new AlertDialog.Builder(this)
        		.setTitle( arrayItemTitle[iIndex] )
        		.setIcon( android.R.drawable.ic_dialog_info )
        		.setView( mEditText )
        		.setPositiveButton( getString(R.string.common_ok),
        			new DialogInterface.OnClickListener()
        			{
        				@Override
        				public void onClick( DialogInterface dialog, int which )
        				{
        					dialog.dismiss();
        					String strEdit = mEditText.getText().toString();
    		                // An empty box on OK keeps the old value instead of storing an empty
    		                // string.
    		                if( strEdit.length() != 0 )
    		                {
    		                	mSQZConfig.setOption( "KEY_OPTION_VR_VIDEO_FILE_LENGTH", strEdit );
    		    				mSQZConfig.saveConfigData();
    		    				mSQZAdapterOptions.notifyDataSetChanged();
    		                }
        				}
        			}
        		 )
        		.setNegativeButton( getString(R.string.common_cancel), null )
        		.show();
       		break;
      	case 4:		// Number of looping video files
      		mEditText = new EditText( this );
      		// Same dialog as row 3, but for the loop count and limited to 4 characters.
      		mEditText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(4) });
      		mEditText.setInputType( InputType.TYPE_CLASS_NUMBER );
        	strValue = mSQZConfig.getOption( "KEY_OPTION_VR_VIDEO_LOOP_FILES", "3" );
      		mEditText.setText( strValue );
        	new AlertDialog.Builder(this)
        		.setTitle( arrayItemTitle[iIndex] )
        		.setIcon( android.R.drawable.ic_dialog_info )
        		.setView( mEditText )
        		.setPositiveButton( getString(R.string.common_ok),
        			new DialogInterface.OnClickListener()
        			{
        				@Override
        				public void onClick( DialogInterface dialog, int which )
        				{
        					dialog.dismiss();
        					String strEdit = mEditText.getText().toString();
    		                if( strEdit.length() != 0 )
    		                {
    		                	mSQZConfig.setOption( "KEY_OPTION_VR_VIDEO_LOOP_FILES", strEdit );
    		    				mSQZConfig.saveConfigData();
    		    				mSQZAdapterOptions.notifyDataSetChanged();
    		                }
        				}
        			}
        		 )
        		.setNegativeButton( getString(R.string.common_cancel), null )
        		.show();
       		break;
      	case 5:		// Generate video subtitle file
      		// Subtitle generation toggles the same way, with ENABLED as its unset default.
      		if( mSQZConfig.getOption( "KEY_OPTION_VR_VIDEO_GENERATE_SUBTITLE_FILE", "ENABLED" ).equals("ENABLED") )
      		{
      			mSQZConfig.setOption( "KEY_OPTION_VR_VIDEO_GENERATE_SUBTITLE_FILE", "DISABLED" );
      		}
      		else
      		{
      			mSQZConfig.setOption( "KEY_OPTION_VR_VIDEO_GENERATE_SUBTITLE_FILE", "ENABLED" );
      		}
      		mSQZConfig.saveConfigData();
       		mSQZAdapterOptions.notifyDataSetChanged();
       		break;
    	}
	}
}
