/*
 * Stand-in for the SDK's native library and the devices and servers behind it: MyRuntime. It keeps
 * the audio-visual context; exit ends nothing.
 */
package standin;

import android.content.Context;

import glnk.rt.MyRuntime;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = MyRuntime.class, isInAndroidSdk = false)
public class ShadowMyRuntime {
    static Context avContext;

    @Implementation
    protected static int setAVContext(Context context) {
        avContext = context;
        return 0;
    }

    @Implementation
    protected static void exit() {
    }
}
