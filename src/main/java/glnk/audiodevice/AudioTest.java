package glnk.audiodevice;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;

import glnk.client.DataSourceListener2;
import glnk.client.GlnkChannel;
import glnk.client.GlnkClient;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Audio device test: plays an 8 kHz A-law file out, records the microphone as 16-bit PCM, or
 * talks to a device, each until its end or testStop().
 */
public class AudioTest {

	private static final int SAMPLE_RATE = 8000;
	private static final int FRAME_MS = 20;
	/**
	 * One 20 ms frame of 16-bit mono at 8 kHz: 8000 * 2 * 20 / 1000 = 320 bytes.
	 */
	private static final int FRAME_BYTES = SAMPLE_RATE * 2 * FRAME_MS / 1000;

	/** Counts the stops: a test runs while the count stays what it was when the test began. */
	private static volatile int stops = 0;

	/**
	 * Set by the talk listener and read by the recording loop. It is volatile so that a write made
	 * from another thread is seen.
	 */
	private volatile boolean talkReady = false;

	/**
	 * @param mode 1: play the A-law file out; 2: record into the file; 3: both, recording into
	 *             path + ".rec"
	 * @return 0 when the test ran, -1 when the file or the audio device could not be opened
	 */
	public static int testRecordOrPlayout(int mode, String path) {
		// Snapshot of the stop count. Any testStop() from here on ends this test and every other
		// one already running.
		final int run = stops;
		// Mode 3 records on a second thread while this thread plays out. The join returns only
		// when both have stopped, and only the playout result is returned.
		if (mode == 3) {
			Thread rec = new Thread(new Runnable() {
				@Override
				public void run() {
					record(path + ".rec", run);
				}
			});
			rec.start();
			int rs = playout(path, run);
			try {
				rec.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			return rs;
		}
		// Any mode other than 1, 2 or 3 returns -1 without opening an audio device.
		return mode == 1 ? playout(path, run) : mode == 2 ? record(path, run) : -1;
	}

	public static void testStop() {
		stops++;
	}

	private static int playout(String path, int run) {
		int min = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
		AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
				AudioFormat.ENCODING_PCM_16BIT, Math.max(min, FRAME_BYTES), AudioTrack.MODE_STREAM);
		// The track exists before the file is opened, so the finally block releases it also when
		// opening fails and -1 is returned.
		try (InputStream in = new FileInputStream(path)) {
			track.play();
			// Each A-law byte decodes to one 16-bit sample, so 160 A-law bytes fill one 320-byte
			// PCM frame.
			byte[] alaw = new byte[FRAME_BYTES / 2];
			int n;
			// Stops at end of file, when read gives -1, or at the next testStop().
			while (stops == run && (n = in.read(alaw)) > 0) {
				byte[] pcm = new byte[n * 2];
				for (int i = 0; i < n; i++) {
					short s = alaw2linear(alaw[i]);
					// Low byte first: 8 is written as {8, 0}, and -8 as {-8, -1}.
					pcm[2 * i] = (byte) s;
					pcm[2 * i + 1] = (byte) (s >> 8);
				}
				track.write(pcm, 0, pcm.length);
			}
			track.stop();
			return 0;
		} catch (IOException e) {
			e.printStackTrace();
			return -1;
		} finally {
			track.release();
		}
	}

	private static int record(String path, int run) {
		AudioRecord recorder = openRecorder();
		try (OutputStream out = new FileOutputStream(path)) {
			recorder.startRecording();
			byte[] buf = new byte[FRAME_BYTES];
			// Recording has no end of its own; only testStop() ends it. Reads that return 0 or an
			// error code write nothing.
			while (stops == run) {
				int n = recorder.read(buf, 0, buf.length);
				if (n > 0) {
					out.write(buf, 0, n);
				}
			}
			recorder.stop();
			return 0;
		} catch (IOException e) {
			e.printStackTrace();
			return -1;
		} finally {
			recorder.release();
		}
	}

	private static AudioRecord openRecorder() {
		int min = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
		return new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT, Math.max(min, FRAME_BYTES));
	}

	/**
	 * G.711 A-law to 16-bit linear PCM.
	 */
	private static short alaw2linear(byte a) {
		// Undoes the inversion of the even bits. The top bit is then the sign, bits 4-6 the
		// segment and bits 0-3 the step.
		int v = (a ^ 0x55) & 0xff;
		int seg = (v & 0x70) >> 4;
		int t = (v & 0x0f) << 4;
		// 0xd5 gives v 0x80 in segment 0, so 8. The largest value is (0xf0 + 0x108) << 6 = 32256,
		// which fits in a short.
		t = seg == 0 ? t + 8 : seg == 1 ? t + 0x108 : (t + 0x108) << (seg - 1);
		// A set sign bit means a positive sample, so 0x55 gives -8.
		return (short) ((v & 0x80) != 0 ? t : -t);
	}

	/**
	 * Talks to the device at ip:port with the default account: once the device accepts the talk
	 * request, microphone frames are sent until testStop().
	 */
	public int testTalk(GlnkClient client, String ip, int port) {
		final int run = stops;
		// Cleared so that acceptance of an earlier talk does not carry over.
		talkReady = false;
		// A one-element array lets the listener reach the channel built in the same statement.
		final GlnkChannel[] channel = new GlnkChannel[1];
		channel[0] = new GlnkChannel(new DataSourceListener2() {
			@Override
			public void onAuthorized(int result) {
				if (result == 1) {
					channel[0].startTalking();
				}
			}

			@Override
			public void onTalkingResp(int result, int audiofmt, int audioChannels, int audioSampleRate, int audioBitsPerSample) {
				talkReady = result == 1;
			}
		});
		channel[0].setMetaData2(ip, port, "admin", "admin", 0, 0, 0);
		channel[0].start();
		AudioRecord recorder = openRecorder();
		recorder.startRecording();
		byte[] buf = new byte[FRAME_BYTES];
		while (stops == run) {
			int n = recorder.read(buf, 0, buf.length);
			// Microphone frames read before the device accepts the talk are dropped, not queued.
			if (talkReady && n > 0) {
				// A fresh array is made for each frame, since buf is overwritten by the next read.
				byte[] frame = new byte[n];
				System.arraycopy(buf, 0, frame, 0, n);
				channel[0].sendAudioData(FRAME_MS, frame);
			}
		}
		recorder.stop();
		recorder.release();
		// stopTalking is sent only after an accepted talk. The channel is stopped and released
		// either way.
		if (talkReady) {
			channel[0].stopTalking();
		}
		channel[0].stop();
		channel[0].release();
		return 0;
	}
}
