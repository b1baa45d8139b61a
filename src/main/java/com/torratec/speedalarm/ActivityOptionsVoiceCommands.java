/*
 * Shows and edits the voice-command settings as an options list built on the inherited
 * SQZActivityOptions screen. onDrawListViewItem reads each row's current value from the shared
 * mSQZConfig store to fill its details text. onClickListViewItem opens a dialog to change a value,
 * or, for the trigger key, a separate key-capture activity. Every edit path calls setOption, then
 * saveConfigData, then notifyDataSetChanged, so the list redraws with the new value. Rows 0 to 4
 * use fixed keys in their own cases, while rows 5 to 12 are editable command phrases whose keys
 * come from mstrArrayKeys by row index.
 */
package com.torratec.speedalarm;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.InputFilter;
import android.text.InputType;
import android.view.KeyEvent;
import android.widget.EditText;

import com.torratec.sqzshared.SQZActivityOptions;

public class ActivityOptionsVoiceCommands extends SQZActivityOptions 
{	
	/**
	 * Config keys indexed by list row. The first five slots only pad the array so that rows 5 to
	 * 12 line up with their keys; they are never read, since rows 0 to 4 have their own cases.
	 */
	String[] 		mstrArrayKeys =
	{
		"", "", "", "", "",
		"KEY_OPTION_VOICE_COMMANDS_NO_SPEED_LIMIT",
		"KEY_OPTION_VOICE_COMMANDS_START_RECORDING_VIDEOS",
		"KEY_OPTION_VOICE_COMMANDS_STOP_RECORDING_VIDEOS",
		"KEY_OPTION_VOICE_COMMANDS_SAVE_VIDEO_FILES",
		"KEY_OPTION_VOICE_COMMANDS_DO_NOT_SAVE_VIDEO_FILES",
		"KEY_OPTION_VOICE_COMMANDS_START_TAKING_PICTURES",
		"KEY_OPTION_VOICE_COMMANDS_STOP_TAKING_PICTURES",
		"KEY_OPTION_VOICE_COMMANDS_SWITCH_MODE"
	};
	
	/**
	 * Value shared between a dialog and its callback. For the on/off and trigger dialogs it is the
	 * preselected choice. For rows 5 to 12 it holds the clicked row, so the OK handler writes to
	 * the right key after the click method has returned.
	 */
	int				miSelectedIndex;		
	/**
	 * Text box of the dialog currently open. Each text dialog replaces it, and the OK handlers
	 * read it when pressed.
	 */
	EditText 		mEditText;
	String			mstrItemTitle;
	
	@Override
	public void preCreate() 
	{
	    // Only rows 0 and 1 are given SQZ_ITEM_STYLE_MORE here.
	    mHashMapItemStyles.put(0, SQZ_ITEM_STYLE_MORE);	    
	    mHashMapItemStyles.put(1, SQZ_ITEM_STYLE_MORE);
	}	

	@Override
	public int getLogoResourceId() 
	{		
		return R.drawable.options_voice_commands;
	}

	@Override
	public int getTitleResourceId() 
	{		
		return R.string.activity_options_title_item_voice_commands;
	}

	@Override
	public int getItemLogoResrouceId() 
	{
		return 0;
	}

	@Override
	public int getItemTitleResrouceId() 
	{		
		return R.array.activity_options_voice_commands_item_title;
	}
	
	@Override
	public int getItemDetailsResourceId() 
	{		
		return 0;
	}

	@Override
	public void onDrawListViewItem(ViewItemOptions viewItemOptions, int index)
	{
		// Titles double as default values for rows 5 to 12, so the array is fetched here even
		// though only those rows use it.
		String[] strArrayTitles = getResources().getStringArray(miResourceIdItemTitle);
		switch (index)
		{
		case 0:		    
		    // Only the exact string ENABLED counts as on; a missing or any other stored value
		    // shows as disabled.
		    if (mSQZConfig.getOption("KEY_OPTION_VOICE_COMMANDS", "DISABLED").equals("ENABLED"))
		    {
		    	viewItemOptions.mTextViewDetails.setText(getString(R.string.common_enabled));
		    }
		    else
		    {
		    	viewItemOptions.mTextViewDetails.setText(getString(R.string.common_disabled));
		    }
		    break;
		case 1:		    
			// The key code is shown as its stored decimal string, defaulting to the number of
			// KEYCODE_VOLUME_DOWN when no key has been captured.
			viewItemOptions.mTextViewDetails.setText(mSQZConfig.getOption("KEY_OPTION_VOICE_COMMANDS_KEY_CODE", String.valueOf(KeyEvent.KEYCODE_VOLUME_DOWN)));			
		    break;
		case 2:		    
			// Stored value 1 means double click and 0 means single click, matching the choice
			// order in the click dialog. With nothing stored, the default 1 shows double click.
			if (mSQZConfig.getOption("KEY_OPTION_VOICE_COMMANDS_TRIGGER_METHOD", "1").equals("1"))
			{
				viewItemOptions.mTextViewDetails.setText(getString(R.string.activity_options_voice_commands_trigger_double_click));
			}
			else
			{
				viewItemOptions.mTextViewDetails.setText(getString(R.string.activity_options_voice_commands_trigger_single_click));
			}			
		    break;
		case 3:
			// The wait time is stored as bare digits and the unit is appended only for display,
			// e.g. the default 10 shows as 10s.
			viewItemOptions.mTextViewDetails.setText(mSQZConfig.getOption("KEY_OPTION_VOICE_COMMANDS_WAIT_COMMAND_TIME", "10") + "s");
			break;
		case 4:	    	
		    viewItemOptions.mTextViewDetails.setText(mSQZConfig.getOption("KEY_OPTION_VOICE_COMMANDS_QUICK_DETECTION_SUFFIX", getString(R.string.activity_options_voice_commands_command_quick_detection_value)));
		    break;
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:	
		case 10:
		case 11:
		case 12:
			// Each command phrase defaults to its own row title, so an unset row 7 shows the title
			// at index 7 and is looked up under mstrArrayKeys[7].
			viewItemOptions.mTextViewDetails.setText(mSQZConfig.getOption(mstrArrayKeys[index], strArrayTitles[index]));
			break;
		default:
			break;
		}
	}

	@Override
	public void onClickListViewItem(int index)
	{
		String[] strArrayTitles = getResources().getStringArray(miResourceIdItemTitle);
		mstrItemTitle = strArrayTitles[index];
		switch (index)
		{
		case 0:
			{
				// Maps the stored state to the preselected choice: ENABLED selects Enabled (0),
				// and anything else selects Disabled (1).
				if (mSQZConfig.getOption("KEY_OPTION_VOICE_COMMANDS", "DISABLED").equals("ENABLED"))
				{
					miSelectedIndex = 0;
				}
				else
				{
					miSelectedIndex = 1;
				}

				(new AlertDialog.Builder(this))
			         .setTitle(strArrayTitles[index])
			         .setIcon(android.R.drawable.ic_dialog_info)
			         .setSingleChoiceItems
			         (
			        	new String[]
			        		{ 
			        			getString(R.string.common_enabled),
			        			getString(R.string.common_disabled),
			        			getString(R.string.common_how_to_use)
			        		},
			        		miSelectedIndex,
			        		new DialogInterface.OnClickListener()
			        		{
			        			@Override
			      				public void onClick(DialogInterface dialog, int which)
			      				{
			        				dialog.dismiss();
			        				// Choices 0 and 1 store the state. The third choice, How to
			        				// use, opens the help screen with KEY_UI_DATA 11 and leaves
			        				// the option unchanged, though the save and refresh below
			        				// still run.
			        				switch(which)
			        				{
			        				case 0:
									    mSQZConfig.setOption("KEY_OPTION_VOICE_COMMANDS", "ENABLED");
										break;
									case 1:
										mSQZConfig.setOption("KEY_OPTION_VOICE_COMMANDS", "DISABLED");
										break;
									default:
										Intent intent = new Intent();								
										intent.putExtra("KEY_UI_DATA", 11);
										intent.setClass(ActivityOptionsVoiceCommands.this, SQZActivityHelp.class);
										startActivity(intent);
										break;
									}
			        				
			        				// Saving and notifying after the choice keeps the stored
			        				// config and the list's details text in step.
			        				mSQZConfig.saveConfigData();												
									mSQZAdapterOptions.notifyDataSetChanged();
			      				}
			         		}
			         )
			         .setNegativeButton
			         (
			        	getString(R.string.common_cancel), 
			        	null
			         ).show();
			}
			break;
		case 1:
			Intent intent = new Intent();
			intent.setClass(this, SQZActivityGetKeyCode.class);			
			// Request code 100 is what onActivityResult matches to store the captured key.
			startActivityForResult(intent, 100);
			break;
		case 2:
			// The stored digit is used directly as the preselected choice index, so 0 selects
			// single click and 1 selects double click.
			miSelectedIndex = Integer.valueOf(mSQZConfig.getOption("KEY_OPTION_VOICE_COMMANDS_TRIGGER_METHOD", "1"));			
			(new AlertDialog.Builder(this))
				.setTitle(strArrayTitles[index])
				.setIcon(android.R.drawable.ic_dialog_info)
				.setSingleChoiceItems
				(
					new String[]
						{
							getString(R.string.activity_options_voice_commands_trigger_single_click),		
							getString(R.string.activity_options_voice_commands_trigger_double_click)
						},
					miSelectedIndex,				
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							dialog.dismiss();							
							// The choice index itself is stored, keeping 0 for single and 1 for
							// double click as onDrawListViewItem expects.
							mSQZConfig.setOption("KEY_OPTION_VOICE_COMMANDS_TRIGGER_METHOD", String.valueOf(which));																
							mSQZConfig.saveConfigData();												
							mSQZAdapterOptions.notifyDataSetChanged();
						}					
					}
				)
				.setNegativeButton
				 (
		        	getString(R.string.common_cancel), 
		        	null
			 	 )
				 .show();
			break;
		case 3:
			{
				String strValue = mSQZConfig.getOption("KEY_OPTION_VOICE_COMMANDS_WAIT_COMMAND_TIME", "10");
				mEditText = new EditText(this);
				// Digits only, at most four, so the entered wait time ranges from 0 to 9999
				// seconds.
				mEditText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(4) });
				mEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
				mEditText.setText(strValue);
				
				(new AlertDialog.Builder(this))
			         .setTitle(strArrayTitles[index])
			         .setIcon(android.R.drawable.ic_dialog_info)
			         .setView(mEditText)
					 .setPositiveButton
					 (
						getString(R.string.common_ok),
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								dialog.dismiss();
								// An empty box leaves the old wait time in place.
								if (mEditText.getText().toString().length() != 0)
								{										
									mSQZConfig.setOption("KEY_OPTION_VOICE_COMMANDS_WAIT_COMMAND_TIME", mEditText.getText().toString());																
									mSQZConfig.saveConfigData();																			
									mSQZAdapterOptions.notifyDataSetChanged();
								}
							}							
						}
					 )
					.setNegativeButton
					 (
			        	getString(R.string.common_cancel), 
			        	null
					 )
					 .show();
			}
			break;
		case 4:
			{
				String strValue = mSQZConfig.getOption("KEY_OPTION_VOICE_COMMANDS_QUICK_DETECTION_SUFFIX", getString(R.string.activity_options_voice_commands_command_quick_detection_value));
				mEditText = new EditText(this);
				mEditText.setText(strValue);
				
				(new AlertDialog.Builder(this))
			         .setTitle(strArrayTitles[index])
			         .setIcon(android.R.drawable.ic_dialog_info)
			         .setView(mEditText)
					 .setPositiveButton
					 (
						getString(R.string.common_ok),
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								dialog.dismiss();													
								// Unlike the wait time, the suffix is stored even when the box is
								// empty.
								mSQZConfig.setOption("KEY_OPTION_VOICE_COMMANDS_QUICK_DETECTION_SUFFIX", mEditText.getText().toString());																
								mSQZConfig.saveConfigData();																			
								mSQZAdapterOptions.notifyDataSetChanged();
							}							
						}
					 )
					.setNegativeButton
					 (
			        	getString(R.string.common_cancel), 
			        	null
					 )
					 .show();
			}
			break;
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
		case 10:
		case 11:
		case 12:
			{
				// Kept in the field because the anonymous OK handler runs later and needs to know
				// which row's key to write.
				miSelectedIndex = index;
				String strValue = mSQZConfig.getOption(mstrArrayKeys[index], strArrayTitles[index]);
				mEditText = new EditText(this);
				mEditText.setText(strValue);
				
				(new AlertDialog.Builder(this))			        
			         .setTitle(strArrayTitles[index])
			         .setIcon(android.R.drawable.ic_dialog_info)
			         .setView(mEditText)
					 .setPositiveButton
					 (
						getString(R.string.common_ok),
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{								
								String strEdit = mEditText.getText().toString();
								// Empty text is ignored, keeping the previous phrase or its title
								// default.
								if (strEdit.length() != 0)
								{										
									mSQZConfig.setOption(mstrArrayKeys[miSelectedIndex], strEdit);																
									mSQZConfig.saveConfigData();																			
									mSQZAdapterOptions.notifyDataSetChanged();
								}
							}							
						}
					 )
					.setNegativeButton
					 (
			        	getString(R.string.common_cancel), 
			        	null
					 )
					 .show();
			}
			break;
		default:
			break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{		
		switch (requestCode)
		{
		case 100:
			// A cancelled capture, from Back or Cancel in SQZActivityGetKeyCode, stores nothing.
			if (resultCode != RESULT_OK) return; 
			// The key code arrives as a decimal string under KEY_SERVICE_DATA and is saved as-is.
			String strKeyCode = data.getStringExtra("KEY_SERVICE_DATA");
			mSQZConfig.setOption("KEY_OPTION_VOICE_COMMANDS_KEY_CODE", strKeyCode);
			mSQZConfig.saveConfigData();	
			mSQZAdapterOptions.notifyDataSetChanged();
			break;
		default:
			// Other request codes are handed to the base class.
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
}
