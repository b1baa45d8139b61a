/*
 * Walks each options screen and checks that its rows open the right screens, store their values in
 * the configuration and show them again in the row details. The helpers work with the latest alert
 * dialog, which many rows open for typed values, lists and sliders: ok confirms it and then idles
 * the main looper so any work it posted has run before the checks. nextStarted consumes the
 * application's queue of started activities, so each check sees the activity started by the click
 * just before it. Hardware rows are driven by adding Robolectric shadow sensors and cameras
 * partway through a test, so the same screen is first seen without the hardware and then with it.
 */
package com.torratec.speedalarm;

import static com.torratec.speedalarm.ActivityFileBrowserTest.clickRow;
import static com.torratec.speedalarm.ActivityFileBrowserTest.rowDetails;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OptionsScreensTest {
	@Before
	public void setUp() {
		// Lets the sound previews load any data source under Robolectric.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
	}

	static <T extends Activity> T open(Class<T> activityClass) {
		return Robolectric.buildActivity(activityClass).setup().get();
	}

	static AlertDialog dialog() {
		return (AlertDialog)ShadowAlertDialog.getLatestAlertDialog();
	}

	static void ok() {
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Confirming may post work to the main thread; idling runs it before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static boolean rowChecked(Activity activity, int iPosition) {
		ListView listView = (ListView)activity.findViewById(R.id.listViewMain);
		return ((CheckBox)listView.getAdapter().getView(iPosition, null, listView).findViewById(R.id.checkBox)).isChecked();
	}

	static String nextStarted() {
		// Reads the application's queue, which also catches activities started from screens other
		// than the one clicked.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void optionsRowsOpenTheirScreensAndResetRestoresTheDefaults() {
		ActivityOptions activity = open(ActivityOptions.class);
		Class<?>[] aScreens = {ActivityOptionsGeneral.class, ActivityOptionsSpeedLimits.class, ActivityOptionsSoundAlarm.class,
				ActivityOptionsFlashlightAlarm.class, ActivityOptionsVoiceAlarm.class, ActivityOptionsFloatingWindow.class,
				ActivityOptionsDashcam.class, ActivityOptionsVoiceCommands.class};
		for (int iIndex = 0; iIndex < aScreens.length; iIndex++) {
			clickRow(activity, iIndex);
			assertEquals(aScreens[iIndex].getName(), nextStarted());
		}
		// Row 8 is skipped in the loop because it resets instead of opening a screen.
		clickRow(activity, 9);
		assertEquals(ActivityAbout.class.getName(), nextStarted());

		activity.mSQZConfig.setOption("KEY_OPTION_BUTTON1_SPEED_LIMIT", "45");
		// Saved so that the reset has a changed value in storage to undo.
		activity.mSQZConfig.saveConfigData();
		clickRow(activity, 8);
		ok();
		assertEquals(21, shadowOf(activity).getResultCode());
		assertTrue(activity.isFinishing());
		ActivityMain activityMain = open(ActivityMain.class);
		// A new main screen shows button 1's default 50, not the saved 45, so the reset rewrote
		// storage.
		assertEquals("50", ((TextView)activityMain.findViewById(R.id.textViewSpeed1)).getText().toString());
	}

	@Test
	public void generalTogglesAndTypedValues() {
		ActivityOptionsGeneral activity = open(ActivityOptionsGeneral.class);
		assertFalse(rowChecked(activity, 3));
		clickRow(activity, 3);
		assertEquals("ENABLED", activity.mSQZConfig.getOption("KEY_OPTION_HUD_MODE", ""));
		assertTrue(rowChecked(activity, 3));
		clickRow(activity, 8);
		assertTrue(rowChecked(activity, 8));

		clickRow(activity, 2);
		activity.mEditText.setText("180");
		ok();
		clickRow(activity, 2);
		activity.mEditText.setText("");
		// An empty entry is ignored, so the row keeps 180.
		ok();
		assertEquals("180", rowDetails(activity, 2));

		clickRow(activity, 12);
		shadowOf(dialog()).clickOnItem(6);
		// Item 6 of the list dialog selects the "hh:mm" format.
		assertEquals("hh:mm", rowDetails(activity, 12));
	}

	@Test
	public void speedLimitsShowTheButtonDefaultsAndStoreTypedLimits() {
		ActivityOptionsSpeedLimits activity = open(ActivityOptionsSpeedLimits.class);
		assertEquals("50", rowDetails(activity, 0));
		clickRow(activity, 0);
		activity.mEditText.setText("45");
		ok();
		assertEquals("45", rowDetails(activity, 0));
		clickRow(activity, 1);
		activity.mEditText.setText("");
		ok();
		// Here an empty entry is stored as no limit, unlike the general screen, which keeps the
		// old value.
		assertEquals(activity.getString(R.string.common_no_limit), rowDetails(activity, 1));
	}

	@Test
	public void soundIndexIsStoredAndPreviewed() {
		ActivityOptionsSoundAlarm activity = open(ActivityOptionsSoundAlarm.class);
		clickRow(activity, 1);
		shadowOf(dialog()).clickOnItem(3);
		assertEquals("3", activity.mSQZConfig.getOption("KEY_OPTION_ALARM_SOUND_INDEX", ""));
		assertTrue(activity.mMediaPlayer.isPlaying());
		// Pins alarm3's resource id to the same base plus 3, matching the stored index 3.
		assertEquals(R.raw.alarm3, 0x7f050000 + 3);

		// The next preview frees the last one's player.
		MediaPlayer mediaPlayerFirst = activity.mMediaPlayer;
		clickRow(activity, 1);
		shadowOf(dialog()).clickOnItem(4);
		// The first player reaches the END state, so it was released.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(mediaPlayerFirst).getState());
	}

	@Test
	public void flashlightAndVoiceCommandTogglesPersist() {
		ActivityOptionsFlashlightAlarm activity = open(ActivityOptionsFlashlightAlarm.class);
		clickRow(activity, 0);
		assertTrue(rowChecked(activity, 0));
		// A fresh screen reads ENABLED, so the toggle was saved and does not live only in memory.
		assertEquals("ENABLED", open(ActivityOptionsFlashlightAlarm.class).mSQZConfig.getOption("KEY_OPTION_ALARM_LIGHT", ""));

		ActivityOptionsVoiceCommands activityVoice = open(ActivityOptionsVoiceCommands.class);
		assertEquals(activity.getString(R.string.activity_options_voice_commands_switch_mode), rowDetails(activityVoice, 12));
		clickRow(activityVoice, 12);
		activityVoice.mEditText.setText("Change");
		ok();
		assertEquals("Change", rowDetails(activityVoice, 12));
	}

	@Test
	public void floatingWindowSizeComesFromTheSlider() {
		ActivityOptionsFloatingWindow activity = open(ActivityOptionsFloatingWindow.class);
		clickRow(activity, 1);
		((SeekBar)dialog().findViewById(R.id.seekBarValue)).setProgress(60);
		ok();
		assertEquals("60", activity.mSQZConfig.getOption("KEY_OPTION_FLOATING_WINDOW_WIDTH_PERCENTAGE", ""));
		// Row 2 still shows 20%, so setting the width leaves it alone.
		assertEquals("20%", rowDetails(activity, 2));
		clickRow(activity, 2);
		// Confirming without moving the slider keeps the shown 20%.
		ok();
		assertEquals("20%", rowDetails(activity, 2));
	}

	@Test
	public void dashcamScreensOpenAndTogglesPersist() {
		ActivityOptionsDashcam activity = open(ActivityOptionsDashcam.class);
		Class<?>[] aScreens = {ActivityOptionsDashcamGeneral.class, ActivityOptionsDashcamRecordVideo.class, ActivityOptionsDashcamTakePicture.class};
		for (int iIndex = 0; iIndex < aScreens.length; iIndex++) {
			clickRow(activity, iIndex);
			assertEquals(aScreens[iIndex].getName(), nextStarted());
		}
		ActivityOptionsDashcamGeneral activityGeneral = open(ActivityOptionsDashcamGeneral.class);
		clickRow(activityGeneral, 2);
		assertTrue(rowChecked(activityGeneral, 2));
		ActivityOptionsDashcamRecordVideo activityRecord = open(ActivityOptionsDashcamRecordVideo.class);
		clickRow(activityRecord, 0);
		assertEquals("ENABLED", activityRecord.mSQZConfig.getOption("KEY_OPTION_VR_VIDEO_HIGH_SPEED", ""));
	}

	@Test
	public void crashDetectionNeedsAnAccelerometerAndUsesItsRange() {
		ActivityOptionsDashcam activity = open(ActivityOptionsDashcam.class);
		clickRow(activity, 3);
		assertEquals(activity.getString(R.string.activity_options_dashcam_accelerometer_sensor_not_supported),
				shadowOf(dialog()).getMessage().toString());
		// Without an accelerometer the row only shows a message and starts nothing.
		assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

		Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensor).setMaximumRange(39.2f);
		shadowOf((SensorManager)activity.getSystemService(Activity.SENSOR_SERVICE)).addSensor(sensor);
		clickRow(activity, 3);
		assertEquals(ActivityOptionsDashcamCrashDetection.class.getName(), nextStarted());
		ActivityOptionsDashcamCrashDetection activityCrash = open(ActivityOptionsDashcamCrashDetection.class);
		clickRow(activityCrash, 0);
		SeekBar seekBar = (SeekBar)dialog().findViewById(R.id.seekBarValue);
		// The 39.2 maximum range is cut to a slider maximum of 39.
		assertEquals(39, seekBar.getMax());
		seekBar.setProgress(16);
		ok();
		assertEquals("16", activityCrash.mSQZConfig.getOption("KEY_OPTION_VR_CRASH_DETECTION_SENSITIVITY", ""));
		// The stored value 16 is shown with a G suffix.
		assertEquals("16G", rowDetails(activityCrash, 0));
		// Opened again, OK without moving the slider keeps the stored value.
		activityCrash = open(ActivityOptionsDashcamCrashDetection.class);
		clickRow(activityCrash, 0);
		ok();
		assertEquals("16G", rowDetails(activityCrash, 0));
	}

	@Test
	public void pictureSizesComeFromTheCameraAndWithoutOneTheScreenCloses() {
		// A screen that finishes in onCreate is never shown, so only create runs.
		ActivityOptionsDashcamTakePicture activityNoCamera = Robolectric.buildActivity(ActivityOptionsDashcamTakePicture.class).create().get();
		assertEquals(activityNoCamera.getString(R.string.common_ui_error_no_camera), ShadowToast.getTextOfLatestToast());
		assertTrue(activityNoCamera.isFinishing());

		Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
		cameraInfo.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		// Adds a back-facing camera at id 0, so screens opened from here on find a camera.
		ShadowCamera.addCameraInfo(0, cameraInfo);
		ActivityOptionsDashcamTakePicture activity = open(ActivityOptionsDashcamTakePicture.class);
		Camera camera = Camera.open(0);
		Camera.Size size = camera.getParameters().getSupportedPictureSizes().get(1);
		// Releases the camera after reading its sizes, so this test does not keep it held.
		camera.release();
		clickRow(activity, 0);
		shadowOf(dialog()).clickOnItem(1);
		assertEquals("1", activity.mSQZConfig.getOption("KEY_OPTION_VR_PICTURE_RESOLUTION", ""));
		// The row shows the chosen size as width x height, looked up by the stored index 1.
		assertEquals(size.width + "x" + size.height, rowDetails(activity, 0));
	}
}
