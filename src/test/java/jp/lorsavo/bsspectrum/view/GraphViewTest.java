package jp.lorsavo.bsspectrum.view;

import static org.junit.Assert.assertEquals;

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
		assertEquals(10, view.offsetTop, 1e-3);
		assertEquals(850, view.graphWidth, 1e-3);
		assertEquals(440, view.graphHeight, 1e-3);

		view.offsetLeftRatio = 0.2f;
		view.layout(0, 0, 1000, 500);
		assertEquals(850, view.graphWidth, 1e-3);
		view.layout(0, 0, 2000, 500);
		assertEquals(400, view.offsetLeft, 1e-3);
		assertEquals(1500, view.graphWidth, 1e-3);
	}
}
