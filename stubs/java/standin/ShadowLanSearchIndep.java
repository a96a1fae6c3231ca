/*
 * Stand-in for the SDK's native library and the devices and servers behind it: LanSearchIndep. A
 * search finds each online device of the world that has a lanip.
 */
package standin;

import glnk.client.indep.LanSearchIndep;

import java.lang.ref.WeakReference;
import java.util.Properties;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(value = LanSearchIndep.class, isInAndroidSdk = false)
public class ShadowLanSearchIndep {
    @RealObject
    private LanSearchIndep real;
    private WeakReference<?> weakThis;
    private int search;

    @Implementation
    protected void native_setup(Object libsearch_this) {
        weakThis = (WeakReference<?>) libsearch_this;
        ReflectionHelpers.setField(real, "mNativeContext", World.handle(this));
    }

    @Implementation
    protected int native_start(int searchingTime_ms, int interval_ms) {
        int current = ++search;
        for (String gid : World.gids()) {
            Properties p = World.device(gid);
            String lanip = p.getProperty("lanip");
            if (World.online(p) && lanip != null) {
                post(current, "onLanSearchResult", ClassParameter.from(String.class, gid), ClassParameter.from(String.class, lanip));
            }
        }
        post(current, "onLanSearchFinish");
        return 0;
    }

    private void post(int current, String method, ClassParameter<?>... args) {
        World.post(() -> {
            if (current == search && weakThis.get() != null) ReflectionHelpers.callInstanceMethod(weakThis.get(), method, args);
        });
    }

    @Implementation
    protected int native_stop() {
        search++;
        return 0;
    }

    @Implementation
    protected void native_release() {
        search++;
    }
}
