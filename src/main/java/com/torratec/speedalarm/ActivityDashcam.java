/*
 * Runs a dashcam screen: it opens the back camera into a preview surface, records video in
 * fragments of fixed length through MediaRecorder, takes pictures at an interval, and can react to
 * accelerometer spikes by recording, saving and snapping. Pictures come from preview frames while
 * recording and from Camera.takePicture otherwise. Lifecycle work is spread over threads. onResume
 * waits for the background recorder to stop and for the surface, then posts doOnResume, which
 * opens the camera on another thread and finally sets mbFlagActivityResumeDone. onPause waits for
 * that flag, then posts stop and exit tasks chosen by miExitMode to mHandlerThreadWorker, the
 * main-thread dispatcher that every worker thread and the status loop post to.
 */
package com.torratec.speedalarm;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.PreviewCallback;
import android.hardware.Camera.Size;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.CamcorderProfile;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.provider.Settings;
import android.util.Log;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.torratec.sqzshared.SQZCommonApis;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class ActivityDashcam extends ActivityMainBase implements Runnable, PreviewCallback,
						AutoFocusCallback, PictureCallback, SurfaceHolder.Callback,
						OnGestureListener, OnTouchListener, MediaRecorder.OnErrorListener,
						MediaRecorder.OnInfoListener {

	/**
	 * Players for the shutter and crash sounds; each is created fresh per play and released by its
	 * stop method, so at most one instance of each exists.
	 */
	MediaPlayer			mMediaPlayerShutter;
	MediaPlayer			mMediaPlayerCrashDetected;
	SensorManager		mSensorManager;
	Sensor				mSensorAccelerometer;
	SensorEventListener	mSensorEventListener;
	
	AdView				mAdView;
	Button				mButtonRemoveAd;
	
	/**
	 * Open camera, also published as mSQZAppGlobalVars.mCamera; releaseCamera nulls both together.
	 */
	Camera				mCamera;
	Parameters			mCameraParameters;
	/**
	 * Status text built by the status loop thread and shown by the THREAD_TASK_REFRESH_STATUS_BAR
	 * handler on the main thread.
	 */
	String				mstrCurrentStatus;
	LinearLayout		mLinearLayoutRoot;
	TextView			mTextViewStatus;
	ImageView			mImageViewQuit;
	ImageView			mImageViewRecord;
	ImageView			mImageViewTakePicture;
	ImageView			mImageViewOptions;
	ImageView			mImageViewSave;
	ImageView			mImageViewShowGrid;
	ImageView			mImageViewShowControls;
	ImageView			mImageViewShowSpeedPanel;
	ImageView			mImageViewGrid;
	SurfaceView			mSurfaceViewPreview;
	SurfaceHolder		mSurfaceHolderPreview;
	MediaRecorder		mMediaRecorder;
	Bitmap				mBitmapGrid;
	String				mstrSavePath;
	/**
	 * Video files created in the current recording session, oldest first; when saving is off it
	 * drives loop deletion in initMediaRecorder and full deletion in doStopRecord.
	 */
	Queue<String>		mQueueLastRecordFiles;
	/**
	 * Subtitle files kept in step with mQueueLastRecordFiles; entries are added and polled only
	 * while subtitle generation is on.
	 */
	Queue<String>		mQueueLastRecordFilesSubtitle;
	/**
	 * Display orientation in degrees passed to setDisplayOrientation and written into picture
	 * EXIF; for a front camera it holds the mirror-compensated value.
	 */
	int					miCameraRotateDegrees;
	/**
	 * Rotation before front-camera mirror compensation; equal to miCameraRotateDegrees for a back
	 * camera.
	 */
	int					miCameraRotateDegreesSave;
	/**
	 * JPEG quality (100, 90, 80 or 60) set by initCamera and used both for takePicture and for
	 * compressing preview frames.
	 */
	int					miPictureQuality;
	/**
	 * Number of video fragments kept when saving is off, read from the loop files option each time
	 * recording starts.
	 */
	int					miMaxLastRecordFiles;
	/**
	 * Fragment length in milliseconds, given to setMaxDuration and shown as the second half of the
	 * status timer.
	 */
	int					miRecordFragmentLength;
	long				mlRecordStartTick;
	/**
	 * Time of the last picture; setting it to 0 makes the next picture check fire at once because
	 * any current time minus 0 exceeds the interval.
	 */
	long				mlLastSavePictureTick;
	long				mlSavePictureInterval;
	/**
	 * Time of the last crash trigger, used to ignore further spikes for 5000 ms.
	 */
	long				mlLastAcceleSensorTriggeredTick;
	/**
	 * Picture bytes handed from onPictureTaken to its writer thread.
	 */
	byte[]				mbytearrayPictureData;
	
	/**
	 * Time of the previous quit press, for the one-second double-press exit.
	 */
	long				mlLastBackClickTick;
	/**
	 * Time of the first single tap; the tap thread compares against it to tell a lone tap from a
	 * double tap.
	 */
	long				mlLastTapSpeedPanelTick;
	
	//gesture
	GestureDetector		mGestureDetector;
	
	boolean				mbFlagRecording;
	/**
	 * When false, recorded fragments are deleted by looping and at stop; when true they stay on
	 * storage.
	 */
	boolean				mbFlagSaving;
	boolean				mbFlagSaveQuitChoice;
	boolean				mbFlagTakingPicture;
	boolean				mbFlagGenerateSubtitleFile;
	boolean				mbFlagCanAutoFocus;
	boolean				mbFlagSavePictureExif;
	boolean				mbFlagWritePictureDone;
	/**
	 * Set from the auto-exit option; the status loop checks power only when this is true.
	 */
	boolean				mbFlagExitWhenPowerDisconnected;
	/**
	 * Whether power has been seen connected; the status loop exits only when this is true and
	 * power then reads disconnected.
	 */
	boolean				mbFlagPowerInitialConnected;
	/**
	 * Stop signal for the status loop; onPause and onDestroy set it and onResume clears it before
	 * reloadService may start a new loop.
	 */
	boolean				mbFlagStop;
	Thread				mThreadStatus;
	
	/**
	 * True while a tap thread is waiting for a possible second tap; a tap seen in that state
	 * counts as a double tap.
	 */
	boolean				mbFlagTapSpeedPanelThreadRunning;
	boolean				mbFlagStopTapSpeedPanelThread;

	/**
	 * Copies of the two global flags taken when the exit dialog opens, restored when it is
	 * cancelled.
	 */
	boolean				mbFlagActivityDashcamRunningBak;
	boolean				mbFlagCanShowFloatWindowBak;
	
	SQZSubtitleGenerator	mSQZSubtitleGenerator;
	
	public final int EXIT_MODE_RUN_IN_BACKGROUND	= 0;
	public final int EXIT_MODE_SWITCH_MODE			= 1;
	public final int EXIT_MODE_JUST_EXIT			= 2;
	public final int EXIT_MODE_REMOVE_AD			= 3;
	/**
	 * Exit mode read by the onPause thread to pick the exit task; onResume resets it to run in
	 * background and each finishing path sets its own value before finish.
	 */
	int				miExitMode;

	/**
	 * Task codes posted to mHandlerThreadWorker from worker threads, the status loop and
	 * doOnResume.
	 */
	public final int THREAD_TASK_TURN_ON_GPS				= 10;
	public final int THREAD_TASK_REFRESH_STATUS_BAR			= 11;
	public final int THREAD_TASK_TAKE_PICTURE				= 12;
	public final int THREAD_TASK_STOP_RECORDING				= 13;
	public final int THREAD_TASK_TAKE_PICTURE_START			= 20;
	public final int THREAD_TASK_RECORD_VIDEO_START			= 21;
	public final int THREAD_TASK_INIT_SENSOR_ACCELEROMETER	= 22;
	
	/**
	 * Exit tasks, one per EXIT_MODE value; the onPause thread maps the mode to the task.
	 */
	public final int THREAD_TASK_EXIT_RUN_IN_BACKGROUND		= 100;
	public final int THREAD_TASK_EXIT_SWITCH_MODE			= 101;
	public final int THREAD_TASK_EXIT_JUST_EXIT				= 102;
	public final int THREAD_TASK_EXIT_REMOVE_AD				= 103;

	public final int THREAD_TASK_SHOW_MESSAGE				= 1000;
	public final int THREAD_TASK_SHOW_DIALOG				= 1001;

	final Object	mObjectActivityPauseLock = new Object();
	/**
	 * The resume lock guards mbFlagActivityResumeDone; onResume clears the flag and the doOnResume
	 * thread sets it with notifyAll on both its success and failure paths, so the onPause thread
	 * never waits forever and never runs its stop and exit tasks before camera setup ends.
	 */
	final Object	mObjectActivityResumeLock = new Object();
	/**
	 * Guards mbFlagSurfaceCreated; surfaceCreated and surfaceDestroyed set and clear it, and the
	 * onResume thread waits on it before posting doOnResume.
	 */
	final Object	mObjectActivitySurfaceCreatedLock = new Object();
	boolean			mbFlagActivityPauseDone;
	boolean			mbFlagActivityResumeDone;
	boolean			mbFlagSurfaceCreated;
	
	/**
	 * Voice command flags: processVoiceCommandIndivisual records which command was heard and
	 * processVoiceCommandWhenSentencePlayed acts on them later; onPause clears them all.
	 */
	boolean			mbFlagVoiceCommandProcessed;
	boolean			mbFlagVoiceCommandRecordVideo;
	boolean			mbFlagVoiceCommandStartRecording;
	boolean			mbFlagVoiceCommandStopRecording;
	boolean			mbFlagVoiceCommandSwitchMode;
	boolean			mbFlagVoiceCommandTakePictures;
	boolean			mbFlagVoiceCommandStartTakingPictures;
	boolean			mbFlagVoiceCommandStopTakingPictures;
	
	/**
	 * Runs doOnResume on the main thread once the onResume thread has finished waiting;
	 * removeMessages drops any other pending request with the same code so doOnResume runs once
	 * per burst.
	 */
	Handler			mHandlerOnResume = new Handler() {
		public void handleMessage(Message message) {
			switch(message.what) {
			case 0:
				doOnResume();
				break;
			}
			this.removeMessages(message.what);
		}
	};
	
	/**
	 * Code 1 comes from the single-tap thread after 500 ms with no second tap; it starts a manual
	 * focus only when the camera is in FOCUS_MODE_AUTO, which is when mbFlagCanAutoFocus is true.
	 * Code 0 does nothing.
	 */
	Handler			mHandlerSpeedPanelTap = new Handler() {
		public void handleMessage(Message message) {
			switch(message.what) {
			case 0:
				break;
				
			case 1:
				if(mCamera != null) {
					if(mbFlagCanAutoFocus) {
						displayAutoFocus(Color.WHITE);
						mCamera.autoFocus(ActivityDashcam.this);
					}
				}
				break;
			
			}
			this.removeMessages(message.what);
		}
	};
	
	/**
	 * Sets mbFlagStop so the status loop ends at its next check, then stops an active recording
	 * through onClickRecord, which runs doStopRecord(true) and deletes unsaved fragments, before
	 * releasing sensors, recorder and camera.
	 */
	@Override
	public void onDestroy() {
		Log.d("com.torratec.speedalarm", ">>>> dashcam onDestroy()");
		
		mbFlagStop = true;
		
		if(mbFlagRecording) {
			onClickRecord(null);
		}
		
		releaseResource();
		
		if(mBitmapGrid != null) {
			// The view is switched to a drawable first so it no longer draws the bitmap that is
			// about to be recycled.
			mImageViewGrid.setImageResource(R.drawable.background_transparent);
			mBitmapGrid.recycle();
			mBitmapGrid = null;
		}
		
		if(mAdView != null) {
			mAdView.destroy();
		}
		
		mSQZAppGlobalVars.mbFlagActivityDashcamRunning = false;
		
		Log.d("com.torratec.speedalarm", "<<<< dashcam onDestroy()");
		
		super.onDestroy();
	}
	
	@Override
	public void onPause() {
		Log.d("com.torratec.speedalarm", ">>>> dashcam onPause");
		
		if(mAdView != null) {
			mAdView.pause();
		}
		
		// Setting mbFlagStop here ends the status loop within about a second.
		mbFlagStop = true;

		// The waiting happens on a new thread because onPause runs on the main thread, which must
		// stay free to handle the messages this thread posts.
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				Log.d("com.torratec.speedalarm", ">>>> dashcam onPause thread start");
				
				Log.d("com.torratec.speedalarm", "wait previous onResume done...");
				// The flag is checked inside the lock, so a notifyAll from the doOnResume thread
				// before this point is not missed and the wait is skipped.
				synchronized(mObjectActivityResumeLock) {
					if(!mbFlagActivityResumeDone) {
						try {
							mObjectActivityResumeLock.wait();
						} catch(InterruptedException e) {
						}
					}
				}
				Log.d("com.torratec.speedalarm", "resume done, onPause() continue now");
				
				// Remembers whether recording or picture taking was active, so the background
				// recorder service or the next doOnResume can start them again.
				mSQZAppGlobalVars.mbFlagDoBackgroundRecordVideo = mbFlagRecording;
				mSQZAppGlobalVars.mbFlagDoBackgroundTakePicture = mbFlagTakingPicture;
				if(mbFlagRecording) {
					Log.d("com.torratec.speedalarm", "stop recording...");
					
					// THREAD_TASK_STOP_RECORDING runs doStopRecord(false), which does not restart
					// the preview because the exit task releases the camera right after.
					Message msg = Message.obtain();
					msg.what = THREAD_TASK_STOP_RECORDING;
					mHandlerThreadWorker.sendMessage(msg);
					
					try {
						Thread.sleep(1000);
					} catch(Exception e) {}
					Log.d("com.torratec.speedalarm", "recorder stopped");
				}
				
				Message msg = Message.obtain();
				// Any unknown mode falls back to the run-in-background task.
				switch(miExitMode) {
				case EXIT_MODE_RUN_IN_BACKGROUND:
					msg.what = THREAD_TASK_EXIT_RUN_IN_BACKGROUND;
					break;
				case EXIT_MODE_SWITCH_MODE:
					msg.what = THREAD_TASK_EXIT_SWITCH_MODE;
					break;
				case EXIT_MODE_JUST_EXIT:
					msg.what = THREAD_TASK_EXIT_JUST_EXIT;
					break;
				case EXIT_MODE_REMOVE_AD:
					msg.what = THREAD_TASK_EXIT_REMOVE_AD;
					break;
				default:
					msg.what = THREAD_TASK_EXIT_RUN_IN_BACKGROUND;
					break;
				}
				mHandlerThreadWorker.sendMessage(msg);
				
				Log.d("com.torratec.speedalarm", "<<<< dashcam onPause thread return");
			}
		});
		thread.start();
		
		// Buttons are reset at once on the main thread while the actual stop and release happen
		// later through posted tasks.
		mImageViewRecord.setImageResource(R.drawable.vr_record);
		mImageViewSave.setVisibility(View.GONE);
		mImageViewTakePicture.setImageResource(R.drawable.vr_take_picture);
		
		mbFlagVoiceCommandRecordVideo = false;
		mbFlagVoiceCommandStartRecording = false;
		mbFlagVoiceCommandStopRecording = false;
		mbFlagVoiceCommandTakePictures = false;
		mbFlagVoiceCommandStartTakingPictures = false;
		mbFlagVoiceCommandStopTakingPictures = false;
		mbFlagVoiceCommandSwitchMode = false;
		
		Log.d("com.torratec.speedalarm", "<<<< dashcam onPause()");
		
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.d("com.torratec.speedalarm", ">>>> dashcam onResume()");

		// Cleared at the start of each resume so an onPause that follows waits for this round of
		// camera setup.
		mbFlagActivityResumeDone = false;
		
		if(mAdView != null) {
			mAdView.resume();
		}
		
		// Stops the background recorder service; the thread below then polls every 100 ms until
		// the recorder reports it has stopped, with no time limit, so the camera is free before
		// initCamera opens it.
		stopService(new Intent("com.torratec.SPEED_ALARM_BACKGROUND_RECORDER_SERVICE").setPackage(getPackageName()));
		
		// Default exit mode; a plain onPause from leaving the screen therefore hands recording to
		// the background recorder when it was active.
		miExitMode = EXIT_MODE_RUN_IN_BACKGROUND;
		
		// Cleared before reloadService so the status loop it may start does not exit at once.
		mbFlagStop = false;
		
		reloadService();
		
		if(mSQZConfig.getOption("KEY_OPTION_VR_UI_SHOW_SPEED_PANEL", "ENABLED").equals("DISABLED")) {
			mImageViewShowSpeedPanel.setImageResource(R.drawable.vr_speed_panel_hide);
			mSQZAppGlobalVars.mbFlagActivityDashcamRunning = false;
			mSQZAppGlobalVars.mbFlagCanShowFloatWindow = false;
		} else {
			mImageViewShowSpeedPanel.setImageResource(R.drawable.vr_speed_panel_show);
			mSQZAppGlobalVars.mbFlagActivityDashcamRunning = true;
			mSQZAppGlobalVars.mbFlagCanShowFloatWindow = true;
		}
		
		// Snapshot of the power state used by the auto-exit check in the status loop.
		mbFlagPowerInitialConnected = mSQZAppGlobalVars.mbFlagPowerConnected;

		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				Log.d("com.torratec.speedalarm", ">>>> dashcam onResume() thread start");
				
				Log.d("com.torratec.speedalarm", "waiting for background recorder stop...");
				while(mSQZAppGlobalVars.mbFlagBackgroundRecorderRunning) {
					try {
						Thread.sleep(100);
					} catch(InterruptedException e) {
					}			
				}
				Log.d("com.torratec.speedalarm", "background recorder stopped");
				
				Log.d("com.torratec.speedalarm", "waiting for surface created...");
				// surfaceCreated may already have fired before this thread starts; the flag check
				// under the lock covers that case.
				synchronized(mObjectActivitySurfaceCreatedLock) {
					if(!mbFlagSurfaceCreated) {
						try {
							mObjectActivitySurfaceCreatedLock.wait();
						} catch(InterruptedException e) {
						}
					}
				}
				Log.d("com.torratec.speedalarm", "surface created");
				
				// doOnResume touches views, so it is posted to the main thread instead of being
				// called here.
				Message message = Message.obtain();
				message.what = 0;
				mHandlerOnResume.sendMessage(message);
				
				Log.d("com.torratec.speedalarm", ">>>> dashcam onResume() thread done");
			}
		});
		thread.start();
		
		Log.d("com.torratec.speedalarm", "<<<< dashcam onResume()");
	}

	/**
	 * Only logs; camera setup does not depend on size changes.
	 */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		Log.d("com.torratec.speedalarm", ">>>> surfaceChanged");
		
		Log.d("com.torratec.speedalarm", "<<<< surfaceChanged");
	}

	/**
	 * Runs on the main thread after the surface exists. The grid bitmap is sized to the grid
	 * ImageView; on OutOfMemoryError it stays null, and showGrid and displayAutoFocus then draw
	 * nothing because both check for null.
	 */
	public void doOnResume() {
		Log.d("com.torratec.speedalarm", ">>>> doOnResume()");
		
		if(mBitmapGrid == null) {
			try {
				mBitmapGrid = Bitmap.createBitmap(mImageViewGrid.getWidth(),
												  mImageViewGrid.getHeight(),
												  Bitmap.Config.ARGB_8888);
			} catch(OutOfMemoryError e) {
				mBitmapGrid = null;
			}
		}
		
		if(mSQZConfig.getOption("KEY_OPTION_VR_UI_SHOW_GRID", "ENABLED").equals("ENABLED")) {
			showGrid();
		}
		
		// Releases any camera still open before the worker thread opens it again.
		releaseCamera();
		
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				Log.d("com.torratec.speedalarm", ">>>> doOnResume() thread start");
				
				// On failure the screen shows a toast and posts the switch-mode exit task, but
				// still sets the resume flag so the onPause thread does not block forever.
				if(!initCamera()) {
					Log.e("com.torratec.speedalarm", "open camera error");
					
					Message msg = Message.obtain();
					msg.what = THREAD_TASK_SHOW_MESSAGE;
					msg.obj = getString(R.string.common_open_camera_error);
					mHandlerThreadWorker.sendMessage(msg);

					msg = Message.obtain();
					msg.what = THREAD_TASK_EXIT_SWITCH_MODE;
					mHandlerThreadWorker.sendMessage(msg);
					
					Log.d("com.torratec.speedalarm", "entering resume lock...");
					synchronized(mObjectActivityResumeLock) {
						mbFlagActivityResumeDone = true;
						mObjectActivityResumeLock.notifyAll();
					}
					Log.d("com.torratec.speedalarm", "left resume lock");

					Log.d("com.torratec.speedalarm", "<<<< doOnResume() thread done");
					return;
				}
				startService(new Intent("com.torratec.SPEED_ALARM_SERVICE").setPackage(getPackageName()));
				
				// Auto-start happens when the on-start option is on or recording was active before
				// the last pause, except when returning from a voice command;
				// processVoiceCommandWhenSentencePlayed decides in that case.
				if( (mSQZConfig.getOption("KEY_OPTION_VR_GENERAL_RECORD_VIDEO_ON_START", "DISABLED").equals("ENABLED") ||
					 mSQZAppGlobalVars.mbFlagDoBackgroundRecordVideo) && !mbFlagReturnedFromVoiceCommand) {
					Message msg = Message.obtain();
					msg.what = THREAD_TASK_RECORD_VIDEO_START;
					mHandlerThreadWorker.sendMessage(msg);
				}
				
				if( (mSQZConfig.getOption("KEY_OPTION_VR_GENERAL_TAKE_PICTURE_ON_START", "DISABLED").equals("ENABLED") ||
					 mSQZAppGlobalVars.mbFlagDoBackgroundTakePicture) && !mbFlagReturnedFromVoiceCommand) {
					Message msg = Message.obtain();
					msg.what = THREAD_TASK_TAKE_PICTURE_START;
					mHandlerThreadWorker.sendMessage(msg);
				}
				
				// A sensitivity of "0" leaves crash detection off; any other value registers the
				// accelerometer on the main thread.
				if(!mSQZConfig.getOption("KEY_OPTION_VR_CRASH_DETECTION_SENSITIVITY", "0").equals("0")) {
					Message msg = Message.obtain();
					msg.what = THREAD_TASK_INIT_SENSOR_ACCELEROMETER;
					mHandlerThreadWorker.sendMessage(msg);
				}
				
				synchronized(mObjectActivityResumeLock) {
					mbFlagActivityResumeDone = true;
					mObjectActivityResumeLock.notifyAll();
				}

				Log.d("com.torratec.speedalarm", "<<<< doOnResume() thread done");
			}
		});
		thread.start();
		
		Log.d("com.torratec.speedalarm", "<<<< doOnResume()");
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Log.d("com.torratec.speedalarm", ">>>> surfaceCreated()");

		synchronized(mObjectActivitySurfaceCreatedLock) {
			mbFlagSurfaceCreated = true;
			mObjectActivitySurfaceCreatedLock.notifyAll();
		}
		
		Log.d("com.torratec.speedalarm", "<<<< surfaceCreated()");
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.d("com.torratec.speedalarm", ">>>> surfaceDestroyed()");
		
		synchronized(mObjectActivitySurfaceCreatedLock) {
			// Cleared so the next onResume waits for a new surface before opening the camera.
			mbFlagSurfaceCreated = false;
			mObjectActivitySurfaceCreatedLock.notifyAll();
		}
		
		Log.d("com.torratec.speedalarm", "<<<< surfaceDestroyed()");
	}
	
	/**
	 * Stops any earlier shutter sound first, and plays only when the alarm sound option is not
	 * disabled. Any failure, including a null player from MediaPlayer.create, is swallowed and
	 * leaves no sound.
	 */
	void startPlayingShutterSound() {
		stopPlayingShutterSound();
		if(!mSQZConfig.getOption("KEY_OPTION_ALARM_SOUND", "ENABLED").equals("DISABLED")) {
			try {
				mMediaPlayerShutter = MediaPlayer.create(this, R.raw.shutter);
				mMediaPlayerShutter.setLooping(false);
				mMediaPlayerShutter.start();
			} catch(Exception e) {
			}
		}
	}
	
	/**
	 * stop and release are tried separately so a failing stop still releases the player.
	 */
	void stopPlayingShutterSound() {
		if(mMediaPlayerShutter != null) {
			try {
				mMediaPlayerShutter.stop();
			} catch(Exception e) {
			}
			try {
				mMediaPlayerShutter.release();
			} catch(Exception e) {
			}
			mMediaPlayerShutter = null;
		}
	}
	
	/**
	 * Unlike the shutter sound, the crash sound does not depend on the alarm sound option.
	 */
	void startPlayingCrashSound() {
		stopPlayingCrashSound();
		try {
			mMediaPlayerCrashDetected = MediaPlayer.create(this, R.raw.crash);
			mMediaPlayerCrashDetected.setLooping(false);
			mMediaPlayerCrashDetected.start();
		} catch(Exception e) {
		}
	}
	
	void stopPlayingCrashSound() {
		if(mMediaPlayerCrashDetected != null) {
			try {
				mMediaPlayerCrashDetected.stop();
			} catch(Exception e) {
			}
			try {
				mMediaPlayerCrashDetected.release();
			} catch(Exception e) {
			}
			mMediaPlayerCrashDetected = null;
		}
	}
	
	/**
	 * Shared by onCreate and onResume: it binds views, reads every option into fields, creates the
	 * save folders and starts the status loop, so option changes made elsewhere take effect on the
	 * next resume.
	 */
	void reloadService() {
		if(mSQZConfig.getOption("KEY_OPTION_FULL_SCREEN", "ENABLED").equals("ENABLED")) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
								 WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		
		mImageViewShowControls = (ImageView)findViewById(R.id.imageViewShowControls);
		mImageViewShowGrid = (ImageView)findViewById(R.id.imageViewShowGrid);
		mImageViewShowSpeedPanel = (ImageView)findViewById(R.id.imageViewShowSpeedPanel);
		mImageViewSave = (ImageView)findViewById(R.id.imageViewEnterApp);
		mImageViewOptions = (ImageView)findViewById(R.id.imageViewOptions);
		mImageViewTakePicture = (ImageView)findViewById(R.id.imageViewTakePicture);
		mImageViewRecord = (ImageView)findViewById(R.id.imageViewRecord);
		mTextViewStatus = (TextView)findViewById(R.id.textViewStatus);
		mSurfaceViewPreview = (SurfaceView)findViewById(R.id.surfaceViewPreview);
		mSurfaceHolderPreview = mSurfaceViewPreview.getHolder();
		mSurfaceHolderPreview.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		mSurfaceHolderPreview.addCallback(this);
		mImageViewGrid = (ImageView)findViewById(R.id.imageViewGrid);
		mImageViewQuit = (ImageView)findViewById(R.id.imageViewQuit);
		mImageViewQuit.setLongClickable(true);
		mImageViewQuit.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				selectExitMethod();
				return false;
			}
		});
		
		// All touches on the root layout go through this detector, which calls back onFling,
		// onScroll and onSingleTapUp.
		mGestureDetector = new GestureDetector(this, this);
		mLinearLayoutRoot = (LinearLayout)findViewById(R.id.linearLayoutRoot);
		mLinearLayoutRoot.setOnTouchListener(this);
		
		// The save option is mirrored into mSQZAppGlobalVars.mbFlagSaveVideo.
		if(mSQZConfig.getOption("KEY_OPTION_VR_VIDEO_SAVE_FILE", "DISABLED").equals("ENABLED")) {
			mbFlagSaving = true;
			mSQZAppGlobalVars.mbFlagSaveVideo = true;
			mImageViewSave.setImageResource(R.drawable.vr_save_running);
		} else {
			mbFlagSaving = false;
			mSQZAppGlobalVars.mbFlagSaveVideo = false;
			mImageViewSave.setImageResource(R.drawable.vr_save);
		}
		
		if(mSQZConfig.getOption("KEY_OPTION_VR_UI_SHOW_GRID", "ENABLED").equals("DISABLED")) {
			mImageViewShowGrid.setImageResource(R.drawable.vr_grid_off);
		} else {
			mImageViewShowGrid.setImageResource(R.drawable.vr_grid_on);
		}
		
		if(mSQZConfig.getOption("KEY_OPTION_VR_UI_SHOW_SPEED_PANEL", "ENABLED").equals("DISABLED")) {
			mImageViewShowSpeedPanel.setImageResource(R.drawable.vr_speed_panel_hide);
		} else {
			mImageViewShowSpeedPanel.setImageResource(R.drawable.vr_speed_panel_show);
		}
		
		if(mSQZConfig.getOption("KEY_OPTION_VR_UI_SHOW_CONTROLS", "ENABLED").equals("DISABLED")) {
			mImageViewShowControls.setImageResource(R.drawable.common_back);
			mImageViewShowGrid.setVisibility(View.GONE);
			mImageViewShowSpeedPanel.setVisibility(View.GONE);
		} else {
			mImageViewShowControls.setImageResource(R.drawable.common_details);
		}

		// With subtitles off the generator is dropped so startMediaRecorder and
		// releaseMediaRecorder skip it.
		if(mSQZConfig.getOption("KEY_OPTION_VR_VIDEO_GENERATE_SUBTITLE_FILE", "ENABLED").equals("ENABLED")) {
			mbFlagGenerateSubtitleFile = true;
		} else {
			mbFlagGenerateSubtitleFile = false;
			mSQZSubtitleGenerator = null;
		}
		
		// Defaults to a folder named after the app at the root of external storage.
		mstrSavePath = mSQZConfig.getOption("KEY_OPTION_VR_GENERAL_SAVE_PATH",
											Environment.getExternalStorageDirectory().getAbsolutePath() +
											"/" +
											getString(R.string.app_name));

		// Option is in seconds; for example "5" gives 5000 ms. A non-numeric value throws
		// NumberFormatException from Integer.valueOf.
		mlSavePictureInterval = Integer.valueOf(mSQZConfig.getOption("KEY_OPTION_VR_PICTURE_TAKE_PICTURE_INTERVAL", "5")) * 1000L;

		if(mSQZConfig.getOption("KEY_OPTION_VR_PICTURE_SAVE_GPS_TO_EXIF", "ENABLED").equals("ENABLED")) {
			mbFlagSavePictureExif = true;
		} else {
			mbFlagSavePictureExif = false;
		}
		
		if(mSQZConfig.getOption("KEY_OPTION_AUTO_EXIT_WHEN_POWER_DISCONNECTED", "DISABLED").equals("ENABLED")) {
			mbFlagExitWhenPowerDisconnected = true;
		} else {
			mbFlagExitWhenPowerDisconnected = false;
		}
		
		mbFlagPowerInitialConnected = mSQZAppGlobalVars.mbFlagPowerConnected;
		
		// A folder that cannot be created only shows a dialog; the screen keeps running and later
		// file writes report their own errors.
		File fileCreate = new File(mstrSavePath);
		if(!fileCreate.exists()) {
			if(!fileCreate.mkdirs()) {
				showErrorMessage(getString(R.string.activity_dashcam_error_create_save_path) + mstrSavePath);
			}
		}

		fileCreate = new File(mstrSavePath + "/SA_Videos");
		if(!fileCreate.exists()) {
			if(!fileCreate.mkdirs()) {
				showErrorMessage(getString(R.string.activity_dashcam_error_create_save_path) + mstrSavePath);
			}
		}
		fileCreate = new File(mstrSavePath + "/SA_Pictures");
		if(!fileCreate.exists()) {
			if(!fileCreate.mkdirs()) {
				showErrorMessage(getString(R.string.activity_dashcam_error_create_save_path) + mstrSavePath);
			}
		}
		
		mstrCurrentStatus = "";
		// Status loop; it runs until onPause or onDestroy sets mbFlagStop. onCreate and onResume
		// both come here, and a loop that still runs is kept, so only one loop runs at a time.
		if(mThreadStatus == null || !mThreadStatus.isAlive()) {
			mThreadStatus = new Thread(this);
			mThreadStatus.start();
		}
	}

	/**
	 * Adds each listed test device id to the request and loads the banner only when bLoadAdview is
	 * true; load errors are swallowed.
	 */
	private void requestAds(boolean bLoadAdview, boolean bLoadInterstitial) {
		AdRequest.Builder requestBuilder = new AdRequest.Builder();
		for(int iIndex = 0; iIndex < SQZCommon.GOOGLE_AD_TEST_DEVICE_IDS.length; iIndex++) {
			requestBuilder.addTestDevice(SQZCommon.GOOGLE_AD_TEST_DEVICE_IDS[iIndex]);
		}
		
		if(bLoadAdview) {
			try {
				mAdView.loadAd(requestBuilder.build());
			} catch(Exception e) {}
		}
	}

	/**
	 * Any earlier banner is removed and destroyed first so repeated calls do not stack views; a
	 * purchased copy hides both the ad area and the remove-ad button.
	 */
	void setAds() {
		mButtonRemoveAd = (Button)findViewById(R.id.buttonRemoveAd);
		LinearLayout linearLayoutAd = (LinearLayout)findViewById(R.id.linearLayoutAd);
		if(mAdView != null) {
			linearLayoutAd.removeView(mAdView);
			mAdView.destroy();
			mAdView = null;
		}
		
		if(mSQZConfig.getOption("KEY_OPTION_PURCHASED", "DISABLED").equals("ENABLED")) {
			linearLayoutAd.setVisibility(View.GONE);
			mButtonRemoveAd.setVisibility(View.GONE);
		} else {
			mAdView = new AdView(this);
			mAdView.setAdSize(AdSize.SMART_BANNER);
			mAdView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
			linearLayoutAd.addView(mAdView);
			linearLayoutAd.setVisibility(View.VISIBLE);
			requestAds(true, true);
		}		
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Log.d("com.torratec.speedalarm", ">>>> dashcam onCreate()");

		// Resume and surface flags start false so the first onResume thread and onPause thread
		// both wait; write-done starts true so the first picture cycle in the status loop does not
		// wait.
		mbFlagActivityResumeDone = false;
		mbFlagSurfaceCreated = false;
		mbFlagWritePictureDone = true;
		
		setContentView(R.layout.activity_dashcam);
		reloadService();
		
		setAds();
		
		Log.d("com.torratec.speedalarm", "<<<< dashcam onCreate()");
	}

	/**
	 * Opens the camera, applies picture size, preview size and focus mode from options, sets
	 * display rotation, attaches the preview surface and starts the preview. Any exception
	 * releases the camera and returns false.
	 */
	boolean initCameraBySide(boolean bFlagBackSide) {
		try {
			Log.d("com.torratec.speedalarm", ">>>> dashcam initCameraBySide()");
			
			int iCameraIndex = SQZCommonApis.getCameraIndex(bFlagBackSide);
			
			mCamera = Camera.open(iCameraIndex);
			if(mCamera != null) {
				Log.d("com.torratec.speedalarm", "dashcam open camera OK");
				mSQZAppGlobalVars.mCamera = mCamera;
				
				mCameraParameters = mCamera.getParameters();
				
				List<Size> listSuportedPictureSizes = mCameraParameters.getSupportedPictureSizes();
				// Options hold indexes into the supported size lists; an index past the end falls
				// back to 0, so option "5" on a camera with three sizes uses the first size. A
				// negative index throws and ends in the catch.
				int iSizeIndex = Integer.valueOf(mSQZConfig.getOption("KEY_OPTION_VR_PICTURE_RESOLUTION", "0"));
				if(iSizeIndex >= listSuportedPictureSizes.size()) {
					iSizeIndex = 0;
				}
				Size shouldUseSize = listSuportedPictureSizes.get(iSizeIndex);
				mCameraParameters.setPictureSize(shouldUseSize.width, shouldUseSize.height);
				
				List<Size> listSupportedPreviewSizes = mCameraParameters.getSupportedPreviewSizes();
				iSizeIndex = Integer.valueOf(mSQZConfig.getOption("KEY_OPTION_VR_PICTURE_RESOLUTION_DURING_VIDEO_RECORDING", "0"));
				if(iSizeIndex >= listSupportedPreviewSizes.size()) {
					iSizeIndex = 0;
				}
				Size shouldUsePreviewSize = listSupportedPreviewSizes.get(iSizeIndex);
				mCameraParameters.setPreviewSize(shouldUsePreviewSize.width, shouldUsePreviewSize.height);
				
				// Mapping: "1" continuous video, "0" auto, "2" infinity, "3" fixed, anything else
				// continuous video. Only auto mode allows manual focus through mbFlagCanAutoFocus.
				String strFocusMode = mSQZConfig.getOption("KEY_VALUE_VR_GENERAL_FOCUS_MODE_AUTO_FOCUS", "1");
				String strFocusModeToSet;
				mbFlagCanAutoFocus = false;
				if(strFocusMode.equals("1")) {
					strFocusModeToSet = Parameters.FOCUS_MODE_CONTINUOUS_VIDEO;
				} else if(strFocusMode.equals("0")) {
					strFocusModeToSet = Parameters.FOCUS_MODE_AUTO;
					mbFlagCanAutoFocus = true;
				} else if(strFocusMode.equals("2")) {
					strFocusModeToSet = Parameters.FOCUS_MODE_INFINITY;
				} else if(strFocusMode.equals("3")) {
					strFocusModeToSet = Parameters.FOCUS_MODE_FIXED;
				} else {
					strFocusModeToSet = Parameters.FOCUS_MODE_CONTINUOUS_VIDEO;
				}
				// The mode is set only when the camera lists it; otherwise the camera keeps its
				// current focus mode.
				List<String> listSupportedFocusModes = mCameraParameters.getSupportedFocusModes();
				if(listSupportedFocusModes != null) {
					for(int iSupportedFocusModeIndex = 0; iSupportedFocusModeIndex < listSupportedFocusModes.size(); iSupportedFocusModeIndex++) {
						if(listSupportedFocusModes.get(iSupportedFocusModeIndex).equals(strFocusModeToSet)) {
							mCameraParameters.setFocusMode(strFocusModeToSet);
							break;
						}
					}
				} else {
					mbFlagCanAutoFocus = false;
				}
				
				mCamera.setParameters(mCameraParameters);
				
				CameraInfo info = new CameraInfo();
				Camera.getCameraInfo(iCameraIndex, info);
				// Display rotation in degrees is combined with the sensor orientation; for example
				// a back camera with orientation 90 on a display at ROTATION_0 gives (90 - 0 +
				// 360) % 360 = 90.
				int rotation = getWindowManager().getDefaultDisplay().getRotation();
				switch(rotation) {
				case Surface.ROTATION_0:
					miCameraRotateDegrees = 0;
					break;
				case Surface.ROTATION_90:
					miCameraRotateDegrees = 90;
					break;
				case Surface.ROTATION_180:
					miCameraRotateDegrees = 180;
					break;
				case Surface.ROTATION_270:
					miCameraRotateDegrees = 270;
					break;
				default:
					miCameraRotateDegrees = 0;
					break;
				}
				if(info.facing == CameraInfo.CAMERA_FACING_FRONT) {
					// Front camera example: orientation 270 and display rotation 0 give 270 saved,
					// then (360 - 270) % 360 = 90 for the mirrored preview.
					miCameraRotateDegrees = (info.orientation + miCameraRotateDegrees) % 360;
					miCameraRotateDegreesSave = miCameraRotateDegrees;
					miCameraRotateDegrees = (360 - miCameraRotateDegrees) % 360;  // compensate the mirror
				} else {
					miCameraRotateDegrees = (info.orientation - miCameraRotateDegrees + 360) % 360;
					miCameraRotateDegreesSave = miCameraRotateDegrees;
				}
				mCamera.setDisplayOrientation(miCameraRotateDegrees);

				mCamera.setPreviewDisplay(mSurfaceViewPreview.getHolder());
				
				mSQZAppGlobalVars.miCameraRotateDegrees = miCameraRotateDegrees;
				mSQZAppGlobalVars.miCameraRotateDegreesSave = miCameraRotateDegreesSave;
				
				mCamera.startPreview();
				// The first focus draws the square in white. onAutoFocus recolours it and restores
				// the grid two seconds later.
				if(mbFlagCanAutoFocus) {
					displayAutoFocus(Color.WHITE);
					mCamera.autoFocus(this);
				}
			}
		} catch(Exception e) {
			Log.e("com.torratec.speedalarm", "!!!! open camera error:" + e.toString());
			releaseCamera();
			return false;
		}
		
		Log.d("com.torratec.speedalarm", "<<<< dashcam initCameraBySide return true");
		return true;
	}
	
	/**
	 * Always asks for the back camera, then maps the quality option "0", "1", "2", "3" to JPEG
	 * quality 100, 90, 80, 60, with 100 for anything else.
	 */
	boolean initCamera() {
		Log.d("com.torratec.speedalarm", ">>>> dashcam initCamera()");

		if(mCamera != null) {
			Log.d("com.torratec.speedalarm", "camera is not null, release it now");
			releaseCamera();
		}

		if(!initCameraBySide(true)) {
			Log.d("com.torratec.speedalarm", "<<<< dashcam initCamera() returned falsed");
			return false;
		}

		String strPictureQuality = mSQZConfig.getOption("KEY_OPTION_VR_PICTURE_QUALITY", "0");
		if(strPictureQuality.equals("0")) {
			miPictureQuality = 100;
		} else if(strPictureQuality.equals("1")) {
			miPictureQuality = 90;
		} else if(strPictureQuality.equals("2")) {
			miPictureQuality = 80;
		} else if(strPictureQuality.equals("3")) {
			miPictureQuality = 60;
		} else {
			miPictureQuality = 100;
		}
		
		Log.d("com.torratec.speedalarm", "<<<< dashcam initCamera() returned true");
		return true;
	}
	
	/**
	 * The preview callback is removed before release so onPreviewFrame is not called for a closed
	 * camera; both references are nulled even when release throws.
	 */
	void releaseCamera() {
		Log.d("com.torratec.speedalarm", ">>> dashcam releaseCamera()");

		if(mCamera != null) {
			try {
				mCamera.setPreviewCallback(null);
			} catch(Exception e) {}
			try {
				mCamera.release();
			} catch(Exception e) {}
		}
		mCamera = null;
		mSQZAppGlobalVars.mCamera = null;

		Log.d("com.torratec.speedalarm", "<<< dashcam releaseCamera()");
	}
	
	void releaseSensors() {
		stopPlayingCrashSound();
		if(mSensorEventListener != null && mSensorManager != null) {
			mSensorManager.unregisterListener(mSensorEventListener);
		}
	}
	
	/**
	 * Sensors go first so a crash trigger cannot start recording during teardown, and the recorder
	 * stops before the camera it was given is released.
	 */
	void releaseResource() {
		releaseSensors();
		releaseMediaRecorder();
		releaseCamera();
	}
	
	public void launchSpeedPanel() {
		Intent intent = new Intent();
		intent.setClass(this, ActivityMain.class);
		// NEW_TASK with CLEAR_TASK replaces the whole task stack with the speed panel.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
	}

	/**
	 * Opens the speed panel with KEY_UI_DO_NOT_START_DASHCAM set and, when a key is given, that
	 * key set to true as well, as the remove-ad exit does with KEY_UI_DO_REMOVE_AD.
	 */
	public void launchSpeedPanelWithoutLaunch(String strIntentKey) {
		Intent intent = new Intent();
		intent.setClass(this, ActivityMain.class);
		intent.putExtra("KEY_UI_DO_NOT_START_DASHCAM", true);
		if(strIntentKey != null) {
			intent.putExtra(strIntentKey, true);
		}
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
	}
	
	/**
	 * Toggles the grid option, saves it at once and redraws or hides the grid to match.
	 */
	public void onClickDisplayGrid(View v) {
		if(mSQZConfig.getOption("KEY_OPTION_VR_UI_SHOW_GRID", "ENABLED").equals("DISABLED")) {
			mImageViewShowGrid.setImageResource(R.drawable.vr_grid_on);
			mSQZConfig.setOption("KEY_OPTION_VR_UI_SHOW_GRID", "ENABLED");
			mSQZConfig.saveConfigData();
			showGrid();
		} else {
			mImageViewShowGrid.setImageResource(R.drawable.vr_grid_off);
			mSQZConfig.setOption("KEY_OPTION_VR_UI_SHOW_GRID", "DISABLED");
			mSQZConfig.saveConfigData();
			hideGrid();
		}
	}
	
	/**
	 * Clears the bitmap and draws two horizontal and two vertical white lines at a quarter and
	 * three quarters of each side; on a 1080 by 1920 canvas they fall at y 480 and 1440 and x 270
	 * and 810. A drawing failure shows a transparent drawable instead.
	 */
	void showGrid() {
		if(mBitmapGrid != null) {
			try {
				Canvas canvas = new Canvas(mBitmapGrid);
				Paint paint = new Paint();
	
				canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
	
				int iWidth;
				int iHeight;
				iWidth = canvas.getWidth();
				iHeight = canvas.getHeight();
				
				paint.setColor(Color.argb(255, 255, 255, 255));
				
				canvas.drawLine(0, 
								(int)(iHeight * 0.25),
								iWidth,
								(int)(iHeight * 0.25),
								paint);
				canvas.drawLine(0, 
								(int)(iHeight * 0.75),
								iWidth,
								(int)(iHeight * 0.75),
								paint);
				canvas.drawLine((int)(iWidth * 0.25),
								0,
								(int)(iWidth * 0.25),
								iHeight,
								paint);
				canvas.drawLine((int)(iWidth * 0.75),
								0,
								(int)(iWidth * 0.75),
								iHeight,
								paint);
				mImageViewGrid.setImageBitmap(mBitmapGrid);
				mImageViewGrid.setVisibility(View.VISIBLE);
			} catch(Exception e) {
				mImageViewGrid.setImageResource(R.drawable.background_transparent);
			}
		}
	}
	
	void hideGrid() {
		mImageViewGrid.setVisibility(View.GONE);
	}
	
	/**
	 * Wipes the grid and draws a 4-pixel square outline at the centre whose half-side is 20% of
	 * half the height; a 1920-pixel-tall canvas gives centre y 960 and half-side 192.
	 * mHandlerAutoFocusDone later redraws or hides the grid.
	 */
	void displayAutoFocus(int iColor) {
		if(mBitmapGrid != null) {
			try {
				Canvas canvas = new Canvas(mBitmapGrid);
				Paint paint = new Paint();
	
				canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
	
				int iCenterX;
				int iCenterY;
				iCenterX = canvas.getWidth() / 2;
				iCenterY = canvas.getHeight() / 2;
				paint.setColor(iColor);
				int iSquareSize = (int)(iCenterY * 0.2);
				Rect rect = new Rect(iCenterX - iSquareSize,
									 iCenterY - iSquareSize,
									 iCenterX + iSquareSize,
									 iCenterY + iSquareSize);
				paint.setStyle(Style.STROKE);
				paint.setStrokeWidth(4);
				canvas.drawRect(rect, paint);
				
				mImageViewGrid.setImageBitmap(mBitmapGrid);
				mImageViewGrid.setVisibility(View.VISIBLE);
			} catch(Exception e) {
				mImageViewGrid.setImageResource(R.drawable.background_transparent);
			}
		}
	}
	
	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}
	
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// Acts only on mostly vertical flings: a downward fling lowers the music volume one step
		// and an upward fling raises it, with the system volume UI shown.
		if( Math.abs(e1.getX() - e2.getX()) - Math.abs(e1.getY() - e2.getY()) < 0 ) {
			AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
			if(e1.getY() < e2.getY()) {
				audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
			} else {
				audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
			}
		}
		return true;
	}
	
	@Override
	public void onLongPress(MotionEvent e) {
	}
	
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		// Acts only on mostly horizontal scrolls and changes brightness by 10 per scroll event.
		// Leftward, values above 10 drop by 10 and others become 10, so 15 goes to 5 and the next
		// step to 10; rightward, values rise by 10 up to 255.
		if( Math.abs(e1.getX() - e2.getX()) - Math.abs(e1.getY() - e2.getY()) > 0 ) {
			int iCurrentBrightness = getScreenBrightness();
			if(e1.getX() > e2.getX()) {
				Log.d("sa", " go left");
				if(iCurrentBrightness > 10) {
					iCurrentBrightness -= 10;
				} else {
					iCurrentBrightness = 10;
				}
			} else {
				Log.d("sa", " go right");
				if(iCurrentBrightness + 10 <= 255) {
					iCurrentBrightness += 10;
				} else {
					iCurrentBrightness = 255;
				}
			}
			setScreenBrightness(iCurrentBrightness);
			saveScreenBrightness(iCurrentBrightness);
		}
		return true;
	}
	
	@Override
	public void onShowPress(MotionEvent e) {
	}
	
	/**
	 * Tells a single tap from a double tap. The first tap starts a thread that checks every 100
	 * ms; after 500 ms with no second tap it posts code 1 to start focusing. A tap while that
	 * thread waits stops it and finishes the screen in switch-mode.
	 */
	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		if(mbFlagTapSpeedPanelThreadRunning) {
			mbFlagTapSpeedPanelThreadRunning = false;
			mbFlagStopTapSpeedPanelThread = true;
			miExitMode = EXIT_MODE_SWITCH_MODE;
			finish();
			return true;
		}
		
		mlLastTapSpeedPanelTick = System.currentTimeMillis();
		mbFlagStopTapSpeedPanelThread = false;
		mbFlagTapSpeedPanelThreadRunning = true;

		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				while(!mbFlagStopTapSpeedPanelThread) {
					try {
						Thread.sleep(100);
					} catch(Exception e) {}
					if(System.currentTimeMillis() - mlLastTapSpeedPanelTick >= 500) {
						Message msg = Message.obtain();
						msg.what = 1;
						mHandlerSpeedPanelTap.sendMessage(msg);
						mbFlagTapSpeedPanelThreadRunning = false;
						break;
					}
				}
			}
		});
		thread.start();		
		
		return true;
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return mGestureDetector.onTouchEvent(event);
	}

	/**
	 * Toggles the saved controls option; hiding it hides the grid and speed panel buttons and
	 * swaps the toggle icon.
	 */
	public void onClickShowControls(View v) {
		if(mSQZConfig.getOption("KEY_OPTION_VR_UI_SHOW_CONTROLS", "ENABLED").equals("ENABLED")) {
			mImageViewShowControls.setImageResource(R.drawable.common_back);
			mImageViewShowGrid.setVisibility(View.GONE);
			mImageViewShowSpeedPanel.setVisibility(View.GONE);
			mSQZConfig.setOption("KEY_OPTION_VR_UI_SHOW_CONTROLS", "DISABLED");
			mSQZConfig.saveConfigData();
		} else {
			mImageViewShowControls.setImageResource(R.drawable.common_details);
			mImageViewShowGrid.setVisibility(View.VISIBLE);
			mImageViewShowSpeedPanel.setVisibility(View.VISIBLE);
			mSQZConfig.setOption("KEY_OPTION_VR_UI_SHOW_CONTROLS", "ENABLED");
			mSQZConfig.saveConfigData();
		}
	}
	
	/**
	 * Toggles the speed panel option and sets both global flags to match, the same way onResume
	 * applies the saved value.
	 */
	public void onClickShowSpeedPanel(View v) {
		if(mSQZConfig.getOption("KEY_OPTION_VR_UI_SHOW_SPEED_PANEL", "ENABLED").equals("ENABLED")) {
			mImageViewShowSpeedPanel.setImageResource(R.drawable.vr_speed_panel_hide);
			mSQZAppGlobalVars.mbFlagActivityDashcamRunning = false;
			mSQZAppGlobalVars.mbFlagCanShowFloatWindow = false;
			mSQZConfig.setOption("KEY_OPTION_VR_UI_SHOW_SPEED_PANEL", "DISABLED");
			mSQZConfig.saveConfigData();
		} else {
			mImageViewShowSpeedPanel.setImageResource(R.drawable.vr_speed_panel_show);
			mSQZAppGlobalVars.mbFlagActivityDashcamRunning = true;
			mSQZAppGlobalVars.mbFlagCanShowFloatWindow = true;
			mSQZConfig.setOption("KEY_OPTION_VR_UI_SHOW_SPEED_PANEL", "ENABLED");
			mSQZConfig.saveConfigData();
		}
	}
	
	/**
	 * Refused while recording or taking pictures. The speed alarm service is stopped while the
	 * chooser is open; each path that does not open a viewer starts it again.
	 */
	public void onClickReplay(View v) {
		if(mbFlagRecording || mbFlagTakingPicture) {
			new AlertDialog.Builder(this)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setMessage(R.string.activity_dashcam_please_stop_recording)
			.setTitle(getString(R.string.common_information))
			.setPositiveButton(getString(R.string.common_ok), null)
			.show();
			
			return;
		}
		
		stopService(new Intent("com.torratec.SPEED_ALARM_SERVICE").setPackage(getPackageName()));
		new AlertDialog.Builder(this)
		.setTitle(R.string.common_information)
		.setIcon(android.R.drawable.ic_dialog_info)
		.setSingleChoiceItems(new String[] {
					getString(R.string.activity_dashcam_videos),
					getString(R.string.activity_dashcam_pictures)}, 0,
		    			new DialogInterface.OnClickListener() {
			
		    			@Override
		    			public void onClick(DialogInterface dialog, int position) {
		        			dialog.dismiss();
		        			switch(position) {
		        			case 0:
		        				// Opens the most recently modified MP4 in the videos folder
		        				// through a file URI, or shows a toast when none exists.
		        				String strFullFileName = SQZCommonApis.getLastModifiedFilename(mstrSavePath + "/SA_Videos", "MP4");
		        				if(strFullFileName != null) {
		                			stopService(new Intent("com.torratec.SPEED_ALARM_SERVICE").setPackage(getPackageName()));
		    		    			Intent intent = new Intent(Intent.ACTION_VIEW);
		    		    			intent.setDataAndType(Uri.parse("file://" + strFullFileName), "video/*");
		    		    			startActivity(intent);
		        				} else {
		            				Toast.makeText(ActivityDashcam.this,
		            						getString(R.string.activity_dashcam_no_files),
		            						Toast.LENGTH_SHORT).show();
		            				startService(new Intent("com.torratec.SPEED_ALARM_SERVICE").setPackage(getPackageName()));
		        				}
		        				break;
		        			case 1:
		        				strFullFileName = SQZCommonApis.getLastModifiedFilename(mstrSavePath + "/SA_Pictures", "JPG");
		        				if(strFullFileName != null) {
		                			stopService(new Intent("com.torratec.SPEED_ALARM_SERVICE").setPackage(getPackageName()));
		    		    			Intent intent = new Intent(Intent.ACTION_VIEW);
		    		    			intent.setDataAndType(Uri.parse("file://" + strFullFileName), "image/*");
		    		    			startActivity(intent);
		        				} else {
		            				Toast.makeText(ActivityDashcam.this,
		            						getString(R.string.activity_dashcam_no_files),
		            						Toast.LENGTH_SHORT).show();
		            				startService(new Intent("com.torratec.SPEED_ALARM_SERVICE").setPackage(getPackageName()));
		        				}
		    		    			break;
		        			}
		    			}
				})
		    .setNegativeButton(getString(R.string.common_cancel), new DialogInterface.OnClickListener() {
		        @Override
		        public void onClick(DialogInterface dialog, int position) {
		            dialog.dismiss();
		            startService(new Intent("com.torratec.SPEED_ALARM_SERVICE").setPackage(getPackageName()));
		        }
		    })
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					startService(new Intent("com.torratec.SPEED_ALARM_SERVICE").setPackage(getPackageName()));
				}
			})
		    .show();
	}
	
	/**
	 * Clearing the loop queues keeps every fragment recorded so far from being deleted by looping
	 * or at stop.
	 */
	public void enableSaveVideo() {
		mbFlagSaving = true;
		mImageViewSave.setImageResource(R.drawable.vr_save_running);
		mSQZConfig.setOption("KEY_OPTION_VR_VIDEO_SAVE_FILE", "ENABLED");
		mSQZConfig.saveConfigData();
		if(mQueueLastRecordFiles != null) {
			mQueueLastRecordFiles.clear();
		}
		if(mQueueLastRecordFilesSubtitle != null) {
			mQueueLastRecordFilesSubtitle.clear();
		}
		Toast.makeText(this,
				getString(R.string.activity_dashcam_video_files_will_be_saved),
				Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Turns saving off and clears the global save flag, so later rollovers trim fragments to the
	 * loop count and stopping deletes the queued files.
	 */
	public void disableSaveVideo() {
		mbFlagSaving = false;
		mSQZAppGlobalVars.mbFlagSaveVideo = false;
		mImageViewSave.setImageResource(R.drawable.vr_save);
		mSQZConfig.setOption("KEY_OPTION_VR_VIDEO_SAVE_FILE", "DISABLED");
		mSQZConfig.saveConfigData();
		Toast.makeText(this,
				getString(R.string.activity_dashcam_video_files_will_not_be_saved),
				Toast.LENGTH_LONG).show();
	}
	
	public void onClickSave(View v) {
		// Toggles by the saved option rather than by mbFlagSaving.
		if(mSQZConfig.getOption("KEY_OPTION_VR_VIDEO_SAVE_FILE", "DISABLED").equals("ENABLED")) {
			disableSaveVideo();
		} else {
			enableSaveVideo();
		}
	}
	
	public void goActivityOptions() {
		Intent intent = new Intent();
		intent.setClass(ActivityDashcam.this, ActivityOptions.class);
		// Request code 100 is handled in onActivityResult.
		startActivityForResult(intent, 100);
	}
	
	public void onClickOptions(View v) {
		// Refused while recording or taking pictures; the speed alarm service stays stopped until
		// onActivityResult starts it again.
		if(mbFlagRecording || mbFlagTakingPicture) {
			new AlertDialog.Builder(this)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setMessage(R.string.activity_dashcam_please_stop_recording)
			.setTitle(getString(R.string.common_information))
			.setPositiveButton(getString(R.string.common_ok), null)
			.show();
			
			return;
		}
		
		stopService(new Intent("com.torratec.SPEED_ALARM_SERVICE").setPackage(getPackageName()));

		goActivityOptions();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
		case 100:
			// Result code 21 from options exits the app fully; any other result restarts the speed
			// alarm service.
			if(resultCode == 21) {
				stopService(new Intent("com.torratec.SPEED_ALARM_SERVICE").setPackage(getPackageName()));
				miExitMode = EXIT_MODE_JUST_EXIT;
				finish();
			} else {
				startService(new Intent("com.torratec.SPEED_ALARM_SERVICE").setPackage(getPackageName()));
			}
			break;
		default:
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Prepares and starts the recorder built by initMediaRecorder; a failure returns false and the
	 * caller releases it. The start time feeds the status timer and the subtitle generator.
	 */
	boolean startMediaRecorder() {
		if(mMediaRecorder != null) {
			try {
				mMediaRecorder.prepare();
			} catch(IllegalStateException e) {
				return false;
			} catch(IOException e) {
				return false;
			}
			try {
				mMediaRecorder.start();
			} catch(Exception e) {
				Log.e("com.torratec.speedalarm", e.toString());
				return false;
			}
		}
		
		mlRecordStartTick = System.currentTimeMillis();
		
		if(mbFlagGenerateSubtitleFile) {
			mSQZSubtitleGenerator.start(mlRecordStartTick);
		}
		
		return true;
	}
	
	/**
	 * Subtitle updates stop first; stop and release are tried separately so a failing stop, as
	 * after a very short recording, still releases the recorder.
	 */
	void releaseMediaRecorder() {
		if(mSQZSubtitleGenerator != null) {
			mSQZSubtitleGenerator.stopUpdateFile();
			mSQZSubtitleGenerator = null;
		}
		
		if(mMediaRecorder != null){
			try {
				mMediaRecorder.stop();
			} catch(Exception e) {}
			try {
				mMediaRecorder.release();
			} catch(Exception e) {}
			mMediaRecorder = null;
		}
	}
	/**
	 * Builds a recorder for the unlocked camera in the order MediaRecorder requires: sources, then
	 * profile, preview surface, output file, max duration and listeners; prepare runs later in
	 * startMediaRecorder. Any false return leaves a half-built recorder for the caller to release.
	 */
	boolean initMediaRecorder() {
		mMediaRecorder = new MediaRecorder();
		mMediaRecorder.setCamera(mCamera);
		
		if(mSQZConfig.getOption("KEY_OPTION_VR_VIDEO_RECORD_AUDIO",
				"ENABLED").equals("ENABLED")) {
			mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
		}

		mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
		
		boolean bFlagHighSpeed = false;
		if(mSQZConfig.getOption("KEY_OPTION_VR_VIDEO_HIGH_SPEED",
				"DISABLED").equals("DISABLED")) {
			bFlagHighSpeed = false;
		} else {
			bFlagHighSpeed = true;
		}
		int iProfileIndex;
		// Quality mapping: "0" high, "1" low, "2" QCIF, "3" CIF, "4" 480p, "5" 720p, "6" 1080p,
		// "7" 2160p, anything else high. QCIF and CIF ignore the high-speed option.
		String strRecordQuality = mSQZConfig.getOption("KEY_OPTION_VR_VIDEO_QUALITY", "0");
		if(strRecordQuality.equals("0")) {
			if(bFlagHighSpeed) {
				iProfileIndex = CamcorderProfile.QUALITY_HIGH_SPEED_HIGH;
			} else {
				iProfileIndex = CamcorderProfile.QUALITY_HIGH;
			}
		} else if(strRecordQuality.equals("1")) {
			if(bFlagHighSpeed) {
				iProfileIndex = CamcorderProfile.QUALITY_HIGH_SPEED_LOW;
			} else {
				iProfileIndex = CamcorderProfile.QUALITY_LOW;
			}
		} else if(strRecordQuality.equals("2")) {
			iProfileIndex = CamcorderProfile.QUALITY_QCIF;
		} else if(strRecordQuality.equals("3")) {
			iProfileIndex = CamcorderProfile.QUALITY_CIF;
		} else if(strRecordQuality.equals("4")) {
			if(bFlagHighSpeed) {
				iProfileIndex = CamcorderProfile.QUALITY_HIGH_SPEED_480P;
			} else {
				iProfileIndex = CamcorderProfile.QUALITY_480P;
			}
		} else if(strRecordQuality.equals("5")) {
			if(bFlagHighSpeed) {
				iProfileIndex = CamcorderProfile.QUALITY_HIGH_SPEED_720P;
			} else {
				iProfileIndex = CamcorderProfile.QUALITY_720P;
			}
		} else if(strRecordQuality.equals("6")) {
			if(bFlagHighSpeed) {
				iProfileIndex = CamcorderProfile.QUALITY_HIGH_SPEED_1080P;
			} else {
				iProfileIndex = CamcorderProfile.QUALITY_1080P;
			}
		} else if(strRecordQuality.equals("7")) {
			if(bFlagHighSpeed) {
				iProfileIndex = CamcorderProfile.QUALITY_HIGH_SPEED_2160P;
			} else {
				iProfileIndex = CamcorderProfile.QUALITY_2160P;
			}
		} else {
			if(bFlagHighSpeed) {
				iProfileIndex = CamcorderProfile.QUALITY_HIGH_SPEED_HIGH;
			} else {
				iProfileIndex = CamcorderProfile.QUALITY_HIGH;
			}
		}

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			if(!CamcorderProfile.hasProfile(iProfileIndex)) {
				showErrorMessage(getString(R.string.activity_dashcam_error_video_format_not_supported));
				return false;
			}
		}
		
		CamcorderProfile profile;
		try {
			profile = CamcorderProfile.get(iProfileIndex);
			if(profile == null) {
				showErrorMessage(getString(R.string.activity_dashcam_error_video_format_not_supported));
				return false;
			}
			// The audio flag passed here matches whether an audio source was set above.
			SQZCommonApis.setProfile(mMediaRecorder, profile,
					mSQZConfig.getOption("KEY_OPTION_VR_VIDEO_RECORD_AUDIO", "ENABLED").equals("ENABLED"));
		} catch(Exception e) {
			showErrorMessage(getString(R.string.activity_dashcam_error_video_format_not_supported));
			return false;
		}
		
		mMediaRecorder.setPreviewDisplay(mSurfaceViewPreview.getHolder().getSurface());

		// Names carry a timestamp to the second; createNewFile returns false when the name already
		// exists, which shows the save error and returns false.
		String strCurrentTime = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		String strFullFileName = mstrSavePath + "/SA_Videos" + "/" + strCurrentTime + ".mp4";
		String strFullFileNameSubtitle = "";
		if(mbFlagGenerateSubtitleFile) {
			mSQZSubtitleGenerator = new SQZSubtitleGenerator(this);
			strFullFileNameSubtitle = mstrSavePath + "/SA_Videos" + "/" + strCurrentTime + ".srt";
			mSQZSubtitleGenerator.prepare(strFullFileNameSubtitle);
		}
		
		// With loop count 3 and fragments A, B and C queued, starting D deletes A and its
		// subtitle, leaving B, C and D; only one fragment is removed per call.
		if(!mbFlagSaving) {
			if(mQueueLastRecordFiles.size() >= miMaxLastRecordFiles) {
				String strFileToDelete = mQueueLastRecordFiles.poll();
				File file = new File(strFileToDelete);
				file.delete();
				if(mbFlagGenerateSubtitleFile) {
					String strFileToDeleteSubtitle = mQueueLastRecordFilesSubtitle.poll();
					file = new File(strFileToDeleteSubtitle);
					file.delete();
				}
			}
		}
		File fileCreate = new File(strFullFileName);
		try {
			if(!fileCreate.createNewFile()) {
				showErrorMessage(getString(R.string.activity_dashcam_error_save_video_file));
				return false;
			}
		} catch (IOException e) {
			showErrorMessage(getString(R.string.activity_dashcam_error_save_video_file));
			return false;
		}
		mQueueLastRecordFiles.offer(strFullFileName);
		if(mbFlagGenerateSubtitleFile) {
			mQueueLastRecordFilesSubtitle.offer(strFullFileNameSubtitle);
		}
		
		try {
			mMediaRecorder.setOutputFile(strFullFileName);
		} catch(java.lang.IllegalStateException e) {
			showErrorMessage(getString(R.string.activity_dashcam_error_save_video_file));
			return false;
		}
		
		// Option is in seconds, so "60" gives 60000 ms; when reached, onInfo rolls over to a new
		// fragment.
		miRecordFragmentLength = Integer.valueOf(mSQZConfig.getOption("KEY_OPTION_VR_VIDEO_FILE_LENGTH", "60")) * 1000;
		mMediaRecorder.setMaxDuration(miRecordFragmentLength);

		mMediaRecorder.setOnErrorListener(this);
		mMediaRecorder.setOnInfoListener(this);

		return true;
	}

	/**
	 * Stops the preview and unlocks the camera so MediaRecorder can use it. Queues are new for
	 * each session. If setup or start fails, the recorder is released, the camera relocked and the
	 * preview restarted, leaving recording off.
	 */
	public void doStartRecord() {
		if(!mbFlagRecording) {
			try {
				mCamera.stopPreview();
			} catch(Exception e) {}
			
			try {
				mCamera.unlock();
			} catch(Exception e) {}
			
			mQueueLastRecordFiles = new LinkedList<String>();
			mQueueLastRecordFilesSubtitle = new LinkedList<String>();
			miMaxLastRecordFiles = Integer.valueOf(mSQZConfig.getOption("KEY_OPTION_VR_VIDEO_LOOP_FILES", "3"));
			
			if(!initMediaRecorder()) {
				releaseMediaRecorder();
				try {
					mCamera.lock();
				} catch(Exception e) {}
				try {
					mCamera.startPreview();
				} catch(Exception e) {}
				return;
			}
			if(!startMediaRecorder()) {
				releaseMediaRecorder();
				try {
					mCamera.lock();
				} catch(Exception e) {}
				try {
					mCamera.startPreview();
				} catch(Exception e) {}
				return;
			}
			mImageViewRecord.setImageResource(R.drawable.vr_record_running);
			mImageViewSave.setVisibility(View.VISIBLE);
			mbFlagRecording = true;
			// Picture mode already on switches to preview-frame pictures, because the takePicture
			// path is skipped while recording.
			if(mbFlagTakingPicture) {
				try {
					mCamera.setPreviewCallback(this);
				} catch(Exception e) {}
			}
		}
	}
	
	/**
	 * Releases the recorder and, when asked, relocks the camera and restarts the preview; onPause
	 * passes false because the camera is released right after. With saving off, every queued
	 * fragment and subtitle is deleted, so an unsaved session leaves no videos.
	 */
	public void doStopRecord(boolean bFlagDoPreviewAgain) {
		if(mbFlagRecording) {
			releaseMediaRecorder();
			if(bFlagDoPreviewAgain) {
				try {
					mCamera.lock();
				} catch(Exception e) {}
				try {
					mCamera.startPreview();
				} catch(Exception e) {}
			}
			if(!mbFlagSaving) {
				String strFullFileName;
				if(mQueueLastRecordFiles != null) {
					while((strFullFileName = mQueueLastRecordFiles.poll()) != null) {
						File file = new File(strFullFileName);
						file.delete();
					}
				}
				if(mbFlagGenerateSubtitleFile) {
					while((strFullFileName = mQueueLastRecordFilesSubtitle.poll()) != null) {
						File file = new File(strFullFileName);
						file.delete();
					}
				}
			}
			mImageViewRecord.setImageResource(R.drawable.vr_record);
			mImageViewSave.setVisibility(View.GONE);
			mbFlagRecording = false;
		}
	}
	
	/**
	 * Toggles recording; called with null from handlers, voice commands, the crash detector and
	 * onDestroy.
	 */
	public void onClickRecord(View v) {
		if(!mbFlagRecording) {
			doStartRecord();
		} else {
			doStopRecord(true);
		}
	}
	
	/**
	 * Called after takePicture; the bytes are written, tagged and the preview restarted on a new
	 * thread, which then sets the write-done flag the status loop waits on.
	 */
	@Override
	public void onPictureTaken(byte[] data, Camera camera) {
		Log.d("com.torratec.speedalarm", ">>>> onPictureTaken()");
		
		mbytearrayPictureData = data;
		
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				FileOutputStream fileOutputStream;
				String strCurrentTime = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
				String strFullFileName = mstrSavePath + "/SA_Pictures" + "/" + strCurrentTime + ".jpg";
				String strTimeExif = SQZCommonApis.formatDateTime(System.currentTimeMillis(), "2");
	
				try {
					//save picture
					fileOutputStream = new FileOutputStream(strFullFileName);
					try {
						fileOutputStream.write(mbytearrayPictureData);
					} finally {
						// Closed also when the write fails, for example on a full card.
						fileOutputStream.close();
					}
		
					//save exif
					if(mbFlagSavePictureExif) {
						// The GPS values from mSQZAppGlobalVars go into EXIF only when that option
						// is on; otherwise -1.0 is passed for altitude, latitude and longitude.
						SQZCommonApis.editExif(strFullFileName,
											   strTimeExif,
											   miCameraRotateDegrees,
											   mSQZAppGlobalVars.mdGPSCurrentAltitudeByMeter,
											   mSQZAppGlobalVars.mdGPSCurrentLatitude,
											   mSQZAppGlobalVars.mdGPSCurrentLongitude);
					} else {
						SQZCommonApis.editExif(strFullFileName,
								   strTimeExif,
								   miCameraRotateDegrees,
								   -1.0,
								   -1.0,
								   -1.0);
					}
				} catch (Exception e) {
					showErrorMessage(getString(R.string.activity_dashcam_error_save_picture_file));
				}
		
				try {
					mCamera.startPreview();
				} catch(Exception e) {}
				
				synchronized(mObjectWritePictureLock) {
					mbFlagWritePictureDone = true;
					mObjectWritePictureLock.notifyAll();
				}
			}
		});
		thread.start();

		Log.d("com.torratec.speedalarm", "<<<< onPictureTaken()");
	}
	
	/**
	 * Shows the result as a green or red square, then after 2000 ms asks mHandlerAutoFocusDone to
	 * put the grid back.
	 */
	@Override
	public void onAutoFocus(boolean success, Camera camera) {
		if(success) {
			displayAutoFocus(Color.GREEN);
		} else {
			displayAutoFocus(Color.RED);
		}
		
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Thread.sleep(2000);
				} catch(Exception e) {}
				Message msg = Message.obtain();
				msg.what = 0;
				mHandlerAutoFocusDone.sendMessage(msg);
			}
		});
		thread.start();
	}
	
	/**
	 * Saves a picture from the live preview only while recording, at most once per interval; at 30
	 * frames a second with a 5000 ms interval about one frame in 150 is saved. The whole frame is
	 * converted through YuvImage using the preview format and size.
	 */
	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		if(mbFlagRecording) {
			if(System.currentTimeMillis() - mlLastSavePictureTick >= mlSavePictureInterval) {
				mlLastSavePictureTick = System.currentTimeMillis(); 
				
				String strCurrentTime = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
				String strFullFileName = mstrSavePath + "/SA_Pictures" + "/" + strCurrentTime + ".jpg";
				String strTimeExif = SQZCommonApis.formatDateTime(System.currentTimeMillis(), "2");
				
				try {
					Parameters parameters = camera.getParameters();
					Size size = parameters.getPreviewSize();
					YuvImage image = new YuvImage(data,
												  parameters.getPreviewFormat(),
												  size.width,
												  size.height,
												  null);
	
					FileOutputStream fileOutputStream = new FileOutputStream(strFullFileName);
					try {
						image.compressToJpeg(new Rect(0, 0, image.getWidth(), image.getHeight()),
										 miPictureQuality,
										 fileOutputStream);
					} finally {
						// Closed also when compressing or writing fails.
						fileOutputStream.close();
					}
							
					if(mbFlagSavePictureExif) {
						SQZCommonApis.editExif(strFullFileName,
											   strTimeExif, 
											   miCameraRotateDegrees,
											   mSQZAppGlobalVars.mdGPSCurrentAltitudeByMeter,
											   mSQZAppGlobalVars.mdGPSCurrentLatitude,
											   mSQZAppGlobalVars.mdGPSCurrentLongitude);
					} else {
						SQZCommonApis.editExif(strFullFileName,
								   strTimeExif, 
								   miCameraRotateDegrees,
								   -1.0,
								   -1.0,
								   -1.0);
					}
							
				} catch(Exception e) {
					showErrorMessage(getString(R.string.activity_dashcam_error_save_picture_file) + " " + e.toString());
				}
			}
		}
	}
	
	/**
	 * Toggles picture mode. Starting resets the last picture time to 0 so the first picture comes
	 * on the next frame or status loop pass, and attaches the preview callback only when
	 * recording; the status loop drives takePicture otherwise.
	 */
	public void onClickTakePicture(View v) {
		if(!mbFlagTakingPicture) {
			mlLastSavePictureTick = 0;
			if(mbFlagRecording) {
				mCamera.setPreviewCallback(this);
			}
			mImageViewTakePicture.setImageResource(R.drawable.vr_take_picture_running);
			mbFlagTakingPicture = true;
			startPlayingShutterSound();
		} else {
			mCamera.setPreviewCallback(null);
			mImageViewTakePicture.setImageResource(R.drawable.vr_take_picture);
			mbFlagTakingPicture = false;
		}
	}
	
	public void onClickQuit(View v) {
		// Exit mode option: "3" needs two presses within 1000 ms and exits fully, "2" switches to
		// the speed panel, "1" runs in the background, and any other value opens the chooser.
		String strExitMode = mSQZConfig.getOption("KEY_OPTION_VR_GENERAL_EXIT_MODE", "0");
		if(strExitMode.equals("3")) {
			if(System.currentTimeMillis() - mlLastBackClickTick <= 1000) {
				stopService(new Intent("com.torratec.SPEED_ALARM_SERVICE").setPackage(getPackageName()));
				miExitMode = EXIT_MODE_JUST_EXIT;
				finish();
			} else {
				Toast.makeText(this,
					getString(R.string.activity_dashcam_exit_app_confirm),
					Toast.LENGTH_SHORT).show();
				mlLastBackClickTick = System.currentTimeMillis();
			}
		} else if(strExitMode.equals("2")) {
			miExitMode = EXIT_MODE_SWITCH_MODE;
			finish();
		} else if(strExitMode.equals("1")) {
			miExitMode = EXIT_MODE_RUN_IN_BACKGROUND;
			finish();
		} else {
			selectExitMethod();
		}
	}
	
	/**
	 * Each choice saves its exit mode ("1", "2", "3", matching onClickQuit) when the checkbox is
	 * ticked, then finishes. While the dialog is open the two global flags are cleared; cancel and
	 * back restore them, while a choice leaves them cleared.
	 */
	public void selectExitMethod() {
		View view = LayoutInflater.from(this)
				.inflate(R.layout.layout_exit_dashcam, null);
		LinearLayout linearLayoutRunInBackground = (LinearLayout)view.findViewById(R.id.linearLayoutRunInTheBackground);
		linearLayoutRunInBackground.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mbFlagSaveQuitChoice) {
					mSQZConfig.setOption("KEY_OPTION_VR_GENERAL_EXIT_MODE", "1");
					mSQZConfig.saveConfigData();
				}
				miExitMode = EXIT_MODE_RUN_IN_BACKGROUND;
				finish();
			}
		});
		
		LinearLayout linearLayoutSwitchToSpeedPanel = (LinearLayout)view.findViewById(R.id.linearLayoutSwitchMode);
		linearLayoutSwitchToSpeedPanel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mbFlagSaveQuitChoice) {
					mSQZConfig.setOption("KEY_OPTION_VR_GENERAL_EXIT_MODE", "2");
					mSQZConfig.saveConfigData();
				}
				miExitMode = EXIT_MODE_SWITCH_MODE;
				finish();
			}
		});
		
		LinearLayout linearLayoutExitApp = (LinearLayout)view.findViewById(R.id.linearLayoutExitApp);
		linearLayoutExitApp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mbFlagSaveQuitChoice) {
					mSQZConfig.setOption("KEY_OPTION_VR_GENERAL_EXIT_MODE", "3");
					mSQZConfig.saveConfigData();
				}
				stopService(new Intent("com.torratec.SPEED_ALARM_SERVICE").setPackage(getPackageName()));
				miExitMode = EXIT_MODE_JUST_EXIT;
				finish();
			}
		});
		
		CheckBox checkBoxSaveChoice = (CheckBox)view.findViewById(R.id.checkBoxSaveChoice);
		checkBoxSaveChoice.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked) {
					mbFlagSaveQuitChoice = true;
				} else {
					mbFlagSaveQuitChoice = false;
				}
			}
		});
		
		mbFlagActivityDashcamRunningBak = mSQZAppGlobalVars.mbFlagActivityDashcamRunning;
		mbFlagCanShowFloatWindowBak = mSQZAppGlobalVars.mbFlagCanShowFloatWindow;
		mSQZAppGlobalVars.mbFlagActivityDashcamRunning = false;
		mSQZAppGlobalVars.mbFlagCanShowFloatWindow = false;
		
		new AlertDialog.Builder(this)
		.setView(view)
		.setNegativeButton(getString(R.string.common_cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				mSQZAppGlobalVars.mbFlagActivityDashcamRunning = mbFlagActivityDashcamRunningBak;
				mSQZAppGlobalVars.mbFlagCanShowFloatWindow = mbFlagCanShowFloatWindowBak;
			}
		})
		.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
				mSQZAppGlobalVars.mbFlagActivityDashcamRunning = mbFlagActivityDashcamRunningBak;
				mSQZAppGlobalVars.mbFlagCanShowFloatWindow = mbFlagCanShowFloatWindowBak;
			}
		})
		.show();
	}

	/**
	 * Puts the grid back, or hides it, after the focus square has been shown.
	 */
	Handler			mHandlerAutoFocusDone = new Handler() {
		public void handleMessage(Message message) {
			switch(message.what) {
			case 0:
				if(mSQZConfig.getOption("KEY_OPTION_VR_UI_SHOW_GRID", "ENABLED").equals("ENABLED")) {
					showGrid();
				} else {
					hideGrid();
				}
				break;
			}
			this.removeMessages(message.what);
		}
	};
	
	/**
	 * Posts the text to the main thread so worker threads can report errors; it is shown in a
	 * dialog.
	 */
	void showErrorMessage(String strMessage) {
		Message msg = Message.obtain();
		msg.what = THREAD_TASK_SHOW_DIALOG;
		msg.obj = strMessage;
		mHandlerThreadWorker.sendMessage(msg);
	}

	@Override
	public void onError(MediaRecorder mr, int what, int extra) {
		// The codes are shown in hex, so what 1 and extra 16 read " 0x1 0x10"; recording then
		// stops and the preview restarts.
		showErrorMessage(getString(R.string.activity_dashcam_error) +
					String.format(" 0x%x 0x%x", what, extra));
        doStopRecord(true);
	}

	@Override
	public void onInfo(MediaRecorder mr, int what, int extra) {
		switch(what) {
		// Rolls over to a new fragment. The old recorder is released, the camera unlocked again,
		// and a new file and recorder set up. A failure stops recording as onError does, which
		// releases the half-built recorder, relocks the camera and restarts the preview, and
		// shows a dialog.
		case MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED:
			releaseMediaRecorder();
			mCamera.unlock();
			if(!initMediaRecorder()) {
				doStopRecord(true);
				new AlertDialog.Builder(this)
				.setTitle(R.string.common_error)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setMessage(R.string.activity_dashcam_error)
				.setPositiveButton(R.string.common_ok, null)
				.show();
				break;
			}
			if(!startMediaRecorder()) {
				doStopRecord(true);
				new AlertDialog.Builder(this)
				.setTitle(R.string.common_error)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setMessage(R.string.activity_dashcam_error)
				.setPositiveButton(R.string.common_ok, null)
				.show();
			}
			break;
		}
	}
	
	/**
	 * Turns milliseconds into minutes and seconds without an hour field: 75500 ms gives "01:15"
	 * and 3725000 ms gives "62:05".
	 */
	String formatTime(long lMs) {
		String strTime;
		long lSecondsTotal = lMs / 1000;
		long lTimeMinutes = lSecondsTotal / 60;
		long lTimeSeconds = lSecondsTotal - lTimeMinutes * 60;
		strTime = String.format("%02d:%02d", lTimeMinutes, lTimeSeconds);
		return strTime;
	}

	@Override
	public void run() {
		// Status loop, one pass a second. When the app is not running and GPS is off it posts the
		// GPS prompt and ends, so the status bar stops updating.
		while(!mbFlagStop) {
			try {
				Thread.sleep(1000);
			} catch(Exception e) {}
			if(!mSQZAppGlobalVars.mbFlagRunning && !mSQZAppGlobalVars.mbFlagGPSEnabled) {
				Message msg = Message.obtain();
				msg.what = THREAD_TASK_TURN_ON_GPS;
				mHandlerThreadWorker.sendMessage(msg);
				break;
			}

			String strRecordFragmentLength = "";
			if(mbFlagRecording) {
				long lTimerStart = System.currentTimeMillis() - mlRecordStartTick;
				strRecordFragmentLength = String.format("[%s/%s]", formatTime(lTimerStart), formatTime(miRecordFragmentLength));
			}
			int iPictureTotal = 0;
			int iVideoTotal = 0;
			
			// Counts files by lower-cased extension, so ".MP4" and ".mp4" both count.
			File fileSaveDir = new File(mstrSavePath + "/SA_Videos");
			String astrFiles[] = fileSaveDir.list();
			if(astrFiles != null) {
				for(int iIndex = 0; iIndex < astrFiles.length; iIndex++) {
					String strFileName = astrFiles[iIndex].toLowerCase();
					if(strFileName.endsWith(".mp4")) {
						iVideoTotal++;
					}
				}
			}
			
			fileSaveDir = new File(mstrSavePath + "/SA_Pictures");
			astrFiles = fileSaveDir.list();
			if(astrFiles != null) {
				for(int iIndex = 0; iIndex < astrFiles.length; iIndex++) {
					String strFileName = astrFiles[iIndex].toLowerCase();
					if(strFileName.endsWith(".jpg")) {
						iPictureTotal++;
					}
				}
			}
			String strFileTotal = 
				String.format("[%s:%d] [%s:%d]",
					getString(R.string.activity_dashcam_pictures),
					iPictureTotal,
					getString(R.string.activity_dashcam_videos),
					iVideoTotal);
			
			long lFreeBytes = -1;
			try {
				StatFs fs = new StatFs(mstrSavePath);
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
					lFreeBytes = fs.getAvailableBytes();
				} else {
					lFreeBytes = (long)fs.getAvailableBlocks() * fs.getBlockSize();
				}
			} catch(Exception e) {
			}
			String strFreeSpace;
			// 1610612736 free bytes show as "[1.50 GB]", 524288000 as "[500 MB]", and an
			// unreadable path as "[? MB]".
			if(lFreeBytes >= 1073741824L) {
				strFreeSpace = String.format("[%.2f GB]", lFreeBytes / 1073741824.0f);
			} else if(lFreeBytes >= 0) {
				strFreeSpace = String.format("[%d MB]", (int)(lFreeBytes / 1048576L));
			} else {
				strFreeSpace = "[? MB]";
			}
			
			mstrCurrentStatus = String.format("%s %s %s", strFileTotal, strFreeSpace, strRecordFragmentLength);
			Message msg = Message.obtain();
			msg.what = THREAD_TASK_REFRESH_STATUS_BAR;
			mHandlerThreadWorker.sendMessage(msg);
			
			// Picture mode without recording: once the interval has passed it waits for the
			// previous picture's writer thread, then posts a takePicture task.
			if(!mbFlagRecording && mbFlagTakingPicture) {
				if(System.currentTimeMillis() - mlLastSavePictureTick >= mlSavePictureInterval) {
					Log.d("com.torratec.speedalarm", "waiting for writing picture data...");
					
					synchronized(mObjectWritePictureLock) {
						if(!mbFlagWritePictureDone) {
							try {
								mObjectWritePictureLock.wait();
							} catch(InterruptedException e) {}
							mbFlagWritePictureDone = false;
						}
					}
					
					Log.d("com.torratec.speedalarm", "write picture data done");
					
					mlLastSavePictureTick = System.currentTimeMillis(); 
					
					msg = Message.obtain();
					msg.what = THREAD_TASK_TAKE_PICTURE;
					mHandlerThreadWorker.sendMessage(msg);
				}
			}
			
			if(!mbFlagExitWhenPowerDisconnected) {
				continue;
			}
			// With auto-exit on, leaving starts only after power has been seen connected; starting
			// unplugged and then plugging in arms it.
			if(mSQZAppGlobalVars.mbFlagPowerConnected) {
				if(!mbFlagPowerInitialConnected) {
					mbFlagPowerInitialConnected = true;
				}
			} else {
				if(mbFlagPowerInitialConnected) {
					miExitMode = EXIT_MODE_JUST_EXIT;
					finish();
					break;
				}
			}
		}
	}

	/**
	 * Guards mbFlagWritePictureDone between the picture writer thread and the status loop.
	 */
	final Object mObjectWritePictureLock = new Object();
	
	/**
	 * Main-thread dispatcher for posted tasks. removeMessages after each task drops any other
	 * pending message with the same code, so a burst of one task runs once.
	 */
	Handler			mHandlerThreadWorker = new Handler() {
		public void handleMessage(Message message) {
			switch(message.what) {
			case THREAD_TASK_TAKE_PICTURE_START:
				onClickTakePicture(null);
				break;
				
			case THREAD_TASK_RECORD_VIDEO_START:
				onClickRecord(null);
				break;
				
			case THREAD_TASK_INIT_SENSOR_ACCELEROMETER:
				mSensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);
				if(SQZCommonApis.isSensorSupported(ActivityDashcam.this, Sensor.TYPE_ACCELEROMETER)) {
					mSensorAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
					mSensorEventListener = new SensorEventListener() {
						@Override
						public void onAccuracyChanged(Sensor sensor, int accuracy) {
						}
				
						@Override
						public void onSensorChanged(SensorEvent event) {
							// Sensitivity is read on each event and compared with the absolute
							// z-axis acceleration; with 16, a reading of -17.2 triggers. Triggers
							// closer than 5000 ms apart are ignored.
							int iValue = Integer.valueOf(mSQZConfig.getOption("KEY_OPTION_VR_CRASH_DETECTION_SENSITIVITY", "16"));
							if(Math.abs(event.values[2]) >= iValue) {
								if(System.currentTimeMillis() - mlLastAcceleSensorTriggeredTick >= 5000) {
									if(mSQZConfig.getOption("KEY_OPTION_VR_CRASH_DETECTION_SAVING_VIDEO",
											"ENABLED").equals("ENABLED")) {
										// Recording is started before saving is enabled, so the
										// new session's queues are cleared and its fragments are
										// kept.
										if(!mbFlagRecording) {
											onClickRecord(null);
										}
										enableSaveVideo();
										mSQZConfig.saveConfigData();
									}
									if(mSQZConfig.getOption("KEY_OPTION_VR_CRASH_DETECTION_TAKING_PICTURE",
											"ENABLED").equals("ENABLED")) {
										if(!mbFlagTakingPicture) {
											onClickTakePicture(null);
										} else {
											//make it snap immediately
											mlLastSavePictureTick = 0;
										}
									}
									startPlayingCrashSound();
									mlLastAcceleSensorTriggeredTick = System.currentTimeMillis();
								}
							}
						}
					};
					mlLastAcceleSensorTriggeredTick = 0;
					mSensorManager.registerListener(mSensorEventListener,
													mSensorAccelerometer,
													SensorManager.SENSOR_DELAY_FASTEST);
				}
				break;

			case THREAD_TASK_TURN_ON_GPS:
				// Cancel exits fully; OK opens the location settings. The status loop has already
				// ended by the time this shows.
				new AlertDialog.Builder(ActivityDashcam.this)
				.setTitle(R.string.common_error)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setMessage(R.string.activity_main_turn_on_gps)
				.setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						miExitMode = EXIT_MODE_JUST_EXIT;
						finish();
					}
				})
				.setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
						try {
							startActivity(intent);
						} catch(Exception e) {}
					}
				})
				.show();
				break;
				
			case THREAD_TASK_REFRESH_STATUS_BAR:
				mTextViewStatus.setText(mstrCurrentStatus);
				break;
				
			// Skipped while recording, when pictures come from preview frames; quality is applied
			// before each takePicture and the result arrives in onPictureTaken.
			case THREAD_TASK_TAKE_PICTURE:
				if(mCamera != null) {
					if(!mbFlagRecording) {
						try {
							Camera.Parameters cameraParameters = mCamera.getParameters();
							cameraParameters.setJpegQuality(miPictureQuality);
							mCamera.setParameters(cameraParameters);
							mCamera.takePicture(null, null, ActivityDashcam.this);
						} catch(Exception e) {
							Toast.makeText(ActivityDashcam.this, getString(R.string.common_error) + " " + e.toString(), Toast.LENGTH_SHORT).show();
						}
					}
				}
				break;
				
			case THREAD_TASK_STOP_RECORDING:
				doStopRecord(false);
				break;
				
			// The two background flags were set by the onPause thread; when either is on, the
			// background recorder service takes over unless the app is going to voice command.
			case THREAD_TASK_EXIT_RUN_IN_BACKGROUND:
				Log.d("com.torratec.speedalarm", ">>>> THREAD_TASK_EXIT_RUN_IN_BACKGROUND");
				
				releaseResource();
				
				mbFlagRecording = false;
				mbFlagTakingPicture = false;
				
				mSQZAppGlobalVars.mbFlagActivityDashcamRunning = false;
				if(mSQZAppGlobalVars.mbFlagDoBackgroundRecordVideo || mSQZAppGlobalVars.mbFlagDoBackgroundTakePicture) {
					if(!mbFlagGotoVoiceCommand) {
						startService(new Intent("com.torratec.SPEED_ALARM_BACKGROUND_RECORDER_SERVICE").setPackage(getPackageName()));
					}
				}
				
				Log.d("com.torratec.speedalarm", "<<<< THREAD_TASK_EXIT_RUN_IN_BACKGROUND");
				break;
				
			// Background flags are cleared so the next resume does not auto-start, then the speed
			// panel opens without starting the dashcam.
			case THREAD_TASK_EXIT_SWITCH_MODE:
				releaseResource();
				
				mbFlagRecording = false;
				mbFlagTakingPicture = false;
				mSQZAppGlobalVars.mbFlagDoBackgroundRecordVideo = false;
				mSQZAppGlobalVars.mbFlagDoBackgroundTakePicture = false;
				
				mSQZAppGlobalVars.mbFlagActivityDashcamRunning = false;
				
				launchSpeedPanelWithoutLaunch(null);
				break;
				
			case THREAD_TASK_EXIT_JUST_EXIT:
				releaseResource();
				
				mbFlagRecording = false;
				mbFlagTakingPicture = false;
				mSQZAppGlobalVars.mbFlagDoBackgroundRecordVideo = false;
				mSQZAppGlobalVars.mbFlagDoBackgroundTakePicture = false;
				
				mSQZAppGlobalVars.mbFlagActivityDashcamRunning = false;
				break;
				
			case THREAD_TASK_EXIT_REMOVE_AD:
				releaseResource();
				
				mbFlagRecording = false;
				mbFlagTakingPicture = false;
				mSQZAppGlobalVars.mbFlagDoBackgroundRecordVideo = false;
				mSQZAppGlobalVars.mbFlagDoBackgroundTakePicture = false;
				
				mSQZAppGlobalVars.mbFlagActivityDashcamRunning = false;
				
				launchSpeedPanelWithoutLaunch("KEY_UI_DO_REMOVE_AD");
				break;
				
			case THREAD_TASK_SHOW_MESSAGE:
				Toast.makeText(ActivityDashcam.this, (String)message.obj, Toast.LENGTH_SHORT).show();
				break;
				
			case THREAD_TASK_SHOW_DIALOG:
				new AlertDialog.Builder(ActivityDashcam.this)
				.setTitle(R.string.common_information)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setMessage((String)message.obj)
				.setPositiveButton(R.string.common_ok, null)
				.show();
				break;
			}
			this.removeMessages(message.what);
		}
	};

	@Override
	public boolean onClickBack(View v) {
		onClickQuit(null);
		return true;
	}
	
	/**
	 * onPause turns this mode into the remove-ad task, which opens the speed panel with
	 * KEY_UI_DO_REMOVE_AD.
	 */
	public void onClickRemoveAd(View v) {
		miExitMode = EXIT_MODE_REMOVE_AD;
		finish();
	}
	
	/**
	 * Matches the text exactly against each configured phrase upper-cased, falling back to the
	 * default string. Save and don't-save act at once; record, picture and switch commands only
	 * set flags for processVoiceCommandWhenSentencePlayed. Returns false when nothing matches.
	 */
	@Override
	public boolean processVoiceCommandIndivisual(String strSpeechText) {
		boolean bFlagCommandRecognized = true;
		
		mbFlagVoiceCommandRecordVideo = false;
		mbFlagVoiceCommandStartRecording = false;
		mbFlagVoiceCommandStopRecording = false;
		mbFlagVoiceCommandTakePictures = false;
		mbFlagVoiceCommandStartTakingPictures = false;
		mbFlagVoiceCommandStopTakingPictures = false;
		
		if(strSpeechText.equals(mSQZConfig.getOption("KEY_OPTION_VOICE_COMMANDS_START_RECORDING_VIDEOS",
				getString(R.string.activity_options_voice_commands_start_recording_video)).toUpperCase())) {
			mbFlagVoiceCommandStartRecording = true;
			mbFlagVoiceCommandRecordVideo = true;
		} else if(strSpeechText.equals(mSQZConfig.getOption("KEY_OPTION_VOICE_COMMANDS_STOP_RECORDING_VIDEOS",
				getString(R.string.activity_options_voice_commands_stop_recording_video)).toUpperCase())) {
			mbFlagVoiceCommandStopRecording = true;
			mbFlagVoiceCommandRecordVideo = true;
		} else if(strSpeechText.equals(mSQZConfig.getOption("KEY_OPTION_VOICE_COMMANDS_SAVE_VIDEO_FILES",
				getString(R.string.activity_options_voice_commands_save_video_files)).toUpperCase())) {
			mSQZConfig.setOption("KEY_OPTION_VR_VIDEO_SAVE_FILE", "ENABLED");
			mSQZConfig.saveConfigData();
			mbFlagSaving = true;
			mImageViewSave.setImageResource(R.drawable.vr_save_running);
		} else if(strSpeechText.equals(mSQZConfig.getOption("KEY_OPTION_VOICE_COMMANDS_DO_NOT_SAVE_VIDEO_FILES",
				getString(R.string.activity_options_voice_commands_do_not_save_video_files)).toUpperCase())) {
			mSQZConfig.setOption("KEY_OPTION_VR_VIDEO_SAVE_FILE", "DISABLED");
			mSQZConfig.saveConfigData();
			mbFlagSaving = false;
			mImageViewSave.setImageResource(R.drawable.vr_save);
		} else if(strSpeechText.equals(mSQZConfig.getOption("KEY_OPTION_VOICE_COMMANDS_START_TAKING_PICTURES",
				getString(R.string.activity_options_voice_commands_start_taking_pictures)).toUpperCase())) {
			mbFlagVoiceCommandStartTakingPictures = true;
			mbFlagVoiceCommandTakePictures = true;
		} else if(strSpeechText.equals(mSQZConfig.getOption("KEY_OPTION_VOICE_COMMANDS_STOP_TAKING_PICTURES",
				getString(R.string.activity_options_voice_commands_stop_taking_pictures)).toUpperCase())) {
			mbFlagVoiceCommandStopTakingPictures = true;
			mbFlagVoiceCommandTakePictures = true;
		} else if(strSpeechText.equals(mSQZConfig.getOption("KEY_OPTION_VOICE_COMMANDS_SWITCH_MODE",
				getString(R.string.activity_options_voice_commands_switch_mode)).toUpperCase())) {
			mbFlagVoiceCommandSwitchMode = true;
		} else {
			bFlagCommandRecognized = false;
		}

		return bFlagCommandRecognized;
	}
	
	@Override
	public boolean processVoiceCommandSpeedLimitChanged(int iNewSpeedLimit) {
		// Speed limit voice commands are not handled on this screen.
		return false;
	}
	
	/**
	 * A record or picture command starts that feature only for its start form, because
	 * onClickRecord and onClickTakePicture toggle; a stop form leaves it as it is. Without such a
	 * command it uses the same auto-start rules that doOnResume skips when returning from a voice
	 * command.
	 */
	@Override
	public void processVoiceCommandWhenSentencePlayed() {
		if(mbFlagVoiceCommandRecordVideo) {
			if(mbFlagVoiceCommandStartRecording) {
				onClickRecord(null);
			}
		} else {
			if( mSQZConfig.getOption("KEY_OPTION_VR_GENERAL_RECORD_VIDEO_ON_START", "DISABLED").equals("ENABLED") ||
					mSQZAppGlobalVars.mbFlagDoBackgroundRecordVideo) {
				onClickRecord(null);
			}
		}
		
		if(mbFlagVoiceCommandTakePictures) {
			if(mbFlagVoiceCommandStartTakingPictures) {
				onClickTakePicture(null);
			}
		} else {
			if( mSQZConfig.getOption("KEY_OPTION_VR_GENERAL_TAKE_PICTURE_ON_START", "DISABLED").equals("ENABLED") ||
					mSQZAppGlobalVars.mbFlagDoBackgroundTakePicture) {
				onClickTakePicture(null);
			}
		}
		
		if(mbFlagVoiceCommandSwitchMode) {
			miExitMode = EXIT_MODE_SWITCH_MODE;
			finish();
		}
	}
}
