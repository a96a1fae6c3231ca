/*
 * Unit tests, run without Robolectric, of the SDK's task scheduler, its stream-format parser and
 * the Encrypt key helpers. Step records each of its three phases into a shared log, so the
 * scheduler tests read run order and counts from that log. The log is a copy-on-write list because
 * entries can be appended while the test thread reads it.
 */
package com.zalnovik.test.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import glnk.client.GlnkStreamFormat;
import glnk.utils.BaseEvent;
import glnk.utils.TaskScheduler;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The SDK's utilities: the task scheduler, the stream format and the password encryption. */
public class UtilitiesTest {

    /**
     * An event that logs name.before, name and name.after, so each run adds three entries in that
     * order.
     */
    static class Step extends BaseEvent {
        final List<String> log;
        final String name;

        Step(List<String> log, String name) {
            this.log = log;
            this.name = name;
        }

        @Override
        public void doBefore() {
            log.add(name + ".before");
        }

        @Override
        public void doEvent() {
            log.add(name);
        }

        @Override
        public void doAfter() {
            log.add(name + ".after");
        }
    }

    @Test
    public void schedulerRunsEventsByDueTime() throws Exception {
        List<String> log = new java.util.concurrent.CopyOnWriteArrayList<>();
        TaskScheduler scheduler = new TaskScheduler();
        // Posting before start is refused, and the event never runs.
        assertFalse(scheduler.post(new Step(log, "early")));
        assertTrue(scheduler.start());
        assertTrue(scheduler.post(new Step(log, "late"), 300));
        assertTrue(scheduler.post(new Step(log, "a")));
        assertTrue(scheduler.post(new Step(log, "b")));
        // Due after a minute, so it has not run when the scheduler stops at about 600 ms.
        scheduler.post(new Step(log, "never"), 60000);
        Thread.sleep(600);
        scheduler.stop();
        Thread.sleep(200);
        // a and b, posted without delay, run in posting order before late, which is due at 300 ms.
        assertEquals(List.of("a.before", "a", "a.after", "b.before", "b", "b.after", "late.before", "late", "late.after"),
                new ArrayList<>(log));
    }

    @Test
    public void schedulerWakesForEachPost() throws Exception {
        List<String> log = new java.util.concurrent.CopyOnWriteArrayList<>();
        // Fifty fresh schedulers each get one event right after start; each must run it within
        // about 200 ms, adding three log entries per round.
        for (int i = 0; i < 50; i++) {
            TaskScheduler scheduler = new TaskScheduler();
            scheduler.start();
            scheduler.post(new Step(log, "e" + i));
            for (int t = 0; t < 100 && log.size() < 3 * (i + 1); t++) Thread.sleep(2);
            scheduler.stop();
            assertEquals(3 * (i + 1), log.size());
        }
    }

    @Test
    public void schedulerOutlivesAClearOfItsQueue() throws Exception {
        List<String> log = new java.util.concurrent.CopyOnWriteArrayList<>();
        TaskScheduler scheduler = new TaskScheduler();
        scheduler.start();
        // Twenty thousand delayed posts, each cleared at once; none may run, and the scheduler
        // must still run a later post.
        for (int i = 0; i < 20000; i++) {
            scheduler.post(new Step(log, "cleared"), 1000);
            scheduler.clear();
        }
        scheduler.post(new Step(log, "e"));
        for (int t = 0; t < 100 && log.size() < 3; t++) Thread.sleep(5);
        scheduler.stop();
        assertEquals(List.of("e.before", "e", "e.after"), new ArrayList<>(log));
    }

    @Test
    public void streamFormatReadsItsFields() {
        ByteBuffer b = ByteBuffer.allocate(40).order(ByteOrder.LITTLE_ENDIAN);
        // A 40-byte little-endian header. A 2-byte field comes first, then the data type byte, a
        // pad byte, the video format int and a reserved int. Next come width, height, frame rate
        // and I-frame interval. Last come the audio sample rate, a reserved int, audio format,
        // channels, a reserved short and bits per sample, 36 bytes in all with zero padding after.
        b.putShort((short) 1).put((byte) 2).put((byte) 0).putInt(3).putInt(0);
        b.putShort((short) 640).putShort((short) 480).put((byte) 25).put((byte) 0).put((byte) 50).put((byte) 0);
        b.putInt(8000).putInt(0).putShort((short) 7).putShort((short) 1).putShort((short) 0).putShort((short) 16);
        GlnkStreamFormat f = GlnkStreamFormat.getGlnkStreamFormat(b.array());
        assertEquals(List.of(2, 3, 640, 480, 25, 50, 8000, 7, 1, 16), List.of(f.getDataType(), f.getVideofmt(),
                f.getVideoWidth(), f.getVideoHeight(), f.getVideoFramerate(), f.getVideoIFrameInterval(),
                f.getAudioSampleRate(), f.getAudiofmt(), f.getAudioChannels(), f.getAudioBitsPerSample()));
        // 39 bytes is too short and gives null, as does a null array.
        assertNull(GlnkStreamFormat.getGlnkStreamFormat(new byte[39]));
        assertNull(GlnkStreamFormat.getGlnkStreamFormat(null));
    }

    @Test
    public void encryptCyclesTheKey() {
        byte[] key = {10, 20};
        // The output is as long as the given length 4, and its unfilled last byte stays 0; each
        // input byte is XORed with a value that repeats every two bytes as the two-byte key
        // cycles.
        assertArrayEquals(new byte[] {1 ^ 35, 2 ^ 45, 3 ^ 35, 0}, Encrypt.EncrypKey(new byte[] {1, 2, 3}, 4, 3, key));
        assertEquals(new String(new byte[] {'a' ^ -15, 'b' ^ -5}), Encrypt.decry("ab".getBytes(), 2, 2, key));
        // An empty key makes both methods return null.
        assertNull(Encrypt.EncrypKey(new byte[] {1}, 1, 1, new byte[0]));
        assertNull(Encrypt.decry(new byte[] {1}, 1, 1, new byte[0]));
    }
}
