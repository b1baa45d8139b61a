/*
 * Lets the user walk the folder tree from a start folder and return one chosen path to the caller.
 * onCreate reads the action and extras, then browseTo rebuilds the row list for a folder and hands
 * it to the adapter. onClickItem looks up the clicked row in that same list, so the list and the
 * adapter's items must always be replaced together. A folder row opens that folder. The "use this
 * folder" row or a file row ends the activity with RESULT_OK and the path in the matching extra.
 */
package com.torratec.speedalarm;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.torratec.sqzshared.SQZActivity;
import com.torratec.sqzshared.SQZAdapterSelectable;
import com.torratec.sqzshared.SQZDisplayItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Picks a file (SELECT_FILE_ACTION) or a folder (SELECT_DIRECTORY_ACTION) and returns its
 * absolute path. Each row's mObjectTag holds its File. Back returns RESULT_CANCELED.
 */
public class ActivityFileBrowser extends SQZActivity
{
	public static final String SELECT_DIRECTORY_ACTION = "com.torratec.serverstatusmonitorfree.SELECT_DIRECTORY_ACTION";
	public static final String EXTRA_DIRECTORY_PATH = "com.torratec.serverstatusmonitorfree.directoryPath";
	public static final String EXTRA_SHOW_CANNOT_READ = "com.torratec.serverstatusmonitorfree.showCannotRead";
	public static final String EXTRA_FILE_PATH_RET = "com.torratec.serverstatusmonitorfree.filePathRet";
	public static final String EXTRA_DIRECTORY_PATH_RET = "com.torratec.serverstatusmonitorfree.directoryPathRet";
	
	TextView				mTextViewTitle;
	ListView				mListView;
	SQZAdapterSelectable	mSQZAdapterSelectable;
	ArrayList<SQZDisplayItem>	mArrayListItems;
	File					mFileCurrentDirectory;
	/**
	 * Set once in onCreate from the intent's action; any other action, or none, means picking
	 * files.
	 */
	boolean					mbFlagSelectDirectory;
	/**
	 * When false, entries the app cannot read are left out of the list; the intent extra defaults
	 * to true, which shows everything.
	 */
	boolean					mbFlagShowCannotRead;
	// Position of the "use this folder" row, or -1 when picking files.
	int						miSelectFolderPosition;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.layout_sqz_activity_options);
		
		Intent intent = getIntent();
		mbFlagSelectDirectory = SELECT_DIRECTORY_ACTION.equals(intent.getAction());
		mbFlagShowCannotRead = intent.getBooleanExtra(EXTRA_SHOW_CANNOT_READ, true);
		
		((ImageView)findViewById(R.id.imageViewLogo)).setBackgroundResource(R.drawable.logo_small);
		mTextViewTitle = (TextView)findViewById(R.id.textViewTitle);
		mListView = (ListView)findViewById(R.id.listViewMain);
		mSQZAdapterSelectable = new SQZAdapterSelectable(this);
		mListView.setAdapter(mSQZAdapterSelectable);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				onClickItem(position);
			}
		});
		
		// Opens at the given folder when it exists, else at the external storage root.
		File fileStart = null;
		String strStartPath = intent.getStringExtra(EXTRA_DIRECTORY_PATH);
		if (strStartPath != null)
		{
			fileStart = new File(strStartPath);
		}
		// A missing extra and a path that is not an existing folder, such as a file or a deleted
		// folder, both fall back here.
		if (fileStart == null || !fileStart.isDirectory())
		{
			fileStart = Environment.getExternalStorageDirectory();
		}
		browseTo(fileStart);
	}
	
	/**
	 * Appends to the list that browseTo is building and returns the row, so a caller can still
	 * adjust it.
	 */
	SQZDisplayItem addItem(String strTitle, String strDetails, File file)
	{
		SQZDisplayItem sqzDisplayItem = new SQZDisplayItem();
		sqzDisplayItem.mstrTitle = strTitle;
		sqzDisplayItem.mstrDetails = strDetails;
		sqzDisplayItem.mObjectTag = file;
		mArrayListItems.add(sqzDisplayItem);
		return sqzDisplayItem;
	}
	
	/**
	 * Lists the parent, the "use this folder" row when picking folders, then the folders and,
	 * when picking files, the files, each sorted by name.
	 */
	void browseTo(File fileDirectory)
	{
		mFileCurrentDirectory = fileDirectory;
		mTextViewTitle.setText(fileDirectory.getAbsolutePath());
		mArrayListItems = new ArrayList<SQZDisplayItem>();
		// Reset before any rows are added, so a file-picking list never keeps the folder row's
		// position from an earlier folder.
		miSelectFolderPosition = -1;
		
		// The filesystem root has no parent, so it gets no ".." row, and the folder row then sits
		// at position 0 instead of 1.
		if (fileDirectory.getParentFile() != null)
		{
			addItem("..", getString(R.string.activity_file_browser_up), fileDirectory.getParentFile());
		}
		if (mbFlagSelectDirectory)
		{
			miSelectFolderPosition = mArrayListItems.size();
			addItem(getString(R.string.activity_file_browser_select_folder), fileDirectory.getAbsolutePath(), fileDirectory);
		}
		
		// listFiles returns null when the folder cannot be listed; the list then holds only the
		// rows added above.
		File[] files = fileDirectory.listFiles();
		if (files != null)
		{
			// Files compare by their path, and every entry here shares the same parent, so this
			// orders them by name.
			Arrays.sort(files);
			for (File file : files)
			{
				// Two passes over the same sorted array put every folder ahead of every file.
				if (file.isDirectory() && (mbFlagShowCannotRead || file.canRead()))
				{
					addItem(file.getName() + "/", null, file);
				}
			}
			if (!mbFlagSelectDirectory)
			{
				for (File file : files)
				{
					if (file.isFile() && (mbFlagShowCannotRead || file.canRead()))
					{
						// Details show the raw size in bytes, for example "2048 B".
						addItem(file.getName(), file.length() + " B", file);
					}
				}
			}
		}
		
		mSQZAdapterSelectable.setDisplayItems(mArrayListItems);
		mSQZAdapterSelectable.notifyDataSetChanged();
	}
	
	void onClickItem(int iPosition)
	{
		// Every row, including ".." and the folder row, carries a File, so the cast holds at any
		// position.
		File file = (File)mArrayListItems.get(iPosition).mObjectTag;
		Intent intent = new Intent();
		
		// This is checked first because the folder row's File is a directory too, and would
		// otherwise just reopen the same folder; in file mode the position is -1 and never
		// matches.
		if (iPosition == miSelectFolderPosition)
		{
			intent.putExtra(EXTRA_DIRECTORY_PATH_RET, file.getAbsolutePath());
			setResult(RESULT_OK, intent);
			finish();
		}
		else if (file.isDirectory())
		{
			browseTo(file);
		}
		else
		{
			intent.putExtra(EXTRA_FILE_PATH_RET, file.getAbsolutePath());
			setResult(RESULT_OK, intent);
			finish();
		}
	}
	
	@Override
	public boolean onClickBack(View v)
	{
		// Back returns no extras, so callers must check the result code before reading a path.
		setResult(RESULT_CANCELED);
		finish();
		return true;
	}
}
