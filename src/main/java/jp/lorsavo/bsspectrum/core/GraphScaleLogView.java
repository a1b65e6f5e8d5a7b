/*
 * Draws the grid and labels for a logarithmic frequency axis. For each decade from floor(log10
 * xMin) up to below log10 xMax, it first draws minor lines at 2 to 9 times the decade, labelling
 * each only when the label fits. Then come the extra y lines, then the decade lines and their
 * labels on top, and finally the y lines, the frame if enabled, and the axis labels from the
 * parent class.
 */
package jp.lorsavo.bsspectrum.core;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.FloatMath;

public class GraphScaleLogView extends GraphScaleView {

	public GraphScaleLogView(Context context) {
		this(context, null);
	}
	
	public GraphScaleLogView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public GraphScaleLogView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		float xminLog = (float)Math.log10(xMinimumValue);
		float xmaxLog = (float)Math.log10(xMaximumValue);
		float X, X1;

		// Starting at the floor covers the partial first decade, e.g. an xMin of 30 starts at 10
		// Hz, and its 20 Hz line then fails the bounds test.
		for(float x = FloatMath.floor(xminLog); x < xmaxLog; x++)
		{
			for(int i = 2; i <= 9; i++)
			{
				X = (float)Math.log10(Math.pow(10, x) * i);
				X = (X - xminLog) / (xmaxLog - xminLog);
				X = graphWidth * X + offsetLeft;
				// The test is strict, so a line exactly on the left or right edge is skipped.
				if(offsetLeft < X && X < offsetLeft + graphWidth)
				{
					if(showsXAdditionalLines)
					{
						paint.setColor(additionalLineColor);
						canvas.drawLine(X, offsetTop, X, offsetTop + graphHeight, paint);
					}
					if(showsXValues)
					{
						String string;
						textPaint.setColor(valueColor);
						X1 = (float)Math.log10(Math.pow(10, x) * (i + 1));
						X1 = (X1 - xminLog) / (xmaxLog - xminLog);
						X1 = graphWidth * X1 + offsetLeft;
						string = getDisplayValue((float)Math.pow(10, x) * i, (float)Math.pow(10, x));
						float len = textPaint.measureText(string);
						// A minor label is drawn only if it is narrower than 75% of the gap to the
						// next multiple. At 400 px per decade the 2-to-3 gap is about 70 px,
						// allowing about 53 px, but the 9-to-10 gap is about 18 px, allowing about
						// 14 px.
						if(len < (X1 - X) * 0.75f)
						{
							canvas.drawText(string, X - 0.5f * len, offsetTop + graphHeight + (fontMetrics.descent - fontMetrics.ascent), textPaint);
						}
					}
				}
			}
		}
		if(showsYAdditionalLines)
		{
			drawAdditionalLinesY(canvas);
		}
		// Decade lines are drawn in a second pass so they lie over the minor and extra y lines.
		for(float x = FloatMath.floor(xminLog); x < xmaxLog; x++)
		{
			X = x;
			X = (X - xminLog) / (xmaxLog - xminLog);
			X = graphWidth * X + offsetLeft;
			if(offsetLeft < X && X < offsetLeft + graphWidth)
			{
				if(showsXLines)
				{
					paint.setColor(lineColor);
					canvas.drawLine(X, offsetTop, X, offsetTop + graphHeight, paint);
				}
				if(showsXValues)
				{
					String string;
					textPaint.setColor(valueColor);
					string = getDisplayValue((float)Math.pow(10, x), (float)Math.pow(10, x));
					float len = textPaint.measureText(string);
					// Unlike minor labels, decade labels have no width check and are always drawn
					// when in range.
					canvas.drawText(string, X - 0.5f * len, offsetTop + graphHeight + (fontMetrics.descent - fontMetrics.ascent), textPaint);
				}
			}
		}
		drawLinesY(canvas);
		
		if(showsFrame)
		{
			drawFrame(canvas);
		}
		drawLabels(canvas);
	}
}
