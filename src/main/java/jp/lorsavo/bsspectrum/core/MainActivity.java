/*
 * Runs a landscape spectrum screen that stacks a scale view and a live plot view inside a
 * RelativeLayout, and controls audio capture through the application's AppDelegate. onCreate sets
 * up capture once and wires the buttons. onResume rebuilds both views from the saved preferences,
 * passes the settings to the delegate, and then restarts capture if the user left it running.
 * onPause stops the plot and capture, and onDestroy ends capture. The `on` flag, the peak setting
 * and the optional comparison snapshot view are shared between the button handlers and the
 * lifecycle methods.
 */
package jp.lorsavo.bsspectrum.core;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

public class MainActivity extends Activity {
	/**
	 * scale and plot are replaced on every onResume. plotCompare is non-null only while a snapshot
	 * is on screen, and its state picks the photo button image.
	 */
	private GraphScaleView scale = null;
	private GraphPlotView plot = null;
	private GraphPlotView plotCompare = null;
	/**
	 * This flag records whether the user wants capture running, so onResume can restart it.
	 */
	private boolean on = true;
	/**
	 * This is kept here so the setting survives when onResume creates a new plot.
	 */
	private boolean showPeak = false;
	
	/** Called when the activity is first created. */
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE); 
        AppDelegate delegate = (AppDelegate)getApplication();
        // This is paired with MicExit in onDestroy.
        delegate.MicInit();
        final View button0 = findViewById(R.id.button_start);
        // Press shows the highlighted icon, and release restores the icon for the current capture
        // state. Returning false lets the click listener still receive the tap.
        button0.setOnTouchListener(new View.OnTouchListener() {
        	@Override
        	public boolean onTouch(View v, MotionEvent event) {
        		AppDelegate delegate = (AppDelegate)getApplication();
            	if (event.getAction() == MotionEvent.ACTION_DOWN) {
            		if (delegate.mic() == true) {
            			((ImageButton)v).setImageResource(R.drawable.button_pause_hl);
            		}
            		else {
            			((ImageButton)v).setImageResource(R.drawable.button_start_hl);
            		}
            	}
            	else if (event.getAction() == MotionEvent.ACTION_UP) {
            		if (delegate.mic() == true) {
            			((ImageButton)v).setImageResource(R.drawable.button_pause);
            		}
            		else {
            			((ImageButton)v).setImageResource(R.drawable.button_start);
            		}
            	}
            	return false;
        	}
        });
        findViewById(R.id.button_start).setOnClickListener(new OnClickListener() {        	
        	@Override
        	public void onClick(View v) {
        		AppDelegate delegate = (AppDelegate)getApplication();
            	// The plot stops before capture does. `on` and the icon change only when the
            	// delegate reports success, so a failed start or stop leaves both as they were.
            	if (delegate.mic() == true) {
            		plot.stop();
            		if (delegate.micStop() == true) {
                		on = false;
            			((ImageButton)v).setImageResource(R.drawable.button_start);
            		}
            	}
            	else {
            		if (delegate.micStart() == true) {
                		on = true;
            			((ImageButton)v).setImageResource(R.drawable.button_pause);
            			plot.start();
            		}
            	}
        	}
        });
        // peak
        findViewById(R.id.button_up).setOnTouchListener(new OnTouchListener() {
        	public boolean onTouch(View v, MotionEvent event) {
        		if (event.getAction() == MotionEvent.ACTION_DOWN) {
        			((ImageButton)v).setImageResource(R.drawable.button_up_hl);
        		}
        		else if (event.getAction() == MotionEvent.ACTION_UP) {
        			if (showPeak) {
        				((ImageButton)v).setImageResource(R.drawable.button_up_on);
        			}
        			else {
        				((ImageButton)v).setImageResource(R.drawable.button_up);
        			}
        		}
        		return false;
        	}
        });
        findViewById(R.id.button_up).setOnClickListener(new OnClickListener() {
        	public void onClick(View v) {
        		if (showPeak) {
        			// The chained assignment keeps the activity's flag and the plot's flag equal,
        			// and postInvalidate then redraws the plot.
        			plot.showPeak = showPeak = false;
        			((ImageButton)v).setImageResource(R.drawable.button_up);
        		}
        		else {
        			plot.showPeak = showPeak = true;
        			((ImageButton)v).setImageResource(R.drawable.button_up_on);
        		}
        		plot.postInvalidate();
        	}
        });
        findViewById(R.id.button_photo).setOnTouchListener(new OnTouchListener() {
        	public boolean onTouch(View v, MotionEvent event) {
        		if (event.getAction() == MotionEvent.ACTION_DOWN) {
        			((ImageButton)v).setImageResource(R.drawable.button_photo_hl);
        		}
        		else if (event.getAction() == MotionEvent.ACTION_UP) {
        			if (plotCompare != null) {
        				((ImageButton)v).setImageResource(R.drawable.button_photo_on);
        			}
        			else {
        				((ImageButton)v).setImageResource(R.drawable.button_photo);
        			}
        		}
        		return false;
        	}
        });
        findViewById(R.id.button_photo).setOnClickListener(new OnClickListener() {
        	public void onClick(View v) {
        		RelativeLayout layout = (RelativeLayout)findViewById(R.id.relativeLayout1);
        		// This toggles the snapshot. A new snapshot is made only while capture is running.
        		// Otherwise nothing happens, and the icon stays as the touch release set it.
        		if (plotCompare != null) {
	        		layout.removeView(plotCompare);
	        		plotCompare = null;
        			((ImageButton)v).setImageResource(R.drawable.button_photo);
        		}
        		else {
        			AppDelegate delegate = (AppDelegate)getApplication();
        			if (delegate.mic() == true) {
        				// With no stored "mode", log mode is used.
        				boolean logMode = PreferenceManager.getDefaultSharedPreferences(MainActivity.this).getBoolean("mode", true);
        			
	        			if (logMode == false) {
	        				plotCompare = new GraphPlotView(MainActivity.this);
	        			}
	        			else {
	        				plotCompare = new GraphPlotLogView(MainActivity.this);
	        			}
	        			// These settings match the main plot's count, axis ranges and offsets from
	        			// onResume so the two curves line up. Only the colour differs.
	        			plotCompare.count = 512;
	        			plotCompare.values = new float[plotCompare.count];
	       				plotCompare.xValueRate = 0.023219954f;
	       				plotCompare.xMinimumValue = (logMode == false ? AppDelegate.freqMin : AppDelegate.freqMinLog);
	        			plotCompare.xMaximumValue = AppDelegate.freqMax;
	        			plotCompare.yMinimumValue = AppDelegate.ampMin;
	        			plotCompare.yMaximumValue = AppDelegate.ampMax;
	        			plotCompare.color = Color.argb(255, 0, 128, 255);
	        			plotCompare.offsetLeftRatio = AppDelegate.offsetLeftRatio;
	        			plotCompare.offsetRightRatio = AppDelegate.offsetRightRatio;
	        			plotCompare.offsetTopRatio = AppDelegate.offsetTopRatio;
	        			plotCompare.offsetBottomRatio = AppDelegate.offsetBottomRatio;
	        			// Nothing else in this class writes to this array, so this call decides
	        			// what the snapshot shows.
	        			delegate.Values(plotCompare.values);
	        			// Adding at index -1 appends the view, so it draws on top of the live
	        			// plot.
	        			layout.addView(plotCompare, -1);
	        			((ImageButton)v).setImageResource(R.drawable.button_photo_on);
        			}
        		}
        	}
        });
        findViewById(R.id.button_setting).setOnTouchListener(new OnTouchListener() {
        	public boolean onTouch(View v, MotionEvent event) {
        		if (event.getAction() == MotionEvent.ACTION_DOWN) {
        			((ImageButton)v).setImageResource(R.drawable.button_setting_hl);
        		}
        		else if (event.getAction() == MotionEvent.ACTION_UP) {
        			((ImageButton)v).setImageResource(R.drawable.button_setting);
        		}
        		return false;
        	}
        });
        findViewById(R.id.button_setting).setOnClickListener(new OnClickListener() {
        	public void onClick(View v) {
        		Intent intent = new Intent(MainActivity.this, SettingActivity.class);
        		startActivity(intent);
        	}
        });
    }
	
	@Override
	protected void onResume() {
		super.onResume();
		// The string settings are passed to Integer.parseInt below, so a non-numeric stored value
		// throws there.
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		boolean logMode = pref.getBoolean("mode", true);
		String window = pref.getString("window", "0");
		String decay = pref.getString("decay", "1000");
		String ampOffset = pref.getString("amp_offset", "30");
		boolean autoLock = pref.getBoolean("autoLock", true);
		// The screen is kept on only when auto-lock is off. onPause clears the flag.
		if (autoLock == false) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		AppDelegate delegate = (AppDelegate)getApplication();
		// scale
		RelativeLayout layout = (RelativeLayout)findViewById(R.id.relativeLayout1);
		// The old view is removed before a new one is added, so repeated resumes do not stack
		// views.
		if (scale != null) {
			layout.removeView(scale);
		}
		if (logMode == false) {
			scale = new GraphScaleView(this);
		}
		else {
			scale = new GraphScaleLogView(this);
		}
		// init
		scale.xLabel = "Frequency [Hz]";
		scale.yLabel = "Amplitude [dB]";
		scale.showsFrame = false;
		scale.showsXAdditionalLines = true;
		scale.showsYAdditionalLines = false;
		// Log mode starts the x axis at a different minimum than linear mode.
		scale.xMinimumValue = (logMode == false ? AppDelegate.freqMin : AppDelegate.freqMinLog);
		scale.xMaximumValue = AppDelegate.freqMax;
		scale.xValueRate = 0.023219954f;
		// With these units, the scale's formatter shows whole numbers on both axes: 5000 and 10
		// both give 0 decimals.
		scale.xUnit = 5000;
		scale.xUnitAutoUpdate = true;
		scale.yMinimumValue = AppDelegate.ampMin;
		scale.yMaximumValue = AppDelegate.ampMax;
		scale.yUnit = 10;
		scale.offsetLeftRatio = AppDelegate.offsetLeftRatio;
		scale.offsetRightRatio = AppDelegate.offsetRightRatio;
		scale.offsetTopRatio = AppDelegate.offsetTopRatio;
		scale.offsetBottomRatio = AppDelegate.offsetBottomRatio;
		// The scale is added before the plot so the curve draws over the grid.
		layout.addView(scale, -1);
		// plot
		if (plot != null) {
			layout.removeView(plot);
		}
		if (logMode == false) {
			plot = new GraphPlotFrequencyResponseView(this);
		}
		else {
			plot = new GraphPlotLogFrequencyResponseView(this);
		}
		plot.count = 512;
		plot.values = new float[plot.count];
		plot.xValueRate = 0.023219954f;
		plot.xMinimumValue = (logMode == false ? AppDelegate.freqMin : AppDelegate.freqMinLog);
		plot.xMaximumValue = AppDelegate.freqMax;
		plot.yMinimumValue = AppDelegate.ampMin;
		plot.yMaximumValue = AppDelegate.ampMax;
		plot.color = Color.GREEN;
		plot.offsetLeftRatio = AppDelegate.offsetLeftRatio;
		plot.offsetRightRatio = AppDelegate.offsetRightRatio;
		plot.offsetTopRatio = AppDelegate.offsetTopRatio;
		plot.offsetBottomRatio = AppDelegate.offsetBottomRatio;
		plot.showPeak = showPeak;
		layout.addView(plot, -1);
		// The comparison view is taken out of the layout and dropped, as the photo button shows.
		if (plotCompare != null) {
			layout.removeView(plotCompare);
			plotCompare = null;
		}
		// delegate
		delegate.SetMode(logMode == false ? 0 : 1);
		delegate.SetWindow(Integer.parseInt(window));
		delegate.SetDecay(Integer.parseInt(decay));
		delegate.SetAmpOffset(Integer.parseInt(ampOffset));
		// start
		ImageButton button = (ImageButton)findViewById(R.id.button_start);
		// Capture restarts only if it is stopped and the user last left it running. If micStart
		// fails, the start icon is shown.
		if (delegate.mic() == false) {
			if (this.on) {
				if (delegate.micStart() == true) {
					button.setImageResource(R.drawable.button_pause);
					plot.start();
				}
				else {
					button.setImageResource(R.drawable.button_start);
				}
			}
			else {
				button.setImageResource(R.drawable.button_start);
			}
		}
		else {
			button.setImageResource(R.drawable.button_start);
		}
		// The snapshot was dropped above, so the photo icon is reset to match.
		button = (ImageButton)findViewById(R.id.button_photo);
		button.setImageResource(R.drawable.button_photo);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		AppDelegate delegate = (AppDelegate)getApplication();
		// `on` is left unchanged so that onResume can resume capture.
		if (delegate.mic() == true) {
			if (plot != null) {
				plot.stop();
			}
			delegate.micStop();
		}
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override
	protected void onDestroy() {
		AppDelegate delegate = (AppDelegate)getApplication();
        // Capture is ended before the activity is torn down.
        delegate.MicExit();
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean ret = super.onCreateOptionsMenu(menu);
		// These item ids, 1 and 2, are the ones matched in onMenuItemSelected.
		menu.add(0, 1, 0, "Setting");
		menu.add(0, 2, 0, "Facebook");
		return ret;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		super.onMenuItemSelected(featureId, item);
	    switch (item.getItemId()) {
		    case 1:
	    		Intent intent = new Intent(this, SettingActivity.class);
	    		startActivity(intent);
		    	break;
		    // This item opens a fixed web page with ACTION_VIEW.
		    case 2:
		    	intent = new Intent();
		    	intent.setAction(Intent.ACTION_VIEW);
		    	intent.setData(Uri.parse("http://www.facebook.com/sample.page"));
		    	startActivity(intent);
		    	break;
	    }
	    // Returns true for every item, including ids this switch does not handle.
	    return true;
	}
}
