/*
 * Carries out a broadcast receiver's work on the handler's thread: what 0 shows msg.obj as a short
 * toast, and 1 and 2 run two power-connected steps.
 */
package com.torratec.speedalarm;

import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

class TempDisplayHandler extends Handler {
	SQZBroadcastReceiver mSQZBroadcastReceiver;
	
    @Override
    public void handleMessage(Message msg) {
    	switch(msg.what) {
    	case 0:
    		Toast.makeText(mSQZBroadcastReceiver.mContext, (String)msg.obj, Toast.LENGTH_SHORT).show();
    		break;
    	case 1:
    		mSQZBroadcastReceiver.doOnPowerConnectedStep1();
    		break;
    	case 2:
    		mSQZBroadcastReceiver.doOnPowerConnectedStep2();
    		break;
    	}
        // Drops any still-queued messages with the same code.
        removeMessages(msg.what);
    }
}
