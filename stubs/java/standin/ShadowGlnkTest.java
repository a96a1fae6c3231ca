/*
 * Stand-in for the SDK's native library and the devices and servers behind it: GlnkTest. After
 * start(gid) each step answers "0:<address>" once reached, or "-1:<reason>" where it fails.
 */
package standin;

import glnk.io.GlnkTest;

import java.util.Properties;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(value = GlnkTest.class, isInAndroidSdk = false)
public class ShadowGlnkTest {
    @RealObject
    private GlnkTest real;
    private volatile String gid;

    @Implementation
    protected void native_setup(long libglnkservice_this) {
        ReflectionHelpers.setField(real, "mNativeContext", World.handle(this));
    }

    @Implementation
    protected int native_start(String gid) {
        this.gid = gid;
        return 0;
    }

    /** Step 1: the lookup host resolved; 3: the lookup server knows the GID; 5: the device's session server. */
    @Implementation
    protected String native_arriveAt(int flow) {
        String gid = this.gid;
        if (gid == null) return null;
        Properties device = World.device(gid);
        switch (flow) {
        case 1:
            return "0:" + World.SERVER;
        case 3:
            return device != null ? "0:" + World.SERVER : "-1:unknown GID";
        case 5:
            return World.online(device) ? "0:" + World.SERVER : "-1:device offline";
        default:
            return null;
        }
    }

    @Implementation
    protected void native_stop() {
        gid = null;
    }

    @Implementation
    protected void native_release() {
        gid = null;
    }
}
