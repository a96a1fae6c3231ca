package glnk.utils;

public class CrashCatcher {
    /**
     * Native code looks up postEventFromNative by name and signature, so renaming it or changing
     * its parameter breaks the callback.
     */
    private static final native int native_setup();
    
    /** Called from native code with the caught signal. */
    private static void postEventFromNative(int subsys) { System.out.println("postEventFromNative: " + subsys); };
    
    public static int enable(boolean block) { return 0;};
    

};
