/*
 * bs-spectrum-jni: the analysis engine behind core.AppDelegate's natives. A capture thread reads
 * frames of 1024 samples from the microphone, applies the chosen window, takes a 1024-point FFT
 * and keeps the level of bins 0..511 in dB, with the amplitude offset and the display's decay.
 */
#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <string.h>

#define FFT_ORDER	10
#define FRAME		(1 << FFT_ORDER)
#define BINS		(FRAME / 2)
#define SAMPLE_RATE	44100.0
#define DISPLAY_RANGE	80.0	/* dB from the bottom to the top of the display */

#define JNI(type, name) JNIEXPORT type JNICALL Java_jp_lorsavo_bsspectrum_core_AppDelegate_##name

/* The microphone (the device's; stubs/mic.c stands in for it). */
int mic_open(void);
int mic_read(short *buf, int n);
void mic_close(void);

enum { HANNING, HAMMING, BLACKMAN, RECTANGULAR };

static int mode, window, decay, amp_offset;
static float levels[BINS];
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_t thread;
static volatile int running;

static double window_value(int type, int i)
{
	double a = 2 * M_PI * i / (FRAME - 1);

	switch (type) {
	case HANNING:
		return 0.5 - 0.5 * cos(a);
	case HAMMING:
		return 0.54 - 0.46 * cos(a);
	case BLACKMAN:
		return 0.42 - 0.5 * cos(a) + 0.08 * cos(2 * a);
	default:
		return 1.0;
	}
}

/* In-place radix-2 FFT of FRAME points. */
static void fft(double *re, double *im)
{
	int i, j, k, len, bit;

	for (i = 1, j = 0; i < FRAME; i++) {
		for (bit = FRAME >> 1; j & bit; bit >>= 1)
			j ^= bit;
		j ^= bit;
		if (i < j) {
			double t = re[i]; re[i] = re[j]; re[j] = t;
			t = im[i]; im[i] = im[j]; im[j] = t;
		}
	}
	for (len = 2; len <= FRAME; len <<= 1) {
		for (k = 0; k < len / 2; k++) {
			double wr = cos(-2 * M_PI * k / len), wi = sin(-2 * M_PI * k / len);
			for (i = k; i < FRAME; i += len) {
				int b = i + len / 2;
				double xr = re[b] * wr - im[b] * wi, xi = re[b] * wi + im[b] * wr;
				re[b] = re[i] - xr;
				im[b] = im[i] - xi;
				re[i] += xr;
				im[i] += xi;
			}
		}
	}
}

static void analyse(const short *samples)
{
	double re[FRAME], im[FRAME], fall;
	int i;

	pthread_mutex_lock(&lock);
	for (i = 0; i < FRAME; i++) {
		re[i] = samples[i] / 32768.0 * window_value(window, i);
		im[i] = 0;
	}
	fft(re, im);
	/* A falling level drops by at most DISPLAY_RANGE dB per decay ms of audio. */
	fall = decay > 0 ? DISPLAY_RANGE * (FRAME * 1000.0 / SAMPLE_RATE) / decay : HUGE_VAL;
	for (i = 0; i < BINS; i++) {
		double level = 20 * log10(fmax(hypot(re[i], im[i]), 1e-10)) + amp_offset;
		level = fmax(level, 0);
		levels[i] = (float)fmax(level, levels[i] - fall);
	}
	pthread_mutex_unlock(&lock);
}

static void *capture(void *unused)
{
	short samples[FRAME];

	while (running && mic_read(samples, FRAME) == 0)
		analyse(samples);
	return NULL;
}

static void set(int *value, int to)
{
	pthread_mutex_lock(&lock);
	*value = to;
	pthread_mutex_unlock(&lock);
}

JNI(jint, MicInit)(JNIEnv *env, jobject self)
{
	pthread_mutex_lock(&lock);
	mode = 1;
	window = HANNING;
	decay = 1000;
	amp_offset = 30;
	memset(levels, 0, sizeof(levels));
	pthread_mutex_unlock(&lock);
	return 0;
}

JNI(jint, MicStart)(JNIEnv *env, jobject self)
{
	if (running)
		return 0;
	if (mic_open() != 0)
		return -1;
	running = 1;
	if (pthread_create(&thread, NULL, capture, NULL) != 0) {
		running = 0;
		mic_close();
		return -1;
	}
	return 0;
}

JNI(jint, MicStop)(JNIEnv *env, jobject self)
{
	if (running) {
		running = 0;
		pthread_join(thread, NULL);
		mic_close();
	}
	return 0;
}

JNI(void, MicExit)(JNIEnv *env, jobject self)
{
	Java_jp_lorsavo_bsspectrum_core_AppDelegate_MicStop(env, self);
}

JNI(jint, Mic)(JNIEnv *env, jobject self)
{
	return running ? 1 : 0;
}

JNI(void, Values)(JNIEnv *env, jobject self, jfloatArray values)
{
	jsize length = (*env)->GetArrayLength(env, values);

	pthread_mutex_lock(&lock);
	(*env)->SetFloatArrayRegion(env, values, 0, length < BINS ? length : BINS, levels);
	pthread_mutex_unlock(&lock);
}

JNI(void, SetMode)(JNIEnv *env, jobject self, jint value) { set(&mode, value); }
JNI(jint, Mode)(JNIEnv *env, jobject self) { return mode; }
JNI(void, SetWindow)(JNIEnv *env, jobject self, jint value) { set(&window, value); }
JNI(jint, Window)(JNIEnv *env, jobject self) { return window; }
JNI(void, SetDecay)(JNIEnv *env, jobject self, jint value) { set(&decay, value); }
JNI(jint, Decay)(JNIEnv *env, jobject self) { return decay; }
JNI(void, SetAmpOffset)(JNIEnv *env, jobject self, jint value) { set(&amp_offset, value); }
JNI(jint, AmpOffset)(JNIEnv *env, jobject self) { return amp_offset; }
