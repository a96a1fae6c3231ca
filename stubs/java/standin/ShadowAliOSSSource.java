/*
 * Stand-in for the SDK's native library and the devices and servers behind it: AliOSSSource, the
 * download of a device's cloud file.
 */
package standin;

import glnk.cloud.AliOSSSource;

import java.io.File;
import java.lang.ref.WeakReference;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(value = AliOSSSource.class, isInAndroidSdk = false)
public class ShadowAliOSSSource {
    @RealObject
    private AliOSSSource real;
    private WeakReference<?> weakThis;
    private String gid, filename;
    private World.Pump pump;
    private boolean stopped;

    @Implementation
    protected void native_setup(Object libsource_this) {
        weakThis = (WeakReference<?>) libsource_this;
        ReflectionHelpers.setField(real, "mNativeContext", World.handle(this));
    }

    @Implementation
    protected int native_setMetaData(String comid, String gid, String filename, boolean needRawDataFile) {
        this.gid = gid;
        this.filename = filename;
        return 0;
    }

    /** Sends the length (-1 for a .jpg), the bytes, then the end: 0, or 1 when the file is missing. */
    @Implementation
    protected int native_start() {
        stopped = false;
        File f = World.file(gid, "cloud/" + filename);
        if (f == null) {
            event(20, 1);
            return 0;
        }
        int length = filename.endsWith(".jpg") ? -1 : (int) f.length();
        post(() -> call("_onFileLength_", ClassParameter.from(int.class, length)));
        pump = new World.Pump(World.read(f)) {
            @Override
            void chunk(byte[] c) {
                post(() -> call("_onFileData_", ClassParameter.from(byte[].class, c)));
            }

            @Override
            void rate(int bytesPerSecond) {
                event(10, bytesPerSecond);
            }

            @Override
            void end() {
                event(20, 0);
            }
        }.start();
        return 0;
    }

    private void post(Runnable r) {
        World.post(() -> {
            if (!stopped && weakThis.get() != null) r.run();
        });
    }

    private void call(String method, ClassParameter<?> arg) {
        ReflectionHelpers.callInstanceMethod(weakThis.get(), method, arg);
    }

    private void event(int what, int arg1) {
        post(() -> World.postEvent(AliOSSSource.class, weakThis, what, arg1, 0, null));
    }

    @Implementation
    protected void native_stop() {
        stopped = true;
        if (pump != null) pump.stop();
    }

    @Implementation
    protected void native_release() {
        native_stop();
    }
}
