/*
 * Drives the file browser the way the option screens use it, then checks what each caller does
 * with the browser's result. setUp places a "sounds" folder holding an "old" subfolder and a
 * "beep.wav" file under external storage, and every test browses that tree. The static helpers are
 * shared with OptionsScreensTest: clickRow and rowDetails work on any screen built around
 * listViewMain. browse opens the browser from the caller's pending request, and returnResult hands
 * the browser's outcome back to that caller. A test therefore always clicks a caller row first,
 * then browses, then returns the result.
 */
package com.torratec.speedalarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.torratec.sqzshared.SQZDisplayItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ActivityFileBrowserTest {
	/**
	 * Root of the test tree, the emulated external storage directory; the expected absolute paths
	 * are built from it.
	 */
	File mFileRoot;

	@Before
	public void setUp() throws Exception {
		// Gives every media data source a 1000 ms length with no preparation delay, so a picked
		// file can be previewed under Robolectric.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		mFileRoot = Environment.getExternalStorageDirectory();
		// mkdirs also creates "sounds", so the tree holds two folders and one file.
		new File(mFileRoot, "sounds/old").mkdirs();
		new File(mFileRoot, "sounds/beep.wav").createNewFile();
	}

	/** Clicks a row of an options screen or the browser. */
	static void clickRow(Activity activity, int iPosition) {
		ListView listView = (ListView)activity.findViewById(R.id.listViewMain);
		// A null view and id 0 are enough for the list's item click listener; iPosition indexes
		// the adapter's rows.
		listView.performItemClick(null, iPosition, 0);
	}

	static String rowDetails(Activity activity, int iPosition) {
		ListView listView = (ListView)activity.findViewById(R.id.listViewMain);
		// Passing null as the convertView builds a fresh row, so the text reflects the adapter's
		// current data and not a recycled view.
		return ((TextView)listView.getAdapter().getView(iPosition, null, listView).findViewById(R.id.textViewDetails)).getText().toString();
	}

	/** Opens the browser its caller asked for and clicks the rows whose titles are given. */
	static ActivityFileBrowser browse(Activity activityCaller, String... astrTitles) {
		// Takes the caller's last startActivityForResult intent, so the caller must have clicked
		// the row that opens the browser.
		Intent intent = shadowOf(activityCaller).getNextStartedActivityForResult().intent;
		ActivityFileBrowser activityFileBrowser = Robolectric.buildActivity(ActivityFileBrowser.class, intent).setup().get();
		for (String strTitle : astrTitles) {
			int iPosition = 0;
			// Searches the current list again for each title, because a folder click reloads
			// mArrayListItems; an absent title runs past the end and get throws
			// IndexOutOfBoundsException.
			while (!activityFileBrowser.mArrayListItems.get(iPosition).mstrTitle.equals(strTitle)) {
				iPosition++;
			}
			clickRow(activityFileBrowser, iPosition);
		}
		return activityFileBrowser;
	}

	static void returnResult(Activity activityCaller, ActivityFileBrowser activityFileBrowser) {
		// Passing the browser's own starting intent lets the shadow match it to the caller's
		// pending request and call its onActivityResult.
		shadowOf(activityCaller).receiveResult(activityFileBrowser.getIntent(),
				shadowOf(activityFileBrowser).getResultCode(), shadowOf(activityFileBrowser).getResultIntent());
	}

	@Test
	public void aPickedSoundFileIsStoredShownAndPreviewed() {
		ActivityOptionsSoundAlarm activity = Robolectric.buildActivity(ActivityOptionsSoundAlarm.class).setup().get();
		clickRow(activity, 2);
		// Row 2 of the sound alarm screen opens the browser to pick a file.
		ActivityFileBrowser activityFileBrowser = browse(activity, "sounds/");
		for (SQZDisplayItem sqzDisplayItem : activityFileBrowser.mArrayListItems) {
			// Picking a file offers no row for choosing the current folder.
			assertFalse(sqzDisplayItem.mstrTitle.equals(activity.getString(R.string.activity_file_browser_select_folder)));
		}
		// Scrolling hands each row's view on to the next, so the file row reuses a folder row's view.
		ListView listView = (ListView)activityFileBrowser.findViewById(R.id.listViewMain);
		View view = null;
		for (int iIndex = 0; iIndex < activityFileBrowser.mArrayListItems.size(); iIndex++) {
			// Each call reuses the previous row's view, so the last row, the file, is drawn into a
			// view last used for a folder.
			view = listView.getAdapter().getView(iIndex, view, listView);
		}
		assertEquals(View.VISIBLE, view.findViewById(R.id.textViewDetails).getVisibility());
		// The last row is beep.wav, the only file in "sounds".
		clickRow(activityFileBrowser, activityFileBrowser.mArrayListItems.size() - 1);
		returnResult(activity, activityFileBrowser);

		String strPath = new File(mFileRoot, "sounds/beep.wav").getAbsolutePath();
		assertEquals(strPath, activity.mSQZConfig.getOption("KEY_OPTION_ALARM_SOUND_CUSTOMIZED_FILE", ""));
		assertEquals(strPath, rowDetails(activity, 2));
		// Besides storing and showing the path, the caller starts a preview of the picked file.
		assertEquals(true, activity.mMediaPlayer.isPlaying());
	}

	/** A device whose second storage volume is listed but unavailable now. */
	public static class ActivityOptionsDashcamGeneralCardGone extends ActivityOptionsDashcamGeneral {
		@Override
		public File[] getExternalFilesDirs(String strType) {
			// A null entry makes the second volume count as absent.
			return new File[] {getExternalFilesDir(strType), null};
		}
	}

	@Test
	public void aPickedFolderBecomesTheVideoSavePath() {
		// With the card gone, the save path row offers no card and goes straight to the browser.
		ActivityOptionsDashcamGeneral activity = Robolectric.buildActivity(ActivityOptionsDashcamGeneralCardGone.class).setup().get();
		clickRow(activity, 1);
		// Enters "sounds", then "old", goes back up with "..", and confirms with the select folder
		// row, so the chosen folder is "sounds".
		ActivityFileBrowser activityFileBrowser = browse(activity, "sounds/", "old/", "..",
				activity.getString(R.string.activity_file_browser_select_folder));
		returnResult(activity, activityFileBrowser);

		assertEquals(new File(mFileRoot, "sounds").getAbsolutePath(), activity.mSQZConfig.getOption("KEY_OPTION_VR_GENERAL_SAVE_PATH", ""));
	}

	@Test
	public void backChangesNothing() {
		ActivityOptionsSoundAlarm activity = Robolectric.buildActivity(ActivityOptionsSoundAlarm.class).setup().get();
		clickRow(activity, 2);
		ActivityFileBrowser activityFileBrowser = browse(activity, "sounds/");
		activityFileBrowser.findViewById(R.id.imageViewBack).performClick();
		// Back sets RESULT_CANCELED, which the caller treats as no change.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activityFileBrowser).getResultCode());
		returnResult(activity, activityFileBrowser);
		assertEquals("", activity.mSQZConfig.getOption("KEY_OPTION_ALARM_SOUND_CUSTOMIZED_FILE", ""));
	}
}
