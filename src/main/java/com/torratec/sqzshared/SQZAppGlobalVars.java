/*
 * Application-wide object holding state shared by the screens: sensor, GPS, battery, camera and
 * recording values and flags, plus the single SQZConfig. Fields are public and are read or written
 * directly. SQZActivity.onCreate calls createConfigVar when no config exists yet.
 */
package com.torratec.sqzshared;

import android.app.Application;
import android.hardware.Camera;

public class SQZAppGlobalVars extends Application
{
	public boolean mbFlagHaveTemperatureSensor;
	public float mfTemperature;
	public String mstrGPSCurrentDateTimeFull;
	public String mstrGPSCurrentDateTime;
	public SQZConfig mSQZConfig;
	public boolean mbFlagRunning;
	public boolean mbVoice;
	public boolean mbLight;
	public boolean mbSound;
	public int miLastSelectedLimit;
	public boolean mbFlagExitAppCompletely;
	public boolean mbFlagActivityDashcamRunning;
	public boolean mbFlagCanShowFloatWindow;
	public boolean mbFlagGPSEnabled;
	public boolean mbFlagPowerConnected;
	public int miBatteryPercentage;
	public boolean mbFlagRecordingVideo;
	public boolean mbFlagTakingPicture;
	public double mdGPSCurrentLongitude;
	public double mdGPSCurrentLatitude;
	public double mdGPSCurrentAltitude;
	public double mdGPSCurrentAltitudeByMeter;
	public int miGPSCurrentStatus;
	public int miGPSCurrentSpeedLimit;
	public double mdGPSCurrentSpeed;
	public float mfGPSCurrentBearing;
	
	public int miCameraRotateDegreesSave;
	public int miCameraRotateDegrees;
	public boolean mbFlagSaveVideo;
	
	public Camera mCamera;
	
	public boolean mbFlagBackgroundRecorderRunning;
	public boolean mbFlagDoBackgroundRecordVideo;
	public boolean mbFlagDoBackgroundTakePicture;
	
	/**
	 * Creates the config and sets a subset of fields to starting values. Fields not set here keep
	 * the Java defaults of false, 0 or null unless other code assigns them.
	 */
	public void createConfigVar()
	{
		mSQZConfig = new SQZConfig(this);
		
		miLastSelectedLimit=1;
		// Starts false; SQZActivity sets it to true on pause and back to false on resume.
		mbFlagCanShowFloatWindow=false;
		mbFlagPowerConnected=false;
		
		mdGPSCurrentAltitudeByMeter=0;
		mdGPSCurrentLongitude=-1;
		mdGPSCurrentLatitude=-1;
		mfGPSCurrentBearing=0;
		
		miCameraRotateDegreesSave=0;
		miCameraRotateDegrees=0;
		mCamera=null;
		
		mbFlagBackgroundRecorderRunning=false;
		mbFlagDoBackgroundRecordVideo=false;
		mbFlagDoBackgroundTakePicture=false;
		
	}

}
