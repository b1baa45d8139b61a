/*
 * Robolectric tests showing that SQZConfig persists options between instances: an option saved by
 * one config is loaded by a new one, and initConfigData replaces saved values with defaults.
 */
package com.torratec.sqzshared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SQZConfigTest {
	@Test
	public void anOptionSavedByOneConfigIsReadByANewOne() {
		SQZConfig sqzConfig = new SQZConfig(RuntimeEnvironment.getApplication());
		// Nothing has been saved yet, so loading fails and getOption returns the given default.
		assertFalse(sqzConfig.loadConfigData());
		assertEquals("KPH", sqzConfig.getOption("KEY_OPTION_UNIT", "KPH"));
		sqzConfig.setOption("KEY_OPTION_UNIT", "MPH");
		assertTrue(sqzConfig.saveConfigData());

		SQZConfig sqzConfigNew = new SQZConfig(RuntimeEnvironment.getApplication());
		assertTrue(sqzConfigNew.loadConfigData());
		assertEquals("MPH", sqzConfigNew.getOption("KEY_OPTION_UNIT", "KPH"));
	}

	@Test
	public void initWritesTheDefaultsAndCountsAsSaved() {
		SQZConfig sqzConfig = new SQZConfig(RuntimeEnvironment.getApplication());
		sqzConfig.setOption("KEY_OPTION_UNIT", "MPH");
		sqzConfig.saveConfigData();
		// After init, a new config still loads successfully, but no longer sees the saved MPH.
		assertTrue(sqzConfig.initConfigData());

		SQZConfig sqzConfigNew = new SQZConfig(RuntimeEnvironment.getApplication());
		assertTrue(sqzConfigNew.loadConfigData());
		assertEquals("KPH", sqzConfigNew.getOption("KEY_OPTION_UNIT", "KPH"));
	}
}
