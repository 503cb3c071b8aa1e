/*
 * Checks how the running app reacts to the device around the page: lifecycle changes and audio
 * focus, key events from gamepads, remotes and keyboards, sound playback and caching, vibration,
 * speech and shake detection. When the app needs hardware, each test registers it with the
 * Robolectric shadows before launch. It then sends input or bridge calls and reads either the last
 * JavaScript URL the app loaded or the state of the recorded media players.
 */
package com.bravimex.webapp.core;

import static com.bravimex.webapp.core.StartTest.bridge;
import static com.bravimex.webapp.core.StartTest.launch;
import static com.bravimex.webapp.core.StartTest.page;
import static com.bravimex.webapp.core.StartTest.workspace;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.input.InputManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.view.InputDevice;
import android.view.KeyEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DeviceTest {
	/**
	 * Device ids the tests register with the input manager and put into each key event, so the app
	 * can look up the sending device by id.
	 */
	private static final int GAMEPAD = 41;
	private static final int REMOTE = 42;
	private static final int KEYBOARD = 43;

	/**
	 * Every MediaPlayer the app creates, in creation order; JUnit builds a new test object for
	 * each test, so each test starts with an empty list.
	 */
	private final List<MediaPlayer> players = new ArrayList<>();

	@Before
	public void setUp() {
		// Robolectric's players decode nothing: every source is a one-second clip
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		// Collects each player as it is built, so tests can reach players the app keeps to itself.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
	}

	@Test
	public void resumeAndPauseReachThePageAndMoveAudioFocus() {
		// setup() has already run resume, so the page already holds the onResume call.
		ActivityController<WebAppActivity> controller = StartTest.start(StartTest.launcher());
		WebAppActivity activity = controller.get();
		AudioManager am = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		assertEquals("javascript:onResume()", page(activity));
		assertTrue(activity.getHadAudioFocus());
		// Focus is requested with the activity's own listener, the same one that is abandoned on
		// pause.
		assertEquals(activity.afChangeListener, shadowOf(am).getLastAudioFocusRequest().listener);

		controller.pause();
		assertEquals("javascript:onPause()", page(activity));
		assertFalse(activity.getHadAudioFocus());
		assertEquals(activity.afChangeListener, shadowOf(am).getLastAbandonedAudioFocusListener());
		// without focus no sound plays
		bridge(activity).playSoundClip("sounds/beep.ogg");
		bridge(activity).loopAudio("sounds/beep.ogg");
		assertTrue(players.isEmpty());
	}

	/**
	 * Builds a key event stamped with the given device id and sends it through the activity; the
	 * result says whether the activity consumed it.
	 */
	private static boolean key(WebAppActivity activity, int action, int code, int device) {
		long now = SystemClock.uptimeMillis();
		return activity.dispatchKeyEvent(new KeyEvent(now, now, action, code, 0, 0, device, 0));
	}

	@Test
	public void backAndMenuKeysReachThePage() {
		WebAppActivity activity = launch();
		// The back key is consumed and handed to the page instead of closing the activity.
		assertTrue(key(activity, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, KEYBOARD));
		assertEquals("javascript:interfaceBackPress()", page(activity));
		assertTrue(key(activity, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU, KEYBOARD));
		assertEquals("javascript:toggleMenu()", page(activity));
	}

	@Test
	public void gamepadRemoteAndOtherKeysAreMappedAsCoded() {
		InputManager input = (InputManager) RuntimeEnvironment.getApplication().getSystemService(Context.INPUT_SERVICE);
		shadowOf(input).addInputDevice(new InputDevice.Builder().setId(GAMEPAD)
				.setSources(InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK).build());
		shadowOf(input).addInputDevice(new InputDevice.Builder().setId(REMOTE)
				.setSources(InputDevice.SOURCE_DPAD | InputDevice.SOURCE_KEYBOARD)
				.setKeyboardType(InputDevice.KEYBOARD_TYPE_NON_ALPHABETIC).build());
		shadowOf(input).addInputDevice(new InputDevice.Builder().setId(KEYBOARD)
				.setSources(InputDevice.SOURCE_DPAD | InputDevice.SOURCE_KEYBOARD)
				.setKeyboardType(InputDevice.KEYBOARD_TYPE_ALPHABETIC).build());
		WebAppActivity activity = launch();

		// A gamepad's A button reaches the page as 'a' on both press and release.
		key(activity, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, GAMEPAD);
		assertEquals("javascript:gamepadDown('a')", page(activity));
		key(activity, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A, GAMEPAD);
		assertEquals("javascript:gamepadUp('a')", page(activity));
		key(activity, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, GAMEPAD);
		// On a gamepad, BACK is sent as the select button rather than as a back press.
		assertEquals("javascript:gamepadDown('select')", page(activity));

		// A non-alphabetic keyboard with a d-pad counts as a remote: play/pause maps to start and
		// the centre key maps to a.
		key(activity, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, REMOTE);
		assertEquals("javascript:gamepadDown('start')", page(activity));
		key(activity, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER, REMOTE);
		assertEquals("javascript:gamepadUp('a')", page(activity));
		// keys a remote doesn't map take the usual way
		key(activity, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, REMOTE);
		assertEquals("javascript:interfaceBackPress()", page(activity));

		// a full keyboard's arrows are neither gamepad nor remote
		key(activity, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT, KEYBOARD);
		// The last URL is still the earlier back press, so the arrow key loaded nothing into the
		// page.
		assertEquals("javascript:interfaceBackPress()", page(activity));
	}

	@Test
	public void soundClipIsCachedThenPlayedFromThePool() throws Exception {
		WebAppInterface b = bridge(launch());
		// The first play copies the packaged clip into the workspace's audio folder before playing
		// it, and the copy reads back as the asset's content.
		b.playSoundClip("sounds/beep.ogg");
		File cached = new File(workspace(), "audio/beep.ogg");
		assertEquals("OggS", StartTest.read(cached));
		// The player starts only after its prepare step runs on the main looper.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.get(0)).getState());

		b.playSoundClip("sounds/beep.ogg");
		// The second play builds a new player that points at the cached copy's path rather than at
		// the asset.
		assertEquals(DataSource.toDataSource(cached.getPath()), shadowOf(players.get(1)).getDataSource());
		b.playSoundClip("sounds/beep.ogg");
		// the third time it comes from the sound pool, with no player of its own
		assertEquals(2, players.size());
	}

	@Test
	public void loopPlaysAPackagedClipUntilStopped() {
		WebAppInterface b = bridge(launch());
		// The loop takes the same packaged path and caches the clip the way playSoundClip does.
		b.loopAudio("sounds/beep.ogg");
		shadowOf(Looper.getMainLooper()).idle();
		MediaPlayer loop = players.get(0);
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(loop).getState());
		assertTrue(loop.isLooping());
		assertTrue(new File(workspace(), "audio/beep.ogg").exists());
		// Stopping releases the looping player, which leaves it in the END state.
		b.stopLoop();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(loop).getState());
	}

	@Test
	@Config(qualifiers = "mcc998")
	public void failedDownloadLeavesNoClipBehind() {
		// mcc998 runs the app from its server; the clip's download runs at once and finds nothing there
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Nothing listens on port 1 of localhost, so the download fails at once.
		bridge(launch()).loopAudio("http://localhost:1/beep.ogg");
		// No partial clip is left under audio after the failure.
		assertFalse(new File(workspace(), "audio/beep.ogg").exists());
	}

	@Test
	public void vibrationSpeechAndShake() {
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		// Added before launch, so the sensor is already present when the app starts.
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).addSensor(accelerometer);
		WebAppActivity activity = launch();
		WebAppInterface b = bridge(activity);

		Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
		b.vibratePhone(300);
		assertTrue(shadowOf(vibrator).isVibrating());
		// The vibration lasts exactly the number of milliseconds the page passed.
		assertEquals(300, shadowOf(vibrator).getMilliseconds());
		b.stopVibration();
		assertFalse(shadowOf(vibrator).isVibrating());
		// With 0 the call still reaches the vibrator, whose recorded repeat index is 0.
		b.vibratePhone(0);
		assertEquals(0, shadowOf(vibrator).getRepeat());

		b.doTTS("hello there");
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		assertEquals("hello there", shadowOf(tts).getLastSpokenText());

		// While the sensor is deactivated, even a strong reading of 50 on x gives no callback; the
		// page still shows onResume.
		b.setSensorActivation(false, 3);
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {50, 0, 0}).build());
		assertEquals("javascript:onResume()", page(activity));
		b.setSensorActivation(true, 3);
		// After activation the first reading, 25 on x, fires nothing; the next reading, 50 away at
		// -25, fires the shake callback.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {25, 0, 0}).build());
		assertEquals("javascript:onResume()", page(activity));
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {-25, 0, 0}).build());
		assertEquals("javascript:sakeEventCallback();", page(activity));
	}
}
