/*
 * Draws the inherited values on a logarithmic frequency axis, one pixel column at a time. Each
 * column's edges are mapped back through 10 to the power of the log position and multiplied by the
 * indices-per-Hz rate to find its range of data indices. A column holding fewer than 10 indices is
 * drawn as segments joining every point; a denser column becomes one stroke spanning its lowest
 * and highest values.
 */
package jp.lorsavo.bsspectrum.core;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

public class GraphPlotLogView extends GraphPlotView {
	
	public GraphPlotLogView(Context context) {
		this(context, null);
	}
	
	public GraphPlotLogView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public GraphPlotLogView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

	}
	
	@Override
	public void onDraw(Canvas canvas) {
		paint.setColor(color);
		
		// Drawing stops at the smaller of the last index in range and the last index of the data,
		// count - 1, so values are read only up to index iEnd.
		int iEnd = (int)(xMaximumValue * xValueRate) < count ? (int)(xMaximumValue * xValueRate) : count - 1;
		
		float xminLog = (float)Math.log10(xMinimumValue);
		float xmaxLog = (float)Math.log10(xMaximumValue);
		
		float sX, sY;
		float eX, eY;
		// This local shadows the field: it is pixels per decade of log10 frequency, while
		// this.xValueRate stays indices per Hz.
		float xValueRate = this.graphWidth / (xmaxLog - xminLog);
		float yValueRate = this.graphHeight / (yMaximumValue - yMinimumValue);

		int	i1, i2;
		float	yMin;
		float	yMax;
		float	yTemp;
		

		// The first column's left edge is the index of xMinimumValue itself, since 10 to the power
		// of its log10 gives it back.
		i2 = (int)(Math.pow(10, xminLog) * this.xValueRate);
		for(float x = 0; x < this.graphWidth; x++)
		{
			i1 = i2;
			// Right edge of column x; e.g. on a 100–10000 Hz axis 800 px wide (400 px per decade),
			// column 399 ends at 10^(2 + 400 / 400) = 1000 Hz.
			i2 = (int)(Math.pow(10, xminLog + (x + 1) / xValueRate) * this.xValueRate);
			// Drawing ends at the first column whose range runs past iEnd, leaving the rest of the
			// width blank.
			if(iEnd < i2)
			{
				return;
			}

			// 点が少ない場合は各点を結ぶ Few points per pixel: connect each point
			if(i2 - i1 < 10)
			{
				// The last segment ends at values[i2], which the iEnd check keeps within count -
				// 1.
				sX = (float)((Math.log10((double)i1 / this.xValueRate) - xminLog) * xValueRate);
				sY = this.graphHeight - (this.values[i1] - this.yMinimumValue) * yValueRate;
				for(int i = i1; i < i2; i++)
				{
					eX = (float)((Math.log10((i + 1) / this.xValueRate) - xminLog) * xValueRate);
					eY = this.graphHeight - (this.values[i + 1] - this.yMinimumValue) * yValueRate;
					canvas.drawLine(this.offsetLeft + sX, this.offsetTop + sY, this.offsetLeft + eX, this.offsetTop + eY, paint);

					sX = eX;
					sY = eY;
				}
			}
			else
			{
				// yMin starts at the bottom and yMax at the top, so the first value sets both;
				// this branch always has at least 10 values.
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
			}
		}
	}
}
