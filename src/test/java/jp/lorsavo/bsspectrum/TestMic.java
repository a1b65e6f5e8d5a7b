package jp.lorsavo.bsspectrum;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/** The WAV that the microphone stand-in plays, at the path that surefire gives BS_SPECTRUM_MIC. */
public final class TestMic {
	/**
	 * Paths.get rejects null, so this throws when BS_SPECTRUM_MIC is unset.
	 */
	public static final Path FILE = Paths.get(System.getenv("BS_SPECTRUM_MIC"));

	/** Writes a full-scale sine of hz for toneSeconds, then silenceSeconds of silence (16-bit mono 44.1 kHz). */
	public static void tone(double hz, double toneSeconds, double silenceSeconds) throws IOException {
		// Sample counts are truncated: 0.3 s gives 13230 samples.
		int tone = (int)(44100 * toneSeconds), count = tone + (int)(44100 * silenceSeconds);
		// The buffer holds a 44-byte header plus two bytes per sample. The RIFF size (36 + data)
		// leaves out the first 8 bytes.
		ByteBuffer wav = ByteBuffer.allocate(44 + 2 * count).order(ByteOrder.LITTLE_ENDIAN);
		wav.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + 2 * count).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII))
				.putInt(16).putShort((short)1).putShort((short)1).putInt(44100).putInt(88200).putShort((short)2).putShort((short)16)
				.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(2 * count);
		for (int i = 0; i < count; i++) {
			// Math.round keeps the peak at 32767, so the cast to short never overflows.
			wav.putShort(i < tone ? (short)Math.round(32767 * Math.sin(2 * Math.PI * hz * i / 44100)) : 0);
		}
		Files.createDirectories(FILE.getParent());
		Files.write(FILE, wav.array());
	}
}
