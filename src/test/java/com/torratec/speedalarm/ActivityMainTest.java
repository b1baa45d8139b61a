/*
 * Starts the main screen under Robolectric and checks how it connects stored options, the speed
 * limit buttons and the alarm switches to the shared application state and the alarm service.
 * saveOptions stores options before an activity is built, so they act as the saved state the
 * screen reads at start. Other tests click controls and read the effect from SQZAppGlobalVars,
 * from the shadow's queue of started and stopped services and activities, or from the
 * configuration. Results from the options screen are fed back through receiveResult to show how
 * the screen redraws or ends.
 */
package com.torratec.speedalarm;

import static com.torratec.speedalarm.OptionsScreensTest.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.torratec.sqzshared.SQZAppGlobalVars;
import com.torratec.sqzshared.SQZConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ActivityMainTest {
	/**
	 * Values come in key, value pairs; loading first keeps what is already stored, and an odd
	 * count throws ArrayIndexOutOfBoundsException on the missing value.
	 */
	static void saveOptions(String... astrKeyValues) {
		SQZConfig sqzConfig = new SQZConfig(RuntimeEnvironment.getApplication());
		sqzConfig.loadConfigData();
		for (int iIndex = 0; iIndex < astrKeyValues.length; iIndex += 2) {
			sqzConfig.setOption(astrKeyValues[iIndex], astrKeyValues[iIndex + 1]);
		}
		sqzConfig.saveConfigData();
	}

	@Test
	public void aLimitButtonSetsTheServiceLimitAndIsSaved() {
		ActivityMain activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
		TextView textViewSpeed2 = (TextView)activity.findViewById(R.id.textViewSpeed2);
		// Button 8 shows the limit label instead of a number.
		assertEquals(activity.getString(R.string.common_limit), ((TextView)activity.findViewById(R.id.textViewSpeed8)).getText().toString());
		assertTrue(activity.findViewById(R.id.textViewSpeed1).isSelected());

		textViewSpeed2.performClick();
		// Button 2 carries a 60 limit, and clicking it writes that straight into the application
		// state the service reads.
		assertEquals(60, ((SQZAppGlobalVars)activity.getApplication()).miGPSCurrentSpeedLimit);
		assertTrue(textViewSpeed2.isSelected());
		assertFalse(activity.findViewById(R.id.textViewSpeed1).isSelected());
		// A fresh configuration loaded from storage proves the button choice was saved and does
		// not live only in memory.
		assertEquals("2", new SQZConfig(activity) {{ loadConfigData(); }}.getOption("KEY_OPTION_LAST_SELECTED_BUTTON", ""));
	}

	@Test
	public void savedSwitchesAndLimitReachTheServiceAtStart() {
		// Voice is left unset, so it must come up disabled, while saved button 5 selects the 100
		// limit.
		saveOptions("KEY_OPTION_ALARM_SOUND", "ENABLED", "KEY_OPTION_ALARM_LIGHT", "ENABLED", "KEY_OPTION_LAST_SELECTED_BUTTON", "5");
		ActivityMain activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
		SQZAppGlobalVars sqzAppGlobalVars = (SQZAppGlobalVars)activity.getApplication();
		assertTrue(sqzAppGlobalVars.mbSound && sqzAppGlobalVars.mbLight && !sqzAppGlobalVars.mbVoice);
		assertEquals(100, sqzAppGlobalVars.miGPSCurrentSpeedLimit);
		assertTrue(activity.findViewById(R.id.textViewSound).isSelected());

		activity.findViewById(R.id.textViewSound).performClick();
		assertFalse(sqzAppGlobalVars.mbSound);
		assertEquals("DISABLED", activity.mSQZConfig.getOption("KEY_OPTION_ALARM_SOUND", ""));
	}

	@Test
	public void dashcamLaunchModeOpensTheDashcamUnlessItSentUsBack() {
		// Mode "1" makes the main screen hand over to the dashcam at start and finish itself.
		saveOptions("KEY_OPTION_CURRENT_MODE", "1");
		Activity activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
		assertEquals(ActivityDashcam.class.getName(), nextStarted());
		assertTrue(activity.isFinishing());

		// The stored mode is still "1" here; only this extra keeps the main screen open.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityMain.class).putExtra("KEY_UI_DO_NOT_START_DASHCAM", true);
		activity = Robolectric.buildActivity(ActivityMain.class, intent).setup().get();
		assertFalse(activity.isFinishing());
	}

	@Test
	public void autoStartStartsTheServiceAndTheStartControlStopsIt() {
		saveOptions("KEY_OPTION_AUTO_START_WHEN_LAUNCHED", "ENABLED");
		ActivityMain activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
		assertEquals("com.torratec.SPEED_ALARM_SERVICE", shadowOf(activity).getNextStartedService().getAction());

		((SQZAppGlobalVars)activity.getApplication()).mbFlagRunning = true;
		activity.findViewById(R.id.textViewStart).performClick();
		assertEquals("com.torratec.SPEED_ALARM_SERVICE", shadowOf(activity).getNextStoppedService().getAction());
	}

	@Test
	public void optionsResultRedrawsOrEndsOnReset() {
		ActivityMain activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
		activity.findViewById(R.id.textViewOptions).performClick();
		Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(ActivityOptions.class.getName(), intent.getComponent().getClassName());

		// Changed in memory only, so the redraw must read the screen's own configuration.
		activity.mSQZConfig.setOption("KEY_OPTION_BUTTON1_SPEED_LIMIT", "55");
		// Even a cancelled options result redraws the speed buttons.
		shadowOf(activity).receiveResult(intent, Activity.RESULT_CANCELED, null);
		assertEquals("55", ((TextView)activity.findViewById(R.id.textViewSpeed1)).getText().toString());
		assertFalse(activity.isFinishing());

		activity.findViewById(R.id.textViewOptions).performClick();
		intent = shadowOf(activity).getNextStartedActivityForResult().intent;
		// Result code 21, the one the options reset returns, ends the main screen.
		shadowOf(activity).receiveResult(intent, 21, null);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void removeAdOpensAbout() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityMain.class).putExtra("KEY_UI_DO_REMOVE_AD", true);
		Robolectric.buildActivity(ActivityMain.class, intent).setup();
		assertEquals(ActivityAbout.class.getName(), nextStarted());
	}

	@Test
	public void thePanelRedrawsOnAfterAQuickStopAndStart() throws Exception {
		ActivityMain activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
		activity.mSQZSpeedPanel.doStopRefresh();
		activity.mSQZSpeedPanel.doStartRefresh();
		// Gives the panel's refresh time to act after the quick stop and start; the panel must
		// still count as running afterwards.
		Thread.sleep(1200);
		assertTrue(activity.mSQZSpeedPanel.mbFlagRunning);
		// Stops the refresh again so it does not keep running after the test.
		activity.mSQZSpeedPanel.doStopRefresh();
	}

	@Test
	public void dashcamControlOpensTheDashcam() {
		ActivityMain activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
		activity.findViewById(R.id.textViewDashcam).performClick();
		assertEquals(ActivityDashcam.class.getName(), nextStarted());
	}
}
