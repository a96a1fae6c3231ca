package briralor.nativehelper;

/**
 * CPU family and feature bits of the phone, read by the native helper library.
 */
public class AndroidCpuFeatures {

    static {
        // Binds both natives on first use of the class; if the library cannot be loaded, that
        // first use throws UnsatisfiedLinkError.
        System.loadLibrary("nativehelper");
    }

    public static native int getCpuFamily();

    public static native int getCpuFeatures();
}
