/*
 * Holds constants shared across the app's screens.
 */
package com.torratec.speedalarm;

public class SQZCommon {
	// Test devices that ActivityDashcam.requestAds adds to each ad request.
	public static final String[] GOOGLE_AD_TEST_DEVICE_IDS = {};
}
