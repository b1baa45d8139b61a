/*
 * Reacts to boot and power-change broadcasts. On boot it opens ActivityMain when auto-start at
 * boot is enabled. On power connect it records the state in the shared SQZAppGlobalVars. When
 * auto-start on power is enabled and neither running flag is set, a worker posts message 1 to
 * TempDisplayHandler, waits ten seconds and then posts message 2. doOnPowerConnectedStep1 starts
 * gravity readings into mfZValue, and doOnPowerConnectedStep2 stops them and opens the activity
 * chosen by KEY_OPTION_CURRENT_MODE. A disconnect clears the shared flag, which cuts the wait
 * short.
 */
package com.torratec.speedalarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Message;

import com.torratec.sqzshared.SQZAppGlobalVars;
import com.torratec.sqzshared.SQZConfig;

public class SQZBroadcastReceiver extends BroadcastReceiver implements
		SensorEventListener, Runnable {

	Context mContext;

	SQZConfig mSQZConfig;

	Sensor mSensorGravity;

	float mfZValue;

	SensorManager mSensorManager;

	SQZAppGlobalVars mSQZAppGlobalVars;

	TempDisplayHandler mTempDisplayHandler;

	/**
	 * Posts the text as a what=0 message, so TempDisplayHandler handles it on the thread that
	 * created it, the one running onReceive.
	 */
	public void displayText(String strText) {
		Message msg = new Message();
		msg.what = 0;
		msg.obj = strText;
		mTempDisplayHandler.sendMessage(msg);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		mContext = context;

		mSQZAppGlobalVars = (SQZAppGlobalVars) mContext.getApplicationContext();

		SQZConfig sqzConfig = new SQZConfig(context);
		sqzConfig.loadConfigData();

		String strAction = intent.getAction();

		mSQZConfig = sqzConfig;

		// Creates a fresh handler for each broadcast and gives it a reference back to this
		// receiver.
		mTempDisplayHandler = new TempDisplayHandler();
		mTempDisplayHandler.mSQZBroadcastReceiver = this;

		if (strAction != null) {
			if (strAction.equals(Intent.ACTION_BOOT_COMPLETED)) {
				if (sqzConfig.getOption("KEY_OPTION_AUTO_START_WHEN_BOOT",
						"DISABLED").equals("ENABLED")) {
					Intent serviceIntent = new Intent(context,
							ActivityMain.class);

					serviceIntent
							.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
									| Intent.FLAG_ACTIVITY_CLEAR_TASK);

					context.startActivity(serviceIntent);
				}
			} else if (strAction.equals(Intent.ACTION_POWER_CONNECTED)) {
				mSQZAppGlobalVars.mbFlagPowerConnected = true;

				if (sqzConfig.getOption(
						"KEY_OPTION_AUTO_START_WHEN_POWER_CONNECTED",
						"DISABLED").equals("ENABLED")) {
					if (!mSQZAppGlobalVars.mbFlagActivityDashcamRunning
							&& !mSQZAppGlobalVars.mbFlagRunning) {
						new Thread(new Runnable() {

							@Override
							public void run() {
								Message msg = new Message();
								msg.what = 1;
								mTempDisplayHandler.sendMessage(msg);

								// Checks the shared flag once a second; after a disconnect it
								// returns without sending message 2.
								for (int iIndex = 0; iIndex < 10; iIndex++) {
									try {
										Thread.sleep(1000);
									} catch (Exception e) {
									}

									if (mSQZAppGlobalVars.mbFlagPowerConnected == false) {
										return;
									}
								}

								Message msg2 = new Message();
								msg2.what = 2;
								mTempDisplayHandler.sendMessage(msg2);
							}
						}).start();
					}
				}
			} else if (strAction.equals(Intent.ACTION_POWER_DISCONNECTED)) {
				mSQZAppGlobalVars.mbFlagPowerConnected = false;
			}
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	@Override
	public void onSensorChanged(SensorEvent sensorEvent) {
		// values[2] is the z axis, in m/s².
		mfZValue = sensorEvent.values[2];
	}

	public void doOnPowerConnectedStep1() {
		// Starts at 0, so that without a gravity sensor, or before its first reading, step 2
		// treats the reading as below the threshold.
		mfZValue = 0F;

		mSensorManager = (SensorManager) mContext
				.getSystemService(Context.SENSOR_SERVICE);

		if (mSensorManager != null) {
			mSensorGravity = mSensorManager
					.getDefaultSensor(Sensor.TYPE_GRAVITY);

			if (mSensorGravity != null) {
				mSensorManager.registerListener(this, mSensorGravity,
						SensorManager.SENSOR_DELAY_FASTEST);
			}
		}
	}

	public void doOnPowerConnectedStep2() {
		if (mSensorManager != null) {
			try {
				mSensorManager.unregisterListener(this);
			} catch (Exception e) {
			}
		}

		// Launches only while power is still connected and the z reading is under 8.5. For
		// example, 9.2 skips the launch, while 2.0 or the initial 0 launches it.
		if ((mSQZAppGlobalVars.mbFlagPowerConnected == true)
				&& !(mfZValue >= 8.5))
		{
			Intent serviceIntent = new Intent();

			serviceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TASK);

			Bundle bundle = new Bundle();
			bundle.putBoolean("KEY_POWER_CONNECTED", true);
			serviceIntent.putExtras(bundle);

			if (mSQZConfig != null) {
				// Mode "1" opens ActivityDashcam; any other value, or no config, opens
				// ActivityMain.
				if (mSQZConfig.getOption("KEY_OPTION_CURRENT_MODE", "0")
						.equals("1")) {
					serviceIntent.setClass(mContext, ActivityDashcam.class);
				} else {
					serviceIntent.setClass(mContext, ActivityMain.class);
				}
			} else {
				serviceIntent.setClass(mContext, ActivityMain.class);
			}

			mContext.startActivity(serviceIntent);
		}
	}

	@Override
	public void run() {
		Message msg = new Message();
		msg.what = 1;
		mTempDisplayHandler.sendMessage(msg);

		for (int iIndex = 0; iIndex < 10; iIndex++) {
			try {
				Thread.sleep(1000);
			} catch (Exception e) {
			}
		}

		Message msg2 = new Message();
		msg2.what = 2;
		mTempDisplayHandler.sendMessage(msg2);
	}
}
