/*
 * Checks the graph rules the screen relies on, on both the linear and the log frequency plot: how
 * GraphScaleView formats a value for a given unit, which bin the peak label names, and which
 * touches show the cursor labels. plots() sets each plot up as the screen's 512-bin spectrum, lays
 * it out at 800×400 and returns both. TextCanvas records the text that each draw produces.
 */
package jp.lorsavo.bsspectrum.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.MotionEvent;

import java.util.List;

import jp.lorsavo.bsspectrum.TextCanvas;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The rules under the screen's jobs: value labels, the peak search and the cursor's bounds. */
@RunWith(RobolectricTestRunner.class)
public class GraphRulesTest {

	/** The live plots of both axis modes, set up and laid out as MainActivity does, 800x400. */
	private static GraphPlotView[] plots() {
		Activity activity = Robolectric.buildActivity(Activity.class).create().get();
		GraphPlotView[] plots = {new GraphPlotFrequencyResponseView(activity), new GraphPlotLogFrequencyResponseView(activity)};
		for (GraphPlotView plot : plots) {
			plot.count = 512;
			plot.values = new float[plot.count];
			// This is bins per hertz, 1024 / 44100, so 20 kHz falls at bin 464.4.
			plot.xValueRate = 0.023219954f;
			// The log axis starts at 30 Hz instead of 0.
			plot.xMinimumValue = plot instanceof GraphPlotLogView ? 30 : 0;
			plot.xMaximumValue = 20000;
			plot.yMinimumValue = 0;
			plot.yMaximumValue = 80;
			plot.offsetLeftRatio = 0.1f;
			plot.offsetRightRatio = 0.05f;
			plot.offsetTopRatio = 0.05f;
			plot.offsetBottomRatio = 0.1f;
			// With these ratios the plot area runs from x 80 to 760 (800 less 80 left and 40
			// right) and from y 20 to 360 (400 less 20 top and 40 bottom).
			plot.layout(0, 0, 800, 400);
		}
		return plots;
	}

	@Test
	public void displayValueDecimalsFollowTheUnit() {
		GraphScaleView scale = new GraphScaleView(Robolectric.buildActivity(Activity.class).get());
		assertEquals("25", scale.getDisplayValue(25, 10));
		assertEquals("12345", scale.getDisplayValue(12345, 1000));
		assertEquals("2.5", scale.getDisplayValue(2.5f, 0.5f));
		assertEquals("0.125", scale.getDisplayValue(0.125f, 0.01f));
		assertEquals("-3.0", scale.getDisplayValue(-3, -0.5f));
		// A unit of 0 gives eleven decimals, and a negative unit formats like its positive size.
		assertEquals("1.00000000000", scale.getDisplayValue(1, 0));
	}

	@Test
	public void peakIsTheFirstLoudestBinBelow20kHz() {
		for (GraphPlotView plot : plots()) {
			// Bins 50 and 100 tie at 60, and the label names bin 50, which is 50 / 0.023219954 ≈
			// 2153 Hz; bin 480 is louder but skipped because it lies past 20 kHz.
			plot.values[50] = 60;
			plot.values[100] = 60;
			plot.values[480] = 79;	// above 20 kHz
			plot.showPeak = true;
			assertEquals(List.of("2153[Hz] / 60.0[dB]"), TextCanvas.of(plot));
		}
	}

	private static List<String> touch(GraphPlotView plot, float x, float y) {
		MotionEvent event = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0);
		// onTouchEvent must consume the down event for the cursor to be drawn.
		assertTrue(plot.onTouchEvent(event));
		event.recycle();
		return TextCanvas.of(plot);
	}

	@Test
	public void cursorShowsOnlyWithinThePlotArea() {
		for (GraphPlotView plot : plots()) {
			String hz = plot instanceof GraphPlotLogView ? " 30[Hz] " : " 0[Hz] ";
			// The plot area's corners give the axis ends: top-left is 80 dB at the axis minimum,
			// bottom-right is 0 dB at 20000 Hz, and one pixel outside any edge shows nothing.
			assertEquals(List.of(" 80.0[dB] ", hz), touch(plot, 80, 20));
			assertEquals(List.of(" 0.0[dB] ", " 20000[Hz] "), touch(plot, 760, 360));
			assertEquals(List.of(), touch(plot, 79, 200));
			assertEquals(List.of(), touch(plot, 761, 200));
			assertEquals(List.of(), touch(plot, 400, 19));
			assertEquals(List.of(), touch(plot, 400, 361));
		}
	}
}
