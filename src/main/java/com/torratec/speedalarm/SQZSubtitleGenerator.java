/*
 * Writes an SRT-style subtitle file with one cue per elapsed second. Each cue gives the GPS
 * date-time, speed, speed limit, position, altitude and temperature read from the shared global
 * state. Calls must come in this order: prepare opens the file with a UTF-8 writer, and start
 * launches a worker thread that calls updateFile about every 200 ms. stopUpdateFile then sets the
 * stop flag, waits on a latch until the worker has left its loop, and closes the file. Units are
 * chosen once, in the constructor, from config options.
 */
package com.torratec.speedalarm;

import android.content.Context;
import android.util.Log;

import com.torratec.sqzshared.SQZAppGlobalVars;
import com.torratec.sqzshared.SQZConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

public class SQZSubtitleGenerator implements Runnable {
	Context mContext;
	public SQZConfig mSQZConfig;
	public SQZAppGlobalVars mSQZAppGlobalVars;
	String mstrFileName;
	
	File mFile;
	FileOutputStream mFileOutputStream;
	OutputStreamWriter mOutputStreamWriter;
	
	// Set and read across the caller's and the worker's threads.
	volatile boolean mbFlagStop;
	/**
	 * True from start until the worker thread leaves its loop.
	 */
	volatile boolean mbFlagRunning;
	/**
	 * Time base for cue timestamps, on the same clock as System.currentTimeMillis.
	 */
	long mlStartTick;
	/**
	 * Second of the last cue written; -1 ensures the first call always writes.
	 */
	private long mlLastWriteSecond;
	/**
	 * Sequence number printed on the next cue, starting at 0.
	 */
	private int miWriteIndex;
	
	String mstrSpeedUnit;
	String mstrAltitudeUnit;
	String mstrTemperatureUnit;
	
	/**
	 * Created by stopUpdateFile before the stop flag is set, so the worker's countDown finds it.
	 */
	volatile CountDownLatch mCountDownLatch;
	
	public SQZSubtitleGenerator(Context context) {
		mContext = context;
		
		mSQZAppGlobalVars = (SQZAppGlobalVars) mContext.getApplicationContext();
		mSQZConfig = mSQZAppGlobalVars.mSQZConfig;
		
		mbFlagStop = false;
		mlLastWriteSecond = -1;
		miWriteIndex = 0;
		mbFlagRunning = false;
		
		// One option picks both speed and altitude units; temperature has its own option, where
		// "0" means Celsius.
		if(mSQZConfig.getOption("KEY_OPTION_UNIT", "KPH").equals("KPH") == true) {
			mstrSpeedUnit = mContext.getString(R.string.common_kph);
			mstrAltitudeUnit = mContext.getString(R.string.common_meter);
		} else {
			mstrSpeedUnit = mContext.getString(R.string.common_mph);
			mstrAltitudeUnit = mContext.getString(R.string.common_feet);
		}
		
		if(mSQZConfig.getOption("KEY_OPTION_UNIT_TEMPERATURE", "0").equals("0") == true)
			mstrTemperatureUnit = "℃";
		else
			mstrTemperatureUnit = "℉";
	}
	
	/**
	 * Opening a FileOutputStream truncates any existing file; returns false if the file or writer
	 * cannot be created.
	 */
	public boolean prepare(String strFileName) {
		boolean bResult = false;
		
		mstrFileName = strFileName;
		
		try {
			mFile = new File(mstrFileName); 
			mFileOutputStream = new FileOutputStream(mFile);
			mOutputStreamWriter = new OutputStreamWriter(mFileOutputStream, "UTF-8");
			
			bResult = true;
		} catch (Exception e) {}
		
		return bResult;
	}
	
	public boolean isRunning() {
		return mbFlagRunning;
	}

	/**
	 * Resets the counters so a reused generator restarts numbering at 0; prepare must come first
	 * because updateFile writes to mOutputStreamWriter.
	 */
	public void start(long lStartTick) {
		mlStartTick = lStartTick;
		
		mbFlagStop = false;
		mlLastWriteSecond = -1;
		miWriteIndex = 0;
		mbFlagRunning = true;
		
		new Thread(this).start();
	}
	
	/**
	 * Blocks the caller until the worker leaves its loop, so closeFile cannot overlap a write;
	 * returns at once if the worker is not running.
	 */
	public void stopUpdateFile() {
		Log.d("com.torratec.speedalarm", ">>>> BR stopUpdateFile()");
		
		if(mbFlagRunning == false) {
			Log.d("com.torratec.speedalarm", "<<<< BR stopUpdateFile()");
			return;
		}
		
		mCountDownLatch = new CountDownLatch(1);
		
		mbFlagStop = true;
		try {
			mCountDownLatch.await();
		} catch (InterruptedException e) {}
		
		closeFile();
		
		Log.d("com.torratec.speedalarm", "<<<< BR stopUpdateFile()");
	}

	private void closeFile() {
		// A null mFile means the file is already closed or was never prepared, so repeated calls
		// do nothing.
		if(mFile == null) return;

		try {
			// The writer is closed first so its buffered characters reach the stream.
			if(mOutputStreamWriter != null) {
				mOutputStreamWriter.flush();
				mOutputStreamWriter.close();
				mOutputStreamWriter = null;
			}
			if(mFileOutputStream != null) {
				mFileOutputStream.flush();
				mFileOutputStream.close();
				mFileOutputStream = null;
			}
		} catch (Exception e) {
			// A failed flush, for example on a full or removed card, still closes the file.
			try {
				mFileOutputStream.close();
			} catch (Exception e2) {}
		}
		
		mFile = null;
	}
	
	@Override
	public void run() {
		while(mbFlagStop == false) {
			try { Thread.sleep(200);
			} catch (Exception e) {}

			updateFile();
		}
		
		mbFlagRunning = false;
		mCountDownLatch.countDown();
	}
	
	/**
	 * For example 3725 seconds gives 1 hour, 2 minutes and 5 seconds, formatted as "01:02:05".
	 */
	String formatTime(long lSeconds) {
		long lHour;
		long lMinute;
		
		lHour = lSeconds / 3600;
		lMinute = (lSeconds - (lHour * 3600)) / 60 ;
		
		
		return String.format("%02d:%02d:%02d", lHour, lMinute, (lSeconds - (lMinute * 60) - (lHour * 3600)));
	}

	public boolean updateFile() {
		boolean bResult = true;
		StringBuffer stringBufferWrite;
		long lCurrentSecond;
		
		// Whole seconds since start; 2500 ms gives 2.
		lCurrentSecond = (System.currentTimeMillis() - mlStartTick) / 1000;
		// Several 200 ms polls fall within one second, and only the first of them writes.
		if(lCurrentSecond == mlLastWriteSecond) return true;
		
		stringBufferWrite = new StringBuffer();
		
		try {
			// A cue is the index, a one-second "start,000 --> end,000" line, the text lines, and a
			// blank line that ends the cue.
			stringBufferWrite.append(String.valueOf(miWriteIndex));
			stringBufferWrite.append("\n");
			miWriteIndex += 1;
			stringBufferWrite.append(formatTime(lCurrentSecond));
			stringBufferWrite.append(",000 --> ");
			stringBufferWrite.append(formatTime(lCurrentSecond + 1));
			stringBufferWrite.append(",000");
			stringBufferWrite.append("\n");
			
			// The notice line is added while the purchase option is "DISABLED".
			if(mSQZConfig.getOption("KEY_OPTION_PURCHASED", "DISABLED").equals("DISABLED") == true) {
				stringBufferWrite.append("Generated by Acme Speed Alarm free version\n");
			}
			
			// Status 0 prints only the date-time, 3 adds speed, limit, position and altitude, 2
			// adds the seek-GPS message, and any other value prints a placeholder.
			switch(mSQZAppGlobalVars.miGPSCurrentStatus) {
			case 0:
				stringBufferWrite.append(String.format("[%s]\n", mSQZAppGlobalVars.mstrGPSCurrentDateTimeFull));
				break;
			case 3:
				stringBufferWrite.append(String.format("[%s] ", mSQZAppGlobalVars.mstrGPSCurrentDateTimeFull));
				stringBufferWrite.append(String.format("[%d%s (%d%s)]\n", (int)mSQZAppGlobalVars.mdGPSCurrentSpeed,
						mstrSpeedUnit, mSQZAppGlobalVars.miGPSCurrentSpeedLimit, mstrSpeedUnit));
				// A latitude of -1 skips the position block.
				if(mSQZAppGlobalVars.mdGPSCurrentLatitude != -1) {
					// Locale.US keeps decimal points, so the comma only separates the two.
					stringBufferWrite.append(String.format(Locale.US, "[LA,LON %f,%f] ",
							mSQZAppGlobalVars.mdGPSCurrentLatitude, mSQZAppGlobalVars.mdGPSCurrentLongitude));
					}
				stringBufferWrite.append(String.format("[%.2f %s] ", mSQZAppGlobalVars.mdGPSCurrentAltitude,
						mstrAltitudeUnit));
				break;
			case 2:
				stringBufferWrite.append(String.format("[%s] ", mContext.getString(R.string.activity_main_seek_gps)));
				stringBufferWrite.append(String.format("[%s]\n", mSQZAppGlobalVars.mstrGPSCurrentDateTimeFull));
				break;
			default:
				stringBufferWrite.append("[GPS status unknown] ");
				break;
			}

			
			if(mSQZAppGlobalVars.mbFlagHaveTemperatureSensor == true)
				stringBufferWrite.append(String.format("[%.1f %s] ", mSQZAppGlobalVars.mfTemperature, mstrTemperatureUnit));
			
			stringBufferWrite.append("\n");
			
			mOutputStreamWriter.write(stringBufferWrite.toString());
			mOutputStreamWriter.write("\n");
		} catch (Exception e) {
			return false;
		} finally {
			// The second is marked written even when the write fails, so a failed second is not
			// retried.
			mlLastWriteSecond = lCurrentSecond;}
		
		return bResult;
	}
}
