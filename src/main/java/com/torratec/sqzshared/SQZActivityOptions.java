/*
 * Base for screens that show a list of options. onCreate inflates a fixed layout and resets the
 * per-row style table to empty, with a default of no accessory. It then lets the subclass run
 * preCreate and builds the header and the list. The subclass supplies resource ids for the header
 * logo and title and for the row title, details and logo arrays; an id of 0 skips that element.
 * Rows are drawn by SQZAdapterOptions, which calls back onDrawListViewItem, and taps go to
 * onClickListViewItem.
 */
package com.torratec.sqzshared;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.torratec.speedalarm.R;
import com.torratec.speedalarm.ViewItemOptions;

import java.util.HashMap;

public abstract class SQZActivityOptions extends SQZActivity
{
	public static int SQZ_ITEM_STYLE_NONE=0;
	public static int SQZ_ITEM_STYLE_CHECKBOX=1;
	public static int SQZ_ITEM_STYLE_MORE=2;
	
	/**
	 * Style used for any row position with no entry in mHashMapItemStyles, whose keys are row
	 * positions and whose values are SQZ_ITEM_STYLE constants.
	 */
	protected int miItemDefaultStyle;
	protected HashMap<Integer, Integer> mHashMapItemStyles;
	
    public SQZAdapterOptions mSQZAdapterOptions;
    ListView mListView;
	TextView mTextViewTitle;
	ImageView mImageViewLogo;
    public int miResourceIdItemTitle;
    public int miResourceIdItemDetails; 
    public int miResourceIdItemLogo;

	/**
	 * Cleared at the end of initUI and set in onDestroy, so it is true once the screen is being
	 * torn down.
	 */
	public boolean mbFlagFinished;

	public abstract void onDrawListViewItem(ViewItemOptions view, int iPosition);
	public abstract void onClickListViewItem(int iPosition);    
	
	public abstract void preCreate();
	public abstract int getItemLogoResrouceId();
	public abstract int getItemTitleResrouceId();
	public abstract int getItemDetailsResourceId();
	public abstract int getLogoResourceId();
	public abstract int getTitleResourceId();

	//connect user interface components with variables
	public void initUI()
	{
    	int iResourceId;
    	
    	iResourceId=getLogoResourceId();
    	if (0!=iResourceId)
    	{
        	mImageViewLogo=(ImageView)findViewById(R.id.imageViewLogo);
        	mImageViewLogo.setBackgroundResource(iResourceId);
    	}
    	
    	iResourceId=getTitleResourceId();
    	if (0!=iResourceId)
    	{
        	mTextViewTitle=(TextView)findViewById(R.id.textViewTitle);
        	mTextViewTitle.setText(getString(iResourceId));
    	}
		
        // The item resource ids go to the adapter before it is attached to the list, because its
        // row count comes from the title array.
        mSQZAdapterOptions=new SQZAdapterOptions(this);
        
        miResourceIdItemLogo=getItemLogoResrouceId();
        if (0!=miResourceIdItemLogo)
        {
        	mSQZAdapterOptions.setResourceIdLogo(miResourceIdItemLogo);
        }
        miResourceIdItemTitle=getItemTitleResrouceId();
        if (0!=miResourceIdItemTitle)
        {
        	mSQZAdapterOptions.setResourceIdTitle(miResourceIdItemTitle);
        } 
        miResourceIdItemDetails=getItemDetailsResourceId();
        if (0!=miResourceIdItemDetails)
        {
        	mSQZAdapterOptions.setResourceIdDetails(miResourceIdItemDetails);
        }
		
		//init list view
		mListView = (ListView)findViewById(R.id.listViewMain);

		mListView.setAdapter(mSQZAdapterOptions);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id)
			{
				onClickListViewItem(position);
				
			}
			
		});

		mbFlagFinished=false;
		
	}

    @Override
	protected void onDestroy()
	{
    	mbFlagFinished=true;
		
		super.onDestroy();
	}

    @Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
        setContentView(R.layout.layout_sqz_activity_options);
		
        miItemDefaultStyle=SQZ_ITEM_STYLE_NONE;
        mHashMapItemStyles=new HashMap<Integer, Integer>();
        
        // Runs after the style table exists and before initUI, so a subclass can set row styles or
        // any state its resource getters depend on.
        preCreate();
        
        initUI();
	}
}
