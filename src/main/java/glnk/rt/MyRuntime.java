package glnk.rt;

import briralor.nativehelper.RuntimeHelper;

import android.content.Context;

/**
 * Loads the native libraries only when the chip supports NEON.
 */
public class MyRuntime {
	
    private static RuntimeHelper.MyChip myChip;
	
	static {
        myChip=RuntimeHelper.check();
        // Libraries load only on NEON. Any other result is stored as UNSUPPORTED, so supported()
        // is false and no native method may be called.
        if(RuntimeHelper.MyChip.NEON==myChip) {
	        // Libraries are loaded in this fixed order.
	        System.loadLibrary("ffmpeg.mx");
	        System.loadLibrary("asp");
	        System.loadLibrary("zalnovik");
        }else {
            myChip=RuntimeHelper.MyChip.UNSUPPORTED;
        }
	};
	
    public static boolean supported() {
        return RuntimeHelper.MyChip.UNSUPPORTED != myChip;
    }
	
	/** set the native library's audio visual context */
	public native static int setAVContext(Context context);
	
	/** exit */
	public native static void exit();
	
};
