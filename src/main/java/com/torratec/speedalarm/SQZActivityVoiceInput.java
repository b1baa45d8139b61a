/*
 * Collects text entered in an input field and returns it to the caller as the KEY_SERVICE_DATA
 * extra with RESULT_OK, or finishes with RESULT_CANCELED. A poll thread started in onResume posts
 * a message every second to mHandlerProcess on the main thread. The handler ends the activity when
 * a configured suffix is typed or when the text stays unchanged for the configured wait. Presses
 * of a configured key are counted in onKeyDown and processOnKeyDown: two or more presses within a
 * second return the text, while a single press is replayed as a normal key. mbFlagStop, set before
 * each finish, ends the poll loop.
 */
package com.torratec.speedalarm;

import android.app.Instrumentation;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.torratec.sqzshared.SQZActivity;
import com.torratec.sqzshared.SQZCommonApis;

public class SQZActivityVoiceInput extends SQZActivity implements Runnable {

	/**
	 * Runs on the main thread. A change in text length restarts the idle clock, and an unchanged
	 * length is measured against mlWaitCommandTime. With the default of 10 seconds, text left
	 * untouched for 10 s is returned, and an empty field cancels 10 s after resume or after the
	 * last change.
	 */
	Handler mHandlerProcess = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				if (mEditText.getText().toString().length() != miLastInputLength) {
					String strInput;
					strInput = mEditText.getText().toString();

					miLastInputLength = strInput.length();
					mlLastInputTick = System.currentTimeMillis();

					// An empty suffix turns quick detection off, leaving only the idle timeout.
					if (mstrQuickDetectionSuffix.length() > 0)
					{
						String strInputCheck = SQZCommonApis.cloneFrom(strInput);
						strInputCheck = strInputCheck.toUpperCase().trim();
						// The suffix was upper-cased in onCreate, so this match ignores case and
						// trailing spaces. For example, suffix "GO" and input "north go " give
						// "north go" (length 8) and substring(0, 6), which is "north " with the
						// space kept.
						if (strInputCheck.endsWith(
								mstrQuickDetectionSuffix)) {
							String strResult = mEditText.getText().toString()
									.trim();

							strResult = strResult
									.substring(
											0,
											strResult.length()
													- mstrQuickDetectionSuffix
															.length());

							// Input that was only the suffix cancels instead of returning an empty
							// string.
							if (strResult.length() == 0) {
								setResult(RESULT_CANCELED);
								mbFlagStop = true;
								finish();
							} else {
								Intent intent = new Intent();
								intent.putExtra("KEY_SERVICE_DATA", strResult);
								setResult(RESULT_OK, intent);
								mbFlagStop = true;
								finish();
							}
						}
					}
				} else {
					if (mEditText.getText().toString().length() == 0) // nothing
																		// input
					{
						if (System.currentTimeMillis() - mlLastInputTick >= mlWaitCommandTime) {
							setResult(RESULT_CANCELED);
							mbFlagStop = true;
							finish();
						}
					} else // nothing changes, something input before.
					{
						if (System.currentTimeMillis() - mlLastInputTick >= mlWaitCommandTime) {
							Intent intent = new Intent();
							intent.putExtra("KEY_SERVICE_DATA", mEditText
									.getText().toString());
							setResult(RESULT_OK, intent);
							mbFlagStop = true;
							finish();
						}
					}
				}
			}

			// Drops any further polls already queued, so a backlog is not handled several times in
			// a row.
			removeMessages(msg.what);
		}
	};

	/**
	 * Written on the main thread and read by the poll thread, hence volatile; once it is true the
	 * poll loop exits within about a second.
	 */
	volatile boolean mbFlagStop;

	// The poll thread started by onResume. A pause and resume within a second keep it going.
	Thread mThreadPoll;

	/**
	 * Time of the last length change, or of onResume; both timeouts count from it.
	 */
	long mlLastInputTick;

	int miLastInputLength;

	EditText mEditText;

	EditText mEditTextVoiceInput;

	TextWatcher mTextWatcher;

	String mstrQuickDetectionSuffix;

	long mlWaitCommandTime;

	/**
	 * Start of the current one-second press window; the watcher thread in processOnKeyDown
	 * measures against it.
	 */
	long mlVoiceCommandKeyPressedTick;

	/**
	 * Presses of the configured key in the current window; cleared when the window closes or when
	 * another key is pressed.
	 */
	int miVoiceCommandKeyPressedTimes;

	boolean mbFlagVoiceCommandOtherKeyPressed;

	/**
	 * Set just before the worker replays a single press, so onKeyDown passes that replayed key to
	 * default handling instead of counting it again.
	 */
	boolean mbFlagVoiceCommandByPass;

	Instrumentation mInstrumentation;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.sqz_activity_voice_input);

		mstrQuickDetectionSuffix = mSQZConfig
				.getOption(
						"KEY_OPTION_VOICE_COMMANDS_QUICK_DETECTION_SUFFIX",
						getString(R.string.activity_options_voice_commands_command_quick_detection_value)).toUpperCase();

		mTextWatcher = new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				mEditText.removeTextChangedListener(mTextWatcher);
				new Thread(SQZActivityVoiceInput.this).start();

				mlLastInputTick = System.currentTimeMillis();
				miLastInputLength = mEditText.getText().toString().length();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		};

		// The option is in seconds, so "10" gives 10000 ms.
		mlWaitCommandTime = Long.valueOf(mSQZConfig.getOption(
				"KEY_OPTION_VOICE_COMMANDS_WAIT_COMMAND_TIME", "10")) * 1000;
	}

	@Override
	public void onPause() {
		// Ends the poll loop. onResume clears the flag and starts a new thread unless this one is
		// still running.
		mbFlagStop = true;

		super.onPause();
	}

	public void onResume() {
		super.onResume();

		mEditText = (EditText) findViewById(R.id.editTextInput);
		mEditText.setFocusable(true);
		mEditText.setFocusableInTouchMode(true);
		mEditText.requestFocus();

		mbFlagStop = false;

		// Reset so that both timeouts count from the resume rather than from before the pause.
		mlLastInputTick = System.currentTimeMillis();
		miLastInputLength = 0;

		if (mThreadPoll == null || !mThreadPoll.isAlive()) {
			mThreadPoll = new Thread(this);
			mThreadPoll.start();
		}
	}

	@Override
	public void run() {
		while (!mbFlagStop) {
			Message message = Message.obtain();
			message.what = 0;
			mHandlerProcess.sendMessage(message);

			try {
				Thread.sleep(1000);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * With trigger method "0", any press of the configured key returns the text at once. Otherwise
	 * the first press in a window starts a worker that checks every 100 ms. After 1 s it returns
	 * the text if the key was pressed two or more times (for example at 0 and 0.4 s), or else
	 * replays the single press through Instrumentation. A press of another key ends the worker
	 * early. The key is always reported as handled.
	 */
	boolean processOnKeyDown(int keyCode, KeyEvent event) {
		if (mSQZConfig.getOption("KEY_OPTION_VOICE_COMMANDS_TRIGGER_METHOD",
				"1").equals("0")) {
			Intent intent = new Intent();
			intent.putExtra("KEY_SERVICE_DATA", mEditText.getText().toString());
			setResult(RESULT_OK, intent);
			mbFlagStop = true;
			finish();
		} else {
			synchronized (this) {
			if (miVoiceCommandKeyPressedTimes == 0) {
				Log.i("com.torratec.speedalarm", "First time onkeydown");

				mbFlagVoiceCommandOtherKeyPressed = false;

				mlVoiceCommandKeyPressedTick = System.currentTimeMillis();

				new Thread(new Runnable() {
					@Override
					public void run() {
						while (true) {
							try {
								Thread.sleep(100);
							} catch (Exception e) {
							}
							if (mbFlagVoiceCommandOtherKeyPressed) {
								Log.i("com.torratec.speedalarm",
										"other key pressed");
								return;
							}
							if (System.currentTimeMillis()
									- mlVoiceCommandKeyPressedTick >= 1000) {
								Log.i("com.torratec.speedalarm", "timeout");

								// The count is taken and reset in one step, so a press that comes
								// after it starts a fresh window instead of being reset away.
								int iPressedTimes;
								synchronized (SQZActivityVoiceInput.this) {
									iPressedTimes = miVoiceCommandKeyPressedTimes;
									miVoiceCommandKeyPressedTimes = 0;
								}
								if (iPressedTimes >= 2) {
									Log.i("com.torratec.speedalarm",
											"pressed more than 2 times");

									Intent intent = new Intent();
									intent.putExtra("KEY_SERVICE_DATA",
											mEditText.getText().toString());
									setResult(RESULT_OK, intent);
									mbFlagStop = true;
									finish();
								} else {
									mbFlagVoiceCommandByPass = true;
									int iKeyCode = Integer
											.valueOf(mSQZConfig
													.getOption(
															"KEY_OPTION_VOICE_COMMANDS_KEY_CODE",
															"25"));

									// sendKeyDownUpSync waits for the event to be handled, so it
									// runs on this worker rather than on the main thread.
									mInstrumentation = new Instrumentation();
									mInstrumentation.sendKeyDownUpSync(iKeyCode);
								}

								break;
							}
						}
					}
				}).start();
			}

			miVoiceCommandKeyPressedTimes++;
			}
		}

		return true;
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (mSQZConfig.getOption("KEY_OPTION_VOICE_COMMANDS", "DISABLED")
				.equals("DISABLED")) {
			return super.onKeyDown(keyCode, event);
		} else {
			if (mbFlagVoiceCommandByPass) {
				mbFlagVoiceCommandByPass = false;

				return super.onKeyDown(keyCode, event);
			} else {
				int iKeyCode = Integer.valueOf(mSQZConfig.getOption(
						"KEY_OPTION_VOICE_COMMANDS_KEY_CODE", "25"));
				if (iKeyCode == keyCode) {
					return processOnKeyDown(keyCode, event);
				} else {
					// Any other key cancels a pending multiple press and stops the watcher thread.
					miVoiceCommandKeyPressedTimes = 0;
					mbFlagVoiceCommandOtherKeyPressed = true;

					return super.onKeyDown(keyCode, event);
				}
			}
		}
	}

	/**
	 * Ends with RESULT_CANCELED and stops polling, the same as the empty-input timeout.
	 */
	public void onClickCancel(View v) {
		setResult(RESULT_CANCELED);
		mbFlagStop = true;
		finish();
	}
}
