/*
 * Draws the grid and labels for a logarithmic x axis, then uses base-class helpers for the y grid,
 * the frame and the axis labels. In the first pass, each decade gets minor marks at 2 through 9
 * times its power of ten. A minor value is drawn only when it fits in the space before the next
 * mark. The y additional lines come next. The second pass draws each decade line and its value, so
 * decade lines sit on top of the minor ones. Positions are log10 shares of the range between
 * xMinimumValue and xMaximumValue.
 */
package jp.lorsavo.bsspectrum.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

/**
 * GraphScaleViewのサブクラス。
 * 対数軸用。
 */
public class GraphScaleLogView extends GraphScaleView
{
    /**
     * コンストラクタ。
     */
    public GraphScaleLogView(Context context)
    {
        this(context, null);
    }

    public GraphScaleLogView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public GraphScaleLogView( Context context, AttributeSet attrs, int defStyle )
    {
        super(context, attrs, defStyle);
    }

    /**
     * 描画
     */
    public void onDraw( Canvas canvas )
    {
        // X軸のメモリを描画
        float min = (float)Math.log10(xMinimumValue);
        float max = (float)Math.log10(xMaximumValue);
        float val;
        for (float i = floor(min); i < max; i++) {
            for (int j = 2; j <= 9; j++) {
                float power = (float)Math.log10(Math.pow(10, i) * j);
                // Pixel position of j times 10^i: with 20 to 20000 Hz over 600 px, 30 Hz gives
                // (1.477 - 1.301) / 3 * 600, about 35 px right of offsetLeft.
                val = (power - min) / (max - min) * graphWidth + offsetLeft;
                // Only marks strictly inside the plot are drawn, so marks on the frame edges or
                // outside the range are skipped.
                if (!(offsetLeft < val && val < offsetLeft + graphWidth)) {
                    continue;
                }
                if (showsXAdditionalLines) {
                    // 追加補助線
                    paint.setColor(additionalLineColor);
                    canvas.drawLine(val, offsetTop, val, offsetTop + graphHeight, paint);
                }
                if (showsXValues) {
                    // 値表示
                    textPaint.setColor(valueColor);
                    float next = (float)Math.log10(Math.pow(10, i) * (j + 1));
                    // next is the pixel position of the following minor mark, which gives the
                    // space this label may use.
                    next = (next - min) / (max - min) * graphWidth + offsetLeft;
                    String s = getDisplayValue(
                            (float)Math.pow(10, i) * j,
                            (float)Math.pow(10, i));
                    float textWidth = textPaint.measureText(s);
                    // A label is drawn only if it is narrower than three quarters of the gap, e.g.
                    // a 20 px gap allows labels under 15 px, so crowded high minor marks stay
                    // unlabelled.
                    if (textWidth < (next - val) * 0.75f) {
                        canvas.drawText(
                                s,
                                val - textWidth * 0.5f,
                                offsetTop + graphHeight + (fontMetrics.descent - fontMetrics.ascent),
                                textPaint);
                    }
                }
            }
        }
        // Y軸の追加補助線の描画
        if (showsYAdditionalLines) {
            // Drawn after the minor marks and before the decade lines, so the decade lines cover
            // them where they cross.
            drawAdditionalLinesY(canvas);
        }

        // X軸
        for (float i = floor(min); i < max; i++) {
            float power = i;
            // Position of 10^i itself; decades outside the plot are skipped by the same strict
            // test.
            val = (power - min) / (max - min) * graphWidth + offsetLeft;

            if (!(offsetLeft < val && val < offsetLeft + graphWidth)) {
                continue;
            }
            // メモリ線
            if (showsXLines) {
                paint.setColor(lineColor);
                canvas.drawLine(val, offsetTop, val, offsetTop + graphHeight, paint);
            }
            // 値表示
            if (showsXValues) {
                textPaint.setColor(valueColor);
                String s = getDisplayValue(
                        (float)Math.pow(10, i),
                        (float)Math.pow(10, i));
                // Decade values are centred under their line with no fit test, unlike the minor
                // values.
                float textWidth = textPaint.measureText(s);
                canvas.drawText(
                        s,
                        val - textWidth * 0.5f,
                        offsetTop + graphHeight + (fontMetrics.descent - fontMetrics.ascent),
                        textPaint);
            }
        }
        // Y軸のメモリの描画
        drawLinesY(canvas);

        // 枠を描く
        if (showsFrame) {
            // 枠
            drawFrame(canvas);
        }
        // ラベル
        drawLabels(canvas);
    }
}
