/*
 * Stand-in for the SDK's native library and the devices and servers behind it: JNIDataAdapter. It
 * makes the adapter the sink of its channel's callbacks.
 */
package standin;

import glnk.client.JNIDataAdapter;

import java.lang.ref.WeakReference;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(value = JNIDataAdapter.class, isInAndroidSdk = false)
public class ShadowJNIDataAdapter {
    @RealObject
    private JNIDataAdapter real;

    @Implementation
    protected void native_setup(Object weakThis, long streamContext) {
        ReflectionHelpers.setField(real, "mNativeContext", World.handle(this));
        ShadowDataChannel channel = ShadowDataChannel.of(streamContext);
        if (channel != null) {
            channel.sink = new ShadowDataChannel.Sink(JNIDataAdapter.class, weakThis, ((WeakReference<?>) weakThis).get(), true);
        }
    }

    @Implementation
    protected void native_release() {
    }
}
