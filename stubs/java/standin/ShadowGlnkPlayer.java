/*
 * Stand-in for the SDK's native library and the devices and servers behind it: GlnkPlayer, with the
 * state of its data source and renderer. Once the source's channel is authorized the player streams
 * the device's bytes as plain solid-colour frames of a fixed size.
 */
package standin;

import android.graphics.Bitmap;

import glnk.client.DataChannel;
import glnk.media.AliOSSDataSource;
import glnk.media.GlnkPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(value = GlnkPlayer.class, isInAndroidSdk = false)
public class ShadowGlnkPlayer {
    @RealObject
    private GlnkPlayer real;
    Source source;
    Renderer renderer;
    private World.Pump pump;

    /** A data source: a device channel, or a cloud file of a device. */
    static final class Source {
        final ShadowDataChannel channel;
        final Object cloudRef;
        String cloudGid, cloudFile;
        ShadowGlnkPlayer player;
        FileOutputStream recording;
        final int[] audioModes = new int[3];
        final boolean[] talking = new boolean[3];
        int speed = 1;

        Source(ShadowDataChannel channel, Object cloudRef) {
            this.channel = channel;
            this.cloudRef = cloudRef;
        }

        int setPlayer(long playerContext) {
            player = (ShadowGlnkPlayer) World.get(playerContext);
            player.source = this;
            if (channel != null) channel.player = player;
            return 0;
        }

        void rate(int bytesPerSecond) {
            if (channel != null) {
                channel.post(() -> channel.sink.event(DataChannel.CHANNEL_ONDATARATE, bytesPerSecond, 0, null));
            } else {
                World.post(() -> World.postEvent(AliOSSDataSource.class, cloudRef, 0xa, bytesPerSecond, 0, null));
            }
        }

        /** The end of a recording or of a cloud file (0x14 with 0, or 1 when it is missing). */
        void end(int err) {
            if (channel != null) {
                channel.post(() -> channel.sink.event(DataChannel.VOD_ONREMOTEFILE_EOF, 0, 0, null));
            } else {
                World.post(() -> World.postEvent(AliOSSDataSource.class, cloudRef, 0x14, err, 0, null));
            }
        }

        int startRecording(String filename) {
            try {
                recording = new FileOutputStream(filename);
                return 0;
            } catch (IOException e) {
                return -1;
            }
        }

        void stopRecording() {
            if (recording != null) {
                try {
                    recording.close();
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
                recording = null;
            }
        }

        void write(byte[] chunk) {
            if (recording != null) {
                try {
                    recording.write(chunk);
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
        }

        World.Pump pump() {
            return player == null ? null : player.pump;
        }

        int seekTo(int msec) {
            if (pump() == null) return -1;
            pump().seekMs(msec);
            return 0;
        }

        int duration() {
            return pump() == null ? -1 : pump().durationMs();
        }

        int speed(int expect) {
            speed = expect;
            if (pump() != null) pump().speed = expect;
            return 0;
        }

        void release() {
            stopRecording();
            if (channel != null) channel.native_release();
        }
    }

    /** A renderer: frames go to it through its static prepareBitmap and postRender. */
    static final class Renderer {
        final Class<?> type;
        final Object ref;
        Bitmap frame;

        Renderer(Class<?> type, Object ref) {
            this.type = type;
            this.ref = ref;
        }

        int setPlayer(long playerContext) {
            ((ShadowGlnkPlayer) World.get(playerContext)).renderer = this;
            return 0;
        }

        void render(int color) {
            if (frame == null) {
                frame = (Bitmap) ReflectionHelpers.callStaticMethod(type, "prepareBitmap",
                        ClassParameter.from(Object.class, ref), ClassParameter.from(int.class, World.FRAME_WIDTH),
                        ClassParameter.from(int.class, World.FRAME_HEIGHT));
                World.postEvent(type, ref, 5, World.FRAME_WIDTH, World.FRAME_HEIGHT, null);
            }
            frame.eraseColor(color);
            ReflectionHelpers.callStaticMethod(type, "postRender", ClassParameter.from(Object.class, ref),
                    ClassParameter.from(Bitmap.class, frame));
        }

        int lock() {
            return frame == null ? -1 : 0;
        }

        int width() {
            return frame == null ? 0 : World.FRAME_WIDTH;
        }

        int height() {
            return frame == null ? 0 : World.FRAME_HEIGHT;
        }
    }

    @Implementation
    protected void native_setup(Object weakThis) {
        ReflectionHelpers.setField(real, "mNativeContext", World.handle(this));
    }

    @Implementation
    protected void prepare() {
    }

    @Implementation
    protected void _start() {
        if (source == null) return;
        if (source.channel != null) {
            source.channel.native_start();
            return;
        }
        File f = World.file(source.cloudGid, "cloud/" + source.cloudFile);
        if (f == null) {
            source.end(1);
        } else {
            play(World.read(f), false);
        }
    }

    /** The channel is authorized: a live stream (types 0 and 1) plays the device's camera. */
    void authorized(ShadowDataChannel channel) {
        File camera = World.file(channel.gid, "camera");
        if ((channel.streamType == 0 || channel.streamType == 1) && camera != null) {
            play(World.read(camera), true);
        }
    }

    void play(byte[] data, boolean live) {
        if (pump != null) pump.stop();
        Source src = source;
        pump = new World.Pump(data) {
            @Override
            void chunk(byte[] c) {
                src.write(c);
                if (renderer != null) {
                    renderer.render(c.length < 3 ? 0xff000000
                            : 0xff000000 | (c[0] & 0xff) << 16 | (c[1] & 0xff) << 8 | (c[2] & 0xff));
                }
            }

            @Override
            void rate(int bytesPerSecond) {
                src.rate(bytesPerSecond);
            }

            @Override
            void end() {
                src.end(0);
            }
        };
        pump.loop = live;
        pump.speed = src.speed;
        pump.start();
    }

    @Implementation
    protected void _stop() {
        if (pump != null) pump.stop();
        if (source != null && source.channel != null) source.channel.native_stop();
    }

    @Implementation
    protected void _release() {
        _stop();
        ReflectionHelpers.setField(real, "mNativeContext", 0L);
    }

    @Implementation
    protected boolean isPlaying() {
        return pump != null && !pump.done && !pump.paused;
    }

    @Implementation
    protected int native_pause() {
        if (pump == null || pump.done) return -1;
        pump.paused = true;
        return 0;
    }

    @Implementation
    protected int native_resume() {
        if (pump == null || pump.done) return -1;
        pump.paused = false;
        return 0;
    }

    @Implementation
    protected int native_getCurrentPosition() {
        return pump == null ? 0 : pump.positionMs();
    }
}
