/*
 * Adapter that draws rows from a list of SQZDisplayItem objects and, in multi-select mode, lets
 * the user tick rows. Ticked positions are kept in mHashMapSelected, where the presence of a key
 * means the row is selected. Each tick or untick is reported to an optional
 * SQZOnItemSelectedListener. Callers set the item list and the display type, and switching the
 * type drops all selections.
 */
package com.torratec.sqzshared;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.torratec.speedalarm.R;
import com.torratec.speedalarm.ViewItemOptions;

import java.util.ArrayList;
import java.util.HashMap;

public class SQZAdapterSelectable extends BaseAdapter
{
	public final static int SQZADAPTER_TYPE_NORMAL=0;
	public final static int SQZADAPTER_TYPE_MULTI_SELECT=1;
	
	int miAdapterType;
    LayoutInflater mInflater;
    SQZActivity mParent;
    /**
     * Keyed by row position, not by item, and setDisplayItems does not clear it, so ticks stay on
     * the same positions when a different list is set.
     */
    public HashMap<Integer, Boolean> mHashMapSelected;
    private ArrayList<SQZDisplayItem> mArrayListItems;
    private SQZOnItemSelectedListener mSQZOnItemSelectedListener;
    
	public SQZAdapterSelectable(SQZActivity parent)
	{
		mParent = parent;
		mInflater = LayoutInflater.from(mParent);
		miAdapterType = SQZADAPTER_TYPE_NORMAL;
		mHashMapSelected=new HashMap<Integer, Boolean>();
		mArrayListItems=new ArrayList<SQZDisplayItem>();
	}
	
	public void setOnItemSelectedListener(SQZOnItemSelectedListener sqzOnItemSelectedListener)
	{
		mSQZOnItemSelectedListener=sqzOnItemSelectedListener;
	}
	
	public void setDisplayItems(ArrayList<SQZDisplayItem> arrayListItems)
	{
		// Keeps a reference to the caller's list rather than a copy.
		mArrayListItems=arrayListItems;
	}
	
	public void setDisplayType(int iType)
	{
		mHashMapSelected.clear();
		
		miAdapterType = iType;
	}
	
	@Override
	public int getCount()
	{
		// A null list counts as empty, giving zero rows.
		return (mArrayListItems==null ? 0 : mArrayListItems.size());
	}
	
	@Override
	public Object getItem(int arg0)
	{
		return null;
	}
	
	@Override
	public long getItemId(int arg0)
	{
		return 0;
	}
	
	@Override
	public View getView(int iPosition, View convertView, ViewGroup parent)
	{
		ViewItemOptions item;
		
		if (null==convertView)
		{
			convertView = mInflater.inflate(R.layout.layout_list_view_general, null);
			
			item = new ViewItemOptions();
			item.mImageViewLogo = (ImageView)convertView.findViewById(R.id.imageViewLogo);
			item.mTextViewTitle = (TextView)convertView.findViewById(R.id.textViewTitle);
			item.mTextViewDetails = (TextView)convertView.findViewById(R.id.textViewDetails);

			item.mImageViewMore = (ImageView)convertView.findViewById(R.id.imageViewMore);
			item.mCheckBox = (CheckBox)convertView.findViewById(R.id.checkBox);
			
			convertView.setTag(item);
		}
		else
		{
			item = (ViewItemOptions)convertView.getTag();
		}
		
		//recycled views must carry the position they currently show
		item.mCheckBox.setTag(iPosition);
		
		this.displayItem(item, iPosition);
		
		return convertView;
	}
	
	public void displayItem(ViewItemOptions viewItemOptions, int iPosition)
	{
		SQZDisplayItem sqzDisplayItem;
		
		// Reached only for positions below getCount, so a null list never gets here.
		sqzDisplayItem = mArrayListItems.get(iPosition);
		
		//if has no assigned logo, show the default one
		if (0!=sqzDisplayItem.miLogoResourceId)
		{
			viewItemOptions.mImageViewLogo.setBackgroundResource(sqzDisplayItem.miLogoResourceId);
		}
		else
		{
			viewItemOptions.mImageViewLogo.setBackgroundResource(R.drawable.logo_small);
		}
		
		// A null title or details string hides that text view, so a row may show only one line of
		// text.
		if (null!=sqzDisplayItem.mstrTitle)
		{
			viewItemOptions.mTextViewTitle.setText(sqzDisplayItem.mstrTitle);
			viewItemOptions.mTextViewTitle.setVisibility(View.VISIBLE);
		}
		else
		{
			viewItemOptions.mTextViewTitle.setVisibility(View.GONE);
		}
		
		if (null!=sqzDisplayItem.mstrDetails)
		{
			viewItemOptions.mTextViewDetails.setText(sqzDisplayItem.mstrDetails);
			viewItemOptions.mTextViewDetails.setVisibility(View.VISIBLE);
		}
		else
		{
			viewItemOptions.mTextViewDetails.setVisibility(View.GONE);
		}
		
		switch (miAdapterType)
		{
			case SQZADAPTER_TYPE_NORMAL:
				viewItemOptions.mCheckBox.setVisibility(View.GONE);
				break;
				
			case SQZADAPTER_TYPE_MULTI_SELECT:
				// setChecked does not fire the click listener, so restoring the state here never
				// calls the selection callbacks.
				if (mHashMapSelected.containsKey(iPosition))
				{
					viewItemOptions.mCheckBox.setChecked(true);
				}
				else
				{
					viewItemOptions.mCheckBox.setChecked(false);
				}
				viewItemOptions.mCheckBox.setVisibility(View.VISIBLE);
				
				// A new listener replaces the old one each time the row is bound. It runs after
				// the checkbox has toggled, so isChecked gives the new state.
				viewItemOptions.mCheckBox.setOnClickListener(new View.OnClickListener()
				{
					
					@Override
					public void onClick(View v)
					{
						CheckBox checkBox;
						int iPosition;
						
						checkBox = (CheckBox)v;
						iPosition = (Integer)checkBox.getTag();
						
						if (checkBox.isChecked())
						{
							mHashMapSelected.put(iPosition, true);
							
							if (null!=mSQZOnItemSelectedListener)
							{
								mSQZOnItemSelectedListener.onItemSelected(iPosition);
							}
						}
						else
						{
							// Unticking removes the key instead of storing false, which keeps
							// containsKey equivalent to selected.
							if (mHashMapSelected.containsKey(iPosition))
							{
								mHashMapSelected.remove(iPosition);
							}
							
							if (null!=mSQZOnItemSelectedListener)
							{
								mSQZOnItemSelectedListener.onItemDeselected(iPosition);
							}
						}
					}
				});
				
				break;
		}
		
	}
	
}
