/*
 * Shows the live spectrum on a logarithmic frequency axis. A single-thread scheduler polls the
 * native spectrum into the inherited values array every 100 ms while the microphone runs, and
 * posts a redraw. The poll and the whole draw lock on that array, so each draw shows one frame.
 * onDraw adds to the inherited log trace a peak crosshair and a touch cursor. Both are placed by
 * log10 mapping and read back through 10 to the power of the fraction.
 */
package jp.lorsavo.bsspectrum.core;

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

public class GraphPlotLogFrequencyResponseView extends GraphPlotLogView {
	// For touch event
	private float cursorX;
	private float cursorY;
	private boolean cursorEnable;
	
	AppDelegate appDelegate;
	
	protected Paint textPaint;

	protected Paint.FontMetrics fontMetrics;
	
	private ScheduledExecutorService scheduler = null;
	
	private Activity parrentActivity = null;
	
	public GraphPlotLogFrequencyResponseView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		cursorEnable = false;
		
		// Construction throws if the context is not an Activity whose Application is an
		// AppDelegate.
		parrentActivity = (Activity)context;
		appDelegate = (AppDelegate)parrentActivity.getApplication();
		
		textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	}
	
	public GraphPlotLogFrequencyResponseView(Context context) {
		this(context, null);
	}
	
	public GraphPlotLogFrequencyResponseView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	@Override
	protected void setScale() {
		super.setScale();

		// The text size stays at 16 up to a width of 1200 and scales linearly above it, e.g. 1800
		// gives 24.
		textPaint.setTextSize((1200 < width ? (16 * width / 1200) : 16));		
		textPaint.setColor(Color.GREEN);
		textPaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
		
		// Cached here because onDraw uses these metrics for every label offset.
		fontMetrics = textPaint.getFontMetrics();
	}
	
	@Override
	public void start() {
		scheduler = Executors.newSingleThreadScheduledExecutor();
		// Runs immediately, then every 100 ms until stop; stop clears the field, so repeated stops
		// are harmless.
		scheduler.scheduleAtFixedRate(task, 0L, 100L, TimeUnit.MILLISECONDS);
	}
	
	@Override
	public void stop() {
		if (scheduler != null) {
			scheduler.shutdownNow();
		}

		scheduler = null;
	}
	
	private final Runnable task = new Runnable() {
		public void run() {
			AppDelegate appDelegate = (AppDelegate)parrentActivity.getApplication();
			
			// With the microphone stopped, nothing is copied or redrawn and the last frame stays
			// visible.
			if(appDelegate.mic()) {
				// The UI thread draws from this array, so it is refilled only between two draws.
				synchronized (values) {
					appDelegate.Values(values);
				}
				// Called from the scheduler thread, hence postInvalidate rather than invalidate.
				postInvalidate();
			}
		}
	};
	
	@Override
	public void draw(Canvas canvas) {
		// The trace and the peak of one draw come from one frame of the poll.
		synchronized (values) {
			super.draw(canvas);
		}
	}
	
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		// 最大振幅の周波数を検出 / Detect frequency when reaching maximum amplitude
		if(showPeak) {
			paint.setColor(peakColor);
	
			// 開始インデックスを算出 / Indexes a start
			int iStart = (int)(Math.max(AppDelegate.freqMin, AppDelegate.freqMinLog) * xValueRate);
			
			// 終了インデックスを算出 / Indexes the end
			int iEnd = (int)(AppDelegate.freqMax * xValueRate);
			
			// 最大値と、最大値が有るインデックスを検出 / Detects a maximum value 
            int iKeep = iStart;
		    // The search starts at max(freqMin, freqMinLog), i.e. 30 Hz times xValueRate, so the
		    // peak bin never maps to 0 Hz, whose log10 would be negative infinity in bx. Only a
		    // strictly larger value moves iKeep, so ties keep the lower frequency.
		    float maxValue = values[iStart];
		    for(int i = iStart + 1; i < iEnd; i++) {
		        if(maxValue < values[i]) {
		        	maxValue = values[i];
		        	iKeep = i;
		    	}
		    }
		    
		    // 対応する座標を算出 / Coordinates corresponding to the calculation
			float bx = (float)((Math.log10((double)iKeep / xValueRate) - Math.log10(xMinimumValue)) * graphWidth / (Math.log10(xMaximumValue) - Math.log10(xMinimumValue)));
			// Screen y grows downward, so a higher dB value gives a smaller by.
			float by = graphHeight - (maxValue - yMinimumValue) * graphHeight / (yMaximumValue - yMinimumValue);
			
			// 線を描画 / Draw a line with
			canvas.drawLine(offsetLeft + bx, offsetTop, offsetLeft + bx, offsetTop + graphHeight, paint);
			canvas.drawLine(offsetLeft, offsetTop + by, graphWidth + offsetLeft, offsetTop + by, paint);
			
			// 文字列を描画 / Draw a string
			String string = String.format("%.0f[Hz] / %.1f[dB]", iKeep / xValueRate, maxValue);			
			textPaint.setColor(peakColor);
			float length = textPaint.measureText(string);
			// Right-aligned at the plot's right edge, one text line below the top.
			canvas.drawText(string, offsetLeft + graphWidth - length, offsetTop + (fontMetrics.descent - fontMetrics.ascent), textPaint);
		}
		
		// 画面にタッチした場合 / If you touched the screen
		if(cursorEnable) {
			int cColor = Color.argb(0xff, 0xff, 0xff, 0x80);
			
			// 線を描画 / Draw a line with
			paint.setColor(cColor);
			textPaint.setColor(cColor);
			// cursorY is a raw view coordinate, so no offset is added here.
			canvas.drawLine(offsetLeft, cursorY, graphWidth + offsetLeft, cursorY, paint);
			
			// 文字列を描画 / Draw a string
			String string = String.format(" %.1f[dB] ",(graphHeight - cursorY + offsetTop) * (yMaximumValue - yMinimumValue) / graphHeight + yMinimumValue);
			float length = textPaint.measureText(string);
			canvas.drawText(string, (cursorX - offsetLeft < graphWidth / 2.0f ? offsetLeft + graphWidth - length : offsetLeft),
						cursorY - offsetTop < graphHeight / 2.0f ? cursorY + (fontMetrics.descent - fontMetrics.ascent) : cursorY - (fontMetrics.descent - fontMetrics.ascent), textPaint);
			
			// 線を描画 / Draw a line with
			canvas.drawLine(cursorX, offsetTop, cursorX, graphHeight + offsetTop, paint);
			
			// 文字列を描画 / Draw a string
			float a = (float)((Math.log10(xMaximumValue) - Math.log10(xMinimumValue)) * (cursorX - offsetLeft) / graphWidth + Math.log10(xMinimumValue));
			string = String.format(" %.0f[Hz] ", Math.pow(10, a));
			length = textPaint.measureText(string);

			canvas.drawText(string, cursorX - offsetLeft < graphWidth / 2.0f ? cursorX : cursorX - length,
						offsetTop + (fontMetrics.descent - fontMetrics.ascent), textPaint);
		}
	}
	
    public boolean onTouchEvent(MotionEvent event) {
        cursorX = event.getX();
        cursorY = event.getY();

        // A point on the border counts as inside; every touch action, including lift, updates the
        // cursor and triggers a redraw.
        if(cursorX < offsetLeft || offsetLeft + graphWidth < cursorX || cursorY < offsetTop || offsetTop + graphHeight < cursorY)
        {
        	cursorEnable = false;
        }
        else
        {
        	cursorEnable = true;
        }
        postInvalidate();
        return true;
    }
}
