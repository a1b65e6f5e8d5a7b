/*
 * Draws a scaled chart background on top of GraphView's layout geometry: a minor grid, a frame,
 * major grid lines with numeric tick values, and axis titles. GraphView.onLayout calls the
 * overridden setScale, which sizes the text paint and caches its font metrics. onDraw then uses
 * those metrics together with the offsets and graph area computed by the base class. Data values
 * map linearly from the x and y minimum/maximum ranges onto the graph rectangle, with y inverted
 * so larger values sit higher. The public fields are read on every draw, so changes take effect on
 * the next redraw.
 */
package jp.lorsavo.bsspectrum.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;

public class GraphScaleView extends GraphView
{
    public boolean showsFrame				= true;
    public boolean showsXValues				= true;
    public boolean showsYValues				= true;
    public boolean showsXLines				= true;
    public boolean showsYLines				= true;
    public boolean showsXAdditionalLines	= true;
    public boolean showsYAdditionalLines	= true;
    public boolean showsYValuesInLogMode	= false;
    public float	xUnit					= 1.0f;		// x間隔
    public float	yUnit					= 1.0f;		// y間隔
    public boolean	xUnitAutoUpdate			= false;
    public boolean	yUnitAutoUpdate			= false;
    public int		numberOfXAdditionalLines= 10;
    public int		numberOfYAdditionalLines= 10;
    public int		valueColor				= Color.WHITE;
    public int		lineColor				= Color.LTGRAY;
    public int		additionalLineColor		= Color.DKGRAY;
    public String	xLabel					= null;
    public String	yLabel					= null;
    protected boolean	isFixed				= false;
    protected Paint		paint;
    protected Paint		textPaint;
    /**
     * Assigned only in setScale, which the base class runs only when the laid-out size differs
     * from the stored one; every text placement below dereferences it.
     */
    protected Paint.FontMetrics fontMetrics;

    public GraphScaleView(Context context)
    {
        this(context, null);
    }
    public GraphScaleView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }
    public GraphScaleView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        paint = new Paint();
        paint.setStrokeWidth(1.0f);
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }

    @Override
    protected void setScale()
    {
        super.setScale();
        // Text size stays 16 up to a width of 1200 and then grows in proportion; width*16/1200 is
        // integer arithmetic, so a width of 1300 gives 17 rather than 17.33, and 1800 gives 24.
        textPaint.setTextSize((1200 < width) ? width*16/1200 : 16.0f);
        textPaint.setColor(Color.GREEN);
        textPaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
        fontMetrics = textPaint.getFontMetrics();
    }

    @Override
    public void onDraw(Canvas canvas)
    {
        final float minValue = xMinimumValue;
        final float maxValue = xMaximumValue;
        // The minor x and y lines are drawn first so that the frame and major lines painted
        // afterwards lie over them.
        if(showsXAdditionalLines)	// 追加縦線
        {
            paint.setColor(additionalLineColor);
            // Minor spacing divides the major unit, e.g. xUnit 1 with 10 lines gives 0.1; a count
            // of 0 makes the unit infinite, the start value NaN, and then no minor lines are
            // drawn.
            float unit = xUnit/numberOfXAdditionalLines;
            // Starting at the largest multiple of unit not above the minimum keeps lines on
            // multiples of unit; values before the minimum map left of the graph and are dropped
            // by the range test below.
            for(float value = floor(minValue/unit)*unit; value < maxValue; value+=unit)
            {
                float x = ((value - minValue)/(maxValue - minValue)) * graphWidth + offsetLeft;
                // Strict bounds skip lines that would coincide with the left or right frame edge,
                // and also drop every line when the x range is empty, since the mapped position is
                // then infinite or NaN.
                if(offsetLeft < x && x < offsetLeft + graphWidth)
                    canvas.drawLine(x, offsetTop, x, offsetTop + graphHeight, paint);
            }
        }
        if(showsYAdditionalLines)	// 追加横線
            drawAdditionalLinesY(canvas);
        if(showsFrame)	// 枠
            drawFrame(canvas);
        // Major lines use the same alignment: with a minimum of 3.7 and xUnit 1 the loop starts at
        // 3, which maps outside and is skipped, then draws 4, 5 and so on below the maximum.
        for(float value = floor(minValue/xUnit)*xUnit; value < xMaximumValue; value+=xUnit)
        {
            float x = ((value - minValue)/(maxValue - minValue)) * graphWidth + offsetLeft;
            if(offsetLeft < x && x < offsetLeft + graphWidth)
            {
                if(showsXLines)	// 縦線
                {
                    paint.setColor(lineColor);
                    canvas.drawLine(x, offsetTop, x, offsetTop + graphHeight, paint);
                }
                if(showsXValues)	// 数値
                {
                    textPaint.setColor(valueColor);
                    String text = getDisplayValue(value, xUnit);
                    // The value is centered horizontally on its line, with its baseline one text
                    // height below the graph's bottom edge.
                    canvas.drawText(text, x - textPaint.measureText(text)*0.5f, offsetTop + graphHeight + (fontMetrics.descent - fontMetrics.ascent), textPaint);
                }
            }
        }
        drawLinesY(canvas);		// 横線
        drawLabels(canvas);		// ラベル
    }

    /**
     * Picks the decimal count from the unit's magnitude: n is log10 of the unit truncated toward
     * zero, and 1-n decimals are used unless n is 2 or more. A unit of 1 or 0.5 gives one decimal,
     * 0.01 gives three, 50 gives none, and a unit smaller than 1e-9 gives eleven. The inner format
     * builds a pattern such as %.3f.
     */
    protected String getDisplayValue(float value, float unit)
    {
        float d = Math.abs(unit);
        int n = (1e-9f < d) ? (int)Math.log10(d) : -10;
        if(2 <= n)
            return String.format("%.0f", value);
        else
            return String.format(String.format("%%.%df", 1-n), value);
    }

    /**
     * Formats a log-mode value: at or below -1 and at or above 1 it is rounded to the nearest
     * integer, e.g. -2.3 gives -2 and 2.6 gives 3, while between them it shows 10 raised to the
     * value with one decimal, e.g. 0.5 gives 3.2.
     */
    private String getDisplayValue2(float value, float unit)
    {
        if(value <= -1.0f)
            return String.format("%1$d", (int)(value - 0.5f));
        else if(value < 1.0f)
            return getDisplayValue((float)Math.pow(10.0f, value), 1.0f);
        else
            return String.format("%1$d", (int)(value + 0.5f));
    }

    /**
     * Draws the four frame edges and, when y values are shown, writes the y maximum at the top
     * edge and the y minimum near the bottom edge at the view's left margin; drawLinesY does not
     * label these two values because its strict bounds exclude the edges.
     */
    protected void drawFrame(Canvas canvas)
    {
        ///// 縦
        paint.setColor(lineColor);
        canvas.drawLine(offsetLeft, offsetTop, offsetLeft, offsetTop + graphHeight, paint);
        canvas.drawLine(offsetLeft + graphWidth, offsetTop, offsetLeft + graphWidth, offsetTop + graphHeight, paint);

        ///// 横
        // 上
        canvas.drawLine(offsetLeft, offsetTop, offsetLeft + graphWidth, offsetTop, paint);
        if(showsYValues)
        {
            textPaint.setColor(valueColor);
            String text = showsYValuesInLogMode ? getDisplayValue2(yMaximumValue, yUnit) : getDisplayValue(yMaximumValue, yUnit);
            canvas.drawText(text, 0.0f, offsetTop, textPaint);
        }

        // 下
        paint.setColor(lineColor);
        canvas.drawLine(offsetLeft, offsetTop + graphHeight, offsetLeft + graphWidth, offsetTop + graphHeight, paint);
        if(showsYValues)
        {
            textPaint.setColor(valueColor);
            String text = showsYValuesInLogMode ? getDisplayValue2(yMinimumValue, yUnit) : getDisplayValue(yMinimumValue, yUnit);
            // The minimum's baseline sits a quarter of the bottom offset above the graph's bottom
            // edge.
            canvas.drawText(text, 0.0f, offsetTop + graphHeight - 0.25f*offsetBottom, textPaint);
        }
    }

    protected void drawLinesY(Canvas canvas)
    {
        for(float value = floor(yMinimumValue/yUnit)*yUnit; value < yMaximumValue; value+=yUnit)
        {
            // a is the value's fraction of the y range; subtracting its height from the bottom
            // edge puts larger values higher on screen, e.g. an a of 0.25 sits a quarter of the
            // way up.
            float a = (value - yMinimumValue) / (yMaximumValue - yMinimumValue);
            float y = offsetTop + graphHeight - (a * graphHeight);
            if(offsetTop < y && y < offsetTop + graphHeight)
            {
                if(showsYLines)	// 横線
                {
                    paint.setColor(lineColor);
                    canvas.drawLine(offsetLeft, y, offsetLeft + graphWidth, y, paint);
                }
                if(showsYValues)	// 数値
                {
                    textPaint.setColor(valueColor);
                    String text = showsYValuesInLogMode ? getDisplayValue2(value, yUnit) : getDisplayValue(value, yUnit);
                    float width = textPaint.measureText(text);
                    // Text ends at the left edge of the graph and is centered on the line
                    // vertically: ascent is negative, so shifting by half of ascent plus descent
                    // moves the baseline down to the text's middle.
                    canvas.drawText(text, offsetLeft-width, y-(fontMetrics.ascent+fontMetrics.descent)/2, textPaint);
                }
            }
        }
    }

    protected void drawAdditionalLinesY(Canvas canvas)
    {
        paint.setColor(additionalLineColor);
        // Uses the same spacing rule as the minor x lines, with one major y unit split into
        // numberOfYAdditionalLines steps.
        float unit = yUnit/numberOfYAdditionalLines;
        for(float value = floor(yMinimumValue/unit)*unit; value < yMaximumValue; value+=unit)
        {
            float a = (value - yMinimumValue) / (yMaximumValue - yMinimumValue);
            float y = offsetTop + graphHeight - (a * graphHeight);
            if(offsetTop < y && y < offsetTop + graphHeight)
                canvas.drawLine(offsetLeft, y, offsetLeft + graphWidth, y, paint);
        }
    }

    /**
     * Centers the x label under the graph, with its baseline half a text height above the view's
     * bottom, and draws the y label rotated to read upward along the left side.
     */
    protected void drawLabels(Canvas canvas)
    {
        if(xLabel != null)
        {
            float width = textPaint.measureText(xLabel);
            canvas.drawText(xLabel, offsetLeft + graphWidth*0.5f - width*0.5f, height-(fontMetrics.descent - fontMetrics.ascent)*0.5f, textPaint);
        }
        if(yLabel != null)
        {
            float width = textPaint.measureText(yLabel);
            float x = offsetTop + graphHeight*0.5f + width*0.5f;
            // After rotating by -90 degrees a drawing point (px, py) lands on screen at (py, -px),
            // so drawing at -x starts the text at screen height x, centering the label on the
            // graph, with its baseline one text height from the left edge.
            canvas.rotate(-90.0f);
            canvas.drawText(yLabel, -x, fontMetrics.descent - fontMetrics.ascent, textPaint);
        }
    }

    protected float floor(float value)
    {
        return (float)Math.floor(value);
    }
}
