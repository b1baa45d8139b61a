/*
 * Checks that the options list has ten rows and that its last row, index 9, is titled "About".
 */
package com.torratec.speedalarm;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActivityOptionsTest {
	@Test
	public void listsTenRows() {
		ActivityOptions activity = Robolectric.buildActivity(ActivityOptions.class).setup().get();
		ListView listView = (ListView)activity.findViewById(R.id.listViewMain);
		assertEquals(10, listView.getAdapter().getCount());
		android.view.View row = listView.getAdapter().getView(9, null, listView);
		assertEquals("About", ((TextView)row.findViewById(R.id.textViewTitle)).getText().toString());
	}
}
