/*
 * Stand-in for the device's microphone, which is not rebuilt. It reads 16-bit mono 44.1 kHz PCM
 * from the WAV file named by the environment variable BS_SPECTRUM_MIC and hands it out at the pace
 * a microphone records it, starting again at the file's end. With the variable unset or the file
 * unreadable, opening fails.
 */
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define MIC_RATE 44100

static short *samples;
static long count, pos;
static struct timespec due;

static unsigned long le(const unsigned char *p, int n)
{
	unsigned long v = 0;
	while (n--)
		v = v << 8 | p[n];
	return v;
}

/* Reads the whole data chunk of a PCM WAV of the one format it takes; returns the sample count. */
static long load(FILE *f)
{
	unsigned char head[12], chunk[8], fmt[16], *data;
	int fmt_ok = 0;
	long i, n;

	if (fread(head, 1, 12, f) != 12 || memcmp(head, "RIFF", 4) || memcmp(head + 8, "WAVE", 4))
		return 0;
	while (fread(chunk, 1, 8, f) == 8) {
		unsigned long size = le(chunk + 4, 4);
		if (!memcmp(chunk, "fmt ", 4) && size >= 16) {
			if (fread(fmt, 1, 16, f) != 16)
				return 0;
			fmt_ok = le(fmt, 2) == 1 && le(fmt + 2, 2) == 1 && le(fmt + 4, 4) == MIC_RATE && le(fmt + 14, 2) == 16;
			size -= 16;
		} else if (!memcmp(chunk, "data", 4) && fmt_ok) {
			if ((data = malloc(size)) == NULL)
				return 0;
			n = fread(data, 2, size / 2, f);
			samples = malloc(n * sizeof(short));
			for (i = 0; samples != NULL && i < n; i++)
				samples[i] = (short)le(data + 2 * i, 2);
			free(data);
			return samples != NULL ? n : 0;
		}
		if (fseek(f, size + (size & 1), SEEK_CUR) != 0)
			return 0;
	}
	return 0;
}

/* Returns 0 when the microphone is open. */
int mic_open(void)
{
	const char *path = getenv("BS_SPECTRUM_MIC");
	FILE *f = path != NULL ? fopen(path, "rb") : NULL;

	if (f == NULL)
		return -1;
	count = load(f);
	fclose(f);
	if (count == 0) {
		free(samples);
		samples = NULL;
		return -1;
	}
	pos = 0;
	clock_gettime(CLOCK_MONOTONIC, &due);
	return 0;
}

/* Fills buf with the next n samples once a microphone would have recorded them; returns 0. */
int mic_read(short *buf, int n)
{
	struct timespec now;
	int i;

	for (i = 0; i < n; i++) {
		buf[i] = samples[pos];
		pos = (pos + 1) % count;
	}
	due.tv_nsec += (long)(n * 1000000000LL / MIC_RATE);
	due.tv_sec += due.tv_nsec / 1000000000L;
	due.tv_nsec %= 1000000000L;
	clock_gettime(CLOCK_MONOTONIC, &now);
	if (now.tv_sec < due.tv_sec || (now.tv_sec == due.tv_sec && now.tv_nsec < due.tv_nsec))
		clock_nanosleep(CLOCK_MONOTONIC, TIMER_ABSTIME, &due, NULL);
	else
		due = now;	/* fell behind: a microphone does not deliver the lost time at once */
	return 0;
}

void mic_close(void)
{
	free(samples);
	samples = NULL;
}
