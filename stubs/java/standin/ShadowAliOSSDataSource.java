/*
 * Stand-in for the SDK's native library and the devices and servers behind it: AliOSSDataSource, a
 * cloud file played by a GlnkPlayer. It keeps the source's state in a ShadowGlnkPlayer.Source.
 */
package standin;

import glnk.media.AliOSSDataSource;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(value = AliOSSDataSource.class, isInAndroidSdk = false)
public class ShadowAliOSSDataSource {
    @RealObject
    private AliOSSDataSource real;
    private ShadowGlnkPlayer.Source src;

    @Implementation
    protected void native_setup(Object aliOSSDataSource_this) {
        src = new ShadowGlnkPlayer.Source(null, aliOSSDataSource_this);
        ReflectionHelpers.setField(real, "mNativeContext", World.handle(src));
    }

    @Implementation
    protected void native_release() {
        src.release();
    }

    @Implementation
    protected int native_setPlayerDataSource(long playerContext) {
        return src.setPlayer(playerContext);
    }

    @Implementation
    protected int native_setMetaData(String comid, String gid, String fileName) {
        src.cloudGid = gid;
        src.cloudFile = fileName;
        return 0;
    }

    @Implementation
    protected int native_speed(int speed) {
        return src.speed(speed);
    }
}
