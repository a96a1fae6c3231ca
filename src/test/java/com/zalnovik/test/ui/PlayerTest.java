/*
 * Exercises live and recorded playback against the test world, where a device's camera file is the
 * live stream and files under records are recordings. Two tests go through GlnkPlayActivity and
 * check its status text and drawn picture; the others build a GlnkPlayer directly with player()
 * and source() and check its controls. The timing checks agree on 16000 bytes per second of idle
 * time: one second of live recording keeps 16000 bytes, and a 64000-byte recording lasts 4000 ms.
 */
package com.zalnovik.test.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.SurfaceView;

import glnk.client.GlnkClient;
import glnk.media.AView;
import glnk.media.AViewRenderer;
import glnk.media.ASurfaceRenderer;
import glnk.media.GlnkDataSource;
import glnk.media.GlnkPlayer;
import glnk.media.VideoRenderer;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

/** Live view, recording playback and the player controls. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayerTest extends WorldTest {

    @Test
    public void liveViewShowsTheCamera() throws Exception {
        device("GIDP");
        // An all-0xff camera stream, so the drawn view reads as white at the sampled pixel.
        byte[] white = new byte[32000];
        Arrays.fill(white, (byte) 0xff);
        file("GIDP", "camera", white);
        String id = store("GIDP", "admin", "admin");
        ActivityController<GlnkPlayActivity> c = Robolectric.buildActivity(GlnkPlayActivity.class,
                new Intent().putExtra("_id", id)).setup();
        idleFor(500);
        assertEquals("onConnecting\nonConnected: mode: 4, ip: 127.0.0.1, port: 6000\nonAuthorized: 1\n",
                text(c.get(), R.id.textview01));
        AView view = (AView) c.get().findViewById(R.id.video_window0);
        Bitmap screen = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(screen));
        assertEquals(Color.WHITE, screen.getPixel(10, 10));

        // The activity keeps its player in a private field, read by reflection to check that
        // destroying the activity stops playback.
        GlnkPlayer player = ReflectionHelpers.getField(c.get(), "player");
        assertTrue(player.isPlaying());
        c.pause().stop().destroy();
        assertFalse(player.isPlaying());
    }

    @Test
    public void recordingPlaysToItsEnd() throws Exception {
        device("GIDP");
        file("GIDP", "records/4/r.h264", bytes(32000));
        String id = store("GIDP", "admin", "admin");
        GlnkPlayActivity a = Robolectric.buildActivity(GlnkPlayActivity.class,
                new Intent().putExtra("_id", id).putExtra("_vodfile", "4/r.h264")).setup().get();
        // After one second the file request has been answered with 1; after 1.5 s more, the
        // 32000-byte recording has reached its end.
        idleFor(1000);
        assertTrue(text(a, R.id.textview01).endsWith("onAuthorized: 1\nonRemoteFileResp: 1\n"));
        idleFor(1500);
        assertTrue(text(a, R.id.textview01).endsWith("onRemoteFileResp: 1\nonRemoteFileEOF\n"));

        GlnkPlayActivity missing = Robolectric.buildActivity(GlnkPlayActivity.class,
                new Intent().putExtra("_id", id).putExtra("_vodfile", "4/none.h264")).setup().get();
        // A name with no file under records is answered with 0, and no end-of-file follows.
        idleFor(3000);
        assertTrue(text(missing, R.id.textview01).endsWith("onAuthorized: 1\nonRemoteFileResp: 0\n"));
    }

    /**
     * Wires the renderer and source into a new player, then prepares it before starting it.
     */
    private static GlnkPlayer player(VideoRenderer renderer, GlnkDataSource source) {
        GlnkPlayer player = new GlnkPlayer();
        player.setDisplay(renderer);
        player.setDataSource(source);
        player.prepare();
        player.start();
        return player;
    }

    private static GlnkDataSource source(int streamType) {
        GlnkDataSource source = new GlnkDataSource(GlnkClient.getInstance());
        // These tests pass stream type 0 for live viewing and 2 for recording playback.
        source.setMetaData("GIDP", "admin", "admin", 0, streamType, 0);
        return source;
    }

    @Test
    public void liveControls() throws Exception {
        device("GIDP");
        byte[] camera = bytes(32000);
        file("GIDP", "camera", camera);
        AViewRenderer renderer = new AViewRenderer(RuntimeEnvironment.getApplication(), new AView(RuntimeEnvironment.getApplication()));
        int[] size = new int[2];
        renderer.setOnVideoSizeChangedListener((r, w, h) -> {
            size[0] = w;
            size[1] = h;
        });
        GlnkDataSource source = source(0);
        GlnkPlayer player = player(renderer, source);
        // No idle time has passed yet, so no frame has arrived and the width is still 0.
        assertNull(player.getFrame());
        assertEquals(0, player.getVideoWidth());
        File rec = tmp.newFile("rec.h264");
        assertEquals(0, source.startRecordVideo(GlnkDataSource.REC_H264, rec.getPath()));
        assertTrue(source.isRecordingVideo());
        idleFor(1000);
        source.stopRecordVideo();
        assertFalse(source.isRecordingVideo());
        // One second of recording keeps the first 16000 bytes of the camera stream.
        assertArrayEquals(Arrays.copyOf(camera, 16000), Files.readAllBytes(rec.toPath()));

        Bitmap frame = player.getFrame();
        assertEquals(320, frame.getWidth());
        assertEquals(240, player.getVideoHeight());
        // The renderer's listener was told the 320 by 240 frame size.
        assertArrayEquals(new int[] {320, 240}, size);
        // Pause and resume are refused with -1 on a live stream; on a recording below they return
        // 0.
        assertEquals(-1, player.pause());
        assertEquals(-1, player.resume());

        assertEquals(0, source.startTalking());
        assertTrue(source.isTalking());
        source.stopTalking();
        assertFalse(source.isTalking());
        assertEquals(0, source.startTracking());
        assertTrue(source.isTracking());
        assertEquals(0, player.setSpeakerMute(true));
        assertTrue(player.isSpeakerMute());
        assertFalse(player.isMicrophoneMute());
        player.setMicrophoneMute(true);
        assertTrue(player.isMicrophoneMute());
        player.stop();
        player.release();
    }

    @Test
    public void recordingControls() throws Exception {
        device("GIDP");
        file("GIDP", "records/4/r.h264", bytes(64000));
        SurfaceView surface = new SurfaceView(RuntimeEnvironment.getApplication());
        GlnkDataSource source = source(2);
        GlnkPlayer player = player(new ASurfaceRenderer(RuntimeEnvironment.getApplication(), surface), source);
        idle();
        // The file request goes out after the player has idled once.
        assertEquals(0, source.remoteFileRequest("4/r.h264"));
        idleFor(1000);
        assertNotNull(player.getFrame());
        // 64000 bytes at 16000 per second give 4000 ms, and one second of idling has played 1000
        // ms of it.
        assertEquals(4000, player.getDuration());
        assertEquals(1000, player.getCurrentPosition());
        assertEquals(0, player.pause());
        assertFalse(player.isPlaying());
        idleFor(1000);
        // While paused, another second leaves the position at 1000.
        assertEquals(1000, player.getCurrentPosition());
        assertEquals(0, player.resume());
        player.seekTo(3000);
        assertEquals(0, player.speed(2));
        // From 3000 at double speed, 300 ms of idling moves 600 ms to 3600; the next 300 ms would
        // pass 4000, so the position stops at the end and playback stops.
        idleFor(300);
        assertEquals(3600, player.getCurrentPosition());
        idleFor(300);
        assertEquals(4000, player.getCurrentPosition());
        assertFalse(player.isPlaying());
    }
}
