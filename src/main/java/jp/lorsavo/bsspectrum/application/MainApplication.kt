/*
 * Bridges the app to a native audio spectrum library. The library is loaded when the class is
 * first used, and the microphone is initialized in onCreate. It observes the process lifecycle: a
 * recording interrupted on ON_PAUSE is restarted on ON_RESUME, tracked by isPaused. Settings
 * properties and values() read and write state held on the native side.
 */
package jp.lorsavo.bsspectrum.application

import android.app.Application
import android.util.Log
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner

class MainApplication : Application(), LifecycleObserver {
    private val TAG = javaClass.simpleName

    val sampleRate = 44100f
    val fftOrder = 10
    val freqMin = 0f
    val freqMax = 20000f
    val freqMinLog = 30f
    val ampMin = 0f
    val ampMax = 80f

    val offsetLeftRatio   = 2f / 24f
    val offsetRightRatio  = 1f / 24f
    val offsetTopRatio    = 1f / 56.4f
    val offsetBottomRatio = 8f / 56.4f

    /**
     * Set only when a pause stopped an active recording, so resuming never starts a recording the
     * user had stopped.
     */
    private var isPaused = false
    var isRecording = false

    fun isFree() : Boolean {
        return BuildConfig.VER.equals("free")
    }

    override fun onCreate() {
        super.onCreate()
        // Registering with ProcessLifecycleOwner makes the pause and resume callbacks follow
        // whole-process foreground state rather than any single activity.
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)
        MicInit()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    fun onApplicationCreate() {
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onApplicationStart() {
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onApplicationStop() {
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    fun onApplicationResume() {
        if (this.isPaused) {
            this.start()
            this.isPaused = false
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    fun onApplicationPause() {
        if (this.isRecording) {
            this.stop()
            this.isPaused = true
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onApplicationDestroy() {
    }

    fun start() : Boolean {
        Log.d(TAG, "start")
        if (this.isRecording) {
            Log.d(TAG, "Already started")
            return true
        }
        // A return of 0 counts as success; any other value leaves isRecording false and makes
        // start return false.
        val ret = MicStart()
        if (ret == 0) {
            this.isRecording = true
            return true
        }
        this.isRecording = false
        return false
    }

    fun stop() : Boolean {
        Log.d(TAG, "stop")
        if (!this.isRecording) {
            Log.d(TAG, "Already stopped")
            return true
        }
        // MicStop's result is ignored, so stop returns true whenever a recording was flagged.
        MicStop()
        this.isRecording = false
        return true
    }

    fun values() : FloatArray {
        // Holds half the FFT size: with fftOrder 10, (1 shl 10) shr 1 = 1024 / 2 = 512 floats,
        // which the native call fills in place.
        val values = FloatArray((1 shl this.fftOrder) shr 1)
        Values(values)

        return values
    }

    /**
     * These properties have no Kotlin backing field; every get and set goes straight to native
     * code.
     */
    var mode : Int
        get() = Mode()
        set(mode) { SetMode(mode) }

    var window : Int
        get() = Window()
        set(window) { SetWindow(window) }

    var decay : Int
        get() = Decay()
        set(decay) { SetDecay(decay) }

    var ampOffset : Int
        get() = AmpOffset()
        set(ampOffset) { SetAmpOffset(ampOffset) }

    external fun MicInit() : Int
    external fun MicStart() : Int
    external fun MicStop() : Int
    external fun Mic() : Int
    external fun Mode() : Int
    external fun Window() : Int
    external fun Decay() : Int
    external fun AmpOffset() : Int
    external fun MicExit()
    external fun Values(values : FloatArray)
    external fun Values2() : FloatArray
    external fun SetMode(mode : Int)
    external fun SetWindow(window : Int)
    external fun SetDecay(decay : Int)
    external fun SetAmpOffset(ampOffset : Int)

    companion object {
        // load the native library
        init {
            // This runs on first use of the class, before onCreate calls MicInit, so every
            // external function is bound before use.
            System.loadLibrary("bs-spectrum-jni")
        }
    }

}
