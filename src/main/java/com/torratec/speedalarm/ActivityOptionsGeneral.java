/*
 * Shows the general settings screen as a list of rows indexed 0 to 13, each row bound to one
 * string option held in mSQZConfig. preCreate sets the row styles through the base class map.
 * onDrawListViewItem reads each option, with a default, and turns it into the row's detail text
 * and checkbox state. onClickListViewItem either flips an option in place or opens an AlertDialog
 * whose listener writes the new value. Every path that changes a value calls setOption, then
 * saveConfigData, then notifyDataSetChanged, so the list is redrawn through onDrawListViewItem.
 * Each key is read with the same default in both methods, so what a row shows matches what its
 * dialog preselects.
 */
package com.torratec.speedalarm;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.InputFilter;
import android.text.InputType;
import android.widget.EditText;

import com.torratec.sqzshared.SQZActivityOptions;

/**
 * Options screen that plugs into SQZActivityOptions by supplying resource ids, per-row styles, and
 * the per-row draw and click handlers below.
 */
public class ActivityOptionsGeneral extends SQZActivityOptions
{
	// Member Variables
	EditText mEditText;
	
	/**
	 * Row styles are keyed by row index. Rows 3, 4 and 6 to 9 are on/off switches that toggle
	 * directly on click, so they get the checkbox style. Row 5 opens a three-choice dialog
	 * instead, so it gets the "more" style. Rows 0 to 2 and 10 to 13 have no entry here and keep
	 * whatever style the base class uses when none is set.
	 */
	@Override
	public void preCreate()
	{
		// Check box and "more" item styles.
		mHashMapItemStyles.put(3, SQZActivityOptions.SQZ_ITEM_STYLE_CHECKBOX);
		mHashMapItemStyles.put(4, SQZActivityOptions.SQZ_ITEM_STYLE_CHECKBOX);
		mHashMapItemStyles.put(5, SQZActivityOptions.SQZ_ITEM_STYLE_MORE);
		mHashMapItemStyles.put(6, SQZActivityOptions.SQZ_ITEM_STYLE_CHECKBOX);
		mHashMapItemStyles.put(7, SQZActivityOptions.SQZ_ITEM_STYLE_CHECKBOX);
		mHashMapItemStyles.put(8, SQZActivityOptions.SQZ_ITEM_STYLE_CHECKBOX);
		mHashMapItemStyles.put(9, SQZActivityOptions.SQZ_ITEM_STYLE_CHECKBOX);
		
	}
	@Override
	public int getLogoResourceId()
	{
		return R.drawable.options_general;
	}
	
	@Override
	public int getItemLogoResrouceId()
	{
		return 0;
	}

	@Override
	public int getTitleResourceId()
	{
		return R.string.activity_options_title_item_general_options;
	}

	/**
	 * The positions in this title array must line up with the row indices in both switches,
	 * because onClickListViewItem titles each dialog with strArrayTitles[iIndex].
	 */
	@Override
	public int getItemTitleResrouceId()
	{
		return R.array.activity_options_general_item_title;
	}

	@Override
	public int getItemDetailsResourceId()
	{
		return 0;
	}

	/**
	 * Fills one row's detail text, and for checkbox rows its checkbox, from the current config
	 * value. Most cases compare against one exact string and send every other value to the else
	 * branch. For example, KEY_OPTION_CURRENT_MODE set to "1", or to any other value that is not
	 * "0", shows the dashcam label.
	 */
	@Override
	public void onDrawListViewItem(ViewItemOptions viewItemOption, int iIndex)
	{
		String strOption;
		
		switch(iIndex)
		{
			case 0: // Launch Screen
			{
				// The default "0" matches the one used in onClickListViewItem, so an unset option
				// shows Speed Panel and preselects it.
				strOption = mSQZConfig.getOption("KEY_OPTION_CURRENT_MODE", "0");
				if(strOption.equals("0"))
				{
					viewItemOption.mTextViewDetails.setText(this.getString(R.string.activity_options_general_screen_mode_speed_panel));
				}
				else
				{
					viewItemOption.mTextViewDetails.setText(this.getString(R.string.activity_options_general_screen_mode_dashcam));
				}
				break;
			}
			case 1: // Type of speedometer
			{
				strOption = mSQZConfig.getOption("KEY_OPTION_SPEEDOMETER_TYPE", "0");
				if(strOption.equals("0"))
				{
					viewItemOption.mTextViewDetails.setText(this.getString(R.string.activity_options_general_speedometer_type_digital));
				}
				else
				{
					viewItemOption.mTextViewDetails.setText(this.getString(R.string.activity_options_general_speedometer_type_analog));
				}
				break;
			}
			case 2: // Max speed
			{
				// The stored text is shown as-is, with no parsing. It falls back to "220" when
				// unset, the same default the edit dialog fills in.
				viewItemOption.mTextViewDetails.setText(mSQZConfig.getOption("KEY_OPTION_ANALOG_MAX_SPEED", "220"));
				break;
			}
			case 3: // HUD Mode
			{
				// Only the exact string "ENABLED" counts as on. An unset or unrecognised value
				// shows Disabled with the box cleared.
				if(mSQZConfig.getOption("KEY_OPTION_HUD_MODE", "DISABLED").equals("ENABLED"))
				{
					viewItemOption.mTextViewDetails.setText(this.getString(R.string.common_enabled));
					viewItemOption.mCheckBox.setChecked(true);
				}
				else
				{
					viewItemOption.mTextViewDetails.setText(this.getString(R.string.common_disabled));
					viewItemOption.mCheckBox.setChecked(false);
				}
				break;
			} // 3: // HUD Mode
			case 4: // Full screen
			{
				// Full screen defaults to "ENABLED", unlike the other switches, so a fresh config
				// shows this row checked. The click handler uses the same default, so the first
				// tap turns it off.
				if(mSQZConfig.getOption("KEY_OPTION_FULL_SCREEN", "ENABLED").equals("ENABLED"))
				{
					viewItemOption.mTextViewDetails.setText(this.getString(R.string.common_enabled));
					viewItemOption.mCheckBox.setChecked(true);
				}
				else
				{
					viewItemOption.mTextViewDetails.setText(this.getString(R.string.common_disabled));
					viewItemOption.mCheckBox.setChecked(false);
				}
				break;
			} // case 4: // Full screen
			case 5: // Auto start service when charging connected
			{
				// This row uses the "more" style, so only its detail text is set here; its value
				// is changed through a dialog, not a checkbox.
				if(mSQZConfig.getOption("KEY_OPTION_AUTO_START_WHEN_POWER_CONNECTED", "DISABLED").equals("ENABLED"))
				{
					viewItemOption.mTextViewDetails.setText(getString(R.string.common_enabled));
				}
				else
				{
					viewItemOption.mTextViewDetails.setText(getString(R.string.common_disabled));
				}
				break;
			}
			case 6: // Auto close service when power disconnected						
			{
				if(mSQZConfig.getOption("KEY_OPTION_AUTO_EXIT_WHEN_POWER_DISCONNECTED", "DISABLED").equals("ENABLED"))
				{
					viewItemOption.mTextViewDetails.setText(getString(R.string.common_enabled));
					viewItemOption.mCheckBox.setChecked(true);
				}
				else
				{
					viewItemOption.mTextViewDetails.setText(getString(R.string.common_disabled));
					viewItemOption.mCheckBox.setChecked(false);
				}
				break;
			}
			case 7: // Launch service after reboot
			{
				if(mSQZConfig.getOption("KEY_OPTION_AUTO_START_WHEN_BOOT", "DISABLED").equals("ENABLED"))
				{
					viewItemOption.mTextViewDetails.setText(getString(R.string.common_enabled));
					viewItemOption.mCheckBox.setChecked(true);
				}
				else
				{
					viewItemOption.mTextViewDetails.setText(getString(R.string.common_disabled));
					viewItemOption.mCheckBox.setChecked(false);
				}
				break;
			}
			case 8: // Launch service after launch
			{
				if(mSQZConfig.getOption("KEY_OPTION_AUTO_START_WHEN_LAUNCHED", "DISABLED").equals("ENABLED"))
				{
					viewItemOption.mTextViewDetails.setText(getString(R.string.common_enabled));
					viewItemOption.mCheckBox.setChecked(true);
				}
				else
				{
					viewItemOption.mTextViewDetails.setText(getString(R.string.common_disabled));
					viewItemOption.mCheckBox.setChecked(false);
				}
				break;
			}
			case 9: // Minimize after service started
			{
				if(mSQZConfig.getOption("KEY_OPTION_AUTO_MINIMIZE_WHEN_SERVICE_STARTED", "DISABLED").equals("ENABLED"))
				{
					viewItemOption.mTextViewDetails.setText(getString(R.string.common_enabled));
					viewItemOption.mCheckBox.setChecked(true);
				}
				else
				{
					viewItemOption.mTextViewDetails.setText(getString(R.string.common_disabled));
					viewItemOption.mCheckBox.setChecked(false);
				}
				break;
			}
			case 10: // Unit
			{
				// Only the exact value "KPH" shows the km/h label. "MPH", the only other value the
				// click handler writes, shows the mph label.
				if(mSQZConfig.getOption("KEY_OPTION_UNIT", "KPH").equals("KPH"))
				{
					viewItemOption.mTextViewDetails.setText(getString(R.string.activity_options_general_unit_kph_meter));
				}
				else
				{
					viewItemOption.mTextViewDetails.setText(getString(R.string.activity_options_general_unit_mph_feet));
				}
				break;
			}
			case 11: // Temperature unit
			{
				if(mSQZConfig.getOption("KEY_OPTION_UNIT_TEMPERATURE", "0").equals("0"))
				{
					viewItemOption.mTextViewDetails.setText("\u2103"); // Temperature unit: Centigrade
				}
				else
				{
					viewItemOption.mTextViewDetails.setText("\u2109"); // Temperature unit: Fahrenheit
				}
				break;
			}
			case 12: // DateTime format
			{
				// This starting value is shown only when the stored format is none of "0" to "6".
				// Each recognised index replaces it below.
				String strDateTime = "MMddYYYYHHmmss",
				       strTmp;			
				
				// The indices "0" to "6" follow the order of the choices in the case 12 dialog of
				// onClickListViewItem, which stores the picked position as its decimal string.
				strTmp = mSQZConfig.getOption("KEY_OPTION_DATE_TIME_FORMAT", "0");
				if(strTmp.equals("0"))
				{
					strDateTime = "MM/DD/YYYY hh:mm:ss";
				}
				else if(strTmp.equals("1"))
				{
					strDateTime = "DD/MM/YYYY hh:mm:ss"; 
				}
				else if(strTmp.equals("2"))
				{
					strDateTime = "YYYY/MM/DD hh:mm:ss";
				}
				else if(strTmp.equals("3"))
				{
					strDateTime = "MM/DD/YYYY hh:mm";
				}
				else if(strTmp.equals("4"))
				{
					strDateTime = "DD/MM/YYYY hh:mm"; 
				}
				else if(strTmp.equals("5"))
				{
					strDateTime = "YYYY/MM/DD hh:mm";
				}
				else if(strTmp.equals("6"))
				{
					strDateTime = "hh:mm";
				}
				
				viewItemOption.mTextViewDetails.setText(strDateTime);
				break;
			}
			case 13: // Landscape layout (Speed Panel)
			{
				// "0" and any unrecognised value both show the right-hand layout. Only "1" shows
				// left, matching the two-item dialog in onClickListViewItem.
				strOption = mSQZConfig.getOption("KEY_OPTION_LANDSCAPE_LAYOUT", "0");
				if(strOption.equals("0"))
				{
					viewItemOption.mTextViewDetails.setText(getString(R.string.activity_options_general_landscape_right));						
				}
				else if(strOption.equals("1"))
				{
					viewItemOption.mTextViewDetails.setText(getString(R.string.activity_options_general_landscape_left));						
				}
				else
				{
					viewItemOption.mTextViewDetails.setText(getString(R.string.activity_options_general_landscape_right));						
				}
				break;
			}
		} // switch(iIndex)
	} // onDrawListViewItem(ViewItemOptions viewItemOption, int iIndex)
	
	/**
	 * Handles a tap on one row. Switch rows rewrite their option at once. The other rows open a
	 * dialog and return straight away, because show() does not block; the value is written later,
	 * in the dialog's listener. Every dialog has a Cancel button with a null listener, which just
	 * closes it and leaves the config unchanged.
	 */
	@Override
	public void onClickListViewItem(int iIndex)
	{
		int iSelectIndex;
		// The dialog titles are taken from the same title array that labels the rows, by row
		// index.
		String[] strArrayTitles = getResources().getStringArray(miResourceIdItemTitle);
		
		switch(iIndex)
		{
			case 0: // Launch Screen
			{
				// The preselected choice mirrors the display logic: "0" or unset selects Speed
				// Panel, and any other value selects Dashcam.
				if(mSQZConfig.getOption("KEY_OPTION_CURRENT_MODE", "0").equals("0"))
				{
					iSelectIndex = 0;
				}
				else
				{
					iSelectIndex = 1;
				}
				new AlertDialog.Builder(this)
				.setTitle(strArrayTitles[iIndex])
				.setIcon(android.R.drawable.ic_dialog_info)
				.setSingleChoiceItems(new String[]{getString(R.string.activity_options_general_screen_mode_speed_panel), getString(R.string.activity_options_general_screen_mode_dashcam)},
						iSelectIndex, 
						new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int whichButton) 
					{
						// Tapping a single-choice item commits at once. The dialog is dismissed
						// and the value saved, with no separate OK step.
						dialog.dismiss();
								
						if(whichButton == 0)
						{
							mSQZConfig.setOption("KEY_OPTION_CURRENT_MODE", "0");
						}
						else
						{
							mSQZConfig.setOption("KEY_OPTION_CURRENT_MODE", "1");
						}
								
						mSQZConfig.saveConfigData();
						// Redrawing the list runs onDrawListViewItem again, so the row's detail
						// text shows the value just saved.
						mSQZAdapterOptions.notifyDataSetChanged();
					} // onClick(DialogInterface dialog, int whichButton) 
				} // DialogInterface.OnClickListener() 
				).setNegativeButton(this.getString(R.string.common_cancel), null).show();
				break;
			} // case 0: // Launch Screen
			case 1: // Type of speedometer
			{
				if(mSQZConfig.getOption("KEY_OPTION_SPEEDOMETER_TYPE", "0").equals("0"))
				{
					iSelectIndex = 0;
				}
				else
				{
					iSelectIndex = 1;
				}
				new AlertDialog.Builder(this)
				.setTitle(strArrayTitles[iIndex])
				.setIcon(android.R.drawable.ic_dialog_info)
				.setSingleChoiceItems(new String[]{getString(R.string.activity_options_general_speedometer_type_digital), getString(R.string.activity_options_general_speedometer_type_analog)},
						iSelectIndex, 
						new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int whichButton) 
					{
						dialog.dismiss();
								
						if(whichButton == 0)
						{
							mSQZConfig.setOption("KEY_OPTION_SPEEDOMETER_TYPE", "0");
						}
						else
						{
							mSQZConfig.setOption("KEY_OPTION_SPEEDOMETER_TYPE", "1");
						}
								
						mSQZConfig.saveConfigData();
						mSQZAdapterOptions.notifyDataSetChanged();
					} // onClick(DialogInterface dialog, int whichButton) 
				} // DialogInterface.OnClickListener() 
				).setNegativeButton(this.getString(R.string.common_cancel), null).show();
				break;
			}
			case 2: // Analog speedometer max speed
			{
				// A new EditText is made on each tap and stored in the field. The OK listener
				// reads the field, so it sees the box from the most recent tap.
				mEditText = new EditText(this);
					
				mEditText.setText(mSQZConfig.getOption("KEY_OPTION_ANALOG_MAX_SPEED", "220"));
				// The length filter stops input at six characters, and the number input type
				// brings up a numeric keypad. For example, "220" fits, while a seventh digit
				// cannot be typed.
				mEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
				mEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
					
				new AlertDialog.Builder(this)
				.setTitle(strArrayTitles[iIndex])
				.setIcon(android.R.drawable.ic_dialog_info)
				.setView(mEditText) // Allow user input
				.setPositiveButton(getString(R.string.common_ok),        
				new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int whichButton) 
					{
						dialog.dismiss();
						
						// An empty box is ignored: the previous value stays and nothing is saved.
						// Any other text, for example "180", is stored exactly as typed.
						if(mEditText.getText().toString().length() != 0)
						{
							mSQZConfig.setOption("KEY_OPTION_ANALOG_MAX_SPEED", mEditText.getText().toString());
							mSQZConfig.saveConfigData();
							mSQZAdapterOptions.notifyDataSetChanged();
						}
					} // public void onClick(DialogInterface dialog, int whichButton) 					
				} // new DialogInterface.OnClickListener() 
				).setNegativeButton(this.getString(R.string.common_cancel), null).show();
				break;
			} // case 2: // Analog speedometer max speed
			case 3: // HUD Mode
			{
				// Flips the stored string. "ENABLED" becomes "DISABLED", and anything else,
				// including an unset key read as "DISABLED", becomes "ENABLED".
				if(mSQZConfig.getOption("KEY_OPTION_HUD_MODE", "DISABLED").equals("ENABLED"))
				{
					// Disable
					mSQZConfig.setOption("KEY_OPTION_HUD_MODE", "DISABLED");
					
				}
				else
				{
					// Enable
					mSQZConfig.setOption("KEY_OPTION_HUD_MODE", "ENABLED");
				}
				
				// The same persist-then-refresh sequence as the dialog listeners, so the checkbox
				// row redraws with its new state.
				mSQZConfig.saveConfigData();
				mSQZAdapterOptions.notifyDataSetChanged();
				break;
			} // case 3: // HUD Mode
			case 4: // Full screen
			{
				// The default here must stay "ENABLED" to agree with onDrawListViewItem; otherwise
				// the first tap would set the same state the row already shows.
				if(mSQZConfig.getOption("KEY_OPTION_FULL_SCREEN", "ENABLED").equals("ENABLED"))
				{
					// Disable
					mSQZConfig.setOption("KEY_OPTION_FULL_SCREEN", "DISABLED");
					
				}
				else
				{
					// Enable
					mSQZConfig.setOption("KEY_OPTION_FULL_SCREEN", "ENABLED");
				}
				
				mSQZConfig.saveConfigData();
				mSQZAdapterOptions.notifyDataSetChanged();
				break;
			} // case 4: // Full screen
			case 5: // Auto start service when charging connected
			{
				// The choices are Enabled, Disabled and How to use, in that order. The
				// preselection picks 0 or 1 only, so the help entry is never preselected.
				if(mSQZConfig.getOption("KEY_OPTION_AUTO_START_WHEN_POWER_CONNECTED", "DISABLED").equals("ENABLED"))
				{
					iSelectIndex = 0;
				}
				else
				{
					iSelectIndex = 1;
				}				
				new AlertDialog.Builder(this)
				.setTitle(strArrayTitles[iIndex])
				.setIcon(android.R.drawable.ic_dialog_info)
				.setSingleChoiceItems(new String[]{this.getString(R.string.common_enabled), this.getString(R.string.common_disabled), this.getString(R.string.common_how_to_use)}, iSelectIndex, 
				new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int whichButton) 
					{
						// The choice dialog closes before the branch runs. Picking the help entry
						// opens a separate information dialog and leaves the option unchanged.
						dialog.dismiss();
						
						switch(whichButton)
						{
							case 0:
								mSQZConfig.setOption("KEY_OPTION_AUTO_START_WHEN_POWER_CONNECTED", "ENABLED");
								mSQZConfig.saveConfigData();
								mSQZAdapterOptions.notifyDataSetChanged();
								break;
								
							case 1:
								mSQZConfig.setOption("KEY_OPTION_AUTO_START_WHEN_POWER_CONNECTED", "DISABLED");
								mSQZConfig.saveConfigData();
								mSQZAdapterOptions.notifyDataSetChanged();
								break;
								
							case 2: // Show Help Information
								// Inside the anonymous listener, "this" refers to the listener, so
								// the activity must be named explicitly to serve as the dialog's
								// context and string source.
								new AlertDialog.Builder(ActivityOptionsGeneral.this)
								.setTitle(ActivityOptionsGeneral.this.getString(R.string.common_information))
								.setMessage(R.string.activity_options_general_auto_start_app_when_power_connected_help)
								.setPositiveButton(ActivityOptionsGeneral.this.getString(R.string.common_ok), null).show();
								break;						
						} // switch(whichButton)
					} // public void onClick(DialogInterface dialog, int whichButton)
				} // OnClickListener()
				).setNegativeButton(getString(R.string.common_cancel), null).show();
				break;
			} // case 5: // Auto start when power connected
			case 6: // Auto exit service when power disconnected
			{
				// A plain toggle like rows 3 and 4. Anything other than "ENABLED" is treated as
				// off, so the first tap on a fresh config writes "ENABLED".
				if(mSQZConfig.getOption("KEY_OPTION_AUTO_EXIT_WHEN_POWER_DISCONNECTED", "DISABLED").equals("ENABLED"))
				{
					// Disable
					mSQZConfig.setOption("KEY_OPTION_AUTO_EXIT_WHEN_POWER_DISCONNECTED", "DISABLED");
					
				}
				else
				{
					// Enable
					mSQZConfig.setOption("KEY_OPTION_AUTO_EXIT_WHEN_POWER_DISCONNECTED", "ENABLED");
				}
				
				mSQZConfig.saveConfigData();
				mSQZAdapterOptions.notifyDataSetChanged();
				break;
			} // case 6: // Auto exit service when power disconnected
			case 7: // Auto launch service when boot
			{
				// Same toggle rule as the other switch rows. The key defaults to "DISABLED" in
				// both methods, so display and toggle agree.
				if(mSQZConfig.getOption("KEY_OPTION_AUTO_START_WHEN_BOOT", "DISABLED").equals("ENABLED"))
				{
					// Disable
					mSQZConfig.setOption("KEY_OPTION_AUTO_START_WHEN_BOOT", "DISABLED");					
				}
				else
				{
					// Enable
					mSQZConfig.setOption("KEY_OPTION_AUTO_START_WHEN_BOOT", "ENABLED");
				}
				
				mSQZConfig.saveConfigData();
				mSQZAdapterOptions.notifyDataSetChanged();
				
				break;
			}
			case 8: // Auto launch service after launch
			{
				// Same toggle rule; the row's checkbox is redrawn from this key by
				// onDrawListViewItem after the refresh below.
				if(mSQZConfig.getOption("KEY_OPTION_AUTO_START_WHEN_LAUNCHED", "DISABLED").equals("ENABLED"))
				{
					// Disable
					mSQZConfig.setOption("KEY_OPTION_AUTO_START_WHEN_LAUNCHED", "DISABLED");					
				}
				else
				{
					// Enable
					mSQZConfig.setOption("KEY_OPTION_AUTO_START_WHEN_LAUNCHED", "ENABLED");
				}
				
				mSQZConfig.saveConfigData();
				mSQZAdapterOptions.notifyDataSetChanged();
				
				break;
			}
			case 9: // Minimize app after service started
			{
				// Same toggle rule as the other switch rows, with "DISABLED" as the shared
				// default.
				if(mSQZConfig.getOption("KEY_OPTION_AUTO_MINIMIZE_WHEN_SERVICE_STARTED", "DISABLED").equals("ENABLED"))
				{
					// Disable
					mSQZConfig.setOption("KEY_OPTION_AUTO_MINIMIZE_WHEN_SERVICE_STARTED", "DISABLED");					
				}
				else
				{
					// Enable
					mSQZConfig.setOption("KEY_OPTION_AUTO_MINIMIZE_WHEN_SERVICE_STARTED", "ENABLED");
				}
				
				mSQZConfig.saveConfigData();
				mSQZAdapterOptions.notifyDataSetChanged();
				
				break;
			}
			case 10: // Unit
			{				
				// The preselection matches the display: exact "KPH", or unset, selects 0, and
				// anything else selects 1.
				if(mSQZConfig.getOption("KEY_OPTION_UNIT", "KPH").equals("KPH"))
				{
					iSelectIndex = 0;
				}
				else
				{
					iSelectIndex = 1;
				}
				new AlertDialog.Builder(this)
				.setTitle(strArrayTitles[iIndex])
				.setIcon(android.R.drawable.ic_dialog_info)
				.setSingleChoiceItems(new String[]{getString(R.string.activity_options_general_unit_kph_meter), getString(R.string.activity_options_general_unit_mph_feet)},
						iSelectIndex, 
						new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int whichButton) 
					{
						dialog.dismiss();
								
						if(whichButton == 0)
						{
							// Only "KPH" and "MPH" are ever written for this key;
							// onDrawListViewItem treats everything except "KPH" as the mph
							// setting.
							mSQZConfig.setOption("KEY_OPTION_UNIT", "KPH");
						}
						else
						{
							mSQZConfig.setOption("KEY_OPTION_UNIT", "MPH");
						}
								
						mSQZConfig.saveConfigData();
						mSQZAdapterOptions.notifyDataSetChanged();
					} // onClick(DialogInterface dialog, int whichButton) 
				} // DialogInterface.OnClickListener() 
				).setNegativeButton(this.getString(R.string.common_cancel), null).show();
				break;
			}
			case 11: // Temperature unit
			{				
				// "0" or unset preselects the first temperature symbol, and any other stored value
				// preselects the second.
				if(mSQZConfig.getOption("KEY_OPTION_UNIT_TEMPERATURE", "0").equals("0"))
				{
					iSelectIndex = 0;
				}
				else
				{
					iSelectIndex = 1;
				}
				new AlertDialog.Builder(this)
				.setTitle(strArrayTitles[iIndex])
				.setIcon(android.R.drawable.ic_dialog_info)
				.setSingleChoiceItems(new String[]{"\u2103", "\u2109"}, // Temperature unit: Centigrade or Fahrenheit
						iSelectIndex, 
						new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int whichButton) 
					{
						dialog.dismiss();
								
						if(whichButton == 0)
						{
							// The stored values are "0" and "1", which onDrawListViewItem maps
							// back to the two symbols in the same order.
							mSQZConfig.setOption("KEY_OPTION_UNIT_TEMPERATURE", "0");
						}
						else
						{
							mSQZConfig.setOption("KEY_OPTION_UNIT_TEMPERATURE", "1");
						}
								
						mSQZConfig.saveConfigData();
						mSQZAdapterOptions.notifyDataSetChanged();
					} // onClick(DialogInterface dialog, int whichButton) 
				} // DialogInterface.OnClickListener() 
				).setNegativeButton(this.getString(R.string.common_cancel), null).show();
				break;
			}
			case 12: // DateTime Format
			{
				// The stored index is parsed and used directly as the preselected position. For
				// example, "3" preselects "MM/DD/YYYY hh:mm", the fourth entry, which is also the
				// text onDrawListViewItem shows for "3".
				iSelectIndex = Integer.valueOf(mSQZConfig.getOption("KEY_OPTION_DATE_TIME_FORMAT", "0")); 			
				new AlertDialog.Builder(this)
				.setTitle(strArrayTitles[iIndex])
				.setIcon(android.R.drawable.ic_dialog_info)
				.setSingleChoiceItems(new String[]{"MM/DD/YYYY hh:mm:ss",
						                           "DD/MM/YYYY hh:mm:ss", 
						                           "YYYY/MM/DD hh:mm:ss", 
						                           "MM/DD/YYYY hh:mm",
						                           "DD/MM/YYYY hh:mm", 
						                           "YYYY/MM/DD hh:mm",
						                           "hh:mm",
						                           }, iSelectIndex, 
				new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int whichButton) 
					{
						dialog.dismiss();
						// Stores the picked position as text. For example, picking the last entry
						// stores "6", which onDrawListViewItem turns back into "hh:mm".
						mSQZConfig.setOption("KEY_OPTION_DATE_TIME_FORMAT", String.valueOf(whichButton));
						mSQZConfig.saveConfigData();
						mSQZAdapterOptions.notifyDataSetChanged();
					} // onClick(DialogInterface dialog, int whichButton)
				} 
				).setNegativeButton(this.getString(R.string.common_cancel), null).show();
				break;
			} // case 12: // DateTime Format
			case 13: // Landscape layout
			{
				// As with the date format, the stored index is used directly as the preselected
				// position: 0 is right and 1 is left.
				iSelectIndex = Integer.valueOf(mSQZConfig.getOption("KEY_OPTION_LANDSCAPE_LAYOUT", "0"));				
				new AlertDialog.Builder(this)
				.setTitle(strArrayTitles[iIndex])
				.setIcon(android.R.drawable.ic_dialog_info)
				.setSingleChoiceItems(new String[]{getString(R.string.activity_options_general_landscape_right), getString(R.string.activity_options_general_landscape_left)},
						iSelectIndex, 
						new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int whichButton) 
					{
						dialog.dismiss();
								
						// Writes "0" or "1" straight from the picked position, the two values
						// onDrawListViewItem tells apart for this row.
						mSQZConfig.setOption("KEY_OPTION_LANDSCAPE_LAYOUT", String.valueOf(whichButton));
						mSQZConfig.saveConfigData();
						mSQZAdapterOptions.notifyDataSetChanged();
					} // onClick(DialogInterface dialog, int whichButton) 
				} // DialogInterface.OnClickListener() 
				).setNegativeButton(this.getString(R.string.common_cancel), null).show();
				break;
			}
		} // switch(iIndex)
	}
}
