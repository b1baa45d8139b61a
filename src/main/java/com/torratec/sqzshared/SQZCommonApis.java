/*
 * None of these helpers keep state; each works only from its arguments and the system services it
 * queries, so they can be called in any order. formatDateTime supplies date text, which editExif
 * rewrites into EXIF form. setProfile expects the recorder's sources to be set already.
 */
package com.torratec.sqzshared;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.media.CamcorderProfile;
import android.media.ExifInterface;
import android.media.MediaRecorder;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;
import android.widget.EditText;

import com.torratec.speedalarm.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Static helpers shared by the screens and services.
 */
public class SQZCommonApis
{
	/**
	 * Patterns for the date and time formats "0" to "6", in the order ActivityOptionsGeneral
	 * offers them. "2" is also the full form used by subtitles and pictures.
	 */
	static final String[] DATE_TIME_PATTERNS = {
		"MM/dd/yyyy HH:mm:ss",
		"dd/MM/yyyy HH:mm:ss",
		"yyyy/MM/dd HH:mm:ss",
		"MM/dd/yyyy HH:mm",
		"dd/MM/yyyy HH:mm",
		"yyyy/MM/dd HH:mm",
		"HH:mm"};
	
	public static String cloneFrom(String strSource)
	{
		// Returns a separate String object with the same characters; a null argument throws.
		return new String(strSource);
	}
	
	// An unknown format falls back to "0".
	public static String formatDateTime(long lTimeMillis, String strFormat)
	{
		int iFormat;
		
		try
		{
			// Any text that is not an integer, including null, lands in the catch and selects "0".
			iFormat = Integer.valueOf(strFormat);
		}
		catch (Exception e)
		{
			iFormat = 0;
		}
		// An in-range number picks its pattern, for example "6" gives "HH:mm", while "7" or "-1"
		// fall back to pattern 0.
		if (iFormat < 0 || iFormat >= DATE_TIME_PATTERNS.length)
		{
			iFormat = 0;
		}
		// A new formatter is made on each call, so callers on different threads share none; it
		// uses the default locale and time zone.
		return new SimpleDateFormat(DATE_TIME_PATTERNS[iFormat]).format(new Date(lTimeMillis));
	}
	
	// The index of the first back (true) or front camera, or -1 when there is none.
	public static int getCameraIndex(boolean bBack)
	{
		Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
		int iFacing = bBack ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
		
		// Returns the first match, so with two back cameras the lower index wins.
		for (int iIndex = 0; iIndex < Camera.getNumberOfCameras(); iIndex++)
		{
			Camera.getCameraInfo(iIndex, cameraInfo);
			if (cameraInfo.facing == iFacing)
			{
				return iIndex;
			}
		}
		return -1;
	}
	
	public static boolean isSensorSupported(Context context, int iSensorType)
	{
		SensorManager sensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
		
		// False when there is no sensor service or no default sensor of that type.
		return sensorManager != null && sensorManager.getDefaultSensor(iSensorType) != null;
	}
	
	// The screen's width (true) or height in pixels.
	public static int getLogicalScreenDim(Context context, boolean bWidth)
	{
		DisplayMetrics displayMetrics = new DisplayMetrics();
		
		((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(displayMetrics);
		return bWidth ? displayMetrics.widthPixels : displayMetrics.heightPixels;
	}
	
	// The full path of the newest file in strDirectory ending in strExtension (any case), or null.
	public static String getLastModifiedFilename(String strDirectory, String strExtension)
	{
		// listFiles gives null for a missing path or a plain file, and that case returns null
		// below.
		File[] files = new File(strDirectory).listFiles();
		File fileNewest = null;
		
		if (files == null)
		{
			return null;
		}
		for (File file : files)
		{
			// Both names are upper-cased, so "mp4" matches "CLIP.MP4"; the dot is added here, so
			// strExtension should not carry one.
			if (file.isFile() && file.getName().toUpperCase().endsWith("." + strExtension.toUpperCase()))
			{
				// Only a strictly newer time wins, so among files with equal times the first one
				// listed is kept.
				if (fileNewest == null || file.lastModified() > fileNewest.lastModified())
				{
					fileNewest = file;
				}
			}
		}
		return fileNewest == null ? null : fileNewest.getAbsolutePath();
	}
	
	/**
	 * Writes the date ("2" format), the orientation for the rotation and, unless the latitude is
	 * -1 (no position), the GPS position and altitude into the JPEG's EXIF. Failures are logged.
	 */
	public static void editExif(String strFileName, String strDateTime, int iRotationDegrees,
			double dAltitude, double dLatitude, double dLongitude)
	{
		int iOrientation;
		
		// Only exact right angles map to a rotation; any other value, such as 45, is written as
		// normal.
		switch (iRotationDegrees)
		{
			case 90:
				iOrientation = ExifInterface.ORIENTATION_ROTATE_90;
				break;
			case 180:
				iOrientation = ExifInterface.ORIENTATION_ROTATE_180;
				break;
			case 270:
				iOrientation = ExifInterface.ORIENTATION_ROTATE_270;
				break;
			default:
				iOrientation = ExifInterface.ORIENTATION_NORMAL;
				break;
		}
		try
		{
			ExifInterface exifInterface = new ExifInterface(strFileName);
			
			// EXIF dates use colons between year, month and day.
			exifInterface.setAttribute(ExifInterface.TAG_DATETIME, strDateTime.replace('/', ':'));
			exifInterface.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(iOrientation));
			// Only the latitude is tested; the longitude and altitude are written whenever it is
			// not -1.
			if (dLatitude != -1)
			{
				exifInterface.setAttribute(ExifInterface.TAG_GPS_LATITUDE, toExifDegrees(dLatitude));
				exifInterface.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, dLatitude >= 0 ? "N" : "S");
				exifInterface.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, toExifDegrees(dLongitude));
				exifInterface.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, dLongitude >= 0 ? "E" : "W");
				// Altitude becomes a rational in hundredths of a metre, with the sign in the ref
				// tag: -12.345 gives "1235/100" and ref "1".
				exifInterface.setAttribute(ExifInterface.TAG_GPS_ALTITUDE, Math.round(Math.abs(dAltitude) * 100) + "/100");
				exifInterface.setAttribute(ExifInterface.TAG_GPS_ALTITUDE_REF, dAltitude >= 0 ? "0" : "1");
			}
			exifInterface.saveAttributes();
		}
		catch (Exception e)
		{
			Log.e("com.torratec.speedalarm", "editExif: " + e.toString());
		}
	}
	
	/**
	 * Applies the profile to a recorder whose sources are set. setProfile also sets the audio
	 * encoder, which needs an audio source, so without audio only the profile's format and video
	 * settings are applied.
	 */
	public static void setProfile(MediaRecorder mediaRecorder, CamcorderProfile profile, boolean bRecordAudio)
	{
		// With audio, the whole profile is applied in one call.
		if (bRecordAudio)
		{
			mediaRecorder.setProfile(profile);
		}
		else
		{
			// The output format goes first because MediaRecorder rejects encoder and size settings
			// made before it.
			mediaRecorder.setOutputFormat(profile.fileFormat);
			mediaRecorder.setVideoFrameRate(profile.videoFrameRate);
			mediaRecorder.setVideoSize(profile.videoFrameWidth, profile.videoFrameHeight);
			mediaRecorder.setVideoEncodingBitRate(profile.videoBitRate);
			mediaRecorder.setVideoEncoder(profile.videoCodec);
		}
	}
	
	// Degrees as EXIF rationals, for example 22.5 gives "22/1,30/1,0/1000".
	static String toExifDegrees(double dDegrees)
	{
		// Works in thousandths of an arc second of the absolute value, since the hemisphere goes
		// in the separate ref tags: 48.1 gives 173160000, which splits into "48/1,6/1,0/1000".
		long lMilliSeconds = Math.round(Math.abs(dDegrees) * 3600000);
		
		// Minutes are the remainder after whole degrees, and the last field keeps the seconds as
		// thousandths, so 30.5 seconds becomes "30500/1000".
		return (lMilliSeconds / 3600000) + "/1," + (lMilliSeconds / 60000 % 60) + "/1," + (lMilliSeconds % 60000) + "/1000";
	}
	
	// Shows the release notes in editText, or in a new EditText when it is null.
	public static void displayReleaseNotes(Activity activity, EditText editText)
	{
		EditText editTextNotes = editText != null ? editText : new EditText(activity);
		
		editTextNotes.setText(activity.getString(R.string.release_notes));
		// A null key listener stops typing, so the notes cannot be edited.
		editTextNotes.setKeyListener(null);
		new AlertDialog.Builder(activity)
			.setTitle(activity.getString(R.string.about_release_notes))
			.setView(editTextNotes)
			.setPositiveButton(activity.getString(R.string.common_ok), null)
			.show();
	}
}
