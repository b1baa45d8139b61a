/*
 * Adapter that builds option rows from resource arrays. A string array of titles sets the row
 * count, and parallel arrays give each row its details text and logo drawable. The owning
 * activity's per-position style table decides whether a row shows a checkbox or an arrow. The
 * filled row is then passed to the activity's onDrawListViewItem for final changes. Resource ids
 * are set through the setters after construction, and 0 means no array.
 */
package com.torratec.sqzshared;

import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.torratec.speedalarm.R;
import com.torratec.speedalarm.ViewItemOptions;

public class SQZAdapterOptions extends BaseAdapter
{
    SQZActivityOptions mParent;
    LayoutInflater mInflater;
    /**
     * Resource ids of the title string array, the details string array and the logo typed array.
     * All three are indexed by the same row position, so the details and logo arrays need at least
     * as many entries as the title array.
     */
    int miResourceIdTitle;
    int miResourceIdDetails;
    int miResourceIdLogo;
    
	public SQZAdapterOptions(SQZActivityOptions parent)
	{
		mParent=parent;
        mInflater=LayoutInflater.from(mParent);
        miResourceIdTitle=0;
        miResourceIdDetails=0;
        miResourceIdLogo=0;
	}
    
	public void setResourceIdTitle(int iResourceId)
	{
		miResourceIdTitle=iResourceId;
	}
	
	public void setResourceIdDetails(int iResourceId)
	{
		miResourceIdDetails=iResourceId;
	}
	
	public void setResourceIdLogo(int iResourceId)
	{
		miResourceIdLogo=iResourceId;
	}
	
    @Override
    public int getCount()
    {
    	   	
        int iCount=0;
        // With no title array the list has no rows; with a three-entry title array it has three.
        if (0!=miResourceIdTitle)
        {
        	String[] strArray=mParent.getResources().getStringArray(miResourceIdTitle);
        	iCount=strArray.length;
        }
        return iCount;
    }
    
    @Override
    public Object getItem(int iPosition)
    {
        return null;
    }
    
    @Override
    public long getItemId(int iPosition)
    {
        return 0;
    }
    
    @Override
    public View getView(int iPosition, View convertView, ViewGroup parent)
    {
        ViewItemOptions item;
        // A new row stores its child views in a ViewItemOptions tag, so recycled rows skip the
        // lookups.
        if (null==convertView)
        {
        	//no view to reuse, so inflate the standard one
            convertView = mInflater.inflate(R.layout.layout_list_view_general,null);
            
            item = new ViewItemOptions();
            item.mImageViewLogo = (ImageView) convertView.findViewById(R.id.imageViewLogo);
            item.mTextViewTitle = (TextView) convertView.findViewById(R.id.textViewTitle);
            item.mTextViewDetails=(TextView)convertView.findViewById(R.id.textViewDetails);
            
            item.mImageViewMore=(ImageView)convertView.findViewById(R.id.imageViewMore);
            item.mCheckBox=(CheckBox)convertView.findViewById(R.id.checkBox);
           
            convertView.setTag(item);
            
        }
        else
        {
            item = (ViewItemOptions) convertView.getTag();            
        }
        
        // Example: with default style NONE and position 2 mapped to CHECKBOX, row 2 shows the
        // checkbox and every other row shows neither accessory. Any unknown style value also hides
        // both.
        int iStyle;
        if (mParent.mHashMapItemStyles.containsKey(iPosition))
        {
        	iStyle=mParent.mHashMapItemStyles.get(iPosition);
        }
        else
        {
        	iStyle=mParent.miItemDefaultStyle;
        }
        if (iStyle==mParent.SQZ_ITEM_STYLE_NONE)
        {
            item.mCheckBox.setVisibility(View.GONE);
            item.mImageViewMore.setVisibility(View.GONE);
        }
        else if (iStyle==mParent.SQZ_ITEM_STYLE_CHECKBOX)
        {
            item.mCheckBox.setVisibility(View.VISIBLE);
            item.mImageViewMore.setVisibility(View.GONE);
        }
        else if (iStyle==mParent.SQZ_ITEM_STYLE_MORE)
        {
            item.mCheckBox.setVisibility(View.GONE);
            item.mImageViewMore.setVisibility(View.VISIBLE);
        }
        else
        {
            item.mCheckBox.setVisibility(View.GONE);
            item.mImageViewMore.setVisibility(View.GONE);        	
        }

        displayItem(item, iPosition);
        return convertView;
    }
    
    /**
     * Reloads the arrays from resources on every call. Each branch sets the title, the details and
     * the logo visibility, so a recycled row never keeps the previous row's text or logo.
     */
    public void displayItem(ViewItemOptions viewItemOptions, int position)
    {
    	String[] strArrayItemTitle;
    	String[] strArrayItemDetails;
    	TypedArray typedArray;
    	int iResId;
    	
    	if (0!=miResourceIdTitle)
    	{
	    	strArrayItemTitle=mParent.getResources().getStringArray(miResourceIdTitle);
	    	viewItemOptions.mTextViewTitle.setText(strArrayItemTitle[position]);
    	}
    	else
    	{
	    	viewItemOptions.mTextViewTitle.setText("");
    	}
    	
    	if (0!=miResourceIdDetails)
    	{
	    	strArrayItemDetails=mParent.getResources().getStringArray(miResourceIdDetails);
	    	viewItemOptions.mTextViewDetails.setText(strArrayItemDetails[position]);
    	}
    	else
    	{
	    	viewItemOptions.mTextViewDetails.setText("");
    	}
    	
    	if (0!=miResourceIdLogo)
    	{
    		typedArray=mParent.getResources().obtainTypedArray(miResourceIdLogo);
    		// A position with no resource in the logo array yields 0, which hides the logo for
    		// that row. The int is read before recycle releases the array.
    		iResId=typedArray.getResourceId(position, 0);
    		typedArray.recycle();
			if (iResId!=0)
			{
	    		viewItemOptions.mImageViewLogo.setBackgroundResource(iResId);
				viewItemOptions.mImageViewLogo.setVisibility(View.VISIBLE);
			}
			else
			{
				viewItemOptions.mImageViewLogo.setVisibility(View.GONE);
			}
    	}
    	else
    	{
    		viewItemOptions.mImageViewLogo.setVisibility(View.GONE);
    	}
    	
    	// Runs last, so changes the activity makes here override the values set above.
    	mParent.onDrawListViewItem(viewItemOptions, position);
    	
    }
}
