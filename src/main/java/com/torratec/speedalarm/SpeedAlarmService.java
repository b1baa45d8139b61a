/*
 * Runs as a started foreground service that turns GPS fixes into speed, altitude, position and
 * time readings in the shared application object, and raises a speeding alarm of looping tone, a
 * recorded voice file and a blinking torch while the speed is above the chosen limit. Location
 * callbacks on the main thread write the fix time, a copy of the limit and the alarm and no-signal
 * flags. A worker thread started from onCreate reads them every 500 ms, declares the signal lost
 * after 5 s without a new fix time, and starts or stops each output it owns. The same loop asks a
 * main-thread handler to show or remove a floating speed window, whose menu toggles sound, voice
 * and light, picks one of eight speed-limit buttons and sends commands to the background recorder
 * service. An accelerometer listener sends recorder commands and plays a crash sound, at most once
 * per 5 s. onDestroy releases players, listeners, sensors, overlays and torch, then sets
 * mbFlagStop so the loop ends.
 */
package com.torratec.speedalarm;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Criteria;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torratec.sqzshared.SQZAppGlobalVars;
import com.torratec.sqzshared.SQZCommonApis;
import com.torratec.sqzshared.SQZConfig;

import java.io.File;
import java.util.Iterator;

/**
 * run() is the body of the polling thread started at the end of onCreate; the fields below are
 * shared between that thread, the main-thread callbacks and the tap-helper thread, and only
 * removeFloatWindow takes a lock.
 */
public class SpeedAlarmService extends Service implements Runnable {

	/**
	 * Obtained in onCreate; the same instance feeds both the fix listener and the satellite status
	 * listener, and releaseResources removes both from it.
	 */
	private LocationManager mLocaltionManager;

	boolean mbFlagHaveGPSSignal;
	/**
	 * Set true by onStartCommand and false when run() leaves its loop.
	 */
	boolean mbFlagRunning;
	boolean mbFlagSDCardExists;

	/**
	 * Root of external storage when it was mounted at onCreate, else empty; startPlayingVoice also
	 * checks mbFlagSDCardExists before building the voice file path from it.
	 */
	String mstrSDCardPath;

	/**
	 * Timestamp of the most recent fix as reported by Location.getTime, 0 until the first one;
	 * run() treats any change of this value as a heartbeat, so two fixes carrying the same time
	 * count as one.
	 */
	long mlLastGPSTime;

	/**
	 * Copy of the shared limit taken on each fix; run() tests it before mbFlagAlarm, so a value of
	 * 0 or below silences every alarm output.
	 */
	int miCurrentSpeedLimit;

	/**
	 * Ends the run() loop and makes createFloatWindow return without building; set by onDestroy or
	 * by the loop itself on power loss.
	 */
	boolean mbFlagStop;
	/**
	 * True only between a fix faster than the limit and the next fix, signal-loss event or 5 s
	 * timeout that clears it.
	 */
	boolean mbFlagAlarm;
	/**
	 * True from creation until the first fix; set again by provider, GPS-stopped, empty-satellite
	 * and timeout events, and read by run() to drive the no-signal warning sound.
	 */
	boolean mbFlagNoSignal;

	/**
	 * Read once in onCreate from the sound index option; values 0 to 9 pick an entry of
	 * malarmIndex, 10 and above select the customized file path in startPlayingSound.
	 */
	int miAlarmIndex;
	/**
	 * Ten built-in alarm tones, indexed by miAlarmIndex.
	 */
	int malarmIndex[] = { R.raw.alarm0, R.raw.alarm1, R.raw.alarm2, R.raw.alarm3, R.raw.alarm4, R.raw.alarm5,
			R.raw.alarm6, R.raw.alarm7, R.raw.alarm8, R.raw.alarm9 };

	/**
	 * Looping alarm tone player; created by startPlayingSound, released and nulled by
	 * stopPlayingSound.
	 */
	MediaPlayer mMediaPlayer;
	/**
	 * Looping voice player; startPlayingVoice only creates one while this is null, so repeated
	 * calls from the loop keep the same playback.
	 */
	MediaPlayer mMediaPlayerAlarmVoice;
	/**
	 * Looping no-signal warning player; a fresh one is created for each no-signal period.
	 */
	MediaPlayer mMediaPlayerGPSSignalLost;

	/**
	 * Click sound created with the first floating window and kept when the window is rebuilt;
	 * playButtonClickedSound needs it non-null, which holds because the menu can only open from
	 * that window.
	 */
	MediaPlayer mMediaPlayerButtonClicked;
	/**
	 * One-shot crash sound; each trigger replaces the previous player.
	 */
	MediaPlayer mMediaPlayerCrashDetected;

	/**
	 * Application object shared with the activities; the readings written here and the mbSound,
	 * mbVoice, mbLight and speed-limit values read here connect service and screens.
	 */
	SQZAppGlobalVars mSQZAppGlobalVars;
	/**
	 * Options such as the unit and the floating-window switch are read again at each use, while
	 * the alarm sound index is read only in onCreate.
	 */
	SQZConfig mSQZConfig;

	/**
	 * Held only when the keep-awake option is ENABLED; FULL_WAKE_LOCK keeps the screen on for the
	 * whole service life until releaseResources.
	 */
	PowerManager.WakeLock mWakeLock;
	PowerManager mPowerManager;

	/**
	 * Either the camera already held in the shared object or one opened by turnON; turnOFF
	 * releases it only in the second case and clears this field either way.
	 */
	Camera mCamera;
	/**
	 * Parameters fetched in turnON and reused by turnOFF to switch the torch back off.
	 */
	Camera.Parameters mCameraParameters;

	IntentFilter mIntentFilter;
	/**
	 * Receiver for power and battery broadcasts, registered in every onCreate and unregistered in
	 * onDestroy.
	 */
	BroadcastReceiver mIntentReceiver;

	/**
	 * Plug state seen at start, turned true once power is seen; run() exits on a disconnect only
	 * after this is true.
	 */
	boolean mbFlagPowerInitialConnected;
	/**
	 * Copy of the auto-exit option read in onCreate.
	 */
	boolean mbFlagExitWhenPowerDisconnected;

	/**
	 * Floating window placement; x and y change while dragging and are saved to the options when
	 * the finger lifts.
	 */
	WindowManager.LayoutParams mLayoutParams;
	/**
	 * Menu placement, recomputed from screen size and orientation each time the menu opens.
	 */
	WindowManager.LayoutParams mLayoutParamsMenu;

	/**
	 * Set when the first floating window is built; both remove methods do nothing while it is
	 * null.
	 */
	WindowManager mWindowManager;
	/**
	 * Speed panel inside the floating window; its mbFlagStop is set under this object's monitor
	 * when the window is removed.
	 */
	SQZSpeedPanelFloating mSQZSpeedPanelFloating;

	Object mObjectFloatingWindowMutex;

	/**
	 * Non-null while the floating window overlay is attached; create and remove test it to avoid
	 * adding or removing the view twice.
	 */
	LinearLayout mLinearLayoutFloat;
	/**
	 * Non-null while the menu overlay is attached; the menu toggles test it to choose between
	 * opening and closing.
	 */
	LinearLayout mLinearLayoutFloatMenu;

	TextView mTextViewFloatWindowClose;

	boolean mbFlagConfigFloatWindow;
	/**
	 * True once a touch has moved after being held for more than 1 s, so ACTION_UP saves the
	 * position instead of treating the touch as a tap.
	 */
	boolean mbFlagFloatWindowMoving;

	/**
	 * Last raw touch point used to centre the window while dragging.
	 */
	float mfStartX;
	float mfStartY;
	/**
	 * Time of ACTION_DOWN, used for the 1 s hold before a drag begins.
	 */
	long mlFloatWindowStartMovingTick;

	int miUnit;

	double mdDebugAltitude;
	double mdDebugSpeed;
	int miDebugCount;

	// ----- sensors -----
	long mlLastAcceleSensorTriggeredTick;

	/**
	 * Obtained in initSensors; used only when the temperature or accelerometer listener exists.
	 */
	SensorManager mSensorManager;

	// for temperature
	Sensor mSensorTemperature;
	/**
	 * Created only when an ambient temperature sensor exists; registered on every loop pass and
	 * unregistered by itself after one reading, so the temperature refreshes about twice a second.
	 */
	SensorEventListener mSensorEventListenerTemperature;

	// for crash detection
	Sensor mSensorAccelerometer;
	/**
	 * Created and registered only when the crash sensitivity option is not "0" and an
	 * accelerometer exists; null otherwise, which releaseSensors checks.
	 */
	SensorEventListener mSensorEventListenerAccelerometer;
	// ----- end of sensors -----

	ServiceMessageHandler mServiceMessageHandler;

	/**
	 * Double tap state for the floating window. mlFloatWindowLastClickTick holds the time in
	 * ms of the first tap.
	 */
	boolean mbFlagFloatWindowDoubleTapThreadRunning;
	/**
	 * Set by the second tap so the waiting thread exits without opening the menu.
	 */
	boolean mbFlagFloatWindowStopDoubleTapThread;
	long mlFloatWindowLastClickTick;

	/**
	 * Returns null, so clients can start this service but not bind to it.
	 */
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	/**
	 * inform GPS location update
	 */
	private LocationListener mLocationListener = new LocationListener() {

		// GPS Status has changed
		public void onStatusChanged(String provider, int status, Bundle extras) {
			// AVAILABLE clears the no-signal flag, while both unavailable states share one branch
			// that logs which one occurred and clears the alarm.
			switch (status) {
			case LocationProvider.AVAILABLE:
				mbFlagNoSignal = false;
				break;
			case LocationProvider.TEMPORARILY_UNAVAILABLE:
			case LocationProvider.OUT_OF_SERVICE:
				if (status == LocationProvider.OUT_OF_SERVICE) {
					Log.e("sa", "LocationProvider.OUT_OF_SERVICE");
				} else {
					Log.e("sa", "LocationProvider.TEMPORARILY_UNAVAILABLE");
				}

				// Clearing mbFlagAlarm here makes the next loop pass stop tone, voice and torch
				// until a new fix above the limit sets it again.
				mbFlagNoSignal = true;
				mbFlagAlarm = false;
				// Status 2 is the value written whenever the signal is lost or being sought; fixes
				// write 3 and a stopped GPS or onDestroy writes 0.
				mSQZAppGlobalVars.miGPSCurrentStatus = 2;
				break;
			}
		}

		// Provider was selected by user in GPS setting
		public void onProviderEnabled(String provider) {
			// Only marks the status; location updates stay registered from onCreate, so fixes
			// resume on their own.
			mSQZAppGlobalVars.miGPSCurrentStatus = 2;
		}

		// Provider was deselected by user in GPS setting
		public void onProviderDisabled(String provider) {
			mbFlagNoSignal = true;
			mbFlagAlarm = false;
			mSQZAppGlobalVars.mbFlagGPSEnabled = false;

			// Turning GPS off ends the service; onDestroy then releases listeners and players and
			// sets mbFlagStop for the loop.
			SpeedAlarmService.this.stopSelf();
		}

		public void onLocationChanged(Location location) {
			// Each fix is handled synchronously on the callback thread.
			doSendLocationMessage(location);
		}
	};

	boolean mbFlagDebugInc = true;

	/**
	 * Tracks engine events and satellite counts; within this listener only GPS_EVENT_FIRST_FIX
	 * clears the no-signal flag.
	 */
	GpsStatus.Listener mGPSListener = new GpsStatus.Listener() {
		public void onGpsStatusChanged(int event) {
			switch (event) {
			case GpsStatus.GPS_EVENT_STARTED:
				SpeedAlarmService.this.mSQZAppGlobalVars.miGPSCurrentStatus = 2;
				break;

			case GpsStatus.GPS_EVENT_STOPPED:
				SpeedAlarmService.this.mSQZAppGlobalVars.miGPSCurrentStatus = 0;
				SpeedAlarmService.this.mbFlagNoSignal = true;
				break;

			// first fix, can be considered as have signal
			case GpsStatus.GPS_EVENT_FIRST_FIX:
				SpeedAlarmService.this.mbFlagNoSignal = false;
				break;

			// satellite status update
			case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
				// Passing null asks the manager for a new GpsStatus object on each event.
				GpsStatus gpsStatusObj = SpeedAlarmService.this.mLocaltionManager.getGpsStatus(null);
				int maxSatellites = gpsStatusObj.getMaxSatellites();

				Iterator<GpsSatellite> iters = gpsStatusObj.getSatellites().iterator();
				int iCount = 0;

				// Counting stops past the reported maximum; only whether the count is zero matters
				// below.
				while (iters.hasNext() && iCount <= maxSatellites) {
					iters.next();
					iCount++;
				}
				// An empty satellite list sets no-signal, but a non-empty list does not clear it;
				// that waits for a fix, the first-fix event or an AVAILABLE status.
				if (iCount == 0) {
					SpeedAlarmService.this.mbFlagNoSignal = true;
					SpeedAlarmService.this.mSQZAppGlobalVars.miGPSCurrentStatus = 2;
				}
				break;
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();

		// Drops any foreground state before setup; startForeground is called again below only when
		// GPS is enabled.
		stopForeground(true);

		// Storage state is checked only here, so a card mounted later is not seen until the
		// service is created again.
		mbFlagSDCardExists = Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED);

		if (mbFlagSDCardExists) {
			File sdCardDir = Environment.getExternalStorageDirectory();
			mstrSDCardPath = sdCardDir.toString();
		} else {
			mstrSDCardPath = "";
		}

		// Start as no signal with no alarm; run() then plays the no-signal warning until the first
		// fix arrives, if sound is on.
		mlLastGPSTime = 0;
		mbFlagAlarm = false;
		mbFlagNoSignal = true;

		// init fields
		mPowerManager = null;
		mWakeLock = null;

		// create app global vars object
		mSQZAppGlobalVars = (SQZAppGlobalVars) getApplicationContext();

		mSQZConfig = mSQZAppGlobalVars.mSQZConfig;

		// -1 longitude and latitude mark that no position is known; run() writes the same values
		// on a 5 s timeout.
		mSQZAppGlobalVars.mdGPSCurrentLongitude = -1.0f;
		mSQZAppGlobalVars.mdGPSCurrentLatitude = -1.0f;

		mSQZAppGlobalVars.mfGPSCurrentBearing = 0.0f;

		// Integer.valueOf throws NumberFormatException for a non-numeric option, which fails
		// onCreate.
		miAlarmIndex = Integer.valueOf(mSQZConfig.getOption("KEY_OPTION_ALARM_SOUND_INDEX", "0")).intValue();

		mbFlagHaveGPSSignal = false;

		// for power connect/disconnect and battery level
		initBroadcastReceiver();

		mbFlagStop = false;

		mbFlagRunning = false;
		miCurrentSpeedLimit = 0;

		// The broadcast receiver is registered above before this test, so onDestroy can unregister
		// it on both paths. With GPS off the service stops at once with no thread, handler,
		// sensors or notification, and the release steps in onDestroy test for null or catch their
		// own failures.
		mLocaltionManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
		if (!mLocaltionManager.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER)) {

			mSQZAppGlobalVars.mbFlagGPSEnabled = false;

			stopSelf();
		} else {
			mSQZAppGlobalVars.mbFlagGPSEnabled = true;
			mSQZAppGlobalVars.miGPSCurrentStatus = 2;

			// 100 msecond and 0 meter, each
			// Hosts that serve only GnssStatus (Robolectric from API 31) refuse this listener; the
			// fixes and the 5 s timeout in run() still track the signal then.
			try {
				mLocaltionManager.addGpsStatusListener(mGPSListener);
			} catch (UnsupportedOperationException e) {
				Log.e("sa", e.toString());
			}
			// No looper is passed, so fixes arrive on the main thread that runs onCreate; a 0 m
			// minimum distance keeps fixes coming while standing still, which keeps the run()
			// heartbeat alive.
			mLocaltionManager.requestLocationUpdates("gps", 100, 0, mLocationListener);

			// Negated test: the wake lock is taken only when the option is ENABLED, its default;
			// any failure leaves the service running without it.
			if (!mSQZConfig.getOption("KEY_OPTION_KEEP_DEVICE_WAKE", "ENABLED").equals("ENABLED")) {
				// do nothing
			} else {
				try {
					mPowerManager = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
					mWakeLock = mPowerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "com.torratec.speedalarm");
					mWakeLock.acquire();
				} catch (Exception e) {
					// ignore
				}
			}

			// for exit when power disconnected
			if (mSQZConfig.getOption("KEY_OPTION_AUTO_EXIT_WHEN_POWER_DISCONNECTED", "DISABLED").equals("ENABLED")) {
				mbFlagExitWhenPowerDisconnected = true;
			} else {
				mbFlagExitWhenPowerDisconnected = false;
			}
			// Snapshot of the plug state read by initBroadcastReceiver above; for example, started
			// on battery with auto-exit on, the loop waits until power is plugged in once and
			// exits on the following unplug.
			mbFlagPowerInitialConnected = mSQZAppGlobalVars.mbFlagPowerConnected;

			// service put a row in notification bar to show it is running
			Notification notification = new Notification();
			notification.icon = R.drawable.logo_small;
			notification.when = System.currentTimeMillis();

			Intent intentActivity;
			if (mSQZAppGlobalVars.mbFlagActivityDashcamRunning) {
				intentActivity = new Intent(this, ActivityDashcam.class);
			} else {
				intentActivity = new Intent(this, ActivityMain.class);
			}

			Intent notificationIntent = new Intent(this, ActivityMain.class);
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
			notification.setLatestEventInfo(this, getText(R.string.app_name),
					getText(R.string.speed_alarm_service_running), pendingIntent);
			startForeground(11, notification);

			// Order below matters: sensors are registered, then the message handler is created on
			// this main thread, and only then is the loop thread started, because run() posts to
			// that handler on its first pass.
			Toast.makeText(this, getText(R.string.speed_alarm_service_running), Toast.LENGTH_SHORT).show();

			// create sensors
			initSensors();

			// create handler for floating window and alarm sound error messages
			mServiceMessageHandler = new ServiceMessageHandler();

			// start a service thread, to continuously loop the checking
			(new Thread(this)).start();
			
			// Shared flag the screens read to see that the service runs; onDestroy clears it.
			mSQZAppGlobalVars.mbFlagRunning = true;
		}
	}

	/**
	 * Tears down every resource the service may hold, each step tolerating a missing or already
	 * released object so one failure does not skip the rest; onDestroy calls it before setting
	 * mbFlagStop.
	 */
	public void releaseResources() {
		removeFloatWindow();
		removeFloatWindowMenu();

		// The loop calls releaseSensors again on its own exit.
		releaseSensors();

		// stop all sounds
		stopPlayingCrashSound();

		try {
			// Each player sits in its own try block so an exception from stop or release on one
			// does not leave the others playing.
			if (mMediaPlayerButtonClicked != null) {
				mMediaPlayerButtonClicked.stop();
				mMediaPlayerButtonClicked.release();
			}
		} catch (Exception e) {
			// ignore
		}

		try {
			if (mMediaPlayerAlarmVoice != null) {
				mMediaPlayerAlarmVoice.stop();
				mMediaPlayerAlarmVoice.release();
			}
		} catch (Exception e) {
			// ignore
		}

		try {
			if (mMediaPlayerGPSSignalLost != null) {
				mMediaPlayerGPSSignalLost.stop();
				mMediaPlayerGPSSignalLost.release();
			}
		} catch (Exception e) {
			// ignore
		}

		try {
			if (mMediaPlayer != null) {
				mMediaPlayer.stop();
				mMediaPlayer.release();
			}
		} catch (Exception e) {
			// ignore
		}

		// Listener removal is wrapped because onCreate may have stopped before registering the
		// listeners.
		try {
			mLocaltionManager.removeGpsStatusListener(mGPSListener);
		} catch (Exception e) {
			// ignore
		}

		try {
			mLocaltionManager.removeUpdates(mLocationListener);
		} catch (Exception e) {
			// ignore
		}

		// release screen on
		if (mWakeLock != null) {
			// Release failures, for example when acquire had failed in onCreate, are ignored.
			try {
				mWakeLock.release();
			} catch (Exception e) {
				// ignore
			}
		}

		// release flash
		turnOFF();
	}

	/**
	 * stop service
	 */
	@Override
	public void onDestroy() {
		// Resources are released before mbFlagStop is set. The loop thread may still finish one
		// more pass and calls turnOFF and stops its sounds itself on exit.
		releaseResources();

		// run() reads this flag between its steps, so the loop ends within about one 500 ms pass.
		mbFlagStop = true;
		mSQZAppGlobalVars.mbFlagRunning = false;

		// Shared readings are cleared so screens that read them no longer show the last fix.
		mSQZAppGlobalVars.mdGPSCurrentSpeed = 0.0f;
		mSQZAppGlobalVars.mstrGPSCurrentDateTime = "";
		mSQZAppGlobalVars.mstrGPSCurrentDateTimeFull = "";
		mSQZAppGlobalVars.mdGPSCurrentAltitude = 0.0f;
		mSQZAppGlobalVars.miGPSCurrentStatus = 0;

		// Matches the registration done on every path of onCreate.
		unregisterReceiver(mIntentReceiver);

		Toast.makeText(this, getText(R.string.speed_alarm_service_stopped), Toast.LENGTH_SHORT).show();

		super.onDestroy();
	}

	/**
	 * Marks the service running on every start command; the result asks the system to recreate the
	 * service and redeliver the last intent if its process is killed.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (!mbFlagRunning) {
			mbFlagRunning = true;
		}

		// even kill me, I'll rebirth myself
		return START_REDELIVER_INTENT;
	}

	private Criteria getCriteria() {
		Criteria criteria = new Criteria();

		criteria.setAccuracy(Criteria.ACCURACY_FINE);
		criteria.setSpeedRequired(true);
		criteria.setCostAllowed(false);
		criteria.setBearingRequired(true);
		criteria.setAltitudeRequired(true);
		criteria.setPowerRequirement(Criteria.POWER_HIGH);

		return criteria;
	}

	/**
	 * Turns one fix into shared readings and the alarm decision. The fix time becomes the
	 * heartbeat for run(); speed in m/s is multiplied by 3.6 for km/h, or further divided by 1.6
	 * for any unit option other than KPH, so 25 m/s shows 90 or 56.25.
	 */
	public void doSendLocationMessage(Location location) {
		mSQZAppGlobalVars.miGPSCurrentStatus = 3;

		mbFlagNoSignal = false;

		mlLastGPSTime = location.getTime();

		mSQZAppGlobalVars.mstrGPSCurrentDateTime = SQZCommonApis.formatDateTime(
				Long.valueOf(mlLastGPSTime),
				mSQZConfig.getOption("KEY_OPTION_DATE_TIME_FORMAT", "0"));
		// The full string always uses format "2", independent of the user's date format option.
		mSQZAppGlobalVars.mstrGPSCurrentDateTimeFull = SQZCommonApis.formatDateTime(
				Long.valueOf(mlLastGPSTime),
				"2");

		// speed with unit KPH
		double dSpeed = location.getSpeed();
		if (mSQZConfig.getOption("KEY_OPTION_UNIT", "KPH").equals("KPH")) {
			// meter/s --> km/h
			mSQZAppGlobalVars.mdGPSCurrentSpeed = (dSpeed * 3.6);
		} else {
			// mile hour
			mSQZAppGlobalVars.mdGPSCurrentSpeed = (dSpeed * 3.6 / 1.6);
		}

		// Altitude follows the same unit switch: 100 m shows as 100 or as 328 in feet, while the
		// ByMeter field holds meters in both cases.
		if (mSQZConfig.getOption("KEY_OPTION_UNIT", "KPH").equals("KPH")) {
			mSQZAppGlobalVars.mdGPSCurrentAltitude = location.getAltitude();
		} else {
			mSQZAppGlobalVars.mdGPSCurrentAltitude = location.getAltitude() * 3.28;
		}
		mSQZAppGlobalVars.mdGPSCurrentAltitudeByMeter = location.getAltitude();

		mSQZAppGlobalVars.mdGPSCurrentLongitude = location.getLongitude();
		mSQZAppGlobalVars.mdGPSCurrentLatitude = location.getLatitude();

		mSQZAppGlobalVars.mfGPSCurrentBearing = location.getBearing();

		// The limit is copied only here, so a limit picked from the menu takes effect with the
		// next fix.
		miCurrentSpeedLimit = mSQZAppGlobalVars.miGPSCurrentSpeedLimit;

		// Speed is truncated before the compare: with limit 90, 90.9 does not alarm and 91.2 does.
		// A limit of 0 or below clears the alarm, which is how a "0" button turns it off.
		if ((int) mSQZAppGlobalVars.mdGPSCurrentSpeed > miCurrentSpeedLimit) {
			if (miCurrentSpeedLimit > 0) {
				mbFlagAlarm = true;
			} else {
				mbFlagAlarm = false;
			}
		} else {
			mbFlagAlarm = false;
		}
	}

	/**
	 * Switches the torch on. A camera already held in the shared object is borrowed; otherwise the
	 * index from getCameraIndex(true) is opened here. Any failure is logged and leaves the torch
	 * off. run() alternates this with turnOFF every 500 ms, so the light blinks with a 1 s period.
	 */
	public void turnON() {
		try {
			// already have a camera object
			if (mSQZAppGlobalVars.mCamera != null) {
				mCamera = mSQZAppGlobalVars.mCamera;
			} else {
				// no camera object here, need to create & release in this
				// function
				int iCameraIndex = SQZCommonApis.getCameraIndex(true);
				mCamera = Camera.open(iCameraIndex);
			}

			if (mCamera != null) {
				mCameraParameters = mCamera.getParameters();
				mCameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
				mCamera.setParameters(mCameraParameters);
				mCamera.startPreview();
			}
		} catch (Exception e) {
			Log.e("sa", e.toString());
		}
	}

	/**
	 * Switches the torch off with the parameters turnON fetched, then releases the camera only
	 * when the shared object holds none, so a borrowed camera stays open for its owner; the field
	 * is cleared so the next turnON acquires again.
	 */
	public void turnOFF() {
		try {
			if (mCamera != null) {
				mCameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
				mCamera.setParameters(mCameraParameters);
			}
		} catch (Exception e) {
			// ignore
		}

		// When mCamera is already null this throws and is ignored, so turnOFF can be called
		// repeatedly.
		try {
			if (mSQZAppGlobalVars.mCamera == null) {
				mCamera.release();
			}
		} catch (Exception e) {
			// ignore
		}

		mCamera = null;
	}

	/**
	 * Creates a new looping player on each call when the warning option is ENABLED; run() calls it
	 * once per no-signal period through bFlagPlayingSoundNoSignal.
	 */
	public void startPlayingSoundNoSignal() {
		if (mSQZConfig.getOption("KEY_OPTION_PLAY_WARNING_SOUND_WHEN_NO_GPS_SIGNAL", "ENABLED").equals("ENABLED")) {
			try {
				mMediaPlayerGPSSignalLost = MediaPlayer.create(this, R.raw.nogpssignal);
				mMediaPlayerGPSSignalLost.setLooping(true);
				mMediaPlayerGPSSignalLost.start();
			} catch (Exception e) {
				Log.e("sm", "Playsound error " + e.toString());
			}
		}
	}

	/**
	 * Stops and releases the warning player whenever one exists, also when the warning option was
	 * turned off while it played.
	 */
	public void stopPlayingSoundNoSignal() {
		if (mMediaPlayerGPSSignalLost != null) {
			try {
				mMediaPlayerGPSSignalLost.stop();
			} catch (Exception e) {
				Log.e("sm", "mMediaPlayerGPSSignalLost.stop() " + e.toString());
			}
			try {
				mMediaPlayerGPSSignalLost.release();
			} catch (Exception e) {
				Log.e("sm", "mMediaPlayerGPSSignalLost.release() " + e.toString());
			}
			mMediaPlayerGPSSignalLost = null;
		}
	}

	public void startPlayingVoice() {
		// play voice only when exists
		if (mSQZAppGlobalVars.mbVoice && mbFlagSDCardExists) {
			// A player is only created while the field is null; if create returns null the call
			// below throws, the field stays null and the next loop pass tries again.
			if (mMediaPlayerAlarmVoice == null) {
				try {
					mMediaPlayerAlarmVoice = MediaPlayer.create(
							this,
							Uri.parse("file://" + mstrSDCardPath + "/speedalarm_voice.wav"));
					mMediaPlayerAlarmVoice.setLooping(true);
					mMediaPlayerAlarmVoice.start();
				} catch (Exception e) {
					Log.e("sm", "Play voice sound error " + e.toString());
				}
			}
		}
	}

	/**
	 * Starts the looping alarm tone. run() sets its own playing flag before calling, so a failed
	 * start is not retried until the alarm ends or sound is toggled off and on.
	 */
	public void startPlayingSound() {
		try {
			if (miAlarmIndex < 10) {
				mMediaPlayer = MediaPlayer.create(this, malarmIndex[miAlarmIndex]);
			} else {
				mMediaPlayer = MediaPlayer.create(this, Uri.parse("file://"
						+ mSQZConfig.getOption("KEY_OPTION_ALARM_SOUND_CUSTOMIZED_FILE", "")));
			}
			mMediaPlayer.setLooping(true);
			mMediaPlayer.start();
		} catch (Exception e) {
			Log.e("sm", "Playsound error " + e.toString());
			// For example an unreadable custom file, for which create returns null. run() calls
			// this off the main thread, so the handler shows the error.
			mServiceMessageHandler.sendMessage(Message.obtain(mServiceMessageHandler, 2, e.toString()));
		}
	}

	/**
	 * Stop and release are tried separately so a player that refuses stop, for example one never
	 * started, is still released; the field is nulled so the next start builds a new player.
	 */
	public void stopPlayingVoice() {
		if (mMediaPlayerAlarmVoice != null) {
			try {
				mMediaPlayerAlarmVoice.stop();
			} catch (Exception e) {
				Log.e("sm", "mMediaPlayerAlarmVoice.stop() " + e.toString());
			}
			try {
				mMediaPlayerAlarmVoice.release();
			} catch (Exception e) {
				Log.e("sm", "mMediaPlayerAlarmVoice.release() " + e.toString());
			}
			mMediaPlayerAlarmVoice = null;
		}
	}

	/**
	 * Same pattern as stopPlayingVoice, for the alarm tone player.
	 */
	public void stopPlayingSound() {
		if (mMediaPlayer != null) {
			try {
				mMediaPlayer.stop();
			} catch (Exception e) {
				Log.e("sm", "mMediaPlayer.stop() " + e.toString());
			}
			try {
				mMediaPlayer.release();
			} catch (Exception e) {
				Log.e("sm", "mMediaPlayer.release() " + e.toString());
			}
			mMediaPlayer = null;
		}
	}

	/**
	 * thread loop body, it checks GPS signal, alarm state and floating window periodically
	 */
	public void run() {
		// The three local flags record which outputs this thread started, so it starts each output
		// once and stops only what it owns.
		boolean bFlagFlashON = false;
		boolean bFlagPlayingSound = false;
		boolean bFlagPlayingSoundNoSignal = false;

		// Local copy of the fix time; a difference from mlLastGPSTime means a fix arrived since
		// the last pass.
		long lLastGPSTime = mlLastGPSTime;
		long lLastGPSSignalTick = System.currentTimeMillis();

		// Each pass runs the power-exit check, a 500 ms sleep, the floating-window request, the
		// signal timeout, the no-signal sound, the alarm outputs, the temperature request and the
		// time strings.
		while (!mbFlagStop) {
			// exit completely when power disconnected,
			if (mbFlagExitWhenPowerDisconnected) {
				// power disconnected, exit
				if (!mSQZAppGlobalVars.mbFlagPowerConnected) {
					// exit only when initial connected
					if (mbFlagPowerInitialConnected) {
						// Exit when power goes after having been connected; mbFlagStop also blocks
						// new floating windows, and stopSelf follows after the loop.
						mbFlagStop = true;
						break;
					}
				} else {
					// power connected, just mark as connected
					if (!mbFlagPowerInitialConnected) {
						// Started on battery: the first connection arms the exit, so a later
						// unplug ends the service.
						mbFlagPowerInitialConnected = true;
					}
				}
			}

			try {
				// Sets the pace of every check below to about two passes a second.
				Thread.sleep(500);
			} catch (Exception e) {
				// ignore
			}

			// default
			if (mSQZConfig.getOption("KEY_OPTION_FLOATING_WINDOW", "DISABLED").equals("ENABLED")) {
				// With the floating-window option on, the window follows mbFlagCanShowFloatWindow;
				// with it off, it is shown only while ActivityDashcam runs. A message is sent
				// every pass; createFloatWindow returns early when the window exists and the
				// handler drops queued duplicates.
				if (mSQZAppGlobalVars.mbFlagCanShowFloatWindow) {
					Message message = Message.obtain();
					// show floating window
					message.what = 1;
					mServiceMessageHandler.sendMessage(message);
				} else {
					Message message = Message.obtain();
					// delete floating window
					message.what = 0;
					mServiceMessageHandler.sendMessage(message);
				}
			} else {
				if (mSQZAppGlobalVars.mbFlagActivityDashcamRunning) {
					Message message = Message.obtain();
					// show floating window
					message.what = 1;
					mServiceMessageHandler.sendMessage(message);
				} else {
					Message message = Message.obtain();
					// delete floating window
					message.what = 0;
					mServiceMessageHandler.sendMessage(message);
				}
			}

			// check no gps signal status
			if (lLastGPSTime != mlLastGPSTime) {
				// A new fix time restarts the 5 s timer.
				lLastGPSTime = mlLastGPSTime;
				lLastGPSSignalTick = System.currentTimeMillis();
			} else {
				boolean bFlagSendNoSignal = false;

				// Example: a fix time change seen at t = 0; the pass at 5.5 s finds more than 5000
				// ms elapsed and marks no signal, and every later pass repeats this until a new
				// fix.
				if ((System.currentTimeMillis() - lLastGPSSignalTick) > 5000) {
					bFlagSendNoSignal = true;
				}

				if (bFlagSendNoSignal) {
					// change status
					mSQZAppGlobalVars.miGPSCurrentStatus = 2;

					// Clearing the alarm here stops alarm outputs later in this same pass, and the
					// position reset marks the location as unknown.
					mbFlagNoSignal = true;
					mbFlagAlarm = false;

					// reset
					mSQZAppGlobalVars.mdGPSCurrentLongitude = -1.0f;
					mSQZAppGlobalVars.mdGPSCurrentLatitude = -1.0f;

					mSQZAppGlobalVars.mfGPSCurrentBearing = 0;
				}
			}

			// onDestroy may have set the flag during the sleep; leaving here avoids starting
			// sounds after resources were released.
			if (mbFlagStop) {
				break;
			}

			// warning sound for no gps signal
			if (mbFlagNoSignal) {
				// The warning needs the shared sound switch; with sound off it is stopped on every
				// pass, and turning sound back on restarts it once.
				if (mSQZAppGlobalVars.mbSound) {
					if (!bFlagPlayingSoundNoSignal) {
						startPlayingSoundNoSignal();

						bFlagPlayingSoundNoSignal = true;
					}
				} else {
					stopPlayingSoundNoSignal();

					bFlagPlayingSoundNoSignal = false;
				}
			} else {
				// A fix ends the warning once.
				if (bFlagPlayingSoundNoSignal) {
					stopPlayingSoundNoSignal();

					bFlagPlayingSoundNoSignal = false;
				}
			}

			// Alarm outputs need both a positive limit and the alarm flag; any other combination
			// stops voice, tone and torch.
			if (miCurrentSpeedLimit > 0) {
				if (mbFlagAlarm) {
					// startPlayingVoice checks mbVoice and storage again and keeps an existing
					// player, so calling it each pass does not restart playback.
					if (mSQZAppGlobalVars.mbVoice) {
						startPlayingVoice();
					} else {
						stopPlayingVoice();
					}

					if (mSQZAppGlobalVars.mbSound) {
						// The tone starts once per alarm; turning sound off stops it even while
						// the alarm continues.
						if (!bFlagPlayingSound) {
							bFlagPlayingSound = true;

							startPlayingSound();
						}
					} else {
						if (bFlagPlayingSound) {
							stopPlayingSound();

							bFlagPlayingSound = false;
						}
					}

					// Checked again before touching the camera, which onDestroy switches off.
					if (mbFlagStop) {
						break;
					}

					// With light on, each pass flips the torch, giving 500 ms on and 500 ms off;
					// turning light off switches it off on the next pass.
					if (mSQZAppGlobalVars.mbLight) {
						if (bFlagFlashON) {
							turnOFF();

							bFlagFlashON = false;
						} else {
							turnON();

							bFlagFlashON = true;
						}
					} else {
						if (bFlagFlashON) {
							turnOFF();

							bFlagFlashON = false;
						}
					}
				} else {
					if (mbFlagStop) {
						break;
					}

					// Called every pass without a flag because it does nothing once its player is
					// null.
					stopPlayingVoice();

					if (bFlagPlayingSound) {
						stopPlayingSound();

						bFlagPlayingSound = false;
					}

					if (bFlagFlashON) {
						turnOFF();

						bFlagFlashON = false;
					}
				}
			} else {
				if (mbFlagStop) {
					break;
				}

				stopPlayingVoice();

				if (bFlagPlayingSound) {
					stopPlayingSound();

					bFlagPlayingSound = false;
				}

				if (bFlagFlashON) {
					turnOFF();

					bFlagFlashON = false;
				}
			}

			// register temperature listener, it unregisters itself after one reading
			if (mSQZAppGlobalVars.mbFlagHaveTemperatureSensor) {
				// Requests one reading each pass; the listener unregisters itself after writing
				// the temperature.
				mSensorManager.registerListener(mSensorEventListenerTemperature, mSensorTemperature,
						SensorManager.SENSOR_DELAY_FASTEST);
			}

			// update some information for no-gps sensor, now we use system time
			// instead
			mSQZAppGlobalVars.mstrGPSCurrentDateTime = SQZCommonApis.formatDateTime(
					Long.valueOf(System.currentTimeMillis()),
					mSQZConfig.getOption("KEY_OPTION_DATE_TIME_FORMAT",
							"0"));
			// These system-clock strings overwrite the fix times written by doSendLocationMessage
			// on every pass, so the shown time keeps running with or without signal.
			mSQZAppGlobalVars.mstrGPSCurrentDateTimeFull = SQZCommonApis.formatDateTime(
					Long.valueOf(System.currentTimeMillis()),
					"2");
		}

		// Cleanup below covers what this thread may have started.
		releaseSensors();

		// stop warning sound
		try {
			// Any exception here, for example from a player already released by releaseResources,
			// is ignored so the remaining cleanup still runs.
			if (mMediaPlayer != null) {
				if (mMediaPlayer.isPlaying()) {
					mMediaPlayer.stop();
				}
				mMediaPlayer.release();
				mMediaPlayer = null;
			}
		} catch (Exception e) {
			// ignore
		}
		// A pass that ran on while onDestroy released the players may have started these again.
		stopPlayingVoice();
		stopPlayingSoundNoSignal();

		// Switches the torch off in case the last pass turned it on.
		turnOFF();

		mbFlagRunning = false;

		// only exit when power disconnected
		if (mbFlagExitWhenPowerDisconnected) {
			// power disconnected, exit
			if (!mSQZAppGlobalVars.mbFlagPowerConnected) {
				// Only the power-loss exit stops the service from here; when onDestroy ended the
				// loop, the service is already stopping.
				stopSelf();
			}
		}
	}

	/**
	 * remove floating window
	 */
	public void removeFloatWindow() {
		// Does nothing before the first window was built. The panel's stop flag is set under this
		// object's monitor, then the overlay is detached and its field cleared so
		// createFloatWindow can build it again.
		if (mWindowManager != null) {
			synchronized (this) {
				// tell speedpanel thread to exit
				if (mSQZSpeedPanelFloating != null) {
					mSQZSpeedPanelFloating.mbFlagStop = true;
				}
			}

			if (mLinearLayoutFloat != null) {
				mWindowManager.removeView(mLinearLayoutFloat);

				mLinearLayoutFloat = null;
			}
		}
	}

	/**
	 * Calling this with no menu open does nothing, which every menu button relies on when it
	 * closes the menu.
	 */
	public void removeFloatWindowMenu() {
		if (mWindowManager != null) {
			if (mLinearLayoutFloatMenu != null) {
				mWindowManager.removeView(mLinearLayoutFloatMenu);

				mLinearLayoutFloatMenu = null;
			}
		}
	}

	/**
	 * Builds the floating speed window once; later calls return at once while it exists or when
	 * the service is stopping. Size is a percentage of the logical screen: 1080 by 1920 with the
	 * defaults 80 and 20 gives 864 by 384, and transparency "50" gives alpha 0.5.
	 */
	public void createFloatWindow() {
		if (mLinearLayoutFloat == null && !mbFlagStop) {
			mLayoutParams = new WindowManager.LayoutParams();

			mWindowManager = (WindowManager) getApplication().getSystemService(Context.WINDOW_SERVICE);

			mLayoutParams.type = WindowManager.LayoutParams.TYPE_PRIORITY_PHONE;
			mLayoutParams.format = PixelFormat.RGBA_8888;
			// FLAG_NOT_FOCUSABLE lets key input reach the app below the overlay.
			mLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;

			// This later assignment replaces the RGBA_8888 format set just above.
			mLayoutParams.format = PixelFormat.TRANSPARENT;
			mLayoutParams.alpha = Float.valueOf(
					mSQZConfig.getOption("KEY_OPTION_FLOATING_WINDOW_TRANSPARENCE",
							"50")) / 100.0f;

			mLayoutParams.gravity = Gravity.LEFT | Gravity.TOP;
			// Position is the one saved by the last drag, measured from the top-left corner
			// because of the gravity above.
			mLayoutParams.x = Integer.valueOf(
					this.mSQZConfig.getOption("KEY_OPTION_FLOATING_WINDOW_X",
							"0")).intValue();
			mLayoutParams.y = Integer.valueOf(
					this.mSQZConfig.getOption("KEY_OPTION_FLOATING_WINDOW_Y",
							"0")).intValue();

			mLayoutParams.width = SQZCommonApis.getLogicalScreenDim(this, true)
					* Integer.valueOf(
							mSQZConfig.getOption("KEY_OPTION_FLOATING_WINDOW_WIDTH_PERCENTAGE",
									"80")).intValue() / 100;
			mLayoutParams.height = SQZCommonApis.getLogicalScreenDim(this, false)
					* Integer.valueOf(
							mSQZConfig.getOption("KEY_OPTION_FLOATING_WINDOW_HEIGHT_PERCENTAGE",
									"20")).intValue()
					/ 100;

			mLinearLayoutFloat = (LinearLayout) LayoutInflater.from(getApplication()).inflate(
					R.layout.layout_float_window, null);
			mWindowManager.addView(mLinearLayoutFloat, mLayoutParams);

			// Measuring with unspecified specs gives the window's natural size, which
			// updateFloatWindowPosition uses to centre it under the finger.
			mLinearLayoutFloat.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
					View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

			mSQZSpeedPanelFloating = (SQZSpeedPanelFloating) this.mLinearLayoutFloat.findViewById(R.id.viewSpeedFloat);

			SQZSpeedPanel.initPanelByConfig(this, mSQZSpeedPanelFloating, mSQZConfig);

			// The panel refreshes itself until removeFloatWindow sets its stop flag.
			mSQZSpeedPanelFloating.doStartRefresh();

			// Touches split into drags and taps: a move counts as a drag only after the finger has
			// been down for more than 1 s, and lifting after a drag saves x and y. A tap toggles
			// the menu at once while ActivityDashcam runs; otherwise a single tap opens the menu
			// after 500 ms, and a second tap within that time opens the app instead.
			mLinearLayoutFloat.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						// point down, didn't move yet
						mbFlagFloatWindowMoving = false;

						// and record the tick
						mlFloatWindowStartMovingTick = System.currentTimeMillis();
						break;
					case MotionEvent.ACTION_UP:
						// Saves the new position so the window reopens there.
						if (mbFlagFloatWindowMoving) {
							SpeedAlarmService.this.mSQZConfig.setOption("KEY_OPTION_FLOATING_WINDOW_X",
									String.valueOf(SpeedAlarmService.this.mLayoutParams.x));
							SpeedAlarmService.this.mSQZConfig.setOption("KEY_OPTION_FLOATING_WINDOW_Y",
									String.valueOf(SpeedAlarmService.this.mLayoutParams.y));
							SpeedAlarmService.this.mSQZConfig.saveConfigData();
						} else {
							// if current mode is dashboard cam, directly show
							// menu
							if (mSQZAppGlobalVars.mbFlagActivityDashcamRunning) {
								if (mLinearLayoutFloatMenu == null) {
									createFloatWindowMenu();
								} else {
									removeFloatWindowMenu();
								}
							} else {
								// double tap, enter app
								if (mbFlagFloatWindowDoubleTapThreadRunning) {
									// Second tap: the stop flag ends the waiting thread before it
									// can post the menu request.
									mbFlagFloatWindowDoubleTapThreadRunning = false;

									mbFlagFloatWindowStopDoubleTapThread = true;

									Intent intent = new Intent();

									if (mSQZAppGlobalVars.mbFlagActivityDashcamRunning) {
										// do nothing
									} else {
										// Opens ActivityDashcam when mode "1" is selected or a
										// background recording or picture job is active, otherwise
										// ActivityMain; NEW_TASK is required to start an activity
										// from a service context.
										if (mSQZConfig.getOption("KEY_OPTION_CURRENT_MODE",
												"0")
												.equals("1")
												|| mSQZAppGlobalVars.mbFlagDoBackgroundRecordVideo
												|| mSQZAppGlobalVars.mbFlagDoBackgroundTakePicture) {
											intent.setClass(SpeedAlarmService.this, ActivityDashcam.class);
										} else {
											intent.setClass(SpeedAlarmService.this, ActivityMain.class);
										}
										intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
												| Intent.FLAG_ACTIVITY_CLEAR_TASK);
										startActivity(intent);
									}
								} else {
									// First tap: record the time and start a helper thread that
									// waits for a second tap.
									mlFloatWindowLastClickTick = System.currentTimeMillis();
									mbFlagFloatWindowDoubleTapThreadRunning = true;
									mbFlagFloatWindowStopDoubleTapThread = false;

									(new Thread(new Runnable() {
										public void run() {
											while (!mbFlagFloatWindowStopDoubleTapThread) {
												try {
													Thread.sleep(100);
												} catch (Exception e) {
													// ignore
												}

												// Example: first tap at t = 0; polling every 100 ms,
												// the thread sees 500 ms elapsed at about t = 500 to
												// 600 and posts what 0, which toggles the menu on
												// the main thread.
												if ((System.currentTimeMillis() - mlFloatWindowLastClickTick) < 500) {
													continue;
												} else {
													Message msg = Message.obtain();
													msg.what = 0;
													mHandlerSpeedPanelTap.sendMessage(msg);

													mbFlagFloatWindowDoubleTapThreadRunning = false;

													break;
												}
											}
										}
									})).start();
								}
							}
						}
						break;
					case MotionEvent.ACTION_MOVE:
						// A move within the first second is ignored, so small jitter during a tap
						// does not drag the window.
						if ((System.currentTimeMillis() - mlFloatWindowStartMovingTick) > 1000) {
							mbFlagFloatWindowMoving = true;

							mfStartX = event.getRawX();
							mfStartY = event.getRawY();

							updateFloatWindowPosition();
						}
						break;
					default:
						break;
					}

					return false;
				}
			});

			// read sound; the player is kept when the window is rebuilt
			if (mMediaPlayerButtonClicked == null) {
				mMediaPlayerButtonClicked = MediaPlayer.create(this, R.raw.buttonclick);
			}
		}
	}

	/*
	 * single tap on the floating window toggles the menu
	 */
	Handler mHandlerSpeedPanelTap = new Handler() {
		// Created with the service on the main thread, so the helper thread's request creates or
		// removes the menu overlay there; only what 0 does anything.
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				// create menu
				if (mLinearLayoutFloatMenu == null) {
					createFloatWindowMenu();
				} else {
					removeFloatWindowMenu();
				}
			} else {
				// do nothing
			}
		}
	};

	/**
	 * Centres the window on the last raw touch point: a finger at (500, 800) on a window measured
	 * 400 by 100 gives x 300 and y 750.
	 */
	private void updateFloatWindowPosition() {
		mLayoutParams.x = (int) (mfStartX - mLinearLayoutFloat.getMeasuredWidth() / 2);
		mLayoutParams.y = (int) (mfStartY - mLinearLayoutFloat.getMeasuredHeight() / 2);

		mWindowManager.updateViewLayout(mLinearLayoutFloat, mLayoutParams);
	}

	/**
	 * Opens the menu overlay, relying on mWindowManager set by createFloatWindow. Landscape keeps
	 * a 10% margin on each side: 1920 by 1080 gives x 192, y 108 and size 1536 by 864. Portrait
	 * uses the full width from 1/8 of the height for 6/8 of it: a height of 1920 gives y 240 and
	 * height 1440.
	 */
	private void createFloatWindowMenu() {
		int iScreenWidth = SQZCommonApis.getLogicalScreenDim(this, true);
		int iScreenHeight = SQZCommonApis.getLogicalScreenDim(this, false);

		mLayoutParamsMenu = new WindowManager.LayoutParams();

		mLayoutParamsMenu.type = WindowManager.LayoutParams.TYPE_PRIORITY_PHONE;
		mLayoutParamsMenu.format = PixelFormat.RGBA_8888;
		mLayoutParamsMenu.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;

		mLayoutParamsMenu.gravity = Gravity.LEFT | Gravity.TOP;

		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			mLayoutParamsMenu.x = iScreenWidth / 10;
			mLayoutParamsMenu.width = iScreenWidth * 8 / 10;
			mLayoutParamsMenu.y = iScreenHeight / 10;
			mLayoutParamsMenu.height = iScreenHeight * 8 / 10;
		} else {
			mLayoutParamsMenu.x = 0;
			mLayoutParamsMenu.width = iScreenWidth;
			mLayoutParamsMenu.y = iScreenHeight / 8;
			mLayoutParamsMenu.height = iScreenHeight * 6 / 8;
		}

		mLinearLayoutFloatMenu = (LinearLayout) LayoutInflater.from(getApplication()).inflate(
				R.layout.layout_popup_floating_window, null);
		mWindowManager.addView(mLinearLayoutFloatMenu, mLayoutParamsMenu);

		initFloatWindowMenuControls(this.mLinearLayoutFloatMenu);
	}

	/**
	 * iCommand is one of SpeedAlarmBackgroundRecorderService's COMMAND_ constants.
	 */
	private void startBackgroundRecorder(int iCommand) {
		// Sends one command to the recorder service through an action limited to this package; the
		// command travels in the KEY_UI_DATA extra and each call is a separate startService
		// delivery.
		Intent intentBackgroundRecorder = new Intent("com.torratec.SPEED_ALARM_BACKGROUND_RECORDER_SERVICE").setPackage(getPackageName());
		intentBackgroundRecorder.putExtra("KEY_UI_DATA", iCommand);
		startService(intentBackgroundRecorder);
	}

	/*
	 * set up the controls of the floating window menu
	 */
	private void initFloatWindowMenuControls(View viewParent) {
		// --- top green line ---

		ImageView imageViewEnterApp = (ImageView) viewParent.findViewById(R.id.imageViewEnterApp);
		// Closes the menu, then opens the app's current screen unless ActivityDashcam already
		// runs.
		imageViewEnterApp.setOnClickListener(new ImageView.OnClickListener() {
			public void onClick(View v) {
				removeFloatWindowMenu();

				if (mSQZAppGlobalVars.mbFlagActivityDashcamRunning) {
					// do nothing
				} else {
					Intent intent = new Intent();

					if (mSQZConfig.getOption("KEY_OPTION_CURRENT_MODE", "0").equals(
							"1")
							|| mSQZAppGlobalVars.mbFlagDoBackgroundRecordVideo
							|| mSQZAppGlobalVars.mbFlagDoBackgroundTakePicture) {
						// dashcam
						intent.setClass(SpeedAlarmService.this, ActivityDashcam.class);
					} else {
						// mode1
						intent.setClass(SpeedAlarmService.this, ActivityMain.class);
					}
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					startActivity(intent);
				}
			}
		});

		TextView textViewTitle = (TextView) viewParent.findViewById(R.id.textViewTitle);
		// While ActivityDashcam runs the title only closes the menu; otherwise it acts like the
		// enter-app icon.
		if (mSQZAppGlobalVars.mbFlagActivityDashcamRunning) {
			textViewTitle.setText(getString(R.string.app_name));
			textViewTitle.setBackgroundDrawable(null);
			textViewTitle.setOnClickListener(new TextView.OnClickListener() {
				public void onClick(View v) {
					removeFloatWindowMenu();
				}
			});
		} else {
			textViewTitle.setText(getString(R.string.common_enter_app));
			textViewTitle.setOnClickListener(new TextView.OnClickListener() {
				public void onClick(View v) {
					removeFloatWindowMenu();

					if (mSQZAppGlobalVars.mbFlagActivityDashcamRunning) {
						// do nothing
					} else {
						Intent intent = new Intent();

						if (mSQZConfig.getOption("KEY_OPTION_CURRENT_MODE",
								"0").equals("1")
								|| mSQZAppGlobalVars.mbFlagDoBackgroundRecordVideo
								|| mSQZAppGlobalVars.mbFlagDoBackgroundTakePicture) {
							// dashcam
							intent.setClass(SpeedAlarmService.this, ActivityDashcam.class);
						} else {
							// mode1
							intent.setClass(SpeedAlarmService.this, ActivityMain.class);
						}
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						startActivity(intent);
					}
				}
			});
		}

		ImageView imageViewClose = (ImageView) viewParent.findViewById(R.id.imageViewClose);
		imageViewClose.setOnClickListener(new ImageView.OnClickListener() {
			public void onClick(View v) {
				removeFloatWindowMenu();
			}
		});

		// --- bottom blue line ---

		TextView textViewSound = (TextView) viewParent.findViewById(R.id.textViewSound);
		textViewSound.setOnClickListener(new TextView.OnClickListener() {
			public void onClick(View v) {
				// Turning sound on plays the click after the flag is set; turning it off is silent
				// because playButtonClickedSound checks the same flag. run() starts or stops the
				// tone and warning on its next pass.
				if (SpeedAlarmService.this.mSQZAppGlobalVars.mbSound) {
					SpeedAlarmService.this.mSQZAppGlobalVars.mbSound = false;

					SpeedAlarmService.this.mSQZConfig.setOption("KEY_OPTION_ALARM_SOUND", "DISABLED");
				} else {
					SpeedAlarmService.this.mSQZAppGlobalVars.mbSound = true;

					SpeedAlarmService.this.mSQZConfig.setOption("KEY_OPTION_ALARM_SOUND", "ENABLED");

					SpeedAlarmService.this.playButtonClickedSound();
				}

				SpeedAlarmService.this.mSQZConfig.saveConfigData();

				removeFloatWindowMenu();
			}
		});

		TextView textViewVoice = (TextView) viewParent.findViewById(R.id.textViewVoice);
		textViewVoice.setOnClickListener(new TextView.OnClickListener() {
			public void onClick(View v) {
				// The click here depends on the sound switch, not on the voice switch being
				// changed.
				playButtonClickedSound();

				if (SpeedAlarmService.this.mSQZAppGlobalVars.mbVoice) {
					SpeedAlarmService.this.mSQZAppGlobalVars.mbVoice = false;

					SpeedAlarmService.this.mSQZConfig.setOption("KEY_OPTION_ALARM_VOICE", "DISABLED");
				} else {
					SpeedAlarmService.this.mSQZAppGlobalVars.mbVoice = true;

					SpeedAlarmService.this.mSQZConfig.setOption("KEY_OPTION_ALARM_VOICE", "ENABLED");
				}

				SpeedAlarmService.this.mSQZConfig.saveConfigData();

				removeFloatWindowMenu();
			}
		});

		TextView textViewStop = (TextView) viewParent.findViewById(R.id.textViewStop);
		// Stop removes both overlays, marks the whole app for exit, stops the recorder service and
		// stops this service, whose onDestroy ends the loop.
		textViewStop.setOnClickListener(new TextView.OnClickListener() {
			public void onClick(View v) {
				// set remove flag
				removeFloatWindow();
				removeFloatWindowMenu();

				mSQZAppGlobalVars.mbFlagExitAppCompletely = true;

				// tell background recorder service to stop
				stopService(new Intent("com.torratec.SPEED_ALARM_BACKGROUND_RECORDER_SERVICE").setPackage(getPackageName()));

				SpeedAlarmService.this.stopSelf();
			}
		});

		// if current activity is dashcam, hide
		if (mSQZAppGlobalVars.mbFlagActivityDashcamRunning) {
			// Hidden while ActivityDashcam runs, so the menu cannot stop the service from there.
			textViewStop.setVisibility(View.GONE);
		}

		TextView textViewLight = (TextView) viewParent.findViewById(R.id.textViewLight);
		textViewLight.setOnClickListener(new TextView.OnClickListener() {
			public void onClick(View v) {
				playButtonClickedSound();

				// run() applies the change on its next pass; turning light off switches the torch
				// off there.
				if (mSQZAppGlobalVars.mbLight) {
					mSQZAppGlobalVars.mbLight = false;

					mSQZConfig.setOption("KEY_OPTION_ALARM_LIGHT", "DISABLED");
				} else {
					mSQZAppGlobalVars.mbLight = true;

					mSQZConfig.setOption("KEY_OPTION_ALARM_LIGHT", "ENABLED");
				}

				mSQZConfig.saveConfigData();

				removeFloatWindowMenu();
			}
		});

		// -------------------------------------

		// get selected button ID, and then set back ground
		if (mSQZAppGlobalVars.mbSound) {
			// Enabled features show selected; disabled ones are struck through.
			textViewSound.setSelected(true);
			textViewSound.getPaint().setFlags(0);
		} else {
			textViewSound.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
			textViewSound.setSelected(false);
		}

		if (mSQZAppGlobalVars.mbVoice) {
			textViewVoice.setSelected(true);
			textViewVoice.getPaint().setFlags(0);
		} else {
			textViewVoice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
			textViewVoice.setSelected(false);
		}
		if (mSQZAppGlobalVars.mbLight) {
			textViewLight.getPaint().setFlags(0);
			textViewLight.setSelected(true);
		} else {
			textViewLight.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
			textViewLight.setSelected(false);
		}

		// ---- dashcam controls ----

		LinearLayout linearLayoutDashcam = (LinearLayout) viewParent.findViewById(R.id.linearLayoutDashcam);

		// record button
		ImageView imageViewRecordVideo = (ImageView) viewParent.findViewById(R.id.imageViewRecordVideo);
		imageViewRecordVideo.setOnClickListener(new TextView.OnClickListener() {
			public void onClick(View v) {
				// Start or stop is chosen from mbFlagRecordingVideo as read at click time.
				if (!mSQZAppGlobalVars.mbFlagRecordingVideo) {
					// start recording video
					startBackgroundRecorder(SpeedAlarmBackgroundRecorderService.COMMAND_START_RECORDING_VIDEO);
				} else {
					// stop recording video
					startBackgroundRecorder(SpeedAlarmBackgroundRecorderService.COMMAND_STOP_RECORDING_VIDEO);
				}

				// play sound
				playButtonClickedSound();

				removeFloatWindowMenu();
			}
		});

		if (mSQZAppGlobalVars.mbFlagRecordingVideo) {
			imageViewRecordVideo.setSelected(true);
			imageViewRecordVideo.setImageResource(R.drawable.vr_record_running_small);
		} else {
			imageViewRecordVideo.setSelected(false);
			imageViewRecordVideo.setImageResource(R.drawable.vr_record_small);
		}

		ImageView imageViewSave = (ImageView) viewParent.findViewById(R.id.imageViewSave);
		imageViewSave.setOnClickListener(new ImageView.OnClickListener() {
			public void onClick(View v) {
				// save recording file
				if (mSQZConfig.getOption("KEY_OPTION_VR_VIDEO_SAVE_FILE", "DISABLED").equals("ENABLED")) {
					// Flips the stored save option and its shared flag; the recorder is told only
					// when mbFlagBackgroundRecorderRunning is set, otherwise the option alone
					// carries the choice.
					mSQZAppGlobalVars.mbFlagSaveVideo = false;

					mSQZConfig.setOption("KEY_OPTION_VR_VIDEO_SAVE_FILE", "DISABLED");

					// tell background recorder to stop saving video
					if (mSQZAppGlobalVars.mbFlagBackgroundRecorderRunning) {
						startBackgroundRecorder(SpeedAlarmBackgroundRecorderService.COMMAND_DO_NOT_SAVE_VIDEO);
					}
				} else {
					mSQZAppGlobalVars.mbFlagSaveVideo = true;

					mSQZConfig.setOption("KEY_OPTION_VR_VIDEO_SAVE_FILE", "ENABLED");

					// tell background recorder to start saving video
					if (mSQZAppGlobalVars.mbFlagBackgroundRecorderRunning) {
						startBackgroundRecorder(SpeedAlarmBackgroundRecorderService.COMMAND_SAVE_VIDEO);
					}
				}

				// play sound
				playButtonClickedSound();

				mSQZConfig.saveConfigData();

				removeFloatWindowMenu();
			}
		});

		if (mSQZConfig.getOption("KEY_OPTION_VR_VIDEO_SAVE_FILE", "DISABLED").equals("ENABLED")) {
			imageViewSave.setSelected(true);
			imageViewSave.setImageResource(R.drawable.vr_save_running_small);
		} else {
			imageViewSave.setSelected(false);
			imageViewSave.setImageResource(R.drawable.vr_save_small);
		}

		ImageView imageViewTakePicture = (ImageView) viewParent.findViewById(R.id.imageViewTakePicture);
		imageViewTakePicture.setOnClickListener(new ImageView.OnClickListener() {
			public void onClick(View v) {
				// Start or stop is chosen from mbFlagTakingPicture as read at click time.
				if (!mSQZAppGlobalVars.mbFlagTakingPicture) {
					// start taking pictures
					startBackgroundRecorder(SpeedAlarmBackgroundRecorderService.COMMAND_START_TAKING_PICTURE);
				} else {
					// stop taking pictures
					startBackgroundRecorder(SpeedAlarmBackgroundRecorderService.COMMAND_STOP_TAKING_PICTURE);
				}

				// play sound
				playButtonClickedSound();

				removeFloatWindowMenu();
			}
		});

		if (mSQZAppGlobalVars.mbFlagTakingPicture) {
			imageViewTakePicture.setSelected(true);
			imageViewTakePicture.setImageResource(R.drawable.vr_take_picture_running_small);
		} else {
			imageViewTakePicture.setSelected(false);
			imageViewTakePicture.setImageResource(R.drawable.vr_take_picture_small);
		}

		// if current activity is dashcam, hide
		if (mSQZAppGlobalVars.mbFlagActivityDashcamRunning) {
			// Recorder controls are hidden while ActivityDashcam runs.
			linearLayoutDashcam.setVisibility(View.GONE);
		}

		// -------------------------------------

		// get selected button ID, and then set back ground
		if (mSQZAppGlobalVars.mbLight) {
			textViewLight.getPaint().setFlags(0);
			textViewLight.setSelected(true);
		} else {
			textViewLight.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
			textViewLight.setSelected(false);
		}

		// speed 1
		TextView textViewLimit1 = (TextView) viewParent.findViewById(R.id.textViewSpeed1);
		// Each of the eight buttons stores its limit through changeSpeedLimit and closes the menu.
		textViewLimit1.setOnClickListener(new TextView.OnClickListener() {
			public void onClick(View v) {
				changeSpeedLimit(1);

				removeFloatWindowMenu();
			}
		});

		// speed 2
		TextView textViewLimit2 = (TextView) viewParent.findViewById(R.id.textViewSpeed2);
		textViewLimit2.setOnClickListener(new TextView.OnClickListener() {
			public void onClick(View v) {
				changeSpeedLimit(2);

				removeFloatWindowMenu();
			}
		});

		// speed 3
		TextView textViewLimit3 = (TextView) viewParent.findViewById(R.id.textViewSpeed3);
		textViewLimit3.setOnClickListener(new TextView.OnClickListener() {
			public void onClick(View v) {
				changeSpeedLimit(3);

				removeFloatWindowMenu();
			}
		});

		// speed 4
		TextView textViewLimit4 = (TextView) viewParent.findViewById(R.id.textViewSpeed4);
		textViewLimit4.setOnClickListener(new TextView.OnClickListener() {
			public void onClick(View v) {
				changeSpeedLimit(4);

				removeFloatWindowMenu();
			}
		});

		// speed 5
		TextView textViewLimit5 = (TextView) viewParent.findViewById(R.id.textViewSpeed5);
		textViewLimit5.setOnClickListener(new TextView.OnClickListener() {
			public void onClick(View v) {
				changeSpeedLimit(5);

				removeFloatWindowMenu();
			}
		});

		// speed 6
		TextView textViewLimit6 = (TextView) viewParent.findViewById(R.id.textViewSpeed6);
		textViewLimit6.setOnClickListener(new TextView.OnClickListener() {
			public void onClick(View v) {
				changeSpeedLimit(6);

				removeFloatWindowMenu();
			}
		});

		// speed 7
		TextView textViewLimit7 = (TextView) viewParent.findViewById(R.id.textViewSpeed7);
		textViewLimit7.setOnClickListener(new TextView.OnClickListener() {
			public void onClick(View v) {
				changeSpeedLimit(7);

				removeFloatWindowMenu();
			}
		});

		// speed 8
		TextView textViewLimit8 = (TextView) viewParent.findViewById(R.id.textViewSpeed8);
		textViewLimit8.setOnClickListener(new TextView.OnClickListener() {
			public void onClick(View v) {
				changeSpeedLimit(8);

				removeFloatWindowMenu();
			}
		});

		// Labels come from the same options and defaults as changeSpeedLimit; a "0" value is shown
		// as struck-through limit text.
		setRealSpeed(textViewLimit1,
				mSQZConfig.getOption("KEY_OPTION_BUTTON1_SPEED_LIMIT", "50"));
		setRealSpeed(textViewLimit2,
				mSQZConfig.getOption("KEY_OPTION_BUTTON2_SPEED_LIMIT", "60"));
		setRealSpeed(textViewLimit3,
				mSQZConfig.getOption("KEY_OPTION_BUTTON3_SPEED_LIMIT", "70"));
		setRealSpeed(textViewLimit4,
				mSQZConfig.getOption("KEY_OPTION_BUTTON4_SPEED_LIMIT", "80"));
		setRealSpeed(textViewLimit5,
				mSQZConfig.getOption("KEY_OPTION_BUTTON5_SPEED_LIMIT", "100"));
		setRealSpeed(textViewLimit6,
				mSQZConfig.getOption("KEY_OPTION_BUTTON6_SPEED_LIMIT", "110"));
		setRealSpeed(textViewLimit7,
				mSQZConfig.getOption("KEY_OPTION_BUTTON7_SPEED_LIMIT", "120"));
		setRealSpeed(textViewLimit8,
				mSQZConfig.getOption("KEY_OPTION_BUTTON8_SPEED_LIMIT", "0"));

		// get selected button ID, and then set back ground
		switch (Integer.valueOf(
				mSQZConfig.getOption("KEY_OPTION_LAST_SELECTED_BUTTON",
						"1")).intValue()) {
		// Highlights the last selected button; an unknown number falls back to button 1, and a
		// non-numeric option makes Integer.valueOf throw.
		case 1:
			textViewLimit1.setSelected(true);
			break;
		case 2:
			textViewLimit2.setSelected(true);
			break;
		case 3:
			textViewLimit3.setSelected(true);
			break;
		case 4:
			textViewLimit4.setSelected(true);
			break;
		case 5:
			textViewLimit5.setSelected(true);
			break;
		case 6:
			textViewLimit6.setSelected(true);
			break;
		case 7:
			textViewLimit7.setSelected(true);
			break;
		case 8:
			textViewLimit8.setSelected(true);
			break;
		default:
			textViewLimit1.setSelected(true);
			break;
		}
	}

	/**
	 * Replays the click only when sound is on. The player from MediaPlayer.create is already
	 * prepared, so prepare may throw; that is ignored so start still runs.
	 */
	private void playButtonClickedSound() {
		if (mSQZAppGlobalVars.mbSound) {
			try {
				mMediaPlayerButtonClicked.prepare();
			} catch (Exception e) {
				// ignore
			}

			try {
				mMediaPlayerButtonClicked.start();
			} catch (Exception e) {
				// ignore
			}
		}
	}

	/**
	 * Sets the shared limit from the option behind a button, for example 70 for button 3 with its
	 * default; doSendLocationMessage copies it on the next fix. An id outside 1 to 8 leaves the
	 * limit unchanged but is still saved as the last selected button.
	 */
	private void changeSpeedLimit(int iButtonId) {
		playButtonClickedSound();

		// map all the 8 buttons into actual speed limit value
		switch (iButtonId) {
		case 1:
			mSQZAppGlobalVars.miGPSCurrentSpeedLimit = Integer.valueOf(
					mSQZConfig.getOption("KEY_OPTION_BUTTON1_SPEED_LIMIT", "50"))
					.intValue();
			break;
		case 2:
			mSQZAppGlobalVars.miGPSCurrentSpeedLimit = Integer.valueOf(
					mSQZConfig.getOption("KEY_OPTION_BUTTON2_SPEED_LIMIT", "60"))
					.intValue();
			break;
		case 3:
			mSQZAppGlobalVars.miGPSCurrentSpeedLimit = Integer.valueOf(
					mSQZConfig.getOption("KEY_OPTION_BUTTON3_SPEED_LIMIT", "70"))
					.intValue();
			break;
		case 4:
			mSQZAppGlobalVars.miGPSCurrentSpeedLimit = Integer.valueOf(
					mSQZConfig.getOption("KEY_OPTION_BUTTON4_SPEED_LIMIT", "80"))
					.intValue();
			break;
		case 5:
			mSQZAppGlobalVars.miGPSCurrentSpeedLimit = Integer.valueOf(
					mSQZConfig.getOption("KEY_OPTION_BUTTON5_SPEED_LIMIT", "100"))
					.intValue();
			break;
		case 6:
			mSQZAppGlobalVars.miGPSCurrentSpeedLimit = Integer.valueOf(
					mSQZConfig.getOption("KEY_OPTION_BUTTON6_SPEED_LIMIT", "110"))
					.intValue();
			break;
		case 7:
			mSQZAppGlobalVars.miGPSCurrentSpeedLimit = Integer.valueOf(
					mSQZConfig.getOption("KEY_OPTION_BUTTON7_SPEED_LIMIT", "120"))
					.intValue();
			break;
		case 8:
			mSQZAppGlobalVars.miGPSCurrentSpeedLimit = Integer.valueOf(
					mSQZConfig.getOption("KEY_OPTION_BUTTON8_SPEED_LIMIT", "0"))
					.intValue();
			break;
		default:
			break;
		}

		// first set option value, then save it
		mSQZConfig.setOption("KEY_OPTION_LAST_SELECTED_BUTTON", String.valueOf(iButtonId));
		mSQZConfig.saveConfigData();
	}

	/**
	 * A "0" limit is shown as struck-through limit text, any other value as its number.
	 */
	private void setRealSpeed(TextView textView, String strSpeed) {
		if (strSpeed.equals("0")) {
			textView.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
			textView.setText(getString(R.string.common_limit));
		} else {
			textView.getPaint().setFlags(0);
			textView.setText(strSpeed);
		}
	}

	/**
	 * Rebuilds the overlays so size, position and menu layout follow the new orientation; if the
	 * window should not be visible, the next loop pass removes it again.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// if floating window configured, need to resize/reposition the window
		// correctly
		if (mSQZConfig.getOption("KEY_OPTION_FLOATING_WINDOW", "DISABLED")
				.equals("ENABLED")) {
			removeFloatWindow();
			removeFloatWindowMenu();
			createFloatWindow();
		}
	}

	/*
	 * Initialize BroadcastReceiver. May for power connect/disconnect, etc.
	 */
	public void initBroadcastReceiver() {
		// create intent filter
		mIntentFilter = new IntentFilter();

		// register required intents into intent filter
		mIntentFilter.addAction("android.intent.action.ACTION_POWER_CONNECTED");
		mIntentFilter.addAction("android.intent.action.ACTION_POWER_DISCONNECTED");
		mIntentFilter.addAction("android.intent.action.BATTERY_CHANGED");

		// Keeps the shared power flag and battery percentage current while the service runs.
		mIntentReceiver = new BroadcastReceiver() {

			// Handle actions from the intent
			@Override
			public void onReceive(Context context, Intent intent) {
				String strAction = intent.getAction();

				if (strAction.equals("android.intent.action.ACTION_POWER_CONNECTED")) {
					mSQZAppGlobalVars.mbFlagPowerConnected = true;
				} else if (strAction.equals("android.intent.action.ACTION_POWER_DISCONNECTED")) {
					mSQZAppGlobalVars.mbFlagPowerConnected = false;
				} else if (strAction.equals("android.intent.action.BATTERY_CHANGED")) {
					int iLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
					int iScale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);

					// Percentage by integer math: level 45 on scale 50 gives 90.
					mSQZAppGlobalVars.miBatteryPercentage = (iLevel * 100 / iScale);
				}
			}
		};

		// Registers the receiver so that your service will listen for
		// broadcasts
		registerReceiver(mIntentReceiver, mIntentFilter);

		// Get the current plugged status
		Intent batteryIntent = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		// A null receiver returns the last sticky battery broadcast, giving the plug state at
		// start; only AC and USB count as connected, so any other value, including the -1 default,
		// counts as on battery.
		int iPowerPlugged = batteryIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);

		if (iPowerPlugged == BatteryManager.BATTERY_PLUGGED_AC || iPowerPlugged == BatteryManager.BATTERY_PLUGGED_USB) {
			mSQZAppGlobalVars.mbFlagPowerConnected = true;
		} else {
			mSQZAppGlobalVars.mbFlagPowerConnected = false;
		}
	}

	/**
	 * Plays once, not looping. A second trigger releases the earlier player first.
	 */
	void startPlayingCrashSound() {
		// Any earlier crash player is released first so only one plays.
		stopPlayingCrashSound();
		try {
			mMediaPlayerCrashDetected = MediaPlayer.create(this, R.raw.crash);
			mMediaPlayerCrashDetected.setLooping(false);
			mMediaPlayerCrashDetected.start();
		} catch (Exception e) {
			// ignore
		}
	}

	/**
	 * Clears the field so releaseResources and the next trigger find nothing to release twice.
	 */
	void stopPlayingCrashSound() {
		if (mMediaPlayerCrashDetected != null) {
			try {
				mMediaPlayerCrashDetected.stop();
			} catch (Exception e) {
				// ignore
			}

			try {
				mMediaPlayerCrashDetected.release();
			} catch (Exception e) {
				// ignore
			}

			mMediaPlayerCrashDetected = null;
		}
	}

	/*
	 * Initiate sensors. May for crash detection, temperature, etc.
	 */
	void initSensors() {
		// Called once from onCreate after GPS was found enabled.
		mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);

		// for temperature
		if (SQZCommonApis.isSensorSupported(this, Sensor.TYPE_AMBIENT_TEMPERATURE)) {
			mSensorTemperature = mSensorManager.getDefaultSensor(Sensor.TYPE_AMBIENT_TEMPERATURE);
			mSQZAppGlobalVars.mbFlagHaveTemperatureSensor = true;
			mSensorEventListenerTemperature = new SensorEventListener() {
				public void onAccuracyChanged(Sensor sensor, int accuracy) {
				}

				// C* 1.8 + 32 = F
				public void onSensorChanged(SensorEvent event) {

					// Unit option "0" keeps Celsius; any other value converts, so 20 becomes 68.
					if ((mSQZConfig.getOption("KEY_OPTION_UNIT_TEMPERATURE",
							"0"))
							.equals("0")) {
						mSQZAppGlobalVars.mfTemperature = event.values[0];
					} else {
						mSQZAppGlobalVars.mfTemperature = event.values[0] * 1.8f + 32;
					}

					// One reading per registration; run() registers again on its next pass.
					mSensorManager.unregisterListener(mSensorEventListenerTemperature);
				}
			};
		} else {
			mSQZAppGlobalVars.mbFlagHaveTemperatureSensor = false;
		}

		// Sensitivity "0" turns crash detection off and no accelerometer listener is created.
		if (mSQZConfig.getOption("KEY_OPTION_VR_CRASH_DETECTION_SENSITIVITY", "0").equals("0")) {
			// crash detection disabled
		} else {
			if (SQZCommonApis.isSensorSupported(this, Sensor.TYPE_ACCELEROMETER)) {
				mSensorAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
				mSensorEventListenerAccelerometer = new SensorEventListener() {
					public void onAccuracyChanged(Sensor sensor, int accuracy) {
					}

					// Reacts only while ActivityDashcam is not running and the floating window may
					// be shown.
					public void onSensorChanged(SensorEvent event) {
						// if activity dashcam is the current Activity, leave
						// it there
						if (mSQZAppGlobalVars.mbFlagActivityDashcamRunning) {
						} else if (mSQZAppGlobalVars.mbFlagCanShowFloatWindow) {
							int iValue = Integer.valueOf(mSQZConfig.getOption(
									"KEY_OPTION_VR_CRASH_DETECTION_SENSITIVITY", "16"));

							// Only the magnitude of the third axis value, in m/s², is compared:
							// with sensitivity 16, readings of 16 or -16 and beyond trigger.
							if (Math.abs(event.values[2]) >= iValue) {
								// at least 5 seconds gap
								if ((System.currentTimeMillis() - mlLastAcceleSensorTriggeredTick) >= 5000) {
									// Within the 5 s gap repeated peaks are ignored; after it, one
									// trigger sends the enabled recorder commands, plays the crash
									// sound and restarts the gap. Example: peaks at 0, 2 and 6 s
									// trigger at 0 and 6 s.
									if (mSQZConfig.getOption("KEY_OPTION_VR_CRASH_DETECTION_SAVING_VIDEO", "ENABLED")
											.equals("ENABLED")) {
										// start video recording (to circular
										// file)
										startBackgroundRecorder(SpeedAlarmBackgroundRecorderService.COMMAND_START_RECORDING_VIDEO);

										// tell background recorder to start
										// saving video
										startBackgroundRecorder(SpeedAlarmBackgroundRecorderService.COMMAND_SAVE_VIDEO);
									} else {
										// do nothing
									}

									if (mSQZConfig.getOption("KEY_OPTION_VR_CRASH_DETECTION_TAKING_PICTURE", "ENABLED")
											.equals("ENABLED")) {
										// start taking pictures
										startBackgroundRecorder(SpeedAlarmBackgroundRecorderService.COMMAND_START_TAKING_PICTURE);
									} else {
										// do nothing
									}

									// play crash sound
									startPlayingCrashSound();

									// save the tick
									mlLastAcceleSensorTriggeredTick = System.currentTimeMillis();
								} else {
									// less than 5 seconds, do nothing
								}
							}
						} else {
							// do nothing when floating window can't be shown
						}
					}
				};

				// Starting from 0 lets the first peak trigger at once.
				mlLastAcceleSensorTriggeredTick = 0;
				mSensorManager.registerListener(mSensorEventListenerAccelerometer, mSensorAccelerometer,
						SensorManager.SENSOR_DELAY_FASTEST);
			}
		}
	}

	/*
	 * Release all the sensor objects.
	 */
	void releaseSensors() {
		// unregister all sensors
		if (mSensorEventListenerTemperature != null) {
			// Listeners that were never created stay null and are skipped.
			mSensorManager.unregisterListener(mSensorEventListenerTemperature);
		}

		if (mSensorEventListenerAccelerometer != null) {
			mSensorManager.unregisterListener(mSensorEventListenerAccelerometer);
		}
	}

	/*
	 * Handler for handling messages from SpeedAlarmService
	 */
	class ServiceMessageHandler extends Handler {

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void handleMessage(Message message) {
			// what 0 removes both overlays, 1 builds the window, 2 shows the playback error text
			// from obj. After handling, all queued messages with the same what are dropped, so the
			// show or remove request sent every 500 ms does not pile up.
			switch (message.what) {
			// delete floating window
			case 0:
				removeFloatWindow();
				removeFloatWindowMenu();
				break;

			// show floating window
			case 1:
				createFloatWindow();
				break;

			// show the alarm sound's error
			case 2:
				Toast.makeText(SpeedAlarmService.this, getString(R.string.common_error) + " " + message.obj, Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}

			// clean all pending messages of the same kind
			removeMessages(message.what);
		}
	}
}
