/*
 * Lets the user view and change five dashcam still-picture settings in an options list built by
 * SQZActivityOptions. During creation it opens the camera chosen by SQZCommonApis.getCameraIndex
 * once and turns its supported picture and preview sizes into "WIDTHxHEIGHT" label arrays; if that
 * fails, the activity finishes. onDrawListViewItem shows each stored option. onClickListViewItem
 * changes it through a toggle, a single-choice size list, a seek bar or a numeric text box, saving
 * the config and refreshing the list after each accepted change. Both resolution options are
 * stored as positions in these per-camera arrays, so both paths fall back to position 0 when a
 * stored position is past the end.
 */
package com.torratec.speedalarm;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.hardware.Camera;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.torratec.sqzshared.SQZActivityOptions;
import com.torratec.sqzshared.SQZCommonApis;

import java.util.List;

public class ActivityOptionsDashcamTakePicture extends SQZActivityOptions
{
	// supported sizes list
	List<Camera.Size> mListSupportedSizes;
	
	// array of supported sizes
	String[] mstrArraySupportedSizes;
	
	// supported preview sizes list
	List<Camera.Size> mListSupportedPreviewSizes;
	
	// array of supported preview sizes
	String[] mstrArraySupportedPreviewSizes;
	
    // position of select item
    int miSelectedIndex;
    
    // select value seek bar
    SeekBar mSeekBarSelectValue; 
    /**
     * Number shown beside the seek bar in the picture quality dialog, rewritten as the bar moves.
     */
    TextView mTextViewSelectValue;
    /**
     * Picture quality read from config when the quality dialog opens; it sets the bar's starting
     * position.
     */
    int miValue;
    /**
     * Latest seek bar position. The OK button stores this value, not miValue.
     */
    int miProgress;
    
    // dialog with edit text
    EditText mEditText;
    
    /**
     * Returns false after a short toast when getCameraIndex gives -1 or Camera.open throws.
     * Otherwise it reads the camera parameters, builds both label arrays, releases the camera and
     * returns true. The camera must stay open until both size lists are read, because the
     * parameters come from it.
     */
    @SuppressWarnings( "deprecation" )
	boolean getCameraSupportedSizes()
    {
		Camera camera;
		Camera.Parameters cameraParameters;
		
    	int iCameraIndex = SQZCommonApis.getCameraIndex( true );
    	if( iCameraIndex == -1 )
    	{
    		// no camera was found
    		Toast.makeText( this, getString(R.string.common_ui_error_no_camera), Toast.LENGTH_SHORT ).show();
    		return false;
    	}
    	
		try
		{
			camera = Camera.open( iCameraIndex );
		}
		catch( Exception e )
		{
    		Toast.makeText( this, getString(R.string.common_ui_error_open_camera), Toast.LENGTH_SHORT ).show();
    		return false;
		}

		// get camera parameters
		cameraParameters = camera.getParameters();

		// get supported sizes list and put it into a string array of sizes
		mListSupportedSizes = cameraParameters.getSupportedPictureSizes();
		if( mListSupportedSizes != null )
		{
			// Labels keep the list order, so label i describes size i; e.g. a 1280 by 720 size
			// becomes "1280x720". The stored resolution settings refer to these positions.
			mstrArraySupportedSizes = new String[ mListSupportedSizes.size() ];
			for( int iIndex = 0; iIndex < mListSupportedSizes.size(); iIndex++ )
			{
				mstrArraySupportedSizes[ iIndex ] = String.format( "%dx%d", mListSupportedSizes.get(iIndex).width, mListSupportedSizes.get(iIndex).height );
			}
		}

		// get supported preview sizes list and put it into a string array of sizes
		mListSupportedPreviewSizes = cameraParameters.getSupportedPreviewSizes();
		if( mListSupportedPreviewSizes != null )
		{
			mstrArraySupportedPreviewSizes = new String[ mListSupportedPreviewSizes.size() ];
			for( int iIndex = 0; iIndex < mListSupportedPreviewSizes.size(); iIndex++ )
			{
				mstrArraySupportedPreviewSizes[ iIndex ] = String.format( "%dx%d", mListSupportedPreviewSizes.get(iIndex).width, mListSupportedPreviewSizes.get(iIndex).height );
			}
		}

		// release camera
		camera.release();

		return true;
    }
    
    /**
     * Only row 4, the GPS-to-EXIF on/off setting, is a checkbox row.
     */
    @Override
    public void preCreate()
    {
    	mHashMapItemStyles.put( 4, SQZ_ITEM_STYLE_CHECKBOX );				// Save GPS to the EXIF tag
    }
    
	@Override
	public int getLogoResourceId()
	{
        return R.drawable.options_dashcam_take_picture;
	}

	@Override
	public int getTitleResourceId()
	{
        return R.string.activity_options_dashcam_title_item_take_picture;
	}

	@Override
	public int getItemLogoResrouceId()
	{
        return 0;
	}

	@Override
	public int getItemTitleResrouceId()
	{
        return R.array.activity_options_dashcam_item_title_take_picture;
	}

	@Override
	public int getItemDetailsResourceId()
	{
        return 0;
	}
	
    /**
     * Rows 0 and 1 index into the size arrays, so the arrays are loaded during creation. finish()
     * closes the screen when the camera could not be found or opened.
     */
    @Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// get camera supported sizes
		if( !getCameraSupportedSizes() )
		{
			finish();
		}
	}

	@Override
	public void onDrawListViewItem( ViewItemOptions viewItemOptions, int iIndex )
	{
		int iValue;
		String strValue;

    	switch( iIndex )
    	{
    	case 0:		// Resolution
    		strValue = mSQZConfig.getOption( "KEY_OPTION_VR_PICTURE_RESOLUTION", "0" );
       		iValue = Integer.valueOf( strValue );
    		// A stored position beyond this camera's list shows the first size instead; e.g. a
    		// stored "7" with only 5 sizes shows size 0.
    		if( iValue >= mstrArraySupportedSizes.length )
    		{
    			iValue = 0;
    		}
       		viewItemOptions.mTextViewDetails.setText( mstrArraySupportedSizes[iValue] );
    		break;
      	case 1:		// Resolution ( during video recording )
       		// Row 1 reads the preview size labels under its own key, with the same fallback to
       		// position 0.
       		strValue = mSQZConfig.getOption( "KEY_OPTION_VR_PICTURE_RESOLUTION_DURING_VIDEO_RECORDING", "0" );
       		iValue = Integer.valueOf( strValue );
    		if( iValue >= mstrArraySupportedPreviewSizes.length )
    		{
    			iValue = 0;
    		}
       		viewItemOptions.mTextViewDetails.setText( mstrArraySupportedPreviewSizes[iValue] );
       		break;
       	case 2:		// Picture quality
        	// Quality and interval are shown as stored, defaulting to "100" and "5".
        	strValue = mSQZConfig.getOption( "KEY_OPTION_VR_PICTURE_QUALITY", "100" );
       		viewItemOptions.mTextViewDetails.setText( strValue );
       		break;
    	case 3:		// Take picture interval
          	strValue = mSQZConfig.getOption( "KEY_OPTION_VR_PICTURE_TAKE_PICTURE_INTERVAL", "5" );
       		viewItemOptions.mTextViewDetails.setText( strValue );
       		break;
    	case 4:		// Save GPS to the EXIF tag
    		// GPS in EXIF defaults to ENABLED when unset, the same default the click path uses.
    		if( mSQZConfig.getOption( "KEY_OPTION_VR_PICTURE_SAVE_GPS_TO_EXIF", "ENABLED" ).equals("ENABLED") )
    		{
    			viewItemOptions.mTextViewDetails.setText( getString(R.string.common_enabled) );
    			viewItemOptions.mCheckBox.setChecked( true );
    		}
    		else
    		{
    			viewItemOptions.mTextViewDetails.setText( getString(R.string.common_disabled) );
    			viewItemOptions.mCheckBox.setChecked( false );
    		}
    		break;
    	}
	}

	/**
	 * Changes the setting behind the tapped row. The toggle saves at once; every dialog saves only
	 * from its OK or list listener, so Cancel leaves the config unchanged.
	 */
	@Override
	public void onClickListViewItem( int iIndex )
	{
		int iSelectIndex;
		String strValue;
        String[] arrayItemTitle = getResources().getStringArray( miResourceIdItemTitle );

    	miSelectedIndex = iIndex;
    	
    	switch( iIndex )
    	{
    	case 0:		// Resolution
        	strValue = mSQZConfig.getOption( "KEY_OPTION_VR_PICTURE_RESOLUTION", "0" );
    		iSelectIndex = Integer.valueOf( strValue );
    		// Uses the same fallback as drawing, so the dialog opens with the first size checked
    		// rather than with a position outside the list.
    		if( iSelectIndex >= mstrArraySupportedSizes.length )
    		{
    			iSelectIndex = 0;
    		}
        	// Tapping an entry stores its position in the supported-size list, not the size text.
        	// The label shown later is the size at that position in the list read during creation.
        	new AlertDialog.Builder(this)
		        .setTitle( arrayItemTitle[iIndex] )
		        .setIcon(android.R.drawable.ic_dialog_info)
		        .setSingleChoiceItems( mstrArraySupportedSizes, iSelectIndex,
		        		new DialogInterface.OnClickListener()
		        		{
		        			public void onClick( DialogInterface dialog, int which )
		        			{
		        				dialog.dismiss();
		        				mSQZConfig.setOption( "KEY_OPTION_VR_PICTURE_RESOLUTION", String.valueOf(which) );
		        				mSQZConfig.saveConfigData();
		        				mSQZAdapterOptions.notifyDataSetChanged();
		        			}
		        		}
		        )
		        .setNegativeButton( getString(R.string.common_cancel), null )
		        .show();
    		break;
      	case 1:		// Resolution ( during video recording )
        	strValue = mSQZConfig.getOption( "KEY_OPTION_VR_PICTURE_RESOLUTION_DURING_VIDEO_RECORDING", "0" );
    		iSelectIndex = Integer.valueOf( strValue );
    		if( iSelectIndex >= mstrArraySupportedPreviewSizes.length )
    		{
    			iSelectIndex = 0;
    		}
        	// Same list dialog for preview sizes, stored under the during-video-recording key.
        	new AlertDialog.Builder(this)
		        .setTitle( arrayItemTitle[iIndex] )
		        .setIcon(android.R.drawable.ic_dialog_info)
		        .setSingleChoiceItems( mstrArraySupportedPreviewSizes, iSelectIndex,
		        		new DialogInterface.OnClickListener()
		        		{
		        			public void onClick( DialogInterface dialog, int which )
		        			{
		        				dialog.dismiss();
		        				mSQZConfig.setOption( "KEY_OPTION_VR_PICTURE_RESOLUTION_DURING_VIDEO_RECORDING", String.valueOf(which) );
		        				mSQZConfig.saveConfigData();
		        				mSQZAdapterOptions.notifyDataSetChanged();
		        			}
		        		}
		        )
		        .setNegativeButton( getString(R.string.common_cancel), null )
		        .show();
       		break;
    	case 2:		// Picture quality
            // The inflated layout must contain the seekBarValue and textViewValue views that are
            // looked up below.
            View view = LayoutInflater.from(this).inflate( R.layout.layout_common_select_value, null );
            // get the user-select value
            miValue = Integer.valueOf( mSQZConfig.getOption( "KEY_OPTION_VR_PICTURE_QUALITY", "100" ) );
            if( ( miValue > 100 ) && ( miValue <= 0 ) )
            {
                miValue = 100;
            }
            // start from the stored value so OK keeps it when the slider is not moved
            miProgress = miValue;
            // get seek bar
            mSeekBarSelectValue = (SeekBar)view.findViewById( R.id.seekBarValue );
            // The bar runs from 0 to 100 and starts at the stored quality. Its position is set
            // before the listener is attached, so this setProgress does not reach
            // onProgressChanged while mTextViewSelectValue is not yet looked up.
            mSeekBarSelectValue.setMax( 100 );
            mSeekBarSelectValue.setProgress( miValue );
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
					// Each move updates miProgress, which OK stores, and the number shown beside
					// the bar.
					miProgress = progress;
					mTextViewSelectValue.setText( String.valueOf(progress) );
				}
			});
            // text view
            mTextViewSelectValue = (TextView)view.findViewById( R.id.textViewValue );
            // Starts the label at the stored value, matching the bar's starting position.
            mTextViewSelectValue.setText( String.valueOf(miValue) );

	        new AlertDialog.Builder(this)
	            .setTitle( arrayItemTitle[iIndex] )
	            .setIcon( android.R.drawable.ic_dialog_info )
	            .setView( view )
	            .setPositiveButton( getString(R.string.common_ok),
	            		new DialogInterface.OnClickListener()
	            		{
	            			public void onClick( DialogInterface dialog, int which )
	            			{
	            				dialog.dismiss();
	            				// Position 0 is raised to 1 before saving, so a bar dragged to 0
	            				// stores "1" rather than "0".
	            				if( miProgress <= 0 )
	            				{
	            					miProgress = 1;
	            				}
	            				mSQZConfig.setOption( "KEY_OPTION_VR_PICTURE_QUALITY", String.valueOf(miProgress) );
	            				mSQZConfig.saveConfigData();
	            				mSQZAdapterOptions.notifyDataSetChanged();
	            			}
	            		}
	            )
	            .setNegativeButton( getString(R.string.common_cancel), null )
	            .show();
       		break;
    	case 3:		// Take picture interval
            // The interval box accepts up to 4 characters with digit input. As in the other text
            // dialogs, an empty box on OK keeps the stored interval.
            mEditText = new EditText( this );
            mEditText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(4) });
            mEditText.setInputType( InputType.TYPE_CLASS_NUMBER );
        	strValue = mSQZConfig.getOption( "KEY_OPTION_VR_PICTURE_TAKE_PICTURE_INTERVAL", "5" );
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
    		                	mSQZConfig.setOption( "KEY_OPTION_VR_PICTURE_TAKE_PICTURE_INTERVAL", strEdit );
    		    				mSQZConfig.saveConfigData();
    		    				mSQZAdapterOptions.notifyDataSetChanged();
    		                }
        				}
        			}
        		 )
        		.setNegativeButton( getString(R.string.common_cancel), null )
        		.show();
       		break;
    	case 4:		// Save GPS to the EXIF tag
    		// Flips the EXIF flag, treating an unset key as ENABLED, so the first tap on a fresh
    		// config stores DISABLED.
    		if( mSQZConfig.getOption( "KEY_OPTION_VR_PICTURE_SAVE_GPS_TO_EXIF", "ENABLED" ).equals("ENABLED") )
    		{
    			mSQZConfig.setOption( "KEY_OPTION_VR_PICTURE_SAVE_GPS_TO_EXIF", "DISABLED" );
    		}
    		else
    		{
    			mSQZConfig.setOption( "KEY_OPTION_VR_PICTURE_SAVE_GPS_TO_EXIF", "ENABLED" );
    		}
    		mSQZConfig.saveConfigData();
       		mSQZAdapterOptions.notifyDataSetChanged();
       		break;
    	}
	}
}
