/*
 * Holds app-wide constants for sampling, FFT, axis ranges and plot margins, loads the native
 * library when the class is initialised, and wraps the native microphone and spectrum calls.
 * micStart and micStop check Mic() first, so starting a running input or stopping a stopped one
 * does nothing.
 */
package jp.lorsavo.bsspectrum.core;

import android.app.Application;
import android.util.Log;
import android.widget.Toast;

public class AppDelegate extends Application {

	static public final float	sampleRate	= 44100f;
	static public final int		fftOrder	= 10;

	static public final float 	freqMinLog = 30f;
	static public final float 	freqMin = 0f;	// Hz
	static public final float 	freqMax = 20000f;	// Hz
	
	static public final float 	ampMin = 0f;	// dB
	static public final float 	ampMax = 80f;	// dB
	
	static public final float	offsetTopRatio		= 0.017730497f;
	static public final float	offsetBottomRatio	= 0.14184397f;
	static public final float	offsetLeftRatio		= 60f / 720f;
	static public final float	offsetRightRatio	= 30f / 720f;

	@Override
	public void onCreate() {
		Log.v("AppDelegate", "onCreate");
	}

	@Override
	public void onTerminate() {
		Log.v("AppDelegate", "onTerminate");
	}

	static { System.loadLibrary("bs-spectrum-jni"); }
	
	public boolean
	micStart() {
		
		// MicStart returning anything but 0 counts as failure: the user sees a long toast and the
		// caller gets false.
		if (!mic()) {
			if (MicStart() != 0) {
				Toast.makeText(this, "Sorry, can not start mic input", Toast.LENGTH_LONG).show();
				return false;
			}
		}
		
		return true;
	}
	
	public boolean
	micStop() {
		
		if (mic()) {
			// MicStop's result is ignored, so micStop returns true even if stopping fails.
			MicStop();
		}
		
		return true;
	}
	
	public boolean
	mic() {
		// Only exactly 1 from the native side counts as running; any other value reads as stopped.
		return Mic() == 1;
	}
	
	public native void Values(float[] values);
	
	public native void SetMode(int mode);
	public native int Mode();
	
	public native void SetWindow(int framesize);
	public native int Window();
	
	public native void SetDecay(int decay);
	public native int Decay();
	
	public native void SetAmpOffset(int db);
	public native int AmpOffset();
	
	public native int MicInit();
	public native void MicExit();
	
	public native int MicStart();		// return 0 if success.
	public native int MicStop();
	
	public native int Mic();			// return 1 if got mic.
}
