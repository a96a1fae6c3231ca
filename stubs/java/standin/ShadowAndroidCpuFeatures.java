/*
 * Stand-in for the SDK's native helper library: AndroidCpuFeatures. The emulated phone is ARM
 * (family 1) with ARMv7 (bit 1) and NEON (bit 4).
 */
package standin;

import briralor.nativehelper.AndroidCpuFeatures;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = AndroidCpuFeatures.class, isInAndroidSdk = false)
public class ShadowAndroidCpuFeatures {
    @Implementation
    protected static int getCpuFamily() {
        return 1;
    }

    @Implementation
    protected static int getCpuFeatures() {
        return 1 | 4;
    }
}
