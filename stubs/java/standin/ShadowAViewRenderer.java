/*
 * Stand-in for the SDK's native library and the devices and servers behind it: AViewRenderer. Its
 * frames come from the player it is set on.
 */
package standin;

import glnk.media.AViewRenderer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(value = AViewRenderer.class, isInAndroidSdk = false)
public class ShadowAViewRenderer {
    @RealObject
    private AViewRenderer real;
    private ShadowGlnkPlayer.Renderer renderer;

    @Implementation
    protected void native_setup(Object render_this) {
        renderer = new ShadowGlnkPlayer.Renderer(AViewRenderer.class, render_this);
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
