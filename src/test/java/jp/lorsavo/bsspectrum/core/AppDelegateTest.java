/*
 * Tests the native engine through AppDelegate's calls, using a WAV written by TestMic as the sound
 * it analyses. Each test first writes or removes that WAV, then starts capture and reads the 512
 * levels with Values after sleeping long enough for several frames. init and exit wrap every test
 * in MicInit and MicExit on the Robolectric application, which must be an AppDelegate. Settings
 * such as SetDecay, SetWindow and SetAmpOffset are changed on the running engine and checked as
 * shifts in the levels.
 */
package jp.lorsavo.bsspectrum.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;

import jp.lorsavo.bsspectrum.TestMic;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The native engine behind AppDelegate, fed by the microphone stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AppDelegateTest {
	private static final int TONE_BIN = 23;	// 1 kHz at 44100 / 1024 Hz a bin

	private AppDelegate delegate;

	@Before
	public void init() {
		delegate = (AppDelegate)RuntimeEnvironment.getApplication();
		// MicInit must return 0; a nonzero result fails the test here, before any capture call.
		assertEquals(0, delegate.MicInit());
	}

	@After
	public void exit() {
		delegate.MicExit();
	}

	/** The levels after the engine has analysed a few frames with the current settings. */
	private float[] levels() throws InterruptedException {
		// 150 ms is about six frames of 1024 samples at 44.1 kHz (23.2 ms each), enough for a new
		// setting to reach the levels.
		Thread.sleep(150);
		float[] values = new float[512];
		delegate.Values(values);
		return values;
	}

	@Test
	public void micFollowsStartAndStop() throws Exception {
		TestMic.tone(1000, 1, 0);
		// Mode reads 1 before any setting changes, and Mic reads 1 only between a successful
		// MicStart and a MicStop or MicExit.
		assertEquals(1, delegate.Mode());
		assertEquals(0, delegate.Mic());
		assertEquals(0, delegate.MicStart());
		assertEquals(1, delegate.Mic());
		delegate.MicStop();
		assertEquals(0, delegate.Mic());
		assertEquals(0, delegate.MicStart());
		delegate.MicExit();
		assertEquals(0, delegate.Mic());
	}

	@Test
	public void micStartFailsWithoutReadableWav() throws Exception {
		// There are two failing cases: first no file at all, then a file of 100 zero bytes with no
		// WAV header; both times MicStart must return nonzero and leave Mic at 0.
		Files.deleteIfExists(TestMic.FILE);
		assertNotEquals(0, delegate.MicStart());
		assertEquals(0, delegate.Mic());
		Files.write(TestMic.FILE, new byte[100]);
		assertNotEquals(0, delegate.MicStart());
		assertEquals(0, delegate.Mic());
	}

	@Test
	public void toneBinCarriesTheHighestLevel() throws Exception {
		TestMic.tone(1000, 1, 0);
		delegate.MicStart();
		float[] values = new float[600];
		// The array is longer than the 512 bins, and the marker at 599 must survive, so Values may
		// write nothing past the bins.
		values[599] = -1;
		Thread.sleep(150);
		delegate.Values(values);
		for (int i = 0; i < 512; i++) {
			assertTrue("bin " + i, i == TONE_BIN || values[i] < values[TONE_BIN]);
		}
		// A full-scale sine under the Hanning window: about 48 dB plus the offset of 30.
		assertEquals(77.5, values[TONE_BIN], 1.5);
		assertEquals(-1, values[599], 0);
	}

	@Test
	public void windowChangesTheLevelBesideTheTone() throws Exception {
		TestMic.tone(1000, 1, 0);
		// Decay 0 lets each level follow the current frame, so the window change shows within one
		// levels() wait instead of fading in.
		delegate.SetDecay(0);
		delegate.MicStart();
		delegate.SetWindow(3);
		// Seven bins away from the tone, the level under window 3 must beat the level under window
		// 2 by more than 20 dB.
		float rectangular = levels()[TONE_BIN + 7];
		delegate.SetWindow(2);
		float blackman = levels()[TONE_BIN + 7];
		assertTrue(rectangular + " / " + blackman, rectangular > blackman + 20);
	}

	@Test
	public void ampOffsetShiftsLevels() throws Exception {
		TestMic.tone(1000, 1, 0);
		delegate.SetDecay(0);
		delegate.MicStart();
		float at30 = levels()[TONE_BIN];
		// Levels move one for one with the offset: from the default 30, offset 50 adds 20 dB and
		// offset 0 takes away 30.
		delegate.SetAmpOffset(50);
		assertEquals(20, levels()[TONE_BIN] - at30, 0.5);
		delegate.SetAmpOffset(0);
		assertEquals(-30, levels()[TONE_BIN] - at30, 0.5);
	}

	/** Polls the tone's level through its fall: {milliseconds, level} until it is down, or 2 s. */
	private float[][] fall() throws InterruptedException {
		// 400 polls of 5 ms each cover the 2 s cap.
		float[][] polls = new float[400][];
		float[] values = new float[512];
		long start = System.nanoTime();
		int n = 0;
		do {
			Thread.sleep(5);
			delegate.Values(values);
			polls[n++] = new float[] {(System.nanoTime() - start) / 1e6f, values[TONE_BIN]};
		} while (n < polls.length && polls[n - 1][0] < 2000 && !(polls[n - 1][1] < 1 && polls[0][1] > 70));
		return java.util.Arrays.copyOf(polls, n);
	}

	@Test
	public void silencedToneFallsAtTheDecayRate() throws Exception {
		// The WAV holds 0.3 s of tone, then 2.7 s of silence; the 150 ms sleep lets polling start
		// while the tone still plays.
		TestMic.tone(1000, 0.3, 2.7);
		delegate.MicStart();
		Thread.sleep(150);
		float[][] polls = fall();
		float top = polls[0][1], topTime = 0;
		for (float[] poll : polls) {
			// topTime marks the last poll still within 0.5 dB of the first level, so the allowed
			// fall is measured from the tone's end; for example, 100 ms later the level may be at
			// most 0.5 + 80 × 0.1232 ≈ 10.4 dB below top.
			if (poll[1] >= top - 0.5f) {
				topTime = poll[0];
			}
			// at most 80 dB per 1000 ms, one frame (23 ms) of slack
			assertTrue(poll[0] + " ms: " + poll[1], poll[1] >= top - 0.5f - 80 * (poll[0] - topTime + 23.2f) / 1000);
		}
		assertTrue(polls[polls.length - 1][1] < 1);

		// With decay 0, the level must drop from above 70 to below 1 within 150 ms of the last
		// loud poll.
		delegate.MicStop();
		delegate.SetDecay(0);
		delegate.MicStart();
		Thread.sleep(150);
		polls = fall();
		float loudTime = 0;
		for (float[] poll : polls) {
			loudTime = poll[1] > 70 ? poll[0] : loudTime;
		}
		assertTrue(polls[polls.length - 1][1] < 1);
		assertTrue("fell in " + (polls[polls.length - 1][0] - loudTime) + " ms", polls[polls.length - 1][0] - loudTime < 150);
	}
}
