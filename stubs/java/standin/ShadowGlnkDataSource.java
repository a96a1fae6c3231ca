/*
 * Stand-in for the SDK's native library and the devices and servers behind it: GlnkDataSource. It
 * keeps the source's state in a ShadowGlnkPlayer.Source.
 */
package standin;

import glnk.media.GlnkDataSource;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(value = GlnkDataSource.class, isInAndroidSdk = false)
public class ShadowGlnkDataSource {
    @RealObject
    private GlnkDataSource real;
    private ShadowGlnkPlayer.Source src;

    @Implementation
    protected void native_setup(long sp_ctx) {
        ShadowDataChannel channel = ShadowDataChannel.of(sp_ctx);
        channel.sink = new ShadowDataChannel.Sink(GlnkDataSource.class, real, real, false);
        src = new ShadowGlnkPlayer.Source(channel, null);
        ReflectionHelpers.setField(real, "mNativeContext", World.handle(src));
    }

    @Implementation
    protected void native_release() {
        src.release();
    }

    @Implementation
    protected int native_setPlayerDataSource(long player_ctx) {
        return src.setPlayer(player_ctx);
    }

    @Implementation
    protected int native_getAudioMode(int streamType) {
        return src.audioModes[streamType];
    }

    @Implementation
    protected int native_setAudioMode(int streamType, int isMute) {
        src.audioModes[streamType] = isMute;
        return 0;
    }

    @Implementation
    protected int native_startRecording(String filename, int type) {
        return src.startRecording(filename);
    }

    @Implementation
    protected boolean native_isRecording(int type) {
        return src.recording != null;
    }

    @Implementation
    protected void native_stopRecording(int type) {
        src.stopRecording();
    }

    @Implementation
    protected int native_startTalking(int type) {
        src.talking[type] = true;
        return 0;
    }

    @Implementation
    protected boolean native_isTalking(int type) {
        return src.talking[type];
    }

    @Implementation
    protected int native_stopTalking(int type) {
        src.talking[type] = false;
        return 0;
    }

    @Implementation
    protected int native_remoteFileRequest(String path) {
        return src.channel.native_remoteFileRequest(path);
    }

    @Implementation
    protected int native_seekTo(int msec) {
        return src.seekTo(msec);
    }

    @Implementation
    protected int native_getDuration() {
        return src.duration();
    }

    @Implementation
    protected int native_speed(int mode, int expect) {
        return src.speed(expect);
    }
}
