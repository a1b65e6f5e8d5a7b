/*
 * Drives the full edition's MainActivity through Robolectric with a live engine behind it. Results
 * are read from the graph layout's children, the button drawables, started intents, toasts and the
 * engine's settings. Each test first writes a one-second 1 kHz tone, then runs the activity to
 * resumed, so capture is already running; finish takes the activity down again. The layout holds
 * the scale at child 0 and the live plot at child 1, plus a snapshot plot at child 2 while the
 * photo button is on. Waits for levels are plain sleeps, so these tests depend on the engine
 * producing frames in real time.
 */
package jp.lorsavo.bsspectrum.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import java.nio.file.Files;
import java.util.List;

import jp.lorsavo.bsspectrum.TestMic;
import jp.lorsavo.bsspectrum.TextCanvas;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

/** The full edition's jobs, through its MainActivity on AppDelegate and the native engine. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private ActivityController<MainActivity> controller;
	private MainActivity activity;
	private AppDelegate delegate;

	@Before
	public void start() throws Exception {
		// The tone must exist before setup, because resuming starts capture, and capture fails
		// without a readable WAV.
		TestMic.tone(1000, 1, 0);
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		delegate = (AppDelegate)activity.getApplication();
	}

	@After
	public void finish() {
		controller.pause().stop().destroy();
	}

	private RelativeLayout graph() {
		return activity.findViewById(R.id.relativeLayout1);
	}

	private GraphPlotView plot() {
		return (GraphPlotView)graph().getChildAt(1);
	}

	private int image(int id) {
		// Drawables are compared by the resource id they were created from, which is how each
		// button's on or off state is checked.
		return shadowOf(((ImageButton)activity.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
	}

	/** Waits for the plot's poll to bring the engine's levels of the tone. */
	private void waitForSpectrum() throws InterruptedException {
		// 400 ms covers about 17 frames of 23.2 ms.
		Thread.sleep(400);
	}

	private void touchPlot(float x, float y) {
		int[] at = new int[2];
		// The touch goes through the activity in window coordinates, so the plot's own x and y are
		// shifted by its position in the window.
		plot().getLocationInWindow(at);
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at[0] + x, at[1] + y, 0);
		activity.dispatchTouchEvent(event);
		event.recycle();
	}

	@Test
	public void startShowsLogGridAndLiveSpectrum() throws Exception {
		GraphScaleView scale = (GraphScaleView)graph().getChildAt(0);
		assertTrue(scale instanceof GraphScaleLogView);
		assertTrue(plot() instanceof GraphPlotLogFrequencyResponseView);
		// In the default log mode, both the scale and the plot start their axis at 30 Hz.
		assertEquals(30f, scale.xMinimumValue, 0f);
		assertEquals(30f, plot().xMinimumValue, 0f);
		List<String> texts = TextCanvas.of(scale);
		assertTrue(texts.toString(), texts.containsAll(List.of("Frequency [Hz]", "Amplitude [dB]", "100", "1000", "10000", "70")));
		assertTrue(delegate.mic());
		// While capturing, the start button shows the pause image.
		assertEquals(R.drawable.button_pause, image(R.id.button_start));
		waitForSpectrum();
		float[] values = plot().values;
		for (int i = 0; i < values.length; i++) {
			// Bin 23 holds 1 kHz, so the tone's bin must beat every other bin.
			assertTrue("bin " + i, i == 23 || values[i] < values[23]);
		}
	}

	@Test
	public void startButtonPausesAndRestarts() {
		click(R.id.button_start);
		assertFalse(delegate.mic());
		assertEquals(R.drawable.button_start, image(R.id.button_start));
		click(R.id.button_start);
		assertTrue(delegate.mic());
		assertEquals(R.drawable.button_pause, image(R.id.button_start));
	}

	@Test
	public void startButtonShowsToastWhenMicCannotStart() throws Exception {
		click(R.id.button_start);
		// With capture paused and the WAV gone, the next start fails: a toast appears and the
		// button keeps its start image.
		Files.delete(TestMic.FILE);
		click(R.id.button_start);
		assertEquals("Sorry, can not start mic input", ShadowToast.getTextOfLatestToast());
		assertFalse(delegate.mic());
		assertEquals(R.drawable.button_start, image(R.id.button_start));
	}

	@Test
	public void peakButtonShowsLoudestBin() throws Exception {
		waitForSpectrum();
		click(R.id.button_up);
		assertEquals(R.drawable.button_up_on, image(R.id.button_up));
		String label = TextCanvas.of(plot()).get(0);
		// Bin 23 at 0.023219954 bins per Hz reads as 23 / 0.023219954 ≈ 991 Hz, and the level
		// falls in the 70s, as in the engine test.
		assertTrue(label, label.matches("991\\[Hz\\] / 7\\d\\.\\d\\[dB\\]"));
		click(R.id.button_up);
		assertEquals(R.drawable.button_up, image(R.id.button_up));
		assertTrue(TextCanvas.of(plot()).isEmpty());
	}

	@Test
	public void photoButtonFreezesSnapshotOnlyWhileCapturing() throws Exception {
		waitForSpectrum();
		click(R.id.button_photo);
		// The photo button adds a third child, a frozen copy of the levels drawn in the snapshot
		// colour; a second press removes it.
		assertEquals(3, graph().getChildCount());
		GraphPlotView snapshot = (GraphPlotView)graph().getChildAt(2);
		assertEquals(Color.argb(255, 0, 128, 255), snapshot.color);
		assertTrue(snapshot.values[23] > 70);
		assertEquals(R.drawable.button_photo_on, image(R.id.button_photo));
		click(R.id.button_photo);
		assertEquals(2, graph().getChildCount());
		assertEquals(R.drawable.button_photo, image(R.id.button_photo));
		// Once capture is paused, the photo button does nothing and keeps its off image.
		click(R.id.button_start);
		click(R.id.button_photo);
		assertEquals(2, graph().getChildCount());
		assertEquals(R.drawable.button_photo, image(R.id.button_photo));
	}

	@Test
	public void touchShowsCursorInsidePlotOnly() {
		GraphPlotView plot = plot();
		touchPlot(plot.getWidth() / 2f, plot.getHeight() / 2f);
		List<String> texts = TextCanvas.of(plot);
		assertEquals(2, texts.size());
		assertTrue(texts.get(0), texts.get(0).matches(" \\d+\\.\\d\\[dB\\] "));
		assertTrue(texts.get(1), texts.get(1).matches(" \\d+\\[Hz\\] "));
		// The point (1, 1) lies in the plot's left and top margins, so no cursor labels are drawn.
		touchPlot(1, 1);
		assertTrue(TextCanvas.of(plot).isEmpty());
	}

	@Test
	public void settingButtonAndMenuOpenSettings() {
		click(R.id.button_setting);
		assertEquals(SettingActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		// The options menu holds items with ids 1 and 2, and item 1 opens the same settings screen
		// as the button.
		assertEquals("Setting", menu.findItem(1).getTitle());
		assertEquals("Facebook", menu.findItem(2).getTitle());
		activity.onMenuItemSelected(0, menu.findItem(1));
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(SettingActivity.class.getName(), intent.getComponent().getClassName());

		SettingActivity setting = Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
		// A fresh settings screen shows five preferences, each at its default.
		assertEquals(5, setting.getPreferenceScreen().getPreferenceCount());
		assertTrue(((CheckBoxPreference)setting.findPreference("mode")).isChecked());
		assertEquals("0", ((ListPreference)setting.findPreference("window")).getValue());
		assertEquals("1000", ((ListPreference)setting.findPreference("decay")).getValue());
		assertEquals("30", ((ListPreference)setting.findPreference("amp_offset")).getValue());
		assertTrue(((CheckBoxPreference)setting.findPreference("autoLock")).isChecked());
	}

	@Test
	public void resumeAppliesSettings() {
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("mode", false).putString("window", "3")
				.putString("decay", "0").putString("amp_offset", "10").commit();
		// Settings are read on resume, so a pause and resume applies the stored values.
		controller.pause().resume();
		GraphScaleView scale = (GraphScaleView)graph().getChildAt(0);
		assertFalse(scale instanceof GraphScaleLogView);
		// This is an exact class match, so any subclass would fail here.
		assertEquals(GraphPlotFrequencyResponseView.class, plot().getClass());
		assertEquals(0f, scale.xMinimumValue, 0f);
		assertEquals(0f, plot().xMinimumValue, 0f);
		// Leaving log mode adds no snapshot; only the scale and the live plot remain.
		assertEquals(2, graph().getChildCount());
		assertEquals(0, delegate.Mode());
		assertEquals(3, delegate.Window());
		assertEquals(0, delegate.Decay());
		assertEquals(10, delegate.AmpOffset());
	}

	@Test
	public void facebookMenuItemOpensPage() {
		activity.onMenuItemSelected(0, new RoboMenuItem(2));
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://www.facebook.com/sample.page", intent.getDataString());
	}

	@Test
	public void pauseStopsCaptureAndResumeRestartsIt() {
		// With autoLock off, the screen is kept on while the activity is resumed, and pause clears
		// the flag.
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("autoLock", false).commit();
		controller.pause();
		// Pause stops capture and resume restarts it, unless the user paused capture with the
		// start button; in that case it stays stopped across pause and resume.
		assertFalse(delegate.mic());
		controller.resume();
		assertTrue(delegate.mic());
		assertEquals(R.drawable.button_pause, image(R.id.button_start));
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		controller.pause();
		assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		controller.resume();
		click(R.id.button_start);
		controller.pause().resume();
		assertFalse(delegate.mic());
		assertEquals(R.drawable.button_start, image(R.id.button_start));
	}
}
