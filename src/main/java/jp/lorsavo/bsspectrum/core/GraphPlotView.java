/*
 * Base plot view that draws the values array on a linear frequency axis, using the scales and
 * margins inherited from GraphView. When more than ten data indices fall on each pixel, each pixel
 * column becomes a single stroke from its minimum to its maximum value; otherwise consecutive
 * points are joined by lines. start and stop do nothing here, and polling subclasses override
 * them. Those subclasses also lock on values while drawing, and the peak fields are read only
 * there.
 */
package jp.lorsavo.bsspectrum.core;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import jp.lorsavo.bsspectrum.view.GraphView;

public class GraphPlotView extends GraphView {
	public float[] values;
	public int color = 0xff00ff00;
	/**
	 * Number of valid entries in values; the sparse branch stops reading once it reaches this
	 * index.
	 */
	public int count;
	
	// ピーク値を出すか否か / Whether or not the peak value
	// 周波数レスポンスで使う / Used in the frequency response
	public boolean showPeak = false;
	public int peakColor = Color.argb(0xff, 0xff, 0x80, 0x80);
	
	/**
	 * All plot lines share this paint; onDraw resets its colour each time because subclasses
	 * recolour it for peak and cursor lines.
	 */
	protected Paint paint = new Paint();
	
	public GraphPlotView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		paint.setStrokeWidth(2);
	}
	
	public GraphPlotView(Context context) {
		this(context, null);
	}
	
	public GraphPlotView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	
	public void start() {}
	public void stop() {}
	
	@Override
	public void onDraw(Canvas canvas) {
		paint.setColor(color);
		
		int i1 = (int)(xMinimumValue * xValueRate);
		int i2 = (int)(xMaximumValue * xValueRate);
		// len is the number of indices in the visible range, and iEnd clips that range to the data
		// actually present.
		int len = i2 - i1;
		int iEnd = i2 < count ? i2 : count;
		
		float sX, sY;
		float eX, eY;
		// This local shadows the field: it is pixels per Hz, while this.xValueRate remains indices
		// per Hz.
		float xValueRate = this.graphWidth / (this.xMaximumValue - this.xMinimumValue);
		float yValueRate = this.graphHeight / (this.yMaximumValue - this.yMinimumValue);

		float	yMin;
		float	yMax;
		float	yTemp;
		
		// 等間隔 Equidistant
		if(10 * this.graphWidth < len)
		{
			// Dense branch, e.g. 1000 px of width over 20000 indices; each column covers the
			// indices from i1 up to its own right edge.
			i1 = (int)(this.xValueRate * this.xMinimumValue);
			for(float x = 0; x < this.graphWidth; x++)
			{
				i2 = (int)(((x + 1) / xValueRate + this.xMinimumValue) * this.xValueRate);
				if(iEnd < i2)
				{
					// Stops at the first column that would need data past iEnd, leaving the rest
					// blank.
					return;
				}
				// Starting at opposite extremes lets the first value set both bounds.
				yMin = graphHeight;
				yMax = 0;
				for(int i = i1; i < i2; i++)
				{
					yTemp = graphHeight - (this.values[i] - this.yMinimumValue) * yValueRate;
					
					// 該当範囲の最大/最小値 Maximum / minimum in Range
					if(yTemp < yMin)
					{
						yMin = yTemp;
					}
					if(yMax < yTemp)
					{
						yMax = yTemp;
					}
				}
				if(yMin <= yMax)
				{
					// 直線を引く Draw line
					canvas.drawLine(this.offsetLeft + x, this.offsetTop + yMin, this.offsetLeft + x + 1, this.offsetTop + yMax, paint);
				}
				// The next column starts where this one ended, so each index is counted once.
				i1 = i2;
			}
		}
		else
		{
			i1 = (int)(this.xValueRate * this.xMinimumValue);
			sX = (i1 / this.xValueRate - this.xMinimumValue) * xValueRate;
			// The first point is read before the loop, and i1 then moves ahead so each segment
			// ends at the next index.
			sY = this.graphHeight - (this.values[i1] - this.yMinimumValue) * yValueRate;
			i1++;
			// i drives the x position while i1 reads the value one index ahead; both advance
			// together, and the count check stops before values[count] is read.
			for(int i = (int)(this.xMinimumValue * this.xValueRate); i < iEnd && i1 < count; i++)
			{
				// 線形表示 Linear display
				eX = (((i + 1) / this.xValueRate) - this.xMinimumValue) * xValueRate;
				eY = this.graphHeight - (this.values[i1++] - this.yMinimumValue) * yValueRate;
				canvas.drawLine(this.offsetLeft + sX, this.offsetTop + sY, this.offsetLeft + eX, this.offsetTop + eY, paint);

				sX = eX;
				sY = eY;
			}
		}
	
	}
}
