/*
 * A Robolectric test that stores one location in SQZDatabaseLocations and reads it back by its
 * group number, checking that another group stays empty and that the stored fields come back
 * unchanged.
 */
package com.torratec.speedalarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torratec.sqzshared.SQZLocationRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class SQZDatabaseLocationsTest {
	@Test
	public void aLocationIsStoredAndReadBackByItsGroup() {
		// An empty string is passed as the second constructor argument, and openDatabase must
		// succeed before any call that follows.
		SQZDatabaseLocations sqzDatabaseLocations = new SQZDatabaseLocations(RuntimeEnvironment.getApplication(), "");
		assertTrue(sqzDatabaseLocations.openDatabase());
		// Stored in group 2; the readback shows that 48.1, the fourth argument, comes back as the
		// latitude.
		assertTrue(sqzDatabaseLocations.addLocation(2, 11.5, 48.1, 90, "Home"));
		ArrayList<SQZLocationRecord> arrayListLocations = sqzDatabaseLocations.getLocations(2, false);
		assertEquals(1, arrayListLocations.size());
		assertEquals(48.1, arrayListLocations.get(0).mdLatitude, 0.001);
		assertEquals("Home", arrayListLocations.get(0).mstrMemo);
		// Group 1 must count zero, because records are kept apart by group.
		assertEquals(0, sqzDatabaseLocations.getLocationsCount(1));
		sqzDatabaseLocations.closeDatabase();
	}
}
