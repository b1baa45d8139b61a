/*
 * Runs a background dashcam on the back camera, which previews into an off-screen texture while
 * MediaRecorder records video in fixed-length fragments and stills are saved at a set interval.
 * Commands arrive as an int intent extra in onStartCommand. A worker thread ticks once a second:
 * it asks the main-thread handler for a still when video is off, and it watches the power state.
 * While recording, stills come from preview frames compressed to JPEG; otherwise takePicture is
 * used, after an autofocus pass when auto focus mode is chosen. Flags are mirrored into the
 * application object, so the next service instance and other screens see them, and onCreate waits
 * for the previous instance's teardown thread before opening the camera.
 */
package com.torratec.speedalarm;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.torratec.sqzshared.SQZAppGlobalVars;
import com.torratec.sqzshared.SQZCommonApis;
import com.torratec.sqzshared.SQZConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

/**
 * Implements the recorder, preview, focus and picture callbacks itself, so every camera and
 * recorder event comes back to this one instance and its shared fields.
 */
public class SpeedAlarmBackgroundRecorderService extends Service implements Runnable, MediaRecorder.OnErrorListener, MediaRecorder.OnInfoListener, Camera.PreviewCallback, Camera.AutoFocusCallback, Camera.PictureCallback {

	/**
	 * Command codes read from the "KEY_UI_DATA" int extra in onStartCommand; any other value
	 * matches no case and is ignored.
	 */
	public static final int COMMAND_START_RECORDING_VIDEO = 0;
	public static final int COMMAND_STOP_RECORDING_VIDEO = 1;
	public static final int COMMAND_START_TAKING_PICTURE = 2;
	public static final int COMMAND_STOP_TAKING_PICTURE = 3;
	public static final int COMMAND_SAVE_VIDEO = 4;
	public static final int COMMAND_DO_NOT_SAVE_VIDEO = 5;

	/**
	 * Returning null means the service can only be started with intents, never bound.
	 */
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}
	
	SQZAppGlobalVars mSQZAppGlobalVars;
	SQZConfig mSQZConfig;
	
	/**
	 * Created without a Looper argument, so it runs on the looper of the thread that constructs
	 * the service, the main thread. Other threads post here: 1 takes a still, 2 toggles recording,
	 * 3 stops the service, 4 releases camera and recorder, 100 shows msg.obj as a toast.
	 */
	Handler mHandlerRefreshStatus = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// take picture
				if (mbFlagStop) {
					Log.d("com.torratec.speedalarm", "BR take picture cancelled because service stopped");
					break;
				}
				
				// While recording, the camera is unlocked to MediaRecorder, so takePicture is only
				// used when video is off; stills during recording come from onPreviewFrame.
				if (mCamera != null) {
					
					if (!mbFlagRecording) {
						try {
							Camera.Parameters hPara = mCamera.getParameters();
							// JPEG quality comes from initCamera's mapping, for example option "2"
							// gives 80.
							hPara.setJpegQuality(miPictureQuality);
							mCamera.setParameters(hPara);
							
							// In FOCUS_MODE_AUTO the picture is taken from onAutoFocus once
							// focusing ends; other modes shoot at once.
							if (mbFlagCanAutoFocus) {
								mCamera.autoFocus(SpeedAlarmBackgroundRecorderService.this);
							} else {
								mCamera.takePicture(null, null, SpeedAlarmBackgroundRecorderService.this);
							}
							
						} catch (Exception e) {
							// For example a busy camera; shown as the dashcam shows it.
							showErrorMessage(getString(R.string.common_error) + " " + e.toString());
						}
					}
					
				}
				
				break;
			case 2:
				// stop record
				onClickRecord(null);
				break;
			case 3:
				stopSelf();
				break;
			case 4:
				releaseResource();
				break;
			case 100:
				android.widget.Toast.makeText(SpeedAlarmBackgroundRecorderService.this, 
						(String)msg.obj, android.widget.Toast.LENGTH_SHORT).show();
				break;
			}
			// Drops any further queued messages with the same code, so a burst of identical
			// requests collapses into this one run.
			removeMessages(msg.what);
		}
	};
	
	/**
	 * Set in onDestroy; it ends the worker loop and makes queued picture requests and focus
	 * callbacks do nothing.
	 */
	boolean mbFlagStop; 
	boolean mbFlagTakingPicture;
	boolean mbFlagGenerateSubtitleFile;
	boolean mbFlagSaving;
	boolean mbFlagSavePictureExif;
	boolean mbFlagExitWhenPowerDisconnected;
	/**
	 * Milliseconds between stills; mlLastSavePictureTick set to 0 makes the next check fire at
	 * once.
	 */
	long mlSavePictureInterval;
	long mlLastSavePictureTick;

	String mstrCurrentStatus;
	/**
	 * Paths of fragments recorded in this session, oldest first; with saving off they form a ring
	 * bounded by miMaxLastRecordFiles and are deleted on stop. The subtitle queue runs in step
	 * with it when subtitles are on.
	 */
	Queue<String> mQueueLastRecordFiles;
	Queue<String> mQueueLastRecordFilesSubtitle;
	int miRecordFragmentLength;  // unit: ms
	/**
	 * Loop size from "KEY_OPTION_VR_VIDEO_LOOP_FILES", read in doStartRecord.
	 */
	int miMaxLastRecordFiles;
	String mstrSavePath;
	int miPictureQuality;
	long mlRecordStartTick;
	/**
	 * Display rotation, copied from the globals and also written into each picture's EXIF.
	 */
	int miCameraRotateDegrees;
	int miCameraRotateDegreesSave;
	boolean mbFlagCanAutoFocus;
	SQZSubtitleGenerator mSQZSubtitleGenerator;
	/**
	 * Power state when the service started; set true once power is seen, so auto exit needs a
	 * connect followed by a disconnect.
	 */
	boolean mbFlagPowerInitialConnected;
	
	/**
	 * Copies the live recording and picture flags to the globals first, so the next onCreate
	 * resumes them. Teardown runs on a new thread so the main thread is not held by stopping the
	 * recorder and the one-second wait; that thread clears mbFlagBackgroundRecorderRunning last,
	 * which onCreate waits on.
	 */
	@SuppressLint("SimpleDateFormat")
	@Override
	public void onDestroy() {
		Log.d("com.torratec.speedalarm", ">>>> BR onDestroy()");

		mSQZAppGlobalVars.mbFlagDoBackgroundRecordVideo = mbFlagRecording;
		mSQZAppGlobalVars.mbFlagDoBackgroundTakePicture = mbFlagTakingPicture;
		
		// Set before the teardown thread starts, so the worker loop, handler message 1 and
		// onAutoFocus stop acting on a camera about to be released.
		mbFlagStop = true;
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				
				// stop recording
				if (mbFlagRecording) {
					doStopRecord();
					try {
						Thread.sleep(1000);
					} catch (Exception e) { }
				}
				
				releaseResource();
				
				mSQZAppGlobalVars.mbFlagRecordingVideo = false;
				mSQZAppGlobalVars.mbFlagTakingPicture = false;

				// After a power-loss exit the resume flags are cleared, so the next start does not
				// record or shoot on its own.
				if (mSQZAppGlobalVars.mbFlagExitAppCompletely) {
					mSQZAppGlobalVars.mbFlagDoBackgroundRecordVideo = false;
					mSQZAppGlobalVars.mbFlagDoBackgroundTakePicture = false;
				}
				mSQZAppGlobalVars.mbFlagBackgroundRecorderRunning = false;
				Log.d("com.torratec.speedalarm", "<<<< BR onDestroy() thread done");
			}
		}).start();

		Log.d("com.torratec.speedalarm", "<<<< BR onDestroy()");
		super.onDestroy();
	}

	/**
	 * Routes the toast through the handler because callers include the worker and picture-save
	 * threads, and Toast needs a looper thread.
	 */
	void showErrorMessage(String strMessage) {
		Message hMsg = Message.obtain();
		hMsg.what = 100;
		hMsg.obj = strMessage;
		mHandlerRefreshStatus.sendMessage(hMsg);
	}
	
	boolean mbFlagFloatWindowMoving;
	long mlFloatWindowStartMovingTick;

	@SuppressLint("NewApi")
	@Override
	public void onCreate() {

		// is called by the system when the service is first created
		stopForeground(true);

		// The application object holds the state shared with other instances and screens.
		mSQZAppGlobalVars = (SQZAppGlobalVars)getApplicationContext();
		mSQZConfig = mSQZAppGlobalVars.mSQZConfig;
		
		// After a quick stop and start, the last instance's teardown thread still holds the camera
		// and has yet to clear the shared flags. It sets this flag false last, so that is waited
		// for before the camera is opened and the flags are set again.
		while (mSQZAppGlobalVars.mbFlagBackgroundRecorderRunning) {
			try {
				Thread.sleep(100);
			} catch (Exception e) { }
		}
		// Claimed only after the previous teardown finished; onDestroy's thread clears it again.
		mSQZAppGlobalVars.mbFlagBackgroundRecorderRunning = true;
		mSQZAppGlobalVars.mbFlagExitAppCompletely = false;

		mbFlagStop = false;
		// Starts true so the first picture tick in run does not wait.
		mbFlagWritePictureDone = true;
		mbFlagPowerInitialConnected = mSQZAppGlobalVars.mbFlagPowerConnected;

		// On failure the toast is shown directly, as onCreate runs on the main thread, and the
		// service stops without going foreground.
		if (!initCamera()) {
			android.widget.Toast.makeText(this, 
					getString(R.string.common_open_camera_error), android.widget.Toast.LENGTH_LONG).show();
			stopSelf();
		} else {
			// "ENABLED" keeps every fragment; any other value runs the loop of
			// miMaxLastRecordFiles fragments.
			if (mSQZConfig.getOption("KEY_OPTION_VR_VIDEO_SAVE_FILE", "DISABLED").equals("ENABLED")) {
				
				mbFlagSaving = true;
				mSQZAppGlobalVars.mbFlagSaveVideo = true;
			} else {
				mbFlagSaving = false;
				mSQZAppGlobalVars.mbFlagSaveVideo = false;
			}

			if (mSQZConfig.getOption("KEY_OPTION_VR_VIDEO_GENERATE_SUBTITLE_FILE", "ENABLED").equals("ENABLED")) {
				mbFlagGenerateSubtitleFile = true;
			} else {
				mbFlagGenerateSubtitleFile = false;
				mSQZSubtitleGenerator = null;
			}

			
			// Default save root is the external storage directory plus the app name; videos and
			// pictures go into SA_Videos and SA_Pictures below it.
			mstrSavePath = mSQZConfig.getOption("KEY_OPTION_VR_GENERAL_SAVE_PATH", 
					Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + getString(R.string.app_name));
			
			// The option is in seconds: "5" gives 5000 ms. A non-numeric value throws
			// NumberFormatException here.
			mlSavePictureInterval = Integer.valueOf(mSQZConfig.getOption(
					"KEY_OPTION_VR_PICTURE_TAKE_PICTURE_INTERVAL", "5")) * 1000;
			
			if (mSQZConfig.getOption("KEY_OPTION_VR_PICTURE_SAVE_GPS_TO_EXIF", "ENABLED").equals("ENABLED")) {
				mbFlagSavePictureExif = true;
			} else {
				mbFlagSavePictureExif = false;
			}
			
			if (mSQZConfig.getOption("KEY_OPTION_AUTO_EXIT_WHEN_POWER_DISCONNECTED", "DISABLED").equals("ENABLED")) {
				mbFlagExitWhenPowerDisconnected = true;
			} else {
				mbFlagExitWhenPowerDisconnected = false;
			}
			
			mbFlagPowerInitialConnected = mSQZAppGlobalVars.mbFlagPowerConnected;
			
			// A directory that cannot be made is reported as a toast and start-up continues.
			File file = new File(mstrSavePath);
			if (!file.exists()) {
				if (!file.mkdirs()) {
					showErrorMessage(getString(
							R.string.activity_dashcam_error_create_save_path) + mstrSavePath);
				}
			}
			File fileVideos = new File(mstrSavePath + "/SA_Videos");
			if (!fileVideos.exists()) {
				if (!fileVideos.mkdirs()) {
					showErrorMessage(getString(
							R.string.activity_dashcam_error_create_save_path) + mstrSavePath);
				}
			}

			File filePictures = new File(mstrSavePath + "/SA_Pictures");
			if (!filePictures.exists()) {
				if (!filePictures.mkdirs()) {
					showErrorMessage(getString(
							R.string.activity_dashcam_error_create_save_path) + mstrSavePath);
				}
			}

			mstrCurrentStatus = "";
			
			// Foreground notification with id 12; tapping it opens ActivityDashcam as a fresh
			// task.
			Notification notification = new Notification();
			notification.icon = R.drawable.vr_record_running;
			notification.when = System.currentTimeMillis();
			Intent notificationIntent = new Intent(this, ActivityDashcam.class);
		    notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | 
		    		                    Intent.FLAG_ACTIVITY_CLEAR_TASK);

			PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
			notification.setLatestEventInfo(this, getText(R.string.app_name),
					getText(R.string.speed_alarm_service_running), pendingIntent);
			startForeground(12, notification);
			
			(new Thread(this)).start();
			
			android.widget.Toast.makeText(this, 
					getText(R.string.speed_alarm_service_running), 
					android.widget.Toast.LENGTH_SHORT).show();
			
			// Resumes recording when the last instance or the UI left the flag set.
			if (mSQZAppGlobalVars.mbFlagDoBackgroundRecordVideo) {
				doStartRecord();
			}
			
			// Resumes picture taking; while recording, stills come from the preview callback, so
			// it is attached here.
			if (mSQZAppGlobalVars.mbFlagDoBackgroundTakePicture && !mbFlagTakingPicture) {
				
				mlLastSavePictureTick = 0;
				
				if (mbFlagRecording) {
					mCamera.setPreviewCallback(this);
				}
				mbFlagTakingPicture = true;
				mSQZAppGlobalVars.mbFlagTakingPicture = true;
			}
		}

		
	}
	

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The return value indicates what semantics the system should use for the service's current started state.

		// START_NOT_STICKY(2)
		// if this service's process is killed while it is started, 
		// then don't recreate the service unless there are pending intents to deliver.
		// recreate the service only if there are pending startService(Intent) calls.
		
		// START_STICKY(1)
		// if this service's process is killed while it is started, 
		// then leave it in the started state but don't retain this delivered intent. 
		// later the system will try to re-create the service
		// will not deliver last intent
		
		// START_REDELIVER_INTENT(3)
		// if this service's process is killed while it is started, 
		// then it will be scheduled for a restart and the last delivered Intent re-delivered to it
		
		
		// intent could be null if the service is being restarted after its process has gone away
		if ((intent != null) && intent.hasExtra("KEY_UI_DATA")) {
			
			// hasExtra was checked above, so -1 is only the fallback for a non-int extra.
			int iCommand = intent.getIntExtra("KEY_UI_DATA", -1);
			switch (iCommand) {
			case COMMAND_START_RECORDING_VIDEO:
				if (!mbFlagRecording) {
					doStartRecord();
				}
				break;
			// Stopping video also stops the whole service unless stills are still being taken;
			// COMMAND_STOP_TAKING_PICTURE mirrors this.
			case COMMAND_STOP_RECORDING_VIDEO:
				if (mbFlagRecording) {
					doStopRecord();
				}
				if (!mbFlagTakingPicture) {
					stopSelf();
				}
				break;
			case COMMAND_START_TAKING_PICTURE:
				// init the picture save time
				mlLastSavePictureTick = 0;

				// start taking picture
				if (!mbFlagTakingPicture) {
					// set taking picture flag
					if (mbFlagRecording) {
						// start take picture from preview callback
						mCamera.setPreviewCallback(this);
					}
					mbFlagTakingPicture = true;
					mSQZAppGlobalVars.mbFlagTakingPicture = true;
					
					// A shutter sound marks the start of picture mode, unless the alarm sound
					// option is disabled.
					startPlayingShutterSound();
				}
				
				break;
			case COMMAND_STOP_TAKING_PICTURE:
				if (mbFlagTakingPicture) {
					mCamera.setPreviewCallback(null);
					mbFlagTakingPicture = false;
					mSQZAppGlobalVars.mbFlagTakingPicture = false;
				}
				if (!mbFlagRecording) {
					stopSelf();
				}
				break;
			case COMMAND_SAVE_VIDEO:
				enableSaveVideo();
				break;
			case COMMAND_DO_NOT_SAVE_VIDEO:
				disableSaveVideo();
				break;
			}
			
		}

		return START_REDELIVER_INTENT;
	}

	/**
	 * Persists the choice. Paths already in the queue, including fragments recorded while saving
	 * was on, become subject to ring eviction and to deletion in doStopRecord.
	 */
	public void disableSaveVideo() {
		mbFlagSaving = false;
		mSQZAppGlobalVars.mbFlagSaveVideo = false;
		
		mSQZConfig.setOption("KEY_OPTION_VR_VIDEO_SAVE_FILE", "DISABLED");
		mSQZConfig.saveConfigData();
		
		android.widget.Toast.makeText(
				this, getString(R.string.activity_dashcam_video_files_will_not_be_saved), android.widget.Toast.LENGTH_LONG).show();
	}

	/**
	 * Persists the choice and empties both queues, so fragments recorded so far are no longer
	 * tracked and neither ring eviction nor stop-time deletion removes them. The queues are null
	 * until the first doStartRecord.
	 */
	public void enableSaveVideo() {

		mbFlagSaving = true;
		mSQZAppGlobalVars.mbFlagSaveVideo = true;
		
		mSQZConfig.setOption("KEY_OPTION_VR_VIDEO_SAVE_FILE", "ENABLED");
		mSQZConfig.saveConfigData();
		
		if (mQueueLastRecordFiles != null) {
			mQueueLastRecordFiles.clear();
		}

		if (mQueueLastRecordFilesSubtitle != null) {
			mQueueLastRecordFilesSubtitle.clear();
		}
		
		android.widget.Toast.makeText(
				this, getString(R.string.activity_dashcam_video_files_will_be_saved), android.widget.Toast.LENGTH_LONG).show();
	}

	/**
	 * Ends the subtitle file first, then stops and releases the recorder. stop throws when nothing
	 * was recorded, so each step is guarded and the field is always cleared.
	 */
	void releaseMediaRecorder() {
		Log.d("com.torratec.speedalarm", ">>>> BR releaseMediaRecorder()");

		if (mSQZSubtitleGenerator != null) {
			mSQZSubtitleGenerator.stopUpdateFile();
			mSQZSubtitleGenerator = null;
		}

		if (mMediaRecorder != null) {
			Log.d("com.torratec.speedalarm", ">>>> BR mMediaRecorder.stop()");
			try {
				mMediaRecorder.stop();
			} catch (Exception e) { }

			Log.d("com.torratec.speedalarm", ">>>> BR mMediaRecorder.release()");
			try {
				mMediaRecorder.release();
			} catch (Exception e) { }

			mMediaRecorder = null;
		}
		Log.d("com.torratec.speedalarm", "<<<< BR releaseMediaRecorder()");
	}

	/**
	 * Detaches the preview callback before release so onPreviewFrame gets no more frames, then
	 * stops the shutter sound and clears the shared camera reference.
	 */
	void releaseCamera() {
		Log.d("com.torratec.speedalarm", ">>>> BR releaseCamera()");
		if (mCamera != null) {
			try {
				mCamera.setPreviewCallback(null);
			} catch (Exception e) { }
		}
		if (mCamera != null){
			try {
				mCamera.release();
			} catch (Exception e) { }
		}
		mCamera = null;
		
		stopPlayingShutterSound();
		mSQZAppGlobalVars.mCamera = null;
		Log.d("com.torratec.speedalarm", "<<<< BR releaseCamera()");
	}

	MediaPlayer mMediaPlayerShutter;
	MediaPlayer mMediaPlayerButtonClicked;
	/**
	 * Stops any earlier sound first, so only one shutter player exists at a time.
	 * MediaPlayer.create returns null on failure; the catch also covers that case.
	 */
	void startPlayingShutterSound() {
		stopPlayingShutterSound();
		
		if (mSQZConfig.getOption("KEY_OPTION_ALARM_SOUND", "ENABLED").equals("DISABLED")) {
			return;
		}
		
		try {
			mMediaPlayerShutter  = MediaPlayer.create(this, R.raw.shutter);
			mMediaPlayerShutter.setLooping(false);
			mMediaPlayerShutter.start();
		} catch (Exception e) {	}
	}

	void stopPlayingShutterSound() {
		if (mMediaPlayerShutter != null) {
			try {
				mMediaPlayerShutter.stop();
			} catch (Exception e) { }
			try {
				mMediaPlayerShutter.release();
			} catch (Exception e) { }
			mMediaPlayerShutter = null;
		}
	}

	/**
	 * The recorder goes first because it is using the camera.
	 */
	void releaseResource() {
		Log.d("com.torratec.speedalarm", ">>>> BR releaseResource()");

		releaseMediaRecorder();
		releaseCamera();
		
		Log.d("com.torratec.speedalarm", "<<<< BR releaseResource()");
	}

	
	/**
	 * Builds the recorder for the next fragment: profile, output file, loop eviction, max duration
	 * and listeners. On failure it returns false after a toast and leaves the partly built
	 * recorder for the caller to release.
	 */
	boolean initMediaRecorder() {
		boolean bReturnValue = true;
		
		mMediaRecorder = new MediaRecorder();
		
		// setCamera and the sources must be set before setProfile, and setProfile before
		// setOutputFile, or MediaRecorder throws IllegalStateException.
		mMediaRecorder.setCamera(mCamera);

		// The same audio option is passed to setProfile below, so the profile's audio settings
		// match the source set here.
		if (mSQZConfig.getOption("KEY_OPTION_VR_VIDEO_RECORD_AUDIO", "ENABLED").equals("ENABLED")) {
			mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
		}
		
		mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
		
		boolean bFlagHighSpeedMode;
		if (mSQZConfig.getOption(
				"KEY_OPTION_VR_VIDEO_HIGH_SPEED", "DISABLED").equals("DISABLED")) {
			bFlagHighSpeedMode = false;
		} else {
			bFlagHighSpeedMode = true;
		}

		CamcorderProfile camcorderProfile;
		String strVideoQuality = mSQZConfig.getOption("KEY_OPTION_VR_VIDEO_QUALITY", "0");
		int iQuality;
		// "0" high, "1" low, "2" QCIF, "3" CIF, "4" 480p, "5" 720p, "6" 1080p, "7" 2160p, and
		// anything else falls back to "0". High speed mode picks the QUALITY_HIGH_SPEED variant,
		// except for QCIF and CIF.
		if (strVideoQuality.equals("0")) {
			if (bFlagHighSpeedMode) {
				iQuality = CamcorderProfile.QUALITY_HIGH_SPEED_HIGH;
			} else {
				iQuality = CamcorderProfile.QUALITY_HIGH;
			}
		} else if (strVideoQuality.equals("1")) {
			if (bFlagHighSpeedMode) {
				iQuality = CamcorderProfile.QUALITY_HIGH_SPEED_LOW;
			} else {
				iQuality = CamcorderProfile.QUALITY_LOW;
			}
		} else if (strVideoQuality.equals("2")) {
			iQuality = CamcorderProfile.QUALITY_QCIF;
		} else if (strVideoQuality.equals("3")) {
			iQuality = CamcorderProfile.QUALITY_CIF;
		} else if (strVideoQuality.equals("4")) {
			if (bFlagHighSpeedMode) {
				iQuality = CamcorderProfile.QUALITY_HIGH_SPEED_480P;
			} else {
				iQuality = CamcorderProfile.QUALITY_480P;
			}
		} else if (strVideoQuality.equals("5")) {
			if (bFlagHighSpeedMode) {
				iQuality = CamcorderProfile.QUALITY_HIGH_SPEED_720P;
			} else {
				iQuality = CamcorderProfile.QUALITY_720P;
			}
		} else if (strVideoQuality.equals("6")) {
			if (bFlagHighSpeedMode) {
				iQuality = CamcorderProfile.QUALITY_HIGH_SPEED_1080P;
			} else {
				iQuality = CamcorderProfile.QUALITY_1080P;
			}
		} else if (strVideoQuality.equals("7")) {
			if (bFlagHighSpeedMode) {
				iQuality = CamcorderProfile.QUALITY_HIGH_SPEED_2160P;
			} else {
				iQuality = CamcorderProfile.QUALITY_2160P;
			}
		} else {
			if (bFlagHighSpeedMode) {
				iQuality = CamcorderProfile.QUALITY_HIGH_SPEED_HIGH;
			} else {
				iQuality = CamcorderProfile.QUALITY_HIGH;
			}
		}

		// hasProfile exists from API 11; older devices go straight to get, whose failures are
		// caught below.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && !CamcorderProfile.hasProfile(iQuality)) {
			showErrorMessage(getString(R.string.activity_dashcam_error_video_format_not_supported));
			bReturnValue = false;
		} else {
			
			try {
				camcorderProfile = CamcorderProfile.get(iQuality);
				if (camcorderProfile == null) {
					showErrorMessage(getString(R.string.activity_dashcam_error_video_format_not_supported));
					return false;
				}
				
				SQZCommonApis.setProfile(mMediaRecorder, camcorderProfile,
						mSQZConfig.getOption("KEY_OPTION_VR_VIDEO_RECORD_AUDIO", "ENABLED").equals("ENABLED"));
			} catch (Exception e) {
				showErrorMessage(getString(R.string.activity_dashcam_error_video_format_not_supported));
				return false;
			}
			
			// Names have one-second resolution. If a fragment starts in the same second as an
			// existing file, createNewFile returns false and the 0x0000 error is shown.
			String strCurrentTime = (new SimpleDateFormat("yyyyMMdd_HHmmss")).format(new Date());
			String strOutputFileName = mstrSavePath + "/SA_Videos" + "/" + strCurrentTime + ".mp4";
			String strOutputFileNameSubtitle = "";
			
			if (mbFlagGenerateSubtitleFile) {
				mSQZSubtitleGenerator = new SQZSubtitleGenerator(this);
				strOutputFileNameSubtitle = mstrSavePath + "/SA_Videos" + "/" + strCurrentTime + ".srt";
				mSQZSubtitleGenerator.prepare(strOutputFileNameSubtitle);
			}

			// Ring eviction. With a loop of 3 and queue [a, b, c], a and its subtitle are deleted
			// here and the new file d is added below, giving [b, c, d].
			if (!mbFlagSaving) {
				if (mQueueLastRecordFiles.size() >= miMaxLastRecordFiles) {
					// remove the first record file
					String strFileToDelete = mQueueLastRecordFiles.poll();
					File fileDelete = new File(strFileToDelete);
					fileDelete.delete();
					
					if (mbFlagGenerateSubtitleFile) {
						strFileToDelete = mQueueLastRecordFilesSubtitle.poll();
						fileDelete = new File(strFileToDelete);
						fileDelete.delete();
					}
				}
			}

			// 1. create the file
			File fileCreate = new File(strOutputFileName);
			try {
				if (!fileCreate.createNewFile()) {
					showErrorMessage(getString(
							R.string.activity_dashcam_error_save_video_file) + " 0x0000");
					bReturnValue = false;
				}
			} catch (IOException e) {
				showErrorMessage(getString(
						R.string.activity_dashcam_error_save_video_file) + " 0x0001");
				
				bReturnValue = false;
			}
			
			// A path is queued only when its file was created, so the queue never holds a name
			// that was never made.
			if (bReturnValue) {
				mQueueLastRecordFiles.offer(strOutputFileName);
				if (mbFlagGenerateSubtitleFile) {
					mQueueLastRecordFilesSubtitle.offer(strOutputFileNameSubtitle);
				}
				
				try {
					mMediaRecorder.setOutputFile(strOutputFileName);
				} catch (IllegalStateException e) {
					showErrorMessage(getString(
							R.string.activity_dashcam_error_save_video_file) + " 0x0002");
					
					bReturnValue = false;
				}
			}
			
			if (bReturnValue) {
				// The option is in seconds: "60" gives 60000 ms. When it is reached, onInfo gets
				// MEDIA_RECORDER_INFO_MAX_DURATION_REACHED and rolls over to a new file.
				miRecordFragmentLength = Integer.valueOf(mSQZConfig.getOption(
						"KEY_OPTION_VR_VIDEO_FILE_LENGTH", "60")) * 1000;
				
				mMediaRecorder.setMaxDuration(miRecordFragmentLength);
				
				mMediaRecorder.setOnErrorListener(this);
				mMediaRecorder.setOnInfoListener(this);
			}
		}
		
		return bReturnValue;
	}

	
	/**
	 * prepare must come before start; each failure shows a toast and returns false without
	 * releasing. On success the start time is kept and passed to the subtitle generator, which
	 * initMediaRecorder created when subtitles are on.
	 */
	boolean startMediaRecorder() {
		boolean bReturnValue = false;
				
		if (mMediaRecorder != null) {
			try {
				mMediaRecorder.prepare();
			} catch (IllegalStateException e) {
				showErrorMessage(getString(
						R.string.activity_dashcam_error_save_video_file) + ":" + e.toString());
				bReturnValue = false;
				return bReturnValue;
			} catch (IOException e) {
				showErrorMessage(getString(
						R.string.activity_dashcam_error_save_video_file) + ":" + e.toString());
				bReturnValue = false;
				return bReturnValue;
			}
			try {
				mMediaRecorder.start();
			} catch (Exception e) {
				Log.e("com.torratec.speedalarm", e.toString());
				showErrorMessage(getString(
						R.string.activity_dashcam_error_save_video_file) + ":" + e.toString());
				bReturnValue = false;
				return bReturnValue;
			}
		}

		mlRecordStartTick = System.currentTimeMillis();
		if (mbFlagGenerateSubtitleFile) {
			mSQZSubtitleGenerator.start(mlRecordStartTick);
		}
		
		return true;
	}


	/**
	 * The camera must be stopped and unlocked before MediaRecorder can take it. The queues are new
	 * for every session, so loop tracking and stop-time deletion cover only this session's files.
	 * On failure the camera is locked back and previewed when stills are still wanted; otherwise
	 * it is released and the service stops.
	 */
	public void doStartRecord() {
		if (!mbFlagRecording) {
			try {
				mCamera.stopPreview();
			} catch (Exception e) { }
			try {
				mCamera.unlock();
			} catch (Exception e) { }
			
			mQueueLastRecordFiles = new LinkedList<String>();
			mQueueLastRecordFilesSubtitle = new LinkedList<String>();

			// Default loop size is 3 fragments.
			miMaxLastRecordFiles = Integer.valueOf(mSQZConfig.getOption("KEY_OPTION_VR_VIDEO_LOOP_FILES", "3"));
			
			if (!initMediaRecorder()) {
				releaseMediaRecorder();
				if(mbFlagTakingPicture ) {
					try {
						mCamera.lock();
					} catch (Exception e) { }
					
					try {
						mCamera.startPreview();
					} catch (Exception e) { }
				} else {
					releaseCamera();
					
					stopSelf();
				}
				return;
			} else if (!startMediaRecorder()) {
				releaseMediaRecorder();
				if(mbFlagTakingPicture ) {
					try {
						mCamera.lock();
					} catch (Exception e) { }
					
					try {
						mCamera.startPreview();
					} catch (Exception e) { }
				} else {
					releaseCamera();
					
					stopSelf();
				}
				return;
			} else {
				mbFlagRecording = true;

				// During recording, stills switch from takePicture to preview frames.
				if (mbFlagTakingPicture) {
					try {
						mCamera.setPreviewCallback(this);
					} catch (Exception e) { }
				}
			}
		}

		// Also reached when already recording, so the shared flag is set either way.
		mSQZAppGlobalVars.mbFlagRecordingVideo = true;
	}

	/**
	 * The recorder is released before lock reclaims the camera. With saving off, every queued
	 * fragment and subtitle is deleted, so nothing from the session remains; the subtitle queue
	 * was created together with the video queue in doStartRecord.
	 */
	public void doStopRecord() {
		if (mbFlagRecording) {
			releaseMediaRecorder();
			
			try {
				mCamera.lock(); // take camera access back from media recorder
			} catch (Exception e) { }
			try {
				mCamera.startPreview();
			} catch (Exception e) { }

			if (!mbFlagSaving) {
				String strFileToDelete;
				if (mQueueLastRecordFiles != null) {
					while (true) {
						strFileToDelete = mQueueLastRecordFiles.poll();
						if (strFileToDelete == null) {
							break;
						}
						File fileDelete = new File(strFileToDelete);
						fileDelete.delete();
					}
				}
				
				if (mbFlagGenerateSubtitleFile) {
					while (true) {
						strFileToDelete = mQueueLastRecordFilesSubtitle.poll();
						if (strFileToDelete == null) {
							break;
						}
						File fileDelete = new File(strFileToDelete);
						fileDelete.delete();
					}
				}

			}
			mbFlagRecording = false;
			mSQZAppGlobalVars.mbFlagRecordingVideo = false;
		}
	}



	/**
	 * Toggle used by handler message 2.
	 */
	public void onClickRecord(View view) {
		if (!mbFlagRecording) {
			doStartRecord();
		} else {
			doStopRecord();
		}
	}
	
	public void onClickTakePicture(View view) {
		if (!mbFlagTakingPicture) {
			mlLastSavePictureTick = 0;
			if (mbFlagRecording) {
				mCamera.setPreviewCallback(this);
			}
			mbFlagTakingPicture = true;
		} else {
			mCamera.setPreviewCallback(null);
			mbFlagTakingPicture = false;
		}
	}

	@Override
	public void onInfo(MediaRecorder mr, int what, int extra) {
		switch (what) {
		// Fragment rollover: the finished recorder is released and a new one is built for the next
		// file. On failure recording stops as after an error: the half-built recorder is released,
		// the camera returns to preview, the error is shown as a toast, since a service has no
		// window for a dialog, and the service stops unless picture taking is still on.
		case MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED:
			releaseMediaRecorder();
			// The camera is unlocked again before the new recorder takes it. If initMediaRecorder
			// fails, startMediaRecorder is skipped; mbFlagRecording is still true, so doStopRecord
			// releases the partly built recorder and relocks the camera.
			mCamera.unlock();
			if (!initMediaRecorder() || !startMediaRecorder()) {
				doStopRecord();
				
				showErrorMessage(getString(R.string.activity_dashcam_error));
				if (!mbFlagTakingPicture) {
					stopSelf();
				}
			}
			break;
		}
	}

	/**
	 * Shows both codes in hex; a negative int prints as two's complement, so what 1 with extra
	 * -1007 shows " 0x1 0xfffffc11". Recording then stops, and so does the service unless stills
	 * are still on.
	 */
	@Override
	public void onError(MediaRecorder mr, int what, int extra) {
		showErrorMessage(getString(R.string.activity_dashcam_error) +
				String.format(" 0x%x 0x%x", what, extra));
		
		doStopRecord();

		if(!mbFlagTakingPicture ) {
			stopSelf();
		}

	}
	
	/**
	 * True only between a successful doStartRecord and doStopRecord.
	 */
	boolean mbFlagRecording;
	
	Camera mCamera;
	Camera.Parameters mCameraParameters;
	/**
	 * Keeps a reference to the off-screen texture that the camera previews into.
	 */
	SurfaceTexture mSurfaceTexture;
	MediaRecorder mMediaRecorder;

	
	WindowManager mWindowManager;
	WindowManager.LayoutParams mLayoutParams;
	WindowManager.LayoutParams mLayoutParamsMenu;
	LinearLayout mLinearLayoutFloat;
	
	float mfStartX;
	float mfStartY;

	
	/**
	 * Opens the camera, then sets picture and preview sizes from option indexes; an index past the
	 * list end falls back to 0, and a negative one throws and is caught. Focus options: "1" or any
	 * unknown value gives continuous video, "0" auto, "2" infinity, "3" fixed. A mode is set only
	 * if supported, yet "0" still enables autofocus calls unless the supported list is null.
	 */
	boolean initCameraBySide(boolean bBack) {
		try {
			int iCameraIndex = SQZCommonApis.getCameraIndex(bBack);
			mCamera = Camera.open(iCameraIndex);
			if (mCamera != null) {
				mCameraParameters = mCamera.getParameters();
	
				// picture resolution
				List<Camera.Size> list = mCameraParameters.getSupportedPictureSizes();
				
				int iSelectedIndex = 0;
				String strIndex = mSQZConfig.getOption("KEY_OPTION_VR_PICTURE_RESOLUTION", "0");
				iSelectedIndex = Integer.valueOf(strIndex);
	
				if (iSelectedIndex >= list.size()) {
					iSelectedIndex = 0;
				}
				
				Camera.Size sizePicture = list.get(iSelectedIndex);
				mCameraParameters.setPictureSize(sizePicture.width, sizePicture.height);
				
				// preview resolution during video recording
				list = mCameraParameters.getSupportedPreviewSizes();
				strIndex = mSQZConfig.getOption("KEY_OPTION_VR_PICTURE_RESOLUTION_DURING_VIDEO_RECORDING", "0");
				iSelectedIndex = Integer.valueOf(strIndex);
	
				if (iSelectedIndex >= list.size()) {
					iSelectedIndex = 0;
				}
				
				Camera.Size size = list.get(iSelectedIndex);
				mCameraParameters.setPreviewSize(size.width, size.height);
	
				String strOptionFocus = 
						mSQZConfig.getOption("KEY_VALUE_VR_GENERAL_FOCUS_MODE_AUTO_FOCUS", "1");
				
				String strFocusMode;
				mbFlagCanAutoFocus = false;
				if (strOptionFocus.equals("1")) {
					strFocusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO;
				} else if (strOptionFocus.equals("0")) {
					strFocusMode = Camera.Parameters.FOCUS_MODE_AUTO;
					mbFlagCanAutoFocus = true;
				} else if (strOptionFocus.equals("2")) {
					strFocusMode = Camera.Parameters.FOCUS_MODE_INFINITY;
				} else if (strOptionFocus.equals("3")) {
					strFocusMode = Camera.Parameters.FOCUS_MODE_FIXED;
				} else {
					strFocusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO;
				}
				
				List<String> listSupportedFocusMode = mCameraParameters.getSupportedFocusModes();
				if (listSupportedFocusMode != null) {
					for (int i = 0; i < listSupportedFocusMode.size(); i++) {
						if (listSupportedFocusMode.get(i).equals(strFocusMode)) {
							mCameraParameters.setFocusMode(strFocusMode);
							break;
						}
					}
				} else {
					mbFlagCanAutoFocus = false;
				}
				
				mCamera.setParameters(mCameraParameters);
				
				miCameraRotateDegrees = mSQZAppGlobalVars.miCameraRotateDegrees;
				miCameraRotateDegreesSave = mSQZAppGlobalVars.miCameraRotateDegreesSave;
				mCamera.setDisplayOrientation(miCameraRotateDegrees);

				// A preview needs a target; texture name 1 gives the camera one with no view on
				// screen.
				mSurfaceTexture = new SurfaceTexture(1);
				mCamera.setPreviewTexture(mSurfaceTexture);
	
				// call startpreview here to generate exceptions as soon as possible
				mCamera.startPreview();
				if (mbFlagCanAutoFocus) {
					mCamera.autoFocus(this);
				}
			}
			
		} catch (Exception e) {
			Log.e("com.torratec.speedalarm", e.toString());
			releaseCamera();
			return false;
		}

		// The shared reference is published only once the camera is fully set up.
		mSQZAppGlobalVars.mCamera = mCamera;
		
		return true;
	}
	
	/**
	 * Always opens the back camera. Picture quality: "0" or any unknown value gives 100, "1" 90,
	 * "2" 80, "3" 60.
	 */
	boolean initCamera() {
		boolean bReturnValue = true; 
		if (mCamera != null) {
			releaseCamera();
		}

		// 0. get current camera side
		boolean bBack = true;

		// 1. open the selected camera
		if (!initCameraBySide(bBack)) {
			bReturnValue = false;
		} else {
			String strPictureQuality = mSQZConfig.getOption("KEY_OPTION_VR_PICTURE_QUALITY", "0");
			if (strPictureQuality.equals("0")) {
				miPictureQuality = 100;
			} else if (strPictureQuality.equals("1")) {
				miPictureQuality = 90;
			} else if (strPictureQuality.equals("2")) {
				miPictureQuality = 80;
			} else if (strPictureQuality.equals("3")) {
				miPictureQuality = 60;
			} else {
				miPictureQuality = 100;
			}
		}
		
		return bReturnValue;
	}

	String formatTime(long l) {

		int iSec = (int) (l / 1000);
		int iMin = iSec / 60;
		
		iSec = iSec - iMin * 60;

		return String.format("%02d:%02d", iMin, iSec);
	}
	
	/**
	 * Polls once a second until stopped. The interval check runs only at these ticks, so with 5000
	 * ms the real gap is 5 to 6 seconds, and a fresh start (tick 0) fires on the first tick.
	 */
	@Override
	public void run() {
		Log.d("com.torratec.speedalarm", ">>>> BR working thread start");
		
		
		while (!mbFlagStop) {
			try {
				Thread.sleep(1000);
			} catch (Exception e) { }

			if (!mbFlagRecording && mbFlagTakingPicture) {
				if (System.currentTimeMillis() - mlLastSavePictureTick >= mlSavePictureInterval) {
					Log.d("com.torratec.speedalarm", "BR waiting for writing picture data...");
					
					synchronized(mObjectWritePictureLock) {
						if (!mbFlagWritePictureDone) {
							try {
								mObjectWritePictureLock.wait();
							} catch (InterruptedException e) { }
							mbFlagWritePictureDone = false;
						}
					}
					Log.d("com.torratec.speedalarm", "BR write picture data done");
					// The tick is set before the request is sent, so a failing capture still waits
					// a full interval.
					mlLastSavePictureTick = System.currentTimeMillis();
					
					Message hMessage = Message.obtain();
					hMessage.what = 1;
					mHandlerRefreshStatus.sendMessage(hMessage);

				}
			}
			
			// Exit only after power was seen at least once. On disconnect, recording is stopped
			// through the handler, a second is allowed for it, mbFlagExitAppCompletely tells
			// onDestroy to clear the resume flags, and message 3 stops the service.
			if (mbFlagExitWhenPowerDisconnected) {
				if (mSQZAppGlobalVars.mbFlagPowerConnected) {
					if (!mbFlagPowerInitialConnected) {
						mbFlagPowerInitialConnected = true;
					}
				} else {
					if (mbFlagPowerInitialConnected) {
						if (mbFlagRecording) {
							Message hMessage = Message.obtain();
							hMessage.what = 2;
							mHandlerRefreshStatus.sendMessage(hMessage);
							try {
								Thread.sleep(1000);
							} catch (Exception e) { }
						}
						
						mSQZAppGlobalVars.mbFlagExitAppCompletely = true;
						
						Message hMessage = Message.obtain();
						hMessage.what = 3;
						mHandlerRefreshStatus.sendMessage(hMessage);
						break;
					}
				}
			}
		}
		Log.d("com.torratec.speedalarm", "<<<< BR working thread return");
		return;
	}

	Object mObjectWritePictureLock = new Object();
	boolean mbFlagWritePictureDone;
	
	/**
	 * JPEG bytes from the latest takePicture, held for the save thread.
	 */
	byte[] mbytearrayPictureData;
	
	/**
	 * Saving runs on a new thread so the camera callback returns at once. The file is written
	 * first and EXIF is added after, with GPS values when enabled and -1.0 for each value
	 * otherwise. takePicture stops the preview, so the thread restarts it at the end.
	 */
	@Override
	public void onPictureTaken(byte[] data, Camera camera) {
		Log.d("com.torratec.speedalarm", ">>>> BR onPictureTaken()");
		mbytearrayPictureData = data;
		
		new Thread(new Runnable() {
			@SuppressLint("SimpleDateFormat")
			@Override
			public void run() {
				Log.d("com.torratec.speedalarm", ">>>> BR onPictureTaken() thread start");
				String strCurrentTime = (new SimpleDateFormat("yyyyMMdd_HHmmss")).format(new Date());
				String strOutputFileName = mstrSavePath + "/SA_Pictures" + "/" + strCurrentTime + ".jpg";

				//--------------------------------------------
				// set exif
				String strDateTime = SQZCommonApis.formatDateTime(System.currentTimeMillis(), "2");
		
				try {
					FileOutputStream fileOutputStream = new FileOutputStream(strOutputFileName);
					try {
						fileOutputStream.write(mbytearrayPictureData);
					} finally {
						// Closed also when the write fails, for example on a full card.
						fileOutputStream.close();
					}
					

					if (mbFlagSavePictureExif) {
						SQZCommonApis.editExif(strOutputFileName, strDateTime, miCameraRotateDegrees,
								mSQZAppGlobalVars.mdGPSCurrentAltitudeByMeter,
								mSQZAppGlobalVars.mdGPSCurrentLatitude, 
								mSQZAppGlobalVars.mdGPSCurrentLongitude);
					} else {
						SQZCommonApis.editExif(strOutputFileName, strDateTime, miCameraRotateDegrees, -1.0, -1.0, -1.0);
					}

				}  catch (Exception e) {
					showErrorMessage(getString(R.string.activity_dashcam_error_save_picture_file));
				} 
				
				
				try {
					mCamera.startPreview();
				} catch (Exception e) { }
				
				Log.d("com.torratec.speedalarm", "<<<< BR onPictureTaken() thread done");
			}
		}).start();
		
		Log.d("com.torratec.speedalarm", "<<<< BR onPictureTaken()");
	}

	/**
	 * Takes the picture whether focusing succeeded or not, unless the service is stopping.
	 */
	@Override
	public void onAutoFocus(boolean success, Camera camera) {
		if (!mbFlagStop) {
			mCamera.takePicture(null, null, SpeedAlarmBackgroundRecorderService.this);
		}
	}

	/**
	 * Attached only while stills are on, and it acts only while recording. It runs on the thread
	 * that opened the camera, the service's main thread, so compression and file writing happen
	 * inline there.
	 */
	@Override
	public void onPreviewFrame(final byte[] data, final Camera camera) {

		if (mbFlagRecording) {
			if (System.currentTimeMillis() - mlLastSavePictureTick >= mlSavePictureInterval) {
				// The tick is set before saving, so a failed save also waits a full interval.
				mlLastSavePictureTick = System.currentTimeMillis();
				
				String strCurrentTime = (new SimpleDateFormat("yyyyMMdd_HHmmss")).format(new Date());
				String strOutputFileName = mstrSavePath + "/SA_Pictures" + "/" + strCurrentTime + ".jpg";
		
				//--------------------------------------------
				// set exif
				String strDateTime = SQZCommonApis.formatDateTime(System.currentTimeMillis(), "2");
		
				try {
					
					//-------------------------------------------------
					// save the picture
					Camera.Parameters parameters = camera.getParameters();
					Camera.Size size = parameters.getPreviewSize();

					// YuvImage to write the jpeg file with header information
					YuvImage yuvImage = new YuvImage(data, parameters.getPreviewFormat(), size.width, size.height, null);
					
					// compress the preview frame as jpeg into the output file
					FileOutputStream fileOutputStream = new FileOutputStream(strOutputFileName);
					try {
						yuvImage.compressToJpeg(new Rect(0, 0, yuvImage.getWidth(), yuvImage.getHeight()), miPictureQuality, fileOutputStream);
					} finally {
						// Closed also when compressing or writing fails.
						fileOutputStream.close();
					}

					// The same EXIF step as in onPictureTaken, with GPS values only when enabled.
					if (mbFlagSavePictureExif) {
						SQZCommonApis.editExif(strOutputFileName, strDateTime, miCameraRotateDegrees,
								mSQZAppGlobalVars.mdGPSCurrentAltitudeByMeter,
								mSQZAppGlobalVars.mdGPSCurrentLatitude, 
								mSQZAppGlobalVars.mdGPSCurrentLongitude);
					} else {
						SQZCommonApis.editExif(strOutputFileName, strDateTime, miCameraRotateDegrees, -1.0, -1.0, -1.0);
					}

				}  catch (Exception e) {
					showErrorMessage(getString(R.string.activity_dashcam_error_save_picture_file) + 
							" " + e.toString());
				} 
				
			}
		}
	}
}
