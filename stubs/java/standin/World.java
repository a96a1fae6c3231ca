/*
 * Stand-in for the SDK's native library and the devices and servers behind it: it reads the world
 * folder named by the system property standin.world, one folder per device GID.
 */
package standin;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public final class World {
    /** Bytes per second of every stream: a recording lasts its size at this rate. */
    static final int BYTE_RATE = 16000;
    static final int TICK_MS = 100;
    static final int CHUNK = BYTE_RATE * TICK_MS / 1000;
    static final int FRAME_WIDTH = 320, FRAME_HEIGHT = 240;
    /** The lookup and session servers: this machine. */
    static final String SERVER = "127.0.0.1";
    static final int PORT = 6000;

    private static final Map<Long, Object> handles = new HashMap<>();
    private static long nextHandle = 1;

    private World() {
    }

    /** A non-zero handle for a native context, mapped back to its state by get. */
    static synchronized long handle(Object state) {
        handles.put(nextHandle, state);
        return nextHandle++;
    }

    static synchronized Object get(long handle) {
        return handles.get(handle);
    }

    @Resetter
    public static synchronized void reset() {
        handles.clear();
    }

    /** Reports an event as the native library does, through the class's static postEventFromNative. */
    static Object postEvent(Class<?> type, Object ref, int what, int arg1, int arg2, Object obj) {
        return ReflectionHelpers.callStaticMethod(type, "postEventFromNative", ClassParameter.from(Object.class, ref),
                ClassParameter.from(int.class, what), ClassParameter.from(int.class, arg1),
                ClassParameter.from(int.class, arg2), ClassParameter.from(Object.class, obj));
    }

    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    static void postDelayed(Runnable r, long ms) {
        new Handler(Looper.getMainLooper()).postDelayed(r, ms);
    }

    static File root() {
        String path = System.getProperty("standin.world");
        return path == null ? null : new File(path);
    }

    /** The device's folder, or null when the world has no such device. */
    static File dir(String gid) {
        File root = root();
        if (root == null || gid == null || gid.isEmpty() || gid.contains("/")) return null;
        File d = new File(root, gid);
        return d.isDirectory() ? d : null;
    }

    static Properties device(String gid) {
        File d = dir(gid);
        if (d == null) return null;
        Properties p = new Properties();
        File f = new File(d, "device.properties");
        if (f.isFile()) {
            try (InputStream in = new FileInputStream(f)) {
                p.load(in);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        return p;
    }

    static boolean online(Properties device) {
        return device != null && Boolean.parseBoolean(device.getProperty("online", "true"));
    }

    static List<String> gids() {
        File root = root();
        String[] names = root == null ? null : root.list();
        List<String> gids = new ArrayList<>();
        if (names != null) {
            Arrays.sort(names);
            for (String n : names) if (dir(n) != null) gids.add(n);
        }
        return gids;
    }

    /** The online device on the LAN at that address, or null. */
    static String byLanip(String ip) {
        for (String gid : gids()) {
            Properties p = device(gid);
            if (online(p) && ip != null && ip.equals(p.getProperty("lanip"))) return gid;
        }
        return null;
    }

    /** A file of the device (null when missing), such as "camera" or "records/4/a.h264". */
    static File file(String gid, String name) {
        File d = dir(gid);
        if (d == null || name == null || name.contains("..")) return null;
        File f = new File(d, name);
        return f.isFile() ? f : null;
    }

    static byte[] read(File f) {
        try {
            return Files.readAllBytes(f.toPath());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    static void append(String gid, String name, byte[] data) {
        File d = dir(gid);
        if (d == null) return;
        try (FileOutputStream out = new FileOutputStream(new File(d, name), true)) {
            out.write(data);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Sends bytes in CHUNK pieces every TICK_MS on the main looper, with the byte rate once a
     * second; it can pause, seek, loop and speed up, and stop ends it.
     */
    abstract static class Pump implements Runnable {
        final byte[] data;
        int pos, speed = 1, ticks, sent;
        boolean paused, loop, done;

        Pump(byte[] data) {
            this.data = data;
        }

        abstract void chunk(byte[] c);

        void rate(int bytesPerSecond) {
        }

        void end() {
        }

        Pump start() {
            postDelayed(this, TICK_MS);
            return this;
        }

        void stop() {
            done = true;
        }

        int positionMs() {
            return (int) (pos * 1000L / BYTE_RATE);
        }

        int durationMs() {
            return (int) (data.length * 1000L / BYTE_RATE);
        }

        void seekMs(int ms) {
            pos = (int) Math.max(0, Math.min(data.length, ms * (long) BYTE_RATE / 1000));
        }

        @Override
        public void run() {
            if (done) return;
            if (!paused) {
                int n = Math.min(CHUNK * Math.max(1, speed), data.length - pos);
                chunk(Arrays.copyOfRange(data, pos, pos + n));
                pos += n;
                sent += n;
            }
            if (++ticks % (1000 / TICK_MS) == 0) {
                rate(sent);
                sent = 0;
            }
            if (pos >= data.length && !done) {
                if (loop && data.length > 0) {
                    pos = 0;
                } else {
                    done = true;
                    end();
                    return;
                }
            }
            if (!done) postDelayed(this, TICK_MS);
        }
    }
}
