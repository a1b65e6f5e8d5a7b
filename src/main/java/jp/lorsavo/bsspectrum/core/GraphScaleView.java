/*
 * Draws the axis grid, tick values, frame and axis labels for a graph whose value ranges, plot
 * rectangle and scale come from the GraphView base class. setScale sizes the text paint from the
 * view width and caches its font metrics, and onDraw depends on those metrics being set. onDraw
 * draws the fine grid lines first, then the optional frame, then the major vertical lines with
 * their values, then the horizontal lines, and the axis labels last. The frame and horizontal-line
 * steps pick either the plain formatter or the log-mode formatter for the y values.
 */
package jp.lorsavo.bsspectrum.core;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.FloatMath;

import jp.lorsavo.bsspectrum.view.GraphView;

public class GraphScaleView extends GraphView {
	
	public boolean showsFrame = true;
	public boolean showsXValues = true;
	public boolean showsYValues = true;
	public boolean showsXLines = true;
	public boolean showsYLines = true;
	public boolean showsXAdditionalLines = true;
	public boolean showsYAdditionalLines = true;
	public boolean showsYValuesInLogMode = false;
	public float xUnit = 1;
	public float yUnit = 1;
	public boolean xUnitAutoUpdate = false;
	public boolean yUnitAutoUpdate = false;
	public int numberOfXAdditionalLines = 10;
	public int numberOfYAdditionalLines = 10;
	public int valueColor = Color.WHITE;
	public int lineColor = Color.LTGRAY;
	public int additionalLineColor = Color.DKGRAY;
	public String xLabel = null;
	public String yLabel = null;
	
	protected Paint paint;
	protected Paint textPaint;
	protected boolean isFixed = false;
	protected Paint.FontMetrics fontMetrics;
	
	public GraphScaleView(Context context) {
		this(context, null);
	}
	
	public GraphScaleView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public GraphScaleView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		paint = new Paint();
		paint.setStrokeWidth(1);
		textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	}
	
	/**
	 * The text grows with the view once it is wider than 1200: a width of 2400 gives 16 * 2400 /
	 * 1200 = 32, and a width of 1200 or less keeps 16. The green set here is replaced by
	 * valueColor before any value is drawn, so the labels stay green only when no values were
	 * drawn first.
	 */
	protected void setScale() {
		super.setScale();
		// text paint
		float textSize;
		if (1200 < width) {
			textSize = 16 * width / 1200;
		}
		else {
			textSize = 16;		
		}
		textPaint.setTextSize(textSize);
		textPaint.setColor(Color.GREEN);
		textPaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
		fontMetrics = textPaint.getFontMetrics();
	}
	
	public void onDraw(Canvas canvas) {
		float xMin = xMinimumValue;
		float xMax = xMaximumValue;
		
		// Fine lines are spaced xUnit / numberOfXAdditionalLines apart, so xUnit 5000 with 10
		// lines gives a 500 step. The first line is floored to a grid point at or below xMin. The
		// strict bounds test leaves out lines on the frame edges. These lines are drawn first so
		// the major lines and the frame cover them.
		if (showsXAdditionalLines) {
			paint.setColor(additionalLineColor);
			float xUnit2 = xUnit / numberOfXAdditionalLines;
			float x = FloatMath.floor(xMin / xUnit2) * xUnit2;
			while (x < xMaximumValue) {
				float rateX = (x - xMin) / (xMax - xMin);
				float X = rateX * graphWidth + offsetLeft;
				if (offsetLeft < X && X < offsetLeft + graphWidth) {
					canvas.drawLine(X, offsetTop, X, offsetTop + graphHeight, paint);
				}
				x = x + xUnit2;
			}
		}
		if (showsYAdditionalLines) {
			drawAdditionalLinesY(canvas);
		}
		if (showsFrame) {
			drawFrame(canvas);
		}
		// xUnit must be greater than zero, or x never moves toward xMaximumValue.
		float x = FloatMath.floor(xMin / xUnit) * xUnit;
		while (x < xMaximumValue) {
			float rateX = (x - xMin) / (xMax - xMin);
			float X = rateX * graphWidth + offsetLeft;
			if (offsetLeft < X && X < offsetLeft + graphWidth) {
				if (showsXLines) {
					paint.setColor(lineColor);
					canvas.drawLine(X, offsetTop, X, offsetTop + graphHeight, paint);
				}
				// textPaint
				if (showsXValues) {
					textPaint.setColor(valueColor);
					String text = getDisplayValue(x, xUnit);
					float textWidth = textPaint.measureText(text);
					float height = fontMetrics.descent - fontMetrics.ascent;
					// The value is centred under its line, with its baseline one text height below
					// the bottom edge of the plot.
					canvas.drawText(text, X - 0.5f * textWidth, offsetTop + graphHeight + height, textPaint);
				}
			}
			x = x + xUnit;
		}
		drawLinesY(canvas);
		drawLabels(canvas);
	}

	/**
	 * The number of decimals comes from the integer part of log10 of the unit, truncated toward
	 * zero. A unit of 5000 gives 3, which is at least 2, so 0 decimals. A unit of 10 gives 1, so 1
	 * - 1 = 0 decimals. A unit of 0.5 gives 0, so 1 decimal. A unit of 0.05 gives -1, so 2
	 * decimals. A unit at or below 1e-9 is treated as -10, which gives 11 decimals.
	 */
	protected String getDisplayValue(float value, float unit) {
		int deci = 0;
		float fabsUnit = Math.abs(unit);
		if (1e-9f < fabsUnit) {
			deci = (int)Math.log10(fabsUnit);
		}
		else {
			deci = -10;
		}
		// 10^2
		if (2 <= deci) {
			deci = 0;
		}
		else {
			deci = 1 - deci;
		}
		String fmt = String.format("%%.%df", deci);
		String text = String.format(fmt, value);
		return text;
	}
	
	/**
	 * Whole values are rounded by an offset of half and then truncated toward zero: 2.5 becomes 3,
	 * -2.6 becomes -3 and -2.3 becomes -2. Values strictly between -1 and 1 are printed as 10
	 * raised to the value with one decimal, so 0.5 becomes "3.2".
	 */
	private String getDisplayValue2(float value, float unit) {
		String text = null;
		if (value <= -1) {
			text = String.format("%1$d", (int)(value - 0.5f));
		}
		else if (value < 1) {
			text = getDisplayValue((float)Math.pow(10, value), 1);
		}
		else {
			text = String.format("%1$d", (int)(value + 0.5f));
		}
		return text;
	}
	
	/**
	 * Draws the left, right and top edges, with the maximum y value at x = 0 on the top edge's
	 * line. It then draws the bottom edge, with the minimum y value placed a quarter of
	 * offsetBottom above that edge.
	 */
	protected void drawFrame(Canvas canvas) {
		// line
		paint.setColor(lineColor);
		float X1 = offsetLeft, Y1 = offsetTop;
		float X2 = X1, Y2 = offsetTop + graphHeight;
		canvas.drawLine(X1, Y1, X2, Y2, paint);
		X1 = offsetLeft + graphWidth;
		Y1 = offsetTop;
		X2 = X1;
		Y2 = offsetTop + graphHeight;
		canvas.drawLine(X1, Y1, X2, Y2, paint);
		X1 = offsetLeft;
		Y1 = offsetTop;
		X2 = offsetLeft + graphWidth;
		Y2 = Y1;
		canvas.drawLine(X1, Y1, X2, Y2, paint);
		if (showsYValues) {
			textPaint.setColor(valueColor);
			String text;
			if (showsYValuesInLogMode) {
				text = getDisplayValue2(yMaximumValue, yUnit);
			}
			else {
				text = getDisplayValue(yMaximumValue, yUnit);
			}
			canvas.drawText(text, 0, Y1, textPaint);
		}
			paint.setColor(lineColor);
			X1 = offsetLeft;
			Y1 = offsetTop + graphHeight;
			X2 = offsetLeft + graphWidth;
			Y2 = Y1;
			canvas.drawLine(X1, Y1, X2, Y2, paint);
			if (showsYValues) {
				textPaint.setColor(valueColor);
				String text;
				if (showsYValuesInLogMode) {
					text = getDisplayValue2(yMinimumValue, yUnit);
				}
				else {
					text = getDisplayValue(yMinimumValue, yUnit);
				}
				canvas.drawText(text, 0, Y1 - 0.25f * offsetBottom, textPaint);
			}
	}
	
	protected void drawLinesY(Canvas canvas) {
		float y, Y;
		String text;
		float yMin = yMinimumValue;
		float yMax = yMaximumValue;
		float y2 = FloatMath.floor(yMinimumValue / yUnit) * yUnit;
		while (y2 < yMaximumValue) {
			y = y2;
			float rateY = (y - yMin) / (yMax - yMin);
			Y = (offsetTop + graphHeight) - rateY * graphHeight;
			if (offsetTop < Y && Y < offsetTop + graphHeight) {
				if (showsYLines) {
					paint.setColor(lineColor);
					canvas.drawLine(offsetLeft, Y, offsetLeft + graphWidth, Y, paint);
				}
				// textPaint
				if (showsYValues) {
					textPaint.setColor(valueColor);
					if (showsYValuesInLogMode) {
						text = getDisplayValue2(y, yUnit);
					}
					else {
						text = getDisplayValue(y, yUnit);
					}
					float textWidth = textPaint.measureText(text);
					// The value is right-aligned against the plot's left edge. Subtracting half of
					// the ascent (negative) plus the descent centres the text vertically on the
					// line.
					canvas.drawText(text, offsetLeft - textWidth, Y - (fontMetrics.ascent + fontMetrics.descent) / 2, textPaint);
				}
			}
			y2 = y2 + yUnit;
		}
	}
	
	protected void drawAdditionalLinesY(Canvas canvas) {
		float y, Y;
		float yMin = yMinimumValue;
		float yMax = yMaximumValue;
		paint.setColor(additionalLineColor);
		// This works the same way as the fine x grid, with yUnit split into
		// numberOfYAdditionalLines steps.
		float yUnit2 = yUnit / numberOfYAdditionalLines;
		float y2 = FloatMath.floor(yMinimumValue / yUnit2) * yUnit2;
		while (y2 < yMaximumValue) {
			y = y2;
			float rateY = (y - yMin) / (yMax - yMin);
			Y = (offsetTop + graphHeight) - rateY * graphHeight;
			if (offsetTop < Y && Y < offsetTop + graphHeight) {
				canvas.drawLine(offsetLeft, Y, offsetLeft + graphWidth, Y, paint);
			}
			y2 = y2 + yUnit2;
		}
	}
	
	protected void drawLabels(Canvas canvas) {
		if (xLabel != null) {
			float textWidth = textPaint.measureText(xLabel);
			// The x label is centred across the plot width, with its baseline half a text height
			// above the bottom of the view.
			canvas.drawText(xLabel, offsetLeft + 0.5f * graphWidth - 0.5f * textWidth, height - 0.5f * (fontMetrics.descent - fontMetrics.ascent), textPaint);
		}
		if (yLabel != null) {
			float textWidth = textPaint.measureText(yLabel);
			float centerX = offsetTop + 0.5f * graphHeight;
			float X1 = centerX + 0.5f * textWidth;
			// After turning the canvas by -90 degrees, the negated x coordinate sets the vertical
			// position and the y coordinate sets the distance from the left edge. The label is
			// centred on the plot's vertical middle, one text height in from the left.
			canvas.rotate(-90);
			canvas.drawText(yLabel, -1 * X1, fontMetrics.descent - fontMetrics.ascent, textPaint);
		}
	}
	
}
