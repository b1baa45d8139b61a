/*
 * Robolectric tests for the voice alarm and voice command options screens, the voice input
 * activity, the main screen's handling of spoken commands, and the About screen. They reuse row
 * and dialog helpers from other test classes, and waitFor from SpeedAlarmServiceTest. TextToSpeech
 * does not report back by itself under Robolectric, so the tests call its captured init and
 * progress listeners directly.
 */
package com.torratec.speedalarm;

import static com.torratec.speedalarm.ActivityFileBrowserTest.clickRow;
import static com.torratec.speedalarm.ActivityFileBrowserTest.rowDetails;
import static com.torratec.speedalarm.OptionsScreensTest.dialog;
import static com.torratec.speedalarm.OptionsScreensTest.nextStarted;
import static com.torratec.speedalarm.OptionsScreensTest.ok;
import static com.torratec.speedalarm.OptionsScreensTest.open;
import static com.torratec.speedalarm.OptionsScreensTest.rowChecked;
import static com.torratec.speedalarm.SpeedAlarmServiceTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.torratec.sqzshared.SQZAppGlobalVars;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VoiceAndAboutTest {
	@Test
	public void voiceAlarmTextIsSavedRenderedAndPlayed() throws Exception {
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		List<MediaPlayer> listPlayers = new ArrayList<>();
		// Every MediaPlayer created is recorded, so the one that plays the voice file can be
		// checked afterwards.
		ShadowMediaPlayer.setCreateListener((mediaPlayer, shadowMediaPlayer) -> listPlayers.add(mediaPlayer));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ActivityOptionsVoiceAlarm activity = open(ActivityOptionsVoiceAlarm.class);
		// The speech engine is marked ready by hand; the screen needs this before it can render
		// text.
		shadowOf(activity.mSpeech).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		clickRow(activity, 1);
		activity.mEditText.setText("Slow down");
		// Row 1 opens a text dialog; after OK, the text is shown as the row's details and the
		// voice file is written to storage.
		ok();
		assertEquals("Slow down", rowDetails(activity, 1));
		assertTrue(new File(Environment.getExternalStorageDirectory(), "speedalarm_voice.wav").exists());
		// The engine reports the rendering done.
		shadowOf(activity.mSpeech).getUtteranceProgressListener().onDone("SAVE");
		waitFor(() -> activity.getString(R.string.common_operation_play_voice_ok).equals(ShadowToast.getTextOfLatestToast()));
		// Played through, the file's player is freed.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		// Two seconds of looper time is longer than the 1000 ms media length, so the first player
		// has played through and been released.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(listPlayers.get(0)).getState());

		// The first tap on the never-set switch enables it and makes the voice file again.
		new File(Environment.getExternalStorageDirectory(), "speedalarm_voice.wav").delete();
		clickRow(activity, 0);
		assertTrue(rowChecked(activity, 0));
		assertTrue(new File(Environment.getExternalStorageDirectory(), "speedalarm_voice.wav").exists());
	}

	@Test
	public void voiceAlarmWithoutStorageSaysSoAndCloses() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		Activity activity = open(ActivityOptionsVoiceAlarm.class);
		// Without mounted storage the screen shows the no-SD-card toast and finishes at once.
		assertEquals(activity.getString(R.string.common_error_no_sd_card), ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void thePressedKeyBecomesTheVoiceKeyAndHowToUseOpensTheHelp() {
		ActivityOptionsVoiceCommands activity = open(ActivityOptionsVoiceCommands.class);
		clickRow(activity, 1);
		Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
		// Row 1 starts a key-capture activity for a result; the test builds that activity from the
		// recorded intent, presses the camera key and confirms.
		SQZActivityGetKeyCode activityKey = Robolectric.buildActivity(SQZActivityGetKeyCode.class, intent).setup().get();
		activityKey.onKeyDown(KeyEvent.KEYCODE_CAMERA, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CAMERA));
		activityKey.findViewById(R.id.buttonOK).performClick();
		// The captured result is handed back, and the row then shows the key code as a number.
		shadowOf(activity).receiveResult(intent, shadowOf(activityKey).getResultCode(), shadowOf(activityKey).getResultIntent());
		assertEquals(String.valueOf(KeyEvent.KEYCODE_CAMERA), rowDetails(activity, 1));

		clickRow(activity, 0);
		// In row 0's dialog, item 2 opens the help screen on the English voice-commands page from
		// the app's assets.
		shadowOf(dialog()).clickOnItem(2);
		SQZActivityHelp activityHelp = Robolectric.buildActivity(SQZActivityHelp.class,
				shadowOf(activity).getNextStartedActivity()).setup().get();
		assertEquals("file:///android_asset/docs/help/voice_commands/en/index.html", shadowOf(activityHelp.mWebView).getLastLoadedUrl());
	}

	/**
	 * Builds a voice input screen and types the given text into its field, as if it had been
	 * recognised.
	 */
	static SQZActivityVoiceInput voiceInput(String strText) {
		ActivityController<SQZActivityVoiceInput> controller = Robolectric.buildActivity(SQZActivityVoiceInput.class).setup();
		((EditText)controller.get().findViewById(R.id.editTextInput)).setText(strText);
		return controller.get();
	}

	@Test
	public void voiceInputEndsOnTheSuffixOrAfterTheWaitAndCancelsWhenEmpty() throws Exception {
		SQZActivityVoiceInput activity = voiceInput("60 over");
		waitFor(() -> activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		// The word "over" ends input at once, and the text before it is returned with its trailing
		// space.
		assertEquals("60 ", shadowOf(activity).getResultIntent().getStringExtra("KEY_SERVICE_DATA"));

		activity.mSQZConfig.setOption("KEY_OPTION_VOICE_COMMANDS_WAIT_COMMAND_TIME", "1");
		// Saved, so that the next voice input screen reads a wait of 1; text without the ending
		// word is returned whole once the wait runs out.
		activity.mSQZConfig.saveConfigData();
		SQZActivityVoiceInput activityWait = voiceInput("switch mode");
		waitFor(() -> activityWait.isFinishing());
		assertEquals("switch mode", shadowOf(activityWait).getResultIntent().getStringExtra("KEY_SERVICE_DATA"));

		SQZActivityVoiceInput activityEmpty = voiceInput("");
		waitFor(() -> activityEmpty.isFinishing());
		// Empty input ends with RESULT_CANCELED.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activityEmpty).getResultCode());
	}

	@Test
	public void aDoublePressOpensVoiceInputAndTheCommandIsSpokenBack() throws Exception {
		// The voice-command option is saved before the main screen is built, which then reads it.
		ActivityMainTest.saveOptions("KEY_OPTION_VOICE_COMMANDS", "ENABLED");
		ActivityMain activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
		shadowOf(activity.mSpeech).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN);
		activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, keyEvent);
		// Two volume-down presses in a row count as the double press that opens voice input.
		activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, keyEvent);
		waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
		Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(SQZActivityVoiceInput.class.getName(), intent.getComponent().getClassName());

		// A result of "60" selects preset 2, sets the limit to 60, saves button "2", and speaks
		// the command back.
		shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, new Intent().putExtra("KEY_SERVICE_DATA", "60"));
		assertTrue(activity.findViewById(R.id.textViewSpeed2).isSelected());
		assertEquals(60, ((SQZAppGlobalVars)activity.getApplication()).miGPSCurrentSpeedLimit);
		assertEquals("2", activity.mSQZConfig.getOption("KEY_OPTION_LAST_SELECTED_BUTTON", ""));
		ShadowTextToSpeech shadowTextToSpeech = shadowOf(activity.mSpeech);
		assertEquals("Command received: 60", shadowTextToSpeech.getLastSpokenText());

		activity.processVoiceCommand("fly");
		assertEquals("Unknown command: fly", shadowTextToSpeech.getLastSpokenText());
		// A blank command is spoken back as canceled, not as unknown.
		activity.processVoiceCommand(" ");
		assertEquals(activity.getString(R.string.activity_options_voice_commands_command_canceled), shadowTextToSpeech.getLastSpokenText());

		activity.processVoiceCommand("Switch mode");
		// The mode switch takes effect only when the spoken sentence is done, which this call
		// stands for; it then starts ActivityDashcam.
		activity.processVoiceCommandWhenSentencePlayed();
		assertEquals(ActivityDashcam.class.getName(), nextStarted());
	}

	@Test
	public void aboutShowsTheVersionNotesProductsAndKeepsThePurchaseCheck() {
		ActivityAbout activity = open(ActivityAbout.class);
		assertEquals("V1.0", ((TextView)activity.findViewById(R.id.textViewAppVersion)).getText().toString());
		activity.findViewById(R.id.buttonReleaseNotes).performClick();
		assertTrue(dialog().isShowing());

		activity.findViewById(R.id.buttonAllProducts).performClick();
		// The all-products button opens a VIEW intent.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());

		activity.findViewById(R.id.imageViewLogo).performClick();
		activity.findViewById(R.id.imageViewLogo).performClick();
		// Two taps on the logo open a dialog titled with the screen's challenge string.
		assertEquals(activity.mstrChallenge, shadowOf(dialog()).getTitle().toString());
		activity.mEditText.setText("wrong");
		ok();
		// A wrong answer leaves the purchase option DISABLED and shows no OK toast.
		assertEquals("DISABLED", activity.mSQZConfig.getOption("KEY_OPTION_PURCHASED", "DISABLED"));
		assertFalse("OK".equals(ShadowToast.getTextOfLatestToast()));
	}
}
