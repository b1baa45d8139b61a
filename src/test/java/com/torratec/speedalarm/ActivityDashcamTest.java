package com.torratec.speedalarm;

import static com.torratec.speedalarm.SpeedAlarmServiceTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.media.CamcorderProfile;
import android.os.BatteryManager;
import android.os.Environment;
import android.view.View;

import com.torratec.sqzshared.SQZAppGlobalVars;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ActivityDashcamTest {
	SQZAppGlobalVars mSQZAppGlobalVars;
	File mFileSavePath;

	@Before
	public void setUp() {
		mSQZAppGlobalVars = (SQZAppGlobalVars)RuntimeEnvironment.getApplication();
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
		cameraInfo.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		ShadowCamera.addCameraInfo(0, cameraInfo);
		ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_HIGH,
				ShadowCamcorderProfile.createProfile(60, CamcorderProfile.QUALITY_HIGH, 2, 2, 2000000, 30, 640, 480, 3, 96000, 44100, 1));
		shadowOf((LocationManager)mSQZAppGlobalVars.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		mSQZAppGlobalVars.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, 0));
		mFileSavePath = new File(Environment.getExternalStorageDirectory(), mSQZAppGlobalVars.getString(R.string.app_name));
	}

	/** Opens the dashcam and hands it its preview surface, as the window system does. */
	ActivityDashcam open() throws Exception {
		ActivityDashcam activity = Robolectric.buildActivity(ActivityDashcam.class).setup().get();
		activity.surfaceCreated(activity.mSurfaceHolderPreview);
		waitFor(() -> activity.mbFlagActivityResumeDone);
		Intent intent = shadowOf(mSQZAppGlobalVars).getNextStartedService();
		assertEquals("com.torratec.SPEED_ALARM_SERVICE", intent.getAction());
		Robolectric.buildService(SpeedAlarmService.class, intent).create();
		return activity;
	}

	@Test
	public void opensTheCameraStartsTheServiceAndCountsFiles() throws Exception {
		ActivityMainTest.saveOptions("KEY_VALUE_VR_GENERAL_FOCUS_MODE_AUTO_FOCUS", "0", "KEY_OPTION_VR_PICTURE_RESOLUTION", "1");
		ActivityDashcam activity = open();
		Camera.Parameters parameters = activity.mCamera.getParameters();
		assertEquals(Camera.Parameters.FOCUS_MODE_AUTO, parameters.getFocusMode());
		assertEquals(parameters.getSupportedPictureSizes().get(1), parameters.getPictureSize());
		assertTrue(new File(mFileSavePath, "SA_Videos").isDirectory() && new File(mFileSavePath, "SA_Pictures").isDirectory());
		waitFor(() -> activity.mTextViewStatus.getText().length() > 0);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.linearLayoutAd).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.buttonRemoveAd).getVisibility());

		ActivityMainTest.saveOptions("KEY_OPTION_PURCHASED", "ENABLED");
		ActivityDashcam activityPurchased = Robolectric.buildActivity(ActivityDashcam.class).setup().get();
		assertEquals(View.GONE, activityPurchased.findViewById(R.id.linearLayoutAd).getVisibility());
		assertEquals(View.GONE, activityPurchased.findViewById(R.id.buttonRemoveAd).getVisibility());
	}

	@Test
	public void recordWritesAVideoAndItsSubtitlesAndUnsavedFragmentsGo() throws Exception {
		ActivityMainTest.saveOptions("KEY_OPTION_VR_VIDEO_SAVE_FILE", "ENABLED");
		ActivityDashcam activity = open();
		activity.onClickRecord(null);
		assertTrue(activity.mbFlagRecording);
		String strVideo = activity.mQueueLastRecordFiles.peek();
		assertTrue(new File(strVideo).getName().matches("\\d{8}_\\d{6}\\.mp4"));
		assertEquals(new File(mFileSavePath, "SA_Videos"), new File(strVideo).getParentFile());
		Thread.sleep(2300);
		activity.onClickRecord(null);
		assertTrue(new File(strVideo).exists());
		String strSubtitle = new String(Files.readAllBytes(new File(strVideo.replace(".mp4", ".srt")).toPath()), "UTF-8");
		assertTrue(strSubtitle.startsWith("0\n00:00:00,000 --> 00:00:01,000\nGenerated by"));
		assertTrue(strSubtitle.contains("\n1\n00:00:01,000 --> 00:00:02,000\n"));

		// Without saving, stopping deletes the looped fragments.
		activity.onClickSave(null);
		activity.onClickRecord(null);
		String strVideoUnsaved = ((java.util.LinkedList<String>)activity.mQueueLastRecordFiles).getLast();
		assertTrue(new File(strVideoUnsaved).exists());
		activity.onClickRecord(null);
		assertFalse(new File(strVideoUnsaved).exists());
	}

	@Test
	public void backgroundRecorderFollowsItsCommandsAndStopsWhenNothingIsLeft() {
		Robolectric.buildActivity(ActivityMain.class).setup();
		ServiceController<SpeedAlarmBackgroundRecorderService> controller = Robolectric.buildService(SpeedAlarmBackgroundRecorderService.class).create();
		assertTrue(mSQZAppGlobalVars.mbFlagBackgroundRecorderRunning);
		int[] aiCommands = {0, 2, 4};
		for (int iCommand : aiCommands) {
			controller.withIntent(new Intent().putExtra("KEY_UI_DATA", iCommand)).startCommand(0, iCommand);
		}
		SpeedAlarmBackgroundRecorderService service = controller.get();
		assertTrue(service.mbFlagRecording && mSQZAppGlobalVars.mbFlagTakingPicture && mSQZAppGlobalVars.mbFlagSaveVideo);

		controller.withIntent(new Intent().putExtra("KEY_UI_DATA", 5)).startCommand(0, 5);
		controller.withIntent(new Intent().putExtra("KEY_UI_DATA", 1)).startCommand(0, 6);
		assertFalse(mSQZAppGlobalVars.mbFlagSaveVideo || service.mbFlagRecording);
		assertFalse(shadowOf(service).isStoppedBySelf());
		controller.withIntent(new Intent().putExtra("KEY_UI_DATA", 3)).startCommand(0, 7);
		assertFalse(mSQZAppGlobalVars.mbFlagTakingPicture);
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void aCrashStartsRecordingSavingAndPictures() throws Exception {
		SensorManager sensorManager = (SensorManager)mSQZAppGlobalVars.getSystemService(Context.SENSOR_SERVICE);
		Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensorManager).addSensor(sensor);
		ActivityMainTest.saveOptions("KEY_OPTION_VR_CRASH_DETECTION_SENSITIVITY", "15");
		ActivityDashcam activity = open();
		waitFor(() -> activity.mSensorEventListener != null);

		shadowOf(sensorManager).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder().setSensor(sensor).setValues(new float[] {0, 0, 15}).build());
		assertTrue(activity.mbFlagRecording && activity.mbFlagSaving && activity.mbFlagTakingPicture);
		assertTrue(activity.mMediaPlayerCrashDetected.isPlaying());
		activity.onClickRecord(null);
	}

	@Test
	public void voiceCommandsDriveTheDashcam() throws Exception {
		ActivityDashcam activity = open();
		activity.processVoiceCommand("Save videos");
		assertTrue(activity.mbFlagSaving);
		assertEquals("ENABLED", activity.mSQZConfig.getOption("KEY_OPTION_VR_VIDEO_SAVE_FILE", ""));
		activity.processVoiceCommand("start recording");
		activity.processVoiceCommandWhenSentencePlayed();
		assertTrue(activity.mbFlagRecording);
		activity.processVoiceCommand("Stop recording");
		activity.processVoiceCommandWhenSentencePlayed();
		assertTrue(activity.mbFlagRecording);
		activity.onClickRecord(null);

		activity.processVoiceCommand("Switch mode");
		activity.processVoiceCommandWhenSentencePlayed();
		assertEquals(activity.EXIT_MODE_SWITCH_MODE, activity.miExitMode);
		assertTrue(activity.isFinishing());
	}
}
