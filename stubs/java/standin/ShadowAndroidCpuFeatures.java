/*
 * Stand-in for the SDK's native library and the devices and servers behind it: AndroidCpuFeatures.
 * The emulated phone is ARM (family 1) with ARMv7 (bit 1) and NEON (bit 4), unless a test sets
 * another.
 */
package standin;

import briralor.nativehelper.AndroidCpuFeatures;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(value = AndroidCpuFeatures.class, isInAndroidSdk = false)
public class ShadowAndroidCpuFeatures {
    public static int family = 1, features = 1 | 4;

    @Resetter
    public static void reset() {
        family = 1;
        features = 1 | 4;
    }

    @Implementation
    protected static int getCpuFamily() {
        return family;
    }

    @Implementation
    protected static int getCpuFeatures() {
        return features;
    }
}
