/*
 * Checks GraphView's layout geometry and GraphPlotView's line drawing on bare views built on the
 * Robolectric application. The first test shows that the plot area is worked out from the offset
 * ratios only when the view's size changes. The second counts the line segments drawn for data
 * that ends before the axis does.
 */
package jp.lorsavo.bsspectrum.view;

import static org.junit.Assert.assertEquals;

import android.graphics.Paint;

import java.util.ArrayList;
import java.util.List;

import jp.lorsavo.bsspectrum.TextCanvas;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GraphViewTest {

	@Test
	public void geometryFollowsOffsetRatiosWhenTheSizeChanges() {
		GraphView view = new GraphView(RuntimeEnvironment.getApplication());
		view.offsetLeftRatio = 0.1f;
		view.offsetRightRatio = 0.05f;
		view.offsetTopRatio = 0.02f;
		view.offsetBottomRatio = 0.1f;
		view.layout(0, 0, 1000, 500);
		assertEquals(100, view.offsetLeft, 1e-3);
		// Top offset is 0.02 × 500 = 10, width is 1000 × (1 − 0.1 − 0.05) = 850, and height is 500
		// × (1 − 0.02 − 0.1) = 440.
		assertEquals(10, view.offsetTop, 1e-3);
		assertEquals(850, view.graphWidth, 1e-3);
		assertEquals(440, view.graphHeight, 1e-3);

		view.offsetLeftRatio = 0.2f;
		// The size is the same again, so the new left ratio is not applied and the width stays
		// 850.
		view.layout(0, 0, 1000, 500);
		assertEquals(850, view.graphWidth, 1e-3);
		// A new width applies the ratio: left is 0.2 × 2000 = 400 and width is 2000 × (1 − 0.2 −
		// 0.05) = 1500.
		view.layout(0, 0, 2000, 500);
		assertEquals(400, view.offsetLeft, 1e-3);
		assertEquals(1500, view.graphWidth, 1e-3);
	}

	/** Sparse data, 2 bins per Hz on a 5-20 Hz axis 300 px wide, with data for bins 0 to 19 only. */
	@Test
	public void sparsePlotRunsFromTheAxisMinimumToTheLastValue() {
		GraphPlotView plot = new GraphPlotView(RuntimeEnvironment.getApplication());
		plot.count = 20;
		plot.values = new float[plot.count];
		plot.xValueRate = 2;
		plot.xMinimumValue = 5;
		plot.xMaximumValue = 20;
		plot.yMaximumValue = 80;
		plot.layout(0, 0, 300, 100);
		List<float[]> lines = new ArrayList<>();
		plot.draw(new TextCanvas() {
			@Override
			public void drawLine(float startX, float startY, float stopX, float stopY, Paint paint) {
				// Only the x ends of each segment are recorded; the y values play no part in these
				// checks.
				lines.add(new float[] {startX, stopX});
			}
		});
		// 15 Hz over 300 px is 20 px per Hz, or 10 px per bin, and 5 Hz is bin 10. Bins 10 to 19
		// therefore give 10 points and 9 segments, the first running from x 0 to 10 and the last
		// ending at (9.5 − 5) × 20 = 90.
		assertEquals(9, lines.size());
		assertEquals(0, lines.get(0)[0], 1e-3);
		assertEquals(10, lines.get(0)[1], 1e-3);
		assertEquals(90, lines.get(8)[1], 1e-3);
	}
}
