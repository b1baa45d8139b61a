/*
 * Robolectric tests that drive SpeedAlarmService as a user would: ActivityMain is built, its
 * controls are clicked to choose a limit and alarm kinds, its start control is pressed, and the
 * service is built from the intent that was sent. GPS fixes are injected through the shadow
 * LocationManager, and results are read from the shared SQZAppGlobalVars application and from the
 * service's fields. The service reacts on its own loop thread, so the tests poll with waitFor,
 * sleeping and idling the main looper. setUp fixes the media length, enables GPS and posts a
 * sticky battery state before any service starts.
 */
package com.torratec.speedalarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Looper;

import com.torratec.sqzshared.SQZAppGlobalVars;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;

import java.io.File;
import java.time.Duration;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class SpeedAlarmServiceTest {
	/**
	 * The test application itself, cast to SQZAppGlobalVars; the speed, limit, status and flags
	 * checked below are read from it.
	 */
	SQZAppGlobalVars mSQZAppGlobalVars;
	LocationManager mLocationManager;

	@Before
	public void setUp() {
		// Every MediaPlayer data source reports a length of 1000 ms and no preparation delay, so
		// the alarm players can prepare and play.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		mSQZAppGlobalVars = (SQZAppGlobalVars)RuntimeEnvironment.getApplication();
		mLocationManager = (LocationManager)mSQZAppGlobalVars.getSystemService(Context.LOCATION_SERVICE);
		// GPS is on by default; the GPS-off test turns it off again before starting anything.
		shadowOf(mLocationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// The device's sticky battery state: on battery, half full.
		mSQZAppGlobalVars.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_PLUGGED, 0).putExtra(BatteryManager.EXTRA_LEVEL, 50));
	}

	/** Starts ActivityMain, presses its start control and creates the service from the intent it sent. */
	static SpeedAlarmService startFromMain(ActivityMain activityMain) {
		activityMain.findViewById(R.id.textViewStart).performClick();
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals("com.torratec.SPEED_ALARM_SERVICE", intent.getAction());
		// The action check makes sure that the click sent the service's intent, and startCommand
		// runs onStartCommand with flags 0 and start id 1.
		return Robolectric.buildService(SpeedAlarmService.class, intent).create().startCommand(0, 1).get();
	}

	/** Runs the main looper until the service's loop thread makes the condition true, 10 s at most. */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int iIndex = 0; iIndex < 100 && !condition.call(); iIndex++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// If the condition is still false after the last round, this assertion fails the test.
		assertTrue(condition.call());
	}

	/**
	 * Sends one GPS fix at a fixed place, 100 m up, with the given speed in metres per second.
	 */
	void sendFix(float fSpeed) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(48.1);
		location.setLongitude(11.5);
		location.setAltitude(100);
		location.setSpeed(fSpeed);
		// The fix time is moved ahead by the speed in seconds, for example 20 s for a speed of 20.
		location.setTime(System.currentTimeMillis() + (long)(fSpeed * 1000));
		// The host drops a fix that comes less than the requested 100 ms after the last one.
		location.setElapsedRealtimeNanos(System.nanoTime());
		shadowOf(mLocationManager).simulateLocation(location);
		// The shadow delivers the fix to the registered listeners, and idling runs their work on
		// the main looper.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void overTheChosenLimitPlaysTheLoopingAlarmAndBelowStopsIt() throws Exception {
		ActivityMain activityMain = Robolectric.buildActivity(ActivityMain.class).setup().get();
		// The first preset limit must lie between 36 and 72 km/h, so that 20 m/s sets off the
		// alarm and 10 m/s ends it.
		activityMain.findViewById(R.id.textViewSpeed1).performClick();
		activityMain.findViewById(R.id.textViewSound).performClick();
		SpeedAlarmService service = startFromMain(activityMain);
		assertTrue(mSQZAppGlobalVars.mbFlagRunning);

		sendFix(20);
		// 20 m/s × 3.6 = 72 km/h, shown in the default KPH unit.
		assertEquals(72, (int)mSQZAppGlobalVars.mdGPSCurrentSpeed);
		waitFor(() -> service.mMediaPlayer != null && service.mMediaPlayer.isPlaying());
		assertTrue(service.mMediaPlayer.isLooping());

		sendFix(10);
		// Back under the limit, the service releases the sound player and clears the field.
		waitFor(() -> service.mMediaPlayer == null);
		service.onDestroy();
	}

	@Test
	public void lightBlinksTheTorchAndVoicePlaysTheVoiceFile() throws Exception {
		Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
		cameraInfo.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		// A back-facing camera is registered at id 0 so that the service has a flash to use as a
		// torch.
		ShadowCamera.addCameraInfo(0, cameraInfo);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// External storage is mounted and an empty voice file is created in its root under the
		// name that the voice alarm plays.
		new File(Environment.getExternalStorageDirectory(), "speedalarm_voice.wav").createNewFile();
		ActivityMain activityMain = Robolectric.buildActivity(ActivityMain.class).setup().get();
		activityMain.findViewById(R.id.textViewLight).performClick();
		activityMain.findViewById(R.id.textViewVoice).performClick();
		SpeedAlarmService service = startFromMain(activityMain);

		sendFix(20);
		waitFor(() -> service.mCameraParameters != null
				&& Camera.Parameters.FLASH_MODE_TORCH.equals(service.mCameraParameters.getFlashMode()));
		// The torch first turns on and then turns off again, which is a blink.
		waitFor(() -> Camera.Parameters.FLASH_MODE_OFF.equals(service.mCameraParameters.getFlashMode()));
		assertNotNull(service.mMediaPlayerAlarmVoice);
		assertTrue(service.mMediaPlayerAlarmVoice.isPlaying());
		service.onDestroy();
	}

	@Test
	public void aLimitOfZeroNeverAlarms() throws Exception {
		ActivityMain activityMain = Robolectric.buildActivity(ActivityMain.class).setup().get();
		// textViewSpeed8 selects a limit of 0, as the next assertion confirms.
		activityMain.findViewById(R.id.textViewSpeed8).performClick();
		activityMain.findViewById(R.id.textViewSound).performClick();
		SpeedAlarmService service = startFromMain(activityMain);
		assertEquals(0, mSQZAppGlobalVars.miGPSCurrentSpeedLimit);

		// Even 40 m/s (144 km/h) sets no alarm flag, and after a further 1.2 s still no sound
		// player exists.
		sendFix(40);
		assertFalse(service.mbFlagAlarm);
		Thread.sleep(1200);
		assertNull(service.mMediaPlayer);
		service.onDestroy();
	}

	@Test
	public void noFixForFiveSecondsSeeksAndWarnsWithSound() throws Exception {
		ActivityMain activityMain = Robolectric.buildActivity(ActivityMain.class).setup().get();
		// The warning option is set on the activity's config before the service starts; it is not
		// saved here.
		activityMain.mSQZConfig.setOption("KEY_OPTION_PLAY_WARNING_SOUND_WHEN_NO_GPS_SIGNAL", "ENABLED");
		activityMain.findViewById(R.id.textViewSound).performClick();
		SpeedAlarmService service = startFromMain(activityMain);
		sendFix(10);
		// 0.7 s after a fix is still too soon for the signal to count as lost.
		Thread.sleep(700);
		assertNull(service.mMediaPlayerGPSSignalLost);

		waitFor(() -> service.mMediaPlayerGPSSignalLost != null && service.mMediaPlayerGPSSignalLost.isPlaying());
		// Once the signal counts as lost, the status reads 2 and the latitude is reset to -1.
		assertEquals(2, mSQZAppGlobalVars.miGPSCurrentStatus);
		assertEquals(-1.0, mSQZAppGlobalVars.mdGPSCurrentLatitude, 0.001);

		// Turned off while it plays, the warning still stops when the signal returns.
		activityMain.mSQZConfig.setOption("KEY_OPTION_PLAY_WARNING_SOUND_WHEN_NO_GPS_SIGNAL", "DISABLED");
		// A new fix stops the warning, even though the option has just been turned off.
		sendFix(10);
		waitFor(() -> service.mMediaPlayerGPSSignalLost == null);
		service.onDestroy();
	}

	@Test
	public void gpsOffStopsTheServiceAndTheMainScreenAsksToTurnItOn() {
		shadowOf(mLocationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		ActivityMain activityMain = Robolectric.buildActivity(ActivityMain.class).setup().get();
		SpeedAlarmService service = startFromMain(activityMain);
		// With GPS off, the service stops itself during startup and clears the GPS flag.
		assertTrue(shadowOf(service).isStoppedBySelf());
		assertFalse(mSQZAppGlobalVars.mbFlagGPSEnabled);

		// Advances the main looper's clock by 2 s so that the main screen's delayed check runs and
		// shows its dialog.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(activityMain.getString(R.string.activity_main_turn_on_gps),
				shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	MotionEvent touch(int iAction, float fX, float fY) {
		// Down time and event time are both now, with meta state 0.
		return MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), iAction, fX, fY, 0);
	}

	@Test
	public void floatingWindowMenuAndDrag() throws Exception {
		// The main screen is paused before the service starts, and the options screen is also
		// paused after its row is changed, before the window is awaited.
		ActivityMain activityMain = Robolectric.buildActivity(ActivityMain.class).setup().pause().get();
		SpeedAlarmService service = startFromMain(activityMain);
		// Never set, the option is off as its row says, and the window shows once the row is enabled.
		Thread.sleep(1200);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(service.mLinearLayoutFloat);
		ActivityController<ActivityOptionsFloatingWindow> controllerOptions = Robolectric.buildActivity(ActivityOptionsFloatingWindow.class).setup();
		// Row 0 of the floating-window options is unchecked while the option has never been set;
		// one click turns it on.
		assertFalse(OptionsScreensTest.rowChecked(controllerOptions.get(), 0));
		ActivityFileBrowserTest.clickRow(controllerOptions.get(), 0);
		controllerOptions.pause();
		waitFor(() -> service.mLinearLayoutFloat != null);
		assertNotNull(service.mLinearLayoutFloat.findViewById(R.id.viewSpeedFloat));

		// A tap opens the menu once no second tap came within 500 ms.
		service.mLinearLayoutFloat.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 10));
		service.mLinearLayoutFloat.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 10, 10));
		waitFor(() -> service.mLinearLayoutFloatMenu != null);
		service.mLinearLayoutFloatMenu.findViewById(R.id.textViewSound).performClick();
		// The menu's sound control sets the global flag, saves ENABLED, and closes the menu.
		assertTrue(mSQZAppGlobalVars.mbSound);
		assertEquals("ENABLED", activityMain.mSQZConfig.getOption("KEY_OPTION_ALARM_SOUND", ""));
		assertNull(service.mLinearLayoutFloatMenu);

		service.mLinearLayoutFloat.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 10));
		service.mLinearLayoutFloat.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 10, 10));
		waitFor(() -> service.mLinearLayoutFloatMenu != null);
		service.mLinearLayoutFloatMenu.findViewById(R.id.textViewSpeed3).performClick();
		// The third preset sets a 70 km/h limit, and the choice is kept as button "3".
		assertEquals(70, mSQZAppGlobalVars.miGPSCurrentSpeedLimit);
		assertEquals("3", activityMain.mSQZConfig.getOption("KEY_OPTION_LAST_SELECTED_BUTTON", ""));

		// A press held over a second drags the window, and its place is saved on release.
		View viewFloat = service.mLinearLayoutFloat;
		viewFloat.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 10));
		// Holding for 1.1 s, more than a second, turns the press into a drag; the move to (200,
		// 300) places the window, and the release saves the window's x and y as strings.
		Thread.sleep(1100);
		viewFloat.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 200, 300));
		viewFloat.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 200, 300));
		assertEquals(String.valueOf(service.mLayoutParams.x), activityMain.mSQZConfig.getOption("KEY_OPTION_FLOATING_WINDOW_X", ""));
		assertEquals(String.valueOf(service.mLayoutParams.y), activityMain.mSQZConfig.getOption("KEY_OPTION_FLOATING_WINDOW_Y", ""));

		viewFloat.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 10));
		viewFloat.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 10, 10));
		waitFor(() -> service.mLinearLayoutFloatMenu != null);
		service.mLinearLayoutFloatMenu.findViewById(R.id.textViewStop).performClick();
		// Stop from the menu stops the service itself and also stops the background recorder
		// service, found by its action.
		assertTrue(shadowOf(service).isStoppedBySelf());
		assertEquals("com.torratec.SPEED_ALARM_BACKGROUND_RECORDER_SERVICE",
				shadowOf(mSQZAppGlobalVars).getNextStoppedService().getAction());
		service.onDestroy();
	}

	@Test
	public void crashSendsTheRecorderCommandsOnceInFiveSeconds() throws Exception {
		SensorManager sensorManager = (SensorManager)mSQZAppGlobalVars.getSystemService(Context.SENSOR_SERVICE);
		Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		// The accelerometer is added before the service starts, so the service can register for
		// it.
		shadowOf(sensorManager).addSensor(sensor);
		ActivityMain activityMain = Robolectric.buildActivity(ActivityMain.class).setup().pause().get();
		// Sensitivity 15: the reading of size 16 that follows is over it and counts as a crash.
		activityMain.mSQZConfig.setOption("KEY_OPTION_VR_CRASH_DETECTION_SENSITIVITY", "15");
		SpeedAlarmService service = startFromMain(activityMain);

		shadowOf(sensorManager).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder().setSensor(sensor).setValues(new float[] {0, 0, -16}).build());
		int[] aiCommands = {0, 4, 2};
		// The recorder service must receive exactly three starts, with KEY_UI_DATA 0, 4 and 2 in
		// that order.
		for (int iCommand : aiCommands) {
			Intent intent = shadowOf(mSQZAppGlobalVars).getNextStartedService();
			assertEquals("com.torratec.SPEED_ALARM_BACKGROUND_RECORDER_SERVICE", intent.getAction());
			assertEquals(iCommand, intent.getIntExtra("KEY_UI_DATA", -1));
		}
		assertNotNull(service.mMediaPlayerCrashDetected);

		shadowOf(sensorManager).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder().setSensor(sensor).setValues(new float[] {0, 0, 20}).build());
		// A stronger reading straight after the crash sends nothing, because it falls within the
		// five seconds.
		assertNull(shadowOf(mSQZAppGlobalVars).getNextStartedService());
		service.onDestroy();
	}

	@Test
	public void unpluggingAfterPowerWasConnectedStopsTheService() throws Exception {
		// The sticky battery state is replaced with AC power before the service starts, so the
		// service begins with power connected.
		mSQZAppGlobalVars.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC));
		ActivityMain activityMain = Robolectric.buildActivity(ActivityMain.class).setup().get();
		activityMain.mSQZConfig.setOption("KEY_OPTION_AUTO_EXIT_WHEN_POWER_DISCONNECTED", "ENABLED");
		SpeedAlarmService service = startFromMain(activityMain);
		assertTrue(mSQZAppGlobalVars.mbFlagPowerConnected);

		// The disconnect broadcast is delivered by idling, and the service stops itself shortly
		// after, so the test polls for the stop.
		mSQZAppGlobalVars.sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
		shadowOf(Looper.getMainLooper()).idle();
		waitFor(() -> shadowOf(service).isStoppedBySelf());
		service.onDestroy();
	}

	@Test
	public void speedAndDateFollowUnitAndFormat() throws Exception {
		ActivityMain activityMain = Robolectric.buildActivity(ActivityMain.class).setup().get();
		activityMain.mSQZConfig.setOption("KEY_OPTION_UNIT", "MPH");
		activityMain.mSQZConfig.setOption("KEY_OPTION_DATE_TIME_FORMAT", "6");
		SpeedAlarmService service = startFromMain(activityMain);

		sendFix(10);
		// 10 m/s is 36 km/h, shown as 22.5 in MPH (36 × 0.625) rather than the exact 22.37.
		assertEquals(22.5, mSQZAppGlobalVars.mdGPSCurrentSpeed, 0.01);
		// The 100 m altitude is shown in feet, truncated to 328.
		assertEquals(328, (int)mSQZAppGlobalVars.mdGPSCurrentAltitude);
		// Format 6 shows only hours and minutes, while the full string keeps the date and seconds.
		assertTrue(mSQZAppGlobalVars.mstrGPSCurrentDateTime.matches("\\d\\d:\\d\\d"));
		assertTrue(mSQZAppGlobalVars.mstrGPSCurrentDateTimeFull.matches("\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		service.onDestroy();
	}
}
