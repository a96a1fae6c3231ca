/*
 * Stand-in for the SDK's native library and the devices and servers behind it: ASurfaceRenderer.
 * Its frames come from the player it is set on.
 */
package standin;

import glnk.media.ASurfaceRenderer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(value = ASurfaceRenderer.class, isInAndroidSdk = false)
public class ShadowASurfaceRenderer {
    @RealObject
    private ASurfaceRenderer real;
    private ShadowGlnkPlayer.Renderer renderer;

    @Implementation
    protected void native_setup(Object render_this) {
        renderer = new ShadowGlnkPlayer.Renderer(ASurfaceRenderer.class, render_this);
        ReflectionHelpers.setField(real, "mNativeContext", World.handle(renderer));
    }

    @Implementation
    protected void native_release() {
        renderer.frame = null;
        ReflectionHelpers.setField(real, "mNativeContext", 0L);
    }

    @Implementation
    protected int native_setPlayerRenderer(long playerContext) {
        return renderer.setPlayer(playerContext);
    }

    @Implementation
    protected int nativeLockRender() {
        return renderer.lock();
    }

    @Implementation
    protected void nativeUnlockRender() {
    }

    @Implementation
    protected int getVideoWidth() {
        return renderer.width();
    }

    @Implementation
    protected int getVideoHeight() {
        return renderer.height();
    }
}
