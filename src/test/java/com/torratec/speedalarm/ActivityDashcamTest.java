/*
 * Drives ActivityDashcam and the background recorder service under Robolectric. Before each test,
 * setUp installs a fake back camera, a 640x480 camcorder profile, GPS switched on and mounted
 * storage. open() builds the launcher and the speed alarm service first, then the dashcam, and
 * waits for its resume work, so each test starts with a previewing camera. Tests check files under
 * the app folder, options saved through SQZConfig, intents and services started on the
 * application, and shared flags in SQZAppGlobalVars. tearDown destroys the service so its thread
 * ends before the next test.
 */
package com.torratec.speedalarm;

import static com.torratec.speedalarm.OptionsScreensTest.dialog;
import static com.torratec.speedalarm.SpeedAlarmServiceTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;

import com.torratec.sqzshared.SQZAppGlobalVars;
import com.torratec.sqzshared.SQZConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.SensorEventBuilder;

import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class ActivityDashcamTest {
	SQZAppGlobalVars mSQZAppGlobalVars;
	File mFileSavePath;
	ActivityController<ActivityDashcam> mController;
	ServiceController<SpeedAlarmService> mServiceController;

	@Before
	public void setUp() {
		mSQZAppGlobalVars = (SQZAppGlobalVars)RuntimeEnvironment.getApplication();
		// Every media file reports a 1000 ms duration, so sounds such as the crash alert can be
		// prepared and played.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		// Mounted storage lets the dashcam create its folders.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
		cameraInfo.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		// Camera 0 faces back, so the dashcam finds a back camera.
		ShadowCamera.addCameraInfo(0, cameraInfo);
		// The profile records 640x480 video; the no-audio tests check that width to see that the
		// profile's video settings were applied.
		ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_HIGH,
				ShadowCamcorderProfile.createProfile(60, CamcorderProfile.QUALITY_HIGH, 2, 2, 2000000, 30, 640, 480, 3, 96000, 44100, 1));
		// GPS must be on, or the speed alarm service stops itself as it does when GPS is off.
		shadowOf((LocationManager)mSQZAppGlobalVars.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// The sticky battery broadcast has plugged set to 0, so anything that reads the battery
		// state sees the device as unplugged.
		mSQZAppGlobalVars.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, 0));
		// The folder named after the app, where the dashcam keeps SA_Videos and SA_Pictures.
		mFileSavePath = new File(Environment.getExternalStorageDirectory(), mSQZAppGlobalVars.getString(R.string.app_name));
	}

	/** Stops the service's loop, which would otherwise post to the next test's main looper. */
	@After
	public void tearDown() throws Exception {
		if (mServiceController != null) {
			mServiceController.destroy();
			// One second lets the loop see the destroy and leave before the next test starts.
			Thread.sleep(1000);
		}
	}

	/** Opens the dashcam and hands it its preview surface, as the window system does. */
	ActivityDashcam open() throws Exception {
		// The launcher and the speed alarm service already run, as the dashcam's status loop expects.
		Robolectric.buildActivity(ActivityMain.class).setup();
		mServiceController = Robolectric.buildService(SpeedAlarmService.class).create();
		// Cleared so that the next started service checked below is the one the dashcam starts.
		shadowOf(mSQZAppGlobalVars).clearStartedServices();
		mController = Robolectric.buildActivity(ActivityDashcam.class).setup();
		ActivityDashcam activity = mController.get();
		// Called by hand because the test has no window system to call it.
		activity.surfaceCreated(activity.mSurfaceHolderPreview);
		// Polled because the resume work finishes after setup returns.
		waitFor(() -> activity.mbFlagActivityResumeDone);
		assertEquals("com.torratec.SPEED_ALARM_SERVICE", shadowOf(mSQZAppGlobalVars).getNextStartedService().getAction());
		return activity;
	}

	/** The threads now in the run() of the given class, its own loop and not an inner class's. */
	static Set<Thread> threadsRunning(Class<?> classRunnable) {
		Set<Thread> setThreads = new HashSet<>();
		for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
			for (StackTraceElement stackTraceElement : entry.getValue()) {
				// Inner classes carry "$" in their names, so only frames of the class itself
				// match.
				if (stackTraceElement.getClassName().equals(classRunnable.getName()) && stackTraceElement.getMethodName().equals("run")) {
					setThreads.add(entry.getKey());
				}
			}
		}
		return setThreads;
	}

	@Test
	public void opensTheCameraStartsTheServiceAndCountsFiles() throws Exception {
		// Focus mode "0" should map to auto focus, and picture resolution "1" to the second
		// supported size, as checked below.
		ActivityMainTest.saveOptions("KEY_VALUE_VR_GENERAL_FOCUS_MODE_AUTO_FOCUS", "0", "KEY_OPTION_VR_PICTURE_RESOLUTION", "1");
		// Threads left over from earlier tests are subtracted below, so only those this dashcam
		// started are counted.
		Set<Thread> setThreadsBefore = threadsRunning(ActivityDashcam.class);
		ActivityDashcam activity = open();
		Camera.Parameters parameters = activity.mCamera.getParameters();
		assertEquals(Camera.Parameters.FOCUS_MODE_AUTO, parameters.getFocusMode());
		assertEquals(parameters.getSupportedPictureSizes().get(1), parameters.getPictureSize());
		assertTrue(new File(mFileSavePath, "SA_Videos").isDirectory() && new File(mFileSavePath, "SA_Pictures").isDirectory());
		// A non-empty status line shows that the loop has run at least once.
		waitFor(() -> activity.mTextViewStatus.getText().length() > 0);
		// onCreate and onResume both ask for the status loop, and one runs.
		Set<Thread> setThreads = threadsRunning(ActivityDashcam.class);
		setThreads.removeAll(setThreadsBefore);
		assertEquals(1, setThreads.size());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.linearLayoutAd).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.buttonRemoveAd).getVisibility());
		// The last of the eight controls fits in their column on a small screen.
		View viewQuit = activity.findViewById(R.id.imageViewQuit);
		// A bottom within the parent's height means the control is not clipped.
		assertTrue(viewQuit.getBottom() <= ((View)viewQuit.getParent()).getHeight());

		ActivityMainTest.saveOptions("KEY_OPTION_PURCHASED", "ENABLED");
		// A new dashcam reads the purchased option when it is created; the running one is not
		// asked to reload.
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
		// File names are eight digits, an underscore and six digits, a timestamp shape.
		assertTrue(new File(strVideo).getName().matches("\\d{8}_\\d{6}\\.mp4"));
		assertEquals(new File(mFileSavePath, "SA_Videos"), new File(strVideo).getParentFile());
		// More than two seconds of recording, so two one-second subtitle entries, numbered 0 and
		// 1, exist by the time recording stops.
		Thread.sleep(2300);
		activity.onClickRecord(null);
		assertTrue(new File(strVideo).exists());
		// The subtitles sit beside the video, with .srt in place of .mp4.
		String strSubtitle = new String(Files.readAllBytes(new File(strVideo.replace(".mp4", ".srt")).toPath()), "UTF-8");
		assertTrue(strSubtitle.startsWith("0\n00:00:00,000 --> 00:00:01,000\nGenerated by"));
		assertTrue(strSubtitle.contains("\n1\n00:00:01,000 --> 00:00:02,000\n"));

		// Without saving, stopping deletes the looped fragments.
		activity.onClickSave(null);
		activity.onClickRecord(null);
		// The newest fragment is the last entry in the queue.
		String strVideoUnsaved = ((java.util.LinkedList<String>)activity.mQueueLastRecordFiles).getLast();
		assertTrue(new File(strVideoUnsaved).exists());
		activity.onClickRecord(null);
		assertFalse(new File(strVideoUnsaved).exists());

		// Without sound, the recorder takes the profile's video settings and no audio encoder.
		activity.mSQZConfig.setOption("KEY_OPTION_VR_VIDEO_RECORD_AUDIO", "DISABLED");
		activity.onClickRecord(null);
		// 0 means no audio encoder was set.
		assertEquals(0, shadowOf(activity.mMediaRecorder).getAudioEncoder());
		assertEquals(640, shadowOf(activity.mMediaRecorder).getVideoWidth());
		// A rollover that cannot set up the next fragment stops recording.
		activity.mSQZConfig.setOption("KEY_OPTION_VR_VIDEO_QUALITY", "6");
		activity.onInfo(activity.mMediaRecorder, MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, 0);
		assertFalse(activity.mbFlagRecording);
		assertNull(activity.mMediaRecorder);
	}

	@Test
	public void timedPicturesCarryTheirExifAndComeFromPreviewFramesWhileRecording() throws Exception {
		Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
		cameraInfo.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		cameraInfo.orientation = 90;
		// A sensor mounted at 90 degrees makes the pictures carry ROTATE_90 in their EXIF.
		ShadowCamera.addCameraInfo(0, cameraInfo);
		// A one-second interval gives two pictures quickly; the second click stops the timed
		// pictures.
		ActivityMainTest.saveOptions("KEY_OPTION_VR_PICTURE_TAKE_PICTURE_INTERVAL", "1");
		ActivityDashcam activity = open();
		File filePictures = new File(mFileSavePath, "SA_Pictures");
		activity.onClickTakePicture(null);
		waitFor(() -> filePictures.list().length >= 2);
		activity.onClickTakePicture(null);

		// The camera hands each JPEG to onPictureTaken, which adds the date, orientation and the last fix.
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(48.1);
		location.setLongitude(-11.5);
		location.setAltitude(100);
		location.setTime(System.currentTimeMillis());
		// The fix goes through the location manager and reaches the activity once the main looper
		// idles.
		shadowOf((LocationManager)mSQZAppGlobalVars.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
		shadowOf(Looper.getMainLooper()).idle();
		Thread.sleep(500); // lets a picture already under way be written
		for (File file : filePictures.listFiles()) {
			file.delete();
		}
		// Reset so that the wait below sees only the write started by this call.
		activity.mbFlagWritePictureDone = false;
		// A tiny picture buffer is handed straight to the callback, as the camera would hand it
		// after takePicture.
		activity.onPictureTaken(new byte[] {(byte)0xFF, (byte)0xD8, (byte)0xFF, (byte)0xD9}, activity.mCamera);
		waitFor(() -> activity.mbFlagWritePictureDone);
		ExifInterface exifInterface = new ExifInterface(filePictures.listFiles()[0].getPath());
		assertTrue(exifInterface.getAttribute(ExifInterface.TAG_DATETIME).matches("\\d{4}:\\d\\d:\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		assertEquals(ExifInterface.ORIENTATION_ROTATE_90, exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0));
		float[] afLatLong = new float[2];
		assertTrue(exifInterface.getLatLong(afLatLong));
		// Latitude and longitude survive the EXIF round trip to within 0.001 degrees.
		assertEquals(48.1, afLatLong[0], 0.001);
		assertEquals(-11.5, afLatLong[1], 0.001);

		// While recording, pictures come from preview frames instead.
		filePictures.listFiles()[0].delete();
		activity.onClickRecord(null);
		activity.onClickTakePicture(null);
		// One preview frame of 640x480 at 1.5 bytes per pixel, 460800 bytes, is enough for one
		// picture.
		shadowOf(activity.mCamera).invokePreviewCallback(new byte[640 * 480 * 3 / 2]);
		assertEquals(1, filePictures.list().length);
		activity.onClickTakePicture(null);
		// Stops the pictures and the recording, so nothing runs on into the next test.
		activity.onClickRecord(null);
	}

	@Test
	public void controlTogglesPersistReplayOpensTheNewestFileAndAResetInOptionsEndsTheDashcam() throws Exception {
		ActivityDashcam activity = open();
		// Each toggle flips an option that starts enabled; hiding the speed panel also clears the
		// float-window flag.
		activity.onClickDisplayGrid(null);
		activity.onClickShowSpeedPanel(null);
		activity.onClickShowControls(null);
		assertEquals(View.GONE, activity.mImageViewShowGrid.getVisibility());
		assertFalse(mSQZAppGlobalVars.mbFlagCanShowFloatWindow);
		// A fresh config reads from storage, which shows the toggles were saved and not only set
		// in memory.
		SQZConfig sqzConfig = new SQZConfig(mSQZAppGlobalVars);
		sqzConfig.loadConfigData();
		for (String strKey : new String[] {"KEY_OPTION_VR_UI_SHOW_GRID", "KEY_OPTION_VR_UI_SHOW_SPEED_PANEL", "KEY_OPTION_VR_UI_SHOW_CONTROLS"}) {
			assertEquals("DISABLED", sqzConfig.getOption(strKey, ""));
		}

		activity.onClickReplay(null);
		// With no videos yet, the chosen entry shows the no-files toast.
		shadowOf(dialog()).clickOnItem(1);
		assertEquals(activity.getString(R.string.activity_dashcam_no_files), ShadowToast.getTextOfLatestToast());
		File fileOld = new File(mFileSavePath, "SA_Videos/20260101_000000.mp4");
		File fileNew = new File(mFileSavePath, "SA_Videos/20260102_000000.mp4");
		// The older file's time is set to 0, so the other file is the newest however quickly both
		// were created.
		assertTrue(fileOld.createNewFile() && fileNew.createNewFile() && fileOld.setLastModified(0));
		activity.onClickReplay(null);
		shadowOf(dialog()).clickOnItem(0);
		Intent intent = shadowOf(mSQZAppGlobalVars).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(fileNew.getPath(), intent.getData().getPath());

		activity.onClickOptions(null);
		assertEquals(ActivityOptions.class.getName(), shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
		// 21 is the reset result, which ends the dashcam just as it ends ActivityMain.
		shadowOf(activity).receiveResult(new Intent(activity, ActivityOptions.class), 21, null);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void quitDialogKeepsRecordingInTheBackgroundSavesTheChoiceAndTheDashcamTakesItBack() throws Exception {
		ActivityDashcam activity = open();
		activity.onClickRecord(null);
		activity.onClickQuit(null);
		((CheckBox)dialog().findViewById(R.id.checkBoxSaveChoice)).setChecked(true);
		dialog().findViewById(R.id.linearLayoutRunInTheBackground).performClick();
		assertTrue(activity.isFinishing());
		// Pausing is what hands the recording over, and the service start is polled because it
		// happens after pause returns.
		mController.pause();
		waitFor(() -> shadowOf(mSQZAppGlobalVars).getAllStartedServices().stream()
				.anyMatch(intent -> "com.torratec.SPEED_ALARM_BACKGROUND_RECORDER_SERVICE".equals(intent.getAction())));
		assertEquals("1", activity.mSQZConfig.getOption("KEY_OPTION_VR_GENERAL_EXIT_MODE", ""));
		ServiceController<SpeedAlarmBackgroundRecorderService> controller = Robolectric.buildService(SpeedAlarmBackgroundRecorderService.class).create();
		// A new background recorder picks up the recording.
		assertTrue(controller.get().mbFlagRecording);

		// Once the background recorder stops, the dashcam records again.
		controller.destroy();
		ActivityDashcam activityAgain = open();
		// Once the background recorder is destroyed, the dashcam resumes recording on its own.
		waitFor(() -> activityAgain.mbFlagRecording);
		// Stops recording so the next test starts clean.
		activityAgain.onClickRecord(null);
	}

	@Test
	public void quitSwitchesToTheSpeedPanelOrNeedsASecondPressAndRemoveAdLeadsToAbout() throws Exception {
		ActivityDashcam activity = open();
		activity.onClickQuit(null);
		dialog().findViewById(R.id.linearLayoutSwitchMode).performClick();
		mController.pause();
		waitFor(() -> shadowOf(mSQZAppGlobalVars).peekNextStartedActivity() != null);
		Intent intent = shadowOf(mSQZAppGlobalVars).getNextStartedActivity();
		assertEquals(ActivityMain.class.getName(), intent.getComponent().getClassName());
		// This extra keeps ActivityMain from sending the user straight back to the dashcam.
		assertTrue(intent.getBooleanExtra("KEY_UI_DO_NOT_START_DASHCAM", false));
		// The choice was not saved, so the exit mode stays at its default.
		assertEquals("0", activity.mSQZConfig.getOption("KEY_OPTION_VR_GENERAL_EXIT_MODE", "0"));

		// Exit mode "3" makes quit finish only on a second press.
		ActivityMainTest.saveOptions("KEY_OPTION_VR_GENERAL_EXIT_MODE", "3");
		activity = open();
		activity.onClickQuit(null);
		assertFalse(activity.isFinishing());
		activity.onClickQuit(null);
		assertTrue(activity.isFinishing());

		activity = open();
		activity.onClickRemoveAd(null);
		mController.pause();
		waitFor(() -> shadowOf(mSQZAppGlobalVars).peekNextStartedActivity() != null);
		intent = shadowOf(mSQZAppGlobalVars).getNextStartedActivity();
		assertTrue(intent.getBooleanExtra("KEY_UI_DO_REMOVE_AD", false));
		// Building ActivityMain with that intent shows that the extra leads it to the about
		// screen.
		Robolectric.buildActivity(ActivityMain.class, intent).setup();
		assertEquals(ActivityAbout.class.getName(), shadowOf(mSQZAppGlobalVars).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void backgroundRecorderFollowsItsCommandsAndStopsWhenNothingIsLeft() {
		Robolectric.buildActivity(ActivityMain.class).setup();
		ServiceController<SpeedAlarmBackgroundRecorderService> controller = Robolectric.buildService(SpeedAlarmBackgroundRecorderService.class).create();
		assertTrue(mSQZAppGlobalVars.mbFlagBackgroundRecorderRunning);
		// Commands 0, 2 and 4 start recording, timed pictures and saving, each sent with its own
		// start id.
		int[] aiCommands = {0, 2, 4};
		for (int iCommand : aiCommands) {
			controller.withIntent(new Intent().putExtra("KEY_UI_DATA", iCommand)).startCommand(0, iCommand);
		}
		SpeedAlarmBackgroundRecorderService service = controller.get();
		assertTrue(service.mbFlagRecording && mSQZAppGlobalVars.mbFlagTakingPicture && mSQZAppGlobalVars.mbFlagSaveVideo);

		// Commands 5 and 1 stop saving and recording; pictures are still running, so the service
		// stays.
		controller.withIntent(new Intent().putExtra("KEY_UI_DATA", 5)).startCommand(0, 5);
		controller.withIntent(new Intent().putExtra("KEY_UI_DATA", 1)).startCommand(0, 6);
		assertFalse(mSQZAppGlobalVars.mbFlagSaveVideo || service.mbFlagRecording);
		assertFalse(shadowOf(service).isStoppedBySelf());
		// Command 3 stops the pictures, which leaves nothing to do, so the service stops itself.
		controller.withIntent(new Intent().putExtra("KEY_UI_DATA", 3)).startCommand(0, 7);
		assertFalse(mSQZAppGlobalVars.mbFlagTakingPicture);
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void theBackgroundRecorderRecordsWithoutSoundAndAFailedRolloverStopsIt() {
		ActivityMainTest.saveOptions("KEY_OPTION_VR_VIDEO_RECORD_AUDIO", "DISABLED");
		Robolectric.buildActivity(ActivityMain.class).setup();
		ServiceController<SpeedAlarmBackgroundRecorderService> controller = Robolectric.buildService(SpeedAlarmBackgroundRecorderService.class).create();
		controller.withIntent(new Intent().putExtra("KEY_UI_DATA", 0)).startCommand(0, 0);
		SpeedAlarmBackgroundRecorderService service = controller.get();
		assertEquals(0, shadowOf(service.mMediaRecorder).getAudioEncoder());
		assertEquals(640, shadowOf(service.mMediaRecorder).getVideoWidth());

		// With no pictures to take either, the service stops too.
		service.mSQZConfig.setOption("KEY_OPTION_VR_VIDEO_QUALITY", "6");
		service.onInfo(service.mMediaRecorder, MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, 0);
		// The self-stop is posted, so the main looper is drained before the checks.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(service.mbFlagRecording || mSQZAppGlobalVars.mbFlagRecordingVideo);
		assertNull(service.mMediaRecorder);
		assertTrue(shadowOf(service).isStoppedBySelf());
		controller.destroy();
	}

	@Test
	public void aQuickRestartOfTheBackgroundRecorderWaitsForTheLastOneToLetGo() throws Exception {
		Robolectric.buildActivity(ActivityMain.class).setup();
		ServiceController<SpeedAlarmBackgroundRecorderService> controller = Robolectric.buildService(SpeedAlarmBackgroundRecorderService.class).create();
		controller.withIntent(new Intent().putExtra("KEY_UI_DATA", 0)).startCommand(0, 0);
		// Destroyed while recording, then created again at once.
		controller.destroy();
		ServiceController<SpeedAlarmBackgroundRecorderService> controllerAgain = Robolectric.buildService(SpeedAlarmBackgroundRecorderService.class).create();
		// 1.5 seconds gives the new instance time to take the camera once the old one lets go.
		Thread.sleep(1500);
		assertTrue(controllerAgain.get().mbFlagRecording);
		assertTrue(mSQZAppGlobalVars.mbFlagBackgroundRecorderRunning && mSQZAppGlobalVars.mbFlagRecordingVideo);
		controllerAgain.destroy();
	}

	@Test
	public void aCrashStartsRecordingSavingAndPictures() throws Exception {
		SensorManager sensorManager = (SensorManager)mSQZAppGlobalVars.getSystemService(Context.SENSOR_SERVICE);
		Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensorManager).addSensor(sensor);
		// Sensitivity 15 together with a z reading of 15 makes this single event count as a crash.
		ActivityMainTest.saveOptions("KEY_OPTION_VR_CRASH_DETECTION_SENSITIVITY", "15");
		ActivityDashcam activity = open();
		// The listener is registered after setup returns, so the test polls for it.
		waitFor(() -> activity.mSensorEventListener != null);

		shadowOf(sensorManager).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder().setSensor(sensor).setValues(new float[] {0, 0, 15}).build());
		assertTrue(activity.mbFlagRecording && activity.mbFlagSaving && activity.mbFlagTakingPicture);
		assertTrue(activity.mMediaPlayerCrashDetected.isPlaying());
		// Stops the recording that the crash started.
		activity.onClickRecord(null);
	}

	@Test
	public void voiceCommandsDriveTheDashcam() throws Exception {
		ActivityDashcam activity = open();
		// Saving takes effect at once and is stored in the options, while recording waits until
		// the spoken reply has played.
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
		// Switch mode sets the exit mode and finishes once the reply has been spoken.
		assertEquals(activity.EXIT_MODE_SWITCH_MODE, activity.miExitMode);
		assertTrue(activity.isFinishing());
	}
}
