/*
 * Robolectric tests that send system broadcasts to the application and check which activity, if
 * any, gets started, depending on options saved through SQZConfig. Each test sets and saves its
 * options first, then broadcasts, then idles the main looper so the receiver's work runs before
 * the assertions. Starting on power connection is delayed, so that test polls for the started
 * activity, and the third test checks that a disconnect during that delay cancels the start.
 */
package com.torratec.speedalarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.torratec.sqzshared.SQZConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SQZBroadcastReceiverTest {
	Application mApplication;
	SQZConfig mSQZConfig;

	@Before
	public void setUp() {
		mApplication = RuntimeEnvironment.getApplication();
		// Each test gets a fresh SQZConfig over the test application, and it saves the options it
		// sets before broadcasting.
		mSQZConfig = new SQZConfig(mApplication);
	}

	void broadcast(String strAction) {
		mApplication.sendBroadcast(new Intent(strAction));
		// sendBroadcast only queues delivery; idling the main looper runs the receiver and
		// anything it posted, so the checks that follow see its effects.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void bootStartsTheMainScreenWhenChosen() {
		// With the auto-start option never set, a boot broadcast must start nothing.
		broadcast(Intent.ACTION_BOOT_COMPLETED);
		assertNull(shadowOf(mApplication).getNextStartedActivity());

		mSQZConfig.setOption("KEY_OPTION_AUTO_START_WHEN_BOOT", "ENABLED");
		mSQZConfig.saveConfigData();
		broadcast(Intent.ACTION_BOOT_COMPLETED);
		assertEquals(ActivityMain.class.getName(), shadowOf(mApplication).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void powerConnectedStartsTheDashcamAfterTheWait() throws Exception {
		mSQZConfig.setOption("KEY_OPTION_AUTO_START_WHEN_POWER_CONNECTED", "ENABLED");
		mSQZConfig.setOption("KEY_OPTION_CURRENT_MODE", "1");
		mSQZConfig.saveConfigData();
		broadcast(Intent.ACTION_POWER_CONNECTED);

		Intent intent = null;
		// Polls every 100 ms, up to 130 rounds (about 13 s), sleeping in real time and idling the
		// main looper each round, until an activity start is recorded.
		for (int iIndex = 0; iIndex < 130 && intent == null; iIndex++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
			intent = shadowOf(mApplication).getNextStartedActivity();
		}
		// With the mode option at 1, the expected screen is ActivityDashcam, and it must carry
		// KEY_POWER_CONNECTED set to true.
		assertEquals(ActivityDashcam.class.getName(), intent.getComponent().getClassName());
		assertTrue(intent.getBooleanExtra("KEY_POWER_CONNECTED", false));
	}

	@Test
	public void aDisconnectDuringTheWaitStartsNothing() throws Exception {
		mSQZConfig.setOption("KEY_OPTION_AUTO_START_WHEN_POWER_CONNECTED", "ENABLED");
		mSQZConfig.saveConfigData();
		broadcast(Intent.ACTION_POWER_CONNECTED);
		// The disconnect is broadcast straight after the connect, while the start is still
		// pending.
		broadcast(Intent.ACTION_POWER_DISCONNECTED);

		// After 1.5 s of real time and a looper idle, no activity start may have been recorded.
		Thread.sleep(1500);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(mApplication).getNextStartedActivity());
	}
}
