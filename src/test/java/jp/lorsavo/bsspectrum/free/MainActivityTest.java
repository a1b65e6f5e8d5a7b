/*
 * Runs the free edition's MainActivity with the same tone and lifecycle as the full edition's
 * tests. It checks what the free edition adds: an ad view in adLayout and a dialog offering the
 * full version. The dialog appears through the main looper, so dialogAfterOneSecond advances that
 * looper one second before reading the latest dialog. tap clicks a dialog button and idles the
 * looper so the dismissal takes effect. The second test checks that the settings button and the
 * resume handling of settings also work in this edition.
 */
package jp.lorsavo.bsspectrum.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdView;

import java.time.Duration;

import jp.lorsavo.bsspectrum.TestMic;
import jp.lorsavo.bsspectrum.core.AppDelegate;
import jp.lorsavo.bsspectrum.core.GraphPlotFrequencyResponseView;
import jp.lorsavo.bsspectrum.core.GraphScaleLogView;
import jp.lorsavo.bsspectrum.core.GraphScaleView;
import jp.lorsavo.bsspectrum.core.SettingActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The free edition: the full edition's screen plus the ad banner and the full-version dialog. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private ActivityController<MainActivity> controller;
	private MainActivity activity;

	@Before
	public void start() throws Exception {
		TestMic.tone(1000, 1, 0);
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
	}

	@After
	public void finish() {
		controller.pause().stop().destroy();
	}

	private AlertDialog dialogAfterOneSecond() {
		// Robolectric holds posted work until the looper is idled, and idleFor runs everything due
		// within the next second, including the delayed dialog.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		return (AlertDialog)ShadowAlertDialog.getLatestDialog();
	}

	/** Taps a button of the dialog; the dialog closes when the main looper runs. */
	private void tap(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void freeEditionShowsBannerAndFullVersionDialog() {
		// The free edition runs on the full edition's AppDelegate application.
		assertTrue(activity.getApplication() instanceof AppDelegate);
		LinearLayout adLayout = activity.findViewById(R.id.adLayout);
		assertTrue(adLayout.getChildAt(0) instanceof AdView);

		AlertDialog dialog = dialogAfterOneSecond();
		assertTrue(dialog.isShowing());
		assertEquals("Get Full Version", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		// The positive button closes the dialog and starts a view intent for the store page.
		tap(dialog, DialogInterface.BUTTON_POSITIVE);
		assertFalse(dialog.isShowing());
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("https://play.google.com/store/apps/details?id=jp.lorsavo.bsspectrum", intent.getDataString());

		// Stopping and restarting capture with the start button shows the same dialog object again
		// at once, without idling the looper.
		activity.findViewById(R.id.button_start).performClick();
		activity.findViewById(R.id.button_start).performClick();
		assertTrue(dialog.isShowing());
		// The negative button closes the dialog without starting any activity.
		tap(dialog, DialogInterface.BUTTON_NEGATIVE);
		assertFalse(dialog.isShowing());
		assertEquals(null, shadowOf(activity).getNextStartedActivity());

		// After a pause and resume, the dialog shows again once a second has passed.
		controller.pause().resume();
		assertTrue(dialogAfterOneSecond().isShowing());
	}

	@Test
	public void settingsOpenFromButtonAndApplyOnResume() {
		activity.findViewById(R.id.button_setting).performClick();
		assertEquals(SettingActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		// Only mode and decay change here; window and amplitude offset keep their defaults.
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("mode", false).putString("decay", "500").commit();
		controller.pause().resume();
		RelativeLayout graph = activity.findViewById(R.id.relativeLayout1);
		GraphScaleView scale = (GraphScaleView)graph.getChildAt(0);
		assertFalse(scale instanceof GraphScaleLogView);
		assertEquals(0f, scale.xMinimumValue, 0f);
		assertEquals(GraphPlotFrequencyResponseView.class, graph.getChildAt(1).getClass());
		AppDelegate delegate = (AppDelegate)activity.getApplication();
		assertEquals(0, delegate.Mode());
		assertEquals(500, delegate.Decay());
	}
}
