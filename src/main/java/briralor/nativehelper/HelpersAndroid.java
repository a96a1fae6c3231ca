/*
 * Wraps the platform thread-priority calls for the calling thread, turning failures into plain
 * return values.
 */
package briralor.nativehelper;

import android.os.Process;

public class HelpersAndroid {

    /**
     * Returns true only if the call did not throw; either failure prints the stack trace and
     * leaves false.
     */
    public static boolean setThreadPriority(int priority) {
        boolean ret = false;
        try {
            Process.setThreadPriority(priority);
            ret = true;
        }
        catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        catch (SecurityException e) {
            e.printStackTrace();
        }
        return ret;
    }


    public static int getThreadPriority() {
        // Stays 0 on failure, which is also the default priority value.
        int priority = 0;
        try {
            priority = Process.getThreadPriority(Process.myTid());
        }
        catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        return priority;
    }
}
