/*
 * Draws a spectrum on a logarithmic frequency axis, with a marker on the highest bin and a touch
 * cursor. start() makes a single-thread scheduler that runs every 100 ms while the application
 * reports recording. Each run puts app.values() into values under the view's lock and asks for a
 * redraw. draw() holds the same lock around the base drawing and the peak search. setScale sizes
 * the text paint and caches the metrics used to place labels. The peak marker and the cursor's Hz
 * label use log10 positions in place of linear ones.
 */
package jp.lorsavo.bsspectrum.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import jp.lorsavo.bsspectrum.application.MainApplication;

/**
 * GraphPlotView派生クラス
 * 周波数応答特性対数軸
 */
public class GraphPlotLogFrequencyResponseView extends GraphPlotLogView
{
    private Activity        parrentActivity;
    /**
     * Gives the recording state, the newest spectrum array and the frequency limits for the peak
     * search.
     */
    MainApplication  app;
    protected Paint textPaint;// テキスト用

    /**
     * Null until start() runs, and set back to null by stop().
     */
    private ScheduledExecutorService scheduler = null;

    /**
     * Last touch position in view pixels, read by onDraw.
     */
    private float cursorX;
    private float cursorY;
    private boolean cursorEnable = false;

    /**
     * コンストラクタ
     */
    public GraphPlotLogFrequencyResponseView(Context context)
    {
        this(context, null);
    }

    public GraphPlotLogFrequencyResponseView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public GraphPlotLogFrequencyResponseView( Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        // The context must be an Activity whose application is a MainApplication, or construction
        // throws ClassCastException.
        parrentActivity = (Activity)context;
        app = (MainApplication)parrentActivity.getApplication();
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);  // テキスト用
    }

    /**
     * スケールを設定
     */
    protected void setScale()
    {
        super.setScale();

        // テキスト
        textPaint.setTextSize(1200 < width ? 16 * width / 1200 : 16);
        textPaint.setColor(Color.GREEN);
        textPaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
        // Metrics follow the size and typeface set above, so descent minus ascent in onDraw is one
        // line of this text; the size is 16 up to width 1200 and e.g. 24 at width 1800.
        fontMetrics = textPaint.getFontMetrics();

    }

    /**
     * タイマーを開始
     */
    public void start()
    {
        // Each call makes a new scheduler, so it pairs with stop; ticks start at once and repeat
        // every 100 ms.
        scheduler = Executors.newSingleThreadScheduledExecutor();
        scheduler.scheduleAtFixedRate(task, 0, 100, TimeUnit.MILLISECONDS);
    }

    /**
     * タイマーを停止
     */
    public void stop()
    {
        if (scheduler != null) {
            // shutdownNow cancels the periodic task; the null below makes a second stop() do
            // nothing.
            scheduler.shutdownNow();
        }
        scheduler = null;
    }

    /**
     * スケジューリングされるタスク
     */
    private final Runnable task = new Runnable() {
        // Runs on the scheduler thread, which is why the redraw is requested with postInvalidate.
        public void run()
        {
            // 録音中じゃなければ何もしない
            if (!app.isRecording()) {
                return;
            }

            // 波形を再描画
            // The UI thread draws from the array in values, so it is swapped only between two
            // draws.
            synchronized (GraphPlotLogFrequencyResponseView.this) {
                values = app.values();
            }
            postInvalidate();
        }
    };

    /**
     * テキストのフォントメトリクス
     */
    protected Paint.FontMetrics fontMetrics;

    /**
     * The trace and the peak of one draw come from one array.
     */
    public void draw( Canvas canvas )
    {
        synchronized (this) {
            // The whole draw, including onDraw, runs under the lock the task takes, so values is
            // not replaced partway through.
            super.draw(canvas);
        }
    }

    /**
     * 描画
     */
    public void onDraw( Canvas canvas )
    {
        // The base log plot draws the trace first; the peak and cursor are drawn over it.
        super.onDraw(canvas);

        //////////////////////////////////////////////////
        // 周波数ピークを表示
        //////////////////////////////////////////////////
        if (showPeak) {
            // 周波数ピークを探す
            paint.setColor(peakColor);
            // The search starts at the larger of getFreqMin and getFreqMinLog, e.g. 10 and 20 Hz
            // give 20 Hz times xValueRate; right is exclusive, and a tie keeps the lower bin.
            int left = (int) ((app.getFreqMin() < app.getFreqMinLog() ? app.getFreqMinLog(): app.getFreqMin()) * xValueRate);
            int right = (int)(app.getFreqMax() * xValueRate);
            int index = left;
            float value = values[left];
            for (int i = left + 1; i < right; i++) {
                if (value < values[i]) {
                    value = values[i];
                    index = i;
                }
            }
            // 縦線
            float x = (float)((Math.log10((double)index / xValueRate) - Math.log10(xMinimumValue)) * graphWidth / (Math.log10(xMaximumValue) - Math.log10(xMinimumValue)));
            // Places the peak bin's frequency by its log10 share of the log range between
            // xMinimumValue and xMaximumValue.
            canvas.drawLine(offsetLeft + x, offsetTop, offsetLeft + x, offsetTop + graphHeight, paint);
            // Linear dB mapping from the plot top: yMaximumValue gives 0 and yMinimumValue gives
            // graphHeight.
            float y = graphHeight - (value - yMinimumValue) * graphHeight / (yMaximumValue - yMinimumValue);
            // 横線
            canvas.drawLine(offsetLeft, offsetTop + y, offsetLeft + graphWidth, offsetTop + y, paint);
            // ラベル
            String text = String.format("%.0f[Hz] / %.1f[dB]", index / xValueRate, value);
            // Right-aligned label one text line below the plot top.
            textPaint.setColor(peakColor);
            float textWidth = textPaint.measureText(text);
            canvas.drawText(
                    text,
                    offsetLeft + graphWidth - textWidth,
                    offsetTop + (fontMetrics.descent - fontMetrics.ascent),
                    textPaint);
        }

        //////////////////////////////////////////////////
        // カーソル表示
        //////////////////////////////////////////////////
        if (cursorEnable) {
            // 色
            int cColor = Color.argb(0xff, 255, 255, 128);
            paint.setColor(cColor);
            // One colour for both line and label; the base onDraw sets paint back to the trace
            // colour.
            textPaint.setColor(cColor);
            // 横線
            canvas.drawLine(offsetLeft, cursorY, offsetLeft + graphWidth, cursorY, paint);
            //線上のラベル
            String text = String.format(" %.1f[dB] ", (graphHeight - cursorY + offsetTop) * (yMaximumValue - yMinimumValue) / graphHeight + yMinimumValue);
            // The y mapping is reversed to give dB at the line; the label is placed on the side
            // and at the height away from the touch so the finger does not hide it.
            float textWidth = textPaint.measureText(text);
            canvas.drawText(
                    text,
                    (cursorX - offsetLeft) < graphWidth / 2.0f ? (offsetLeft + graphWidth - textWidth) : offsetLeft,
                    (cursorY - offsetTop) < graphHeight / 2.0f ? cursorY + (fontMetrics.descent - fontMetrics.ascent) : cursorY - (fontMetrics.descent - fontMetrics.ascent),
                    textPaint);
            // 縦線
            canvas.drawLine(cursorX, offsetTop, cursorX, offsetTop + graphHeight, paint);
            // 線上のラベル
            text = String.format(" %.0f[Hz] ", Math.pow(10, (float)((cursorX - offsetLeft) * (Math.log10(xMaximumValue) - Math.log10(xMinimumValue)) / graphWidth + Math.log10(xMinimumValue)) ));
            // Reverses the log x mapping: with 20 to 20000 Hz over 600 px, a touch 300 px in gives
            // 10^(1.301 + 300 * 3 / 600) = 10^2.801, about 632 Hz.
            textWidth = textPaint.measureText(text);
            canvas.drawText(
                    text,
                    (cursorX - offsetLeft) < graphWidth / 2.0f ? cursorX : cursorX - textWidth,
                    offsetTop + (fontMetrics.descent - fontMetrics.ascent),
                    textPaint);
        }
    }

    /**
     * タッチイベントハンドラ
     */
    public boolean onTouchEvent( MotionEvent tc)
    {
        cursorX = tc.getX();
        cursorY = tc.getY();
        // Edges count as inside; a touch outside the plot hides the cursor.
        if ( cursorX < offsetLeft
                || offsetLeft + graphWidth < cursorX
                || cursorY < offsetTop
                || offsetTop + graphHeight < cursorY)
        {
            cursorEnable = false;
        }
        else {
            cursorEnable = true;
        }
        postInvalidate();
        // Returning true takes in the whole gesture, so move events keep updating the cursor.
        return true;
    }

}
