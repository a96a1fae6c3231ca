/*
 * Robolectric tests of the audio test screen. They use a fake microphone that yields 0x11 bytes at
 * the pace of real 20 ms frames. Each test presses the screen's buttons and then polls files on
 * external storage, or the audio written to AudioTrack, until the expected result appears.
 * Recording, playout, both together, leaving the screen, and talking to a fake device at a LAN
 * address are covered, as are input checks on the talk address.
 */
package com.zalnovik.test.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.widget.EditText;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

/** The audio test screen: record, play out, both, and talk to a device. */
@RunWith(RobolectricTestRunner.class)
public class AudioTestTest extends WorldTest {
    private File dir;
    private ActivityController<AudioTestActivity> controller;
    private AudioTestActivity screen;

    @Before
    public void microphone() {
        // The microphone gives 0x11 bytes in real time, 20 ms a frame.
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                try {
                    // The sleep paces reads like a real device, so recordings grow gradually
                    // rather than filling the disk in one go.
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
                Arrays.fill(data, offset, offset + size, (byte) 0x11);
                return size;
            }
        });
        // Files under this folder are the ones the tests expect the screen to write and read.
        dir = new File(Environment.getExternalStorageDirectory(), "tt");
        dir.mkdirs();
        controller = Robolectric.buildActivity(AudioTestActivity.class).setup();
        screen = controller.get();
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Polls up to 500 times with 10 ms sleeps, running pending main-looper work each round, so
        // the wait is about five seconds; the final assert fails the test if the condition never
        // becomes true.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    private static boolean all(File f, int value) throws Exception {
        byte[] data = Files.readAllBytes(f.toPath());
        // Compares the sign-extended byte with value, which works for 0x11 because it is below
        // 0x80.
        for (byte b : data) if (b != value) return false;
        // An empty file counts as a failure, so the check cannot pass before anything has been
        // recorded.
        return data.length > 0;
    }

    @Test
    public void recordsAndPlaysOut() throws Exception {
        File rec = new File(dir, "test_audio_rec.pcm");
        click(screen, R.id.button00);
        // 640 bytes is two 20 ms frames of 8 kHz 16-bit audio (8000 × 2 × 0.02 = 320 bytes each).
        await(() -> rec.length() >= 640);
        click(screen, R.id.button02);
        assertTrue(all(rec, 0x11));

        // Two A-law bytes: through alaw2linear, 0xd5 gives v = 0x80 (segment 0, sign bit set), so
        // +8, while 0x55 gives v = 0 and so -8.
        Files.write(new File(dir, "audio_short8.pcm.alaw").toPath(), new byte[] {(byte) 0xd5, 0x55});
        ByteArrayOutputStream played = new ByteArrayOutputStream();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.write(data, 0, data.length));
        click(screen, R.id.button01);
        await(() -> played.size() == 4);
        // Each sample is written low byte first: +8 is 8, 0 and -8 (0xFFF8) is -8, -1.
        assertArrayEquals(new byte[] {8, 0, -8, -1}, played.toByteArray());
        click(screen, R.id.button02);

        File both = new File(dir, "audio_short8.pcm.alaw.rec");
        click(screen, R.id.button03);
        // Playing out the same file again adds another four bytes (8 in total), while the
        // microphone fills the ".rec" file alongside it.
        await(() -> played.size() == 8 && both.length() >= 640);
        click(screen, R.id.button02);
        assertTrue(all(both, 0x11));
    }

    @Test
    public void leavingTheScreenEndsTheTest() throws Exception {
        File rec = new File(dir, "test_audio_rec.pcm");
        rec.delete();
        click(screen, R.id.button00);
        await(() -> rec.length() > 0);
        // After the screen is destroyed, a short wait lets any write already in progress finish;
        // then the file size must stay unchanged for another 200 ms, which shows that recording
        // stopped.
        controller.pause().stop().destroy();
        Thread.sleep(100);
        long length = rec.length();
        Thread.sleep(200);
        assertEquals(length, rec.length());
    }

    private void talk(String ip, String port) {
        ((EditText) screen.findViewById(R.id.editText01)).setText(ip);
        ((EditText) screen.findViewById(R.id.editText02)).setText(port);
        click(screen, R.id.button04);
    }

    @Test
    public void talksToTheDeviceAtThatAddress() throws Exception {
        // The fake device answers on this LAN address, and the test expects the audio sent to it
        // to land in the "talk" file of its folder.
        File device = device("GIDT", "lanip=127.0.0.21");
        File talk = new File(device, "talk");
        talk("127.0.0.21", "6000");
        await(() -> talk.length() >= 640);
        click(screen, R.id.button02);
        assertTrue(all(talk, 0x11));
    }

    @Test
    public void blankIpOrBadPortDoesNothing() throws Exception {
        File device = device("GIDT", "lanip=127.0.0.21");
        // Neither a blank IP nor a non-numeric port may start a talk. The recording that follows
        // checks that the screen still starts a new test after these refusals.
        talk(" ", "6000");
        talk("127.0.0.21", "port");
        Thread.sleep(100);
        idle();
        assertFalse(new File(device, "talk").exists());
        File rec = new File(dir, "test_audio_rec.pcm");
        rec.delete();
        click(screen, R.id.button00);
        await(() -> rec.length() > 0);
        click(screen, R.id.button02);
    }
}
