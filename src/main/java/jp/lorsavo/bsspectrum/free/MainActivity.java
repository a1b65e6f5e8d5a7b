/*
 * Runs the spectrum screen. The shared application object owns the microphone and the analysis,
 * while this activity builds a scale view and a live plot view inside a relative layout and wires
 * up the start, peak, snapshot and settings buttons. onCreate initializes the mic once and
 * installs the listeners. Each onResume rebuilds the scale and plot from stored preferences,
 * pushes those settings to the shared object and restarts capture if the user left it on. onPause
 * stops the plot and mic, and onDestroy releases the mic. The fields on, showPeak and plotCompare
 * carry button state between these callbacks and the listeners.
 */
package jp.lorsavo.bsspectrum.free;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import jp.lorsavo.bsspectrum.core.AppDelegate;
import jp.lorsavo.bsspectrum.core.GraphPlotFrequencyResponseView;
import jp.lorsavo.bsspectrum.core.GraphPlotLogFrequencyResponseView;
import jp.lorsavo.bsspectrum.core.GraphPlotLogView;
import jp.lorsavo.bsspectrum.core.GraphPlotView;
import jp.lorsavo.bsspectrum.core.GraphScaleLogView;
import jp.lorsavo.bsspectrum.core.GraphScaleView;
import jp.lorsavo.bsspectrum.core.SettingActivity;

public class MainActivity extends Activity {

	/**
	 * The banner is created in onCreate, then resumed, paused and destroyed in step with the
	 * activity lifecycle.
	 */
	private AdView adView;
	private GraphScaleView scale = null;
	/**
	 * Replaced on every resume, so listeners read this field at click time rather than holding an
	 * older view.
	 */
	private GraphPlotView plot = null;
	/**
	 * Null means no snapshot is shown; the photo button's image follows this.
	 */
	private GraphPlotView plotCompare = null;
	/**
	 * Whether capture should run. It starts true so the first resume starts the mic, and only an
	 * explicit stop click clears it, so a pause by onPause is undone on the next resume.
	 */
	private boolean on = true;
	/**
	 * Kept here because the plot is recreated on each resume and gets this value copied onto it.
	 */
	private boolean showPeak = false;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After the layout is set, the screen is locked to landscape and the shared object's mic
        // is initialized once; MicExit in onDestroy is its counterpart.
        setContentView(R.layout.main);
        
        // 横向きに固定
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        // Get global variable
        AppDelegate appDelegate = (AppDelegate)this.getApplication();

        // Initialize mic
        appDelegate.MicInit();

        // admob
		// Create the adView
		adView = new AdView(this);
		// Unit id and size must be set before loadAd is called below.
		adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
		adView.setAdSize(AdSize.SMART_BANNER);

		// Apppend adView to adLayout
		LinearLayout layout = (LinearLayout) this.findViewById(R.id.adLayout);
		// The banner goes into the adLayout container from the main layout.
		layout.addView(adView);

		// Request for Ads
		AdRequest adRequest = new AdRequest.Builder().build();
		
		// Load ads into Banner views
		adView.loadAd(adRequest);
		        
        // リスナの設定：START
        findViewById(R.id.button_start).setOnTouchListener(new View.OnTouchListener() {
        	// Only swaps pressed and released artwork, chosen from mic(): a running mic shows
        	// pause art and a stopped one shows start art.
        	public boolean onTouch(View v, MotionEvent event) {
                // Get global variable
                AppDelegate appDelegate = (AppDelegate)MainActivity.this.getApplication();

	        	if (event.getAction() == MotionEvent.ACTION_DOWN) {
	        		if (appDelegate.mic())
	        			((ImageButton)v).setImageResource(R.drawable.button_pause_hl);
	        		else
	        			((ImageButton)v).setImageResource(R.drawable.button_start_hl);
	        	}
	        	else if (event.getAction() == MotionEvent.ACTION_UP) {
	        		if (appDelegate.mic())
	        			((ImageButton)v).setImageResource(R.drawable.button_pause);
	        		else
	        			((ImageButton)v).setImageResource(R.drawable.button_start);
	        	}
	            // Returning false leaves the event unconsumed so the click listener still runs.
	            return false;
	        }
        });
        findViewById(R.id.button_start).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Get global variable
                AppDelegate appDelegate = (AppDelegate)MainActivity.this.getApplication();
                
                // Toggles capture. The plot is stopped before the mic, and on and the image change
                // only if micStop reports success, so a failed stop leaves the state unchanged.
                if (appDelegate.mic()) {
                	plot.stop();
                	if (appDelegate.micStop()) {
                		on = false;
	        			((ImageButton)v).setImageResource(R.drawable.button_start);
                	}
                } else {
                	// The plot starts only after micStart succeeds, and on is set so later resumes
                	// restart capture.
                	if (appDelegate.micStart()) {
                		on = true;
	        			((ImageButton)v).setImageResource(R.drawable.button_pause);
                		plot.start();
						// DEBUG is false in BuildConfig, so the upgrade dialog follows every
						// successful start.
						if(!BuildConfig.DEBUG)
                        showDialog(0);
                	}
                }
            }
        });
        
        // リスナの設定：UP
        findViewById(R.id.button_up).setOnTouchListener(new View.OnTouchListener() {
        	public boolean onTouch(View v, MotionEvent event) {
	        	// The release image comes from the current showPeak; the click handler then sets
	        	// the final image after toggling.
	        	if (event.getAction() == MotionEvent.ACTION_DOWN) {
	                ((ImageButton)v).setImageResource(R.drawable.button_up_hl);
	        	} else if (event.getAction() == MotionEvent.ACTION_UP) {
	        		if (showPeak)
	        			((ImageButton)v).setImageResource(R.drawable.button_up_on);
	        		else
	        			((ImageButton)v).setImageResource(R.drawable.button_up);
	        	}
	            return false;
	        }
        });
        findViewById(R.id.button_up).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	if (showPeak) {
            		// One chained assignment updates both the plot's flag and the field, which
            		// outlives the plot.
            		plot.showPeak = showPeak = false;
        			((ImageButton)v).setImageResource(R.drawable.button_up);
            	} else {
            		plot.showPeak = showPeak = true;
        			((ImageButton)v).setImageResource(R.drawable.button_up_on);
            	}
                // Redraw
                plot.postInvalidate();
            }
        });
        
        // リスナの設定：photo
        findViewById(R.id.button_photo).setOnTouchListener(new View.OnTouchListener() {
        	public boolean onTouch(View v, MotionEvent event) {
        		if (event.getAction() == MotionEvent.ACTION_DOWN) {
	        		((ImageButton)v).setImageResource(R.drawable.button_photo_hl);
	        	} else if (event.getAction() == MotionEvent.ACTION_UP) {
	        		// The release image shows whether a snapshot currently exists.
	        		if (plotCompare != null)
	        			((ImageButton)v).setImageResource(R.drawable.button_photo_on);
	        		else
	        			((ImageButton)v).setImageResource(R.drawable.button_photo);
	        	}
	            return false;
	        }
        });
        findViewById(R.id.button_photo).setOnClickListener(new View.OnClickListener() {	
        	// Toggles a frozen copy of the current spectrum drawn over the live plot.
        	public void onClick(View v) {
                // Get global variable
                AppDelegate appDelegate = (AppDelegate)MainActivity.this.getApplication();

                // Get a reference of the RelativeLayout
        		RelativeLayout layout = (RelativeLayout)findViewById(R.id.relativeLayout1);
        		
        		// Toggle display of plotCompare
        		if (plotCompare != null) {
        			layout.removeView(plotCompare);
        			// Nulling the field is what later touch and click handlers test to know the
        			// snapshot is gone.
        			plotCompare = null;
        			
        			// Change button image
        			((ImageButton)v).setImageResource(R.drawable.button_photo);
        		} else {
                    // A snapshot is taken only while the mic runs; otherwise the click changes
                    // nothing.
                    if (appDelegate.mic()) {
            	    	SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
            	    	// The preference is inverted. With the default true, mode is false, so a
            	    	// log view with freqMinLog as its lower bound is used.
            	    	boolean mode = !pref.getBoolean("mode", true);

            	    	// Create and set plotCompare
            	    	if (mode) {
            	    		plotCompare = new GraphPlotView(MainActivity.this);
            	    	} else {
            	    		plotCompare = new GraphPlotLogView(MainActivity.this);
            	    	}
            	    	// 512 values, matching the live plot's count so the copied spectrum fills
            	    	// the array exactly.
            	    	plotCompare.count = 512;
            	    	plotCompare.values = new float[plotCompare.count];
            	    	// The same x rate, bounds and offsets as the scale and live plot keep the
            	    	// snapshot's points aligned with them.
            	    	plotCompare.xValueRate = 0.023219954f;
                    	plotCompare.xMinimumValue = mode?AppDelegate.freqMin:AppDelegate.freqMinLog;
                    	plotCompare.xMaximumValue = AppDelegate.freqMax;
                    	plotCompare.yMinimumValue = AppDelegate.ampMin;
                    	plotCompare.yMaximumValue = AppDelegate.ampMax;
                    	// Blue distinguishes the frozen curve from the green live plot.
                    	plotCompare.color = Color.argb(255, 0, 128, 255);
                    	plotCompare.offsetLeftRatio = AppDelegate.offsetLeftRatio;
                    	plotCompare.offsetRightRatio = AppDelegate.offsetRightRatio;
                    	plotCompare.offsetTopRatio = AppDelegate.offsetTopRatio;
                    	plotCompare.offsetBottomRatio = AppDelegate.offsetBottomRatio;
                    	// The shared object fills the new array with its current values, freezing
                    	// this moment's spectrum.
                    	appDelegate.Values(plotCompare.values);
                		// Index -1 appends the view last, so it is drawn above the scale and live
                		// plot.
                		layout.addView(plotCompare, -1);
                		
                		// Change button image
            			((ImageButton)v).setImageResource(R.drawable.button_photo_on);
                    }
        		}
        	}
        });
        
        // リスナの設定：Setting
        findViewById(R.id.button_setting).setOnTouchListener(new View.OnTouchListener() {
        	public boolean onTouch(View v, MotionEvent event) {
	        	if (event.getAction() == MotionEvent.ACTION_DOWN) {
	                ((ImageButton)v).setImageResource(R.drawable.button_setting_hl);
	        	} else if (event.getAction() == MotionEvent.ACTION_UP) {
	                ((ImageButton)v).setImageResource(R.drawable.button_setting);
	        	}
	            return false;
	        }
        });
        findViewById(R.id.button_setting).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Returning from settings runs onResume, which rebuilds the views with any changed
                // preferences.
                Intent intent = new Intent(MainActivity.this, SettingActivity.class);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
    	final boolean mode = !pref.getBoolean("mode", true);
    	// Stored as strings with string defaults; they are parsed to int further down.
    	final String window = pref.getString("window", "0");
    	final String decay = pref.getString("decay", "1000");
    	final String ampOffset = pref.getString("amp_offset", "30");
    	
		// Get the preference value
		boolean autoLock = pref.getBoolean("autoLock", true);
		// With autoLock off, the keep-screen-on flag is added; onPause clears it, so each resume
		// decides again.
		if(!autoLock)
			// Keep the screen on
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // アプリ共通データの取得
        AppDelegate appDelegate = (AppDelegate)this.getApplication();

        // Get a reference of the RelativeLayout
        RelativeLayout layout = (RelativeLayout)findViewById(R.id.relativeLayout1);

        // Alloc scale
        if (scale != null)
			layout.removeView(scale);
		// Linear or log scale, following the same inverted preference as the plots.
		if (mode) {
			scale = new GraphScaleView(this);
		} else {
			scale = new GraphScaleLogView(this);
		}
        scale.xLabel = "Frequency [Hz]";
        scale.yLabel = "Amplitude [dB]";
        scale.showsFrame = false;
        scale.showsXAdditionalLines = true;
        scale.showsYAdditionalLines = false;
        // The lower bound depends on the mode because the log axis uses its own minimum.
        scale.xMinimumValue = mode?AppDelegate.freqMin:AppDelegate.freqMinLog;
        scale.xMaximumValue = AppDelegate.freqMax;
        scale.xValueRate = 0.023219954f;
        // Starting x grid step of 5000, with automatic updating turned on on the next line.
        scale.xUnit = 5000;
        scale.xUnitAutoUpdate = true;
        scale.yMinimumValue = AppDelegate.ampMin;
        scale.yMaximumValue = AppDelegate.ampMax;
        scale.yUnit = 10f;
        scale.offsetLeftRatio = AppDelegate.offsetLeftRatio;
        scale.offsetRightRatio = AppDelegate.offsetRightRatio;
        scale.offsetTopRatio = AppDelegate.offsetTopRatio;
        scale.offsetBottomRatio = AppDelegate.offsetBottomRatio;
        // The scale is added before the plot, so the plot draws over it.
        layout.addView(scale, -1);

        // Alloc plot
        if (plot != null)
			layout.removeView(plot);
		// Frequency-response variants are used for the live plot, in linear or log form.
		if (mode) {
			plot = new GraphPlotFrequencyResponseView(this);
		} else {
			plot = new GraphPlotLogFrequencyResponseView(this);
		}
        plot.count = 512;
        plot.values = new float[plot.count];
        plot.xValueRate = 0.023219954f;
        plot.xMinimumValue = mode?AppDelegate.freqMin:AppDelegate.freqMinLog;
        plot.xMaximumValue = AppDelegate.freqMax;
        plot.yMinimumValue = AppDelegate.ampMin;
        plot.yMaximumValue = AppDelegate.ampMax;
        plot.color = Color.GREEN;
        plot.offsetLeftRatio = AppDelegate.offsetLeftRatio;
        plot.offsetRightRatio = AppDelegate.offsetRightRatio;
        plot.offsetTopRatio = AppDelegate.offsetTopRatio;
        plot.offsetBottomRatio = AppDelegate.offsetBottomRatio;
        // Carries the peak toggle onto the freshly created plot.
        plot.showPeak = showPeak;
        layout.addView(plot, -1);

        // plotCompare
        if (plotCompare != null) {
			// Any snapshot is dropped on resume, since the mode may have changed; the photo image
			// is reset below to match.
			layout.removeView(plotCompare);
			plotCompare = null;
        }

        // Mode is sent as 0 for linear and 1 for log. With the default preference true, mode is
        // false, so SetMode(1) is called.
        appDelegate.SetMode(mode?0:1);
        // Integer.parseInt throws NumberFormatException if a stored string is not a decimal
        // integer.
        appDelegate.SetWindow(Integer.parseInt(window));
        appDelegate.SetDecay(Integer.parseInt(decay));
        appDelegate.SetAmpOffset(Integer.parseInt(ampOffset));

        // Start ボタンの状態の更新
        ImageButton v = (ImageButton)findViewById(R.id.button_start);
        // A stopped mic is restarted only when on is still set; if micStart fails, the button
        // falls back to the start image.
        if (!appDelegate.mic()) {
        	if (on) {
        		if (appDelegate.micStart()) {
	        		v.setImageResource(R.drawable.button_pause);
	        		plot.start();
        		} else {
	        		v.setImageResource(R.drawable.button_start);
        		}
        	} else {
        		v.setImageResource(R.drawable.button_start);
        	}
        } else {
        	v.setImageResource(R.drawable.button_start);
        }

        // photoボタンの状態更新
        ImageButton photov = (ImageButton)findViewById(R.id.button_photo);
        // Matches the snapshot cleared above.
        photov.setImageResource(R.drawable.button_photo);
        
        // admob
		// Resume the adView
		adView.resume();

		// Show the full version dialog after a delay
		Handler handler = new Handler();

		// 1 sec.
		handler.postDelayed(new Runnable() {
			// Runs on the main thread one second (1000 ms) after resume and shows the upgrade
			// dialog, since DEBUG is false.
			public void run() {
				if(!BuildConfig.DEBUG)
                showDialog(0);
			}
		}, 1000);
        
    }

    @Override
    protected void onPause() {
    	// admob
		// Pause the adView
		adView.pause();
		
		// The banner is paused before the superclass call, then capture is stopped afterwards.
		super.onPause();

        AppDelegate appDelegate = (AppDelegate)this.getApplication();
		
        // Stop to show
		if (appDelegate.mic()) {
			// Guards against a pause before any plot exists.
			if (plot != null)
			plot.stop();
	        appDelegate.micStop();
		}
		
        // Undoes the keep-screen-on flag possibly added in onResume.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onDestroy() {
        // アプリ共通データの取得
        AppDelegate appDelegate = (AppDelegate)this.getApplication();
        // Releases what MicInit set up in onCreate, before the banner is torn down.
        appDelegate.MicExit();
        
        // admob
		// Destroy the adView
		adView.destroy();
        
        super.onDestroy();
    }

    // メニューを作成する
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean ret = super.onCreateOptionsMenu(menu);

        // Item ids 1 and 2 are the cases matched in onMenuItemSelected.
        menu.add(0, 1, 0, "Setting");
        menu.add(0, 2, 0, "Facebook");

        return ret;
    }

    // オプションメニューが選択された
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        super.onMenuItemSelected(featureId, item);

        // Both cases start a new activity, and any other id is ignored.
        switch (item.getItemId()) {
        case 1:
            Intent intent = new Intent(MainActivity.this, SettingActivity.class);
            startActivity(intent);
            break;
        case 2:
            intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            // Opens an external web page through whatever app handles ACTION_VIEW.
            intent.setData(Uri.parse("http://www.facebook.com/example-page"));
            startActivity(intent);
            break;
        default:
            break;
        }

        // Reports the selection as handled for every item id.
        return true;
    }
    
    // ライトバージョンのプレゼン
	@Override
	protected Dialog onCreateDialog(int id) {
		// The id is ignored, so every showDialog call in this class gets this same upgrade prompt,
		// which the platform builds once per id and reuses.
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle("bs-spectrum");
		alertDialogBuilder.setMessage("The full version is ad-free and has all features unlocked.");
		alertDialogBuilder.setPositiveButton("Get Full Version", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				// Opens the store listing of the full version through ACTION_VIEW.
				intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=jp.lorsavo.bsspectrum"));
				startActivity(intent);
			}
		});
		// An empty handler, so Continue only dismisses the dialog.
		alertDialogBuilder.setNegativeButton("Continue", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

			}
		});
		AlertDialog alertDialog = alertDialogBuilder.create();
		return alertDialog;
	}

}
