/*
 * Stand-in for the SDK's native library and the devices and servers behind it: GlnkService. A GID's
 * status is 1 while its folder in the world exists and is online, else 0.
 */
package standin;

import android.content.Context;

import glnk.io.GlnkService;

import java.util.LinkedHashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;

@Implements(value = GlnkService.class, isInAndroidSdk = false)
public class ShadowGlnkService {
    private static String nameserver = null;

    @RealObject
    private GlnkService real;
    private Object weakThis;
    /** The added GIDs with the status last posted for each. */
    private final Map<String, Integer> gids = new LinkedHashMap<>();
    private boolean released;
    private Runnable autoUpdate;

    @Resetter
    public static void reset() {
        nameserver = null;
    }

    @Implementation
    protected void native_setup(Object glnkservice_this) {
        weakThis = glnkservice_this;
        ReflectionHelpers.setField(real, "mNativeContext", World.handle(this));
    }

    @Implementation
    protected static String native_getGlnkIOVersion() {
        return "standin-1.0";
    }

    @Implementation
    protected static String native_getGlnkBuildDate() {
        return "2026-12-12";
    }

    @Implementation
    protected static int native_setNameserver(String ns) {
        nameserver = ns;
        return 0;
    }

    @Implementation
    protected static String native_getNameserver() {
        return nameserver;
    }

    @Implementation
    protected static String native_getLBSAddr() {
        return World.SERVER;
    }

    @Implementation
    protected int native_init(Context context, String clientName, String clientSessionID, String clientUDID,
            int clientVersion, int verStage) {
        return 0;
    }

    @Implementation
    protected int native_start() {
        return 0;
    }

    @Implementation
    protected int native_addGID(String gid, String auth, short authSize, short retry_cnt) {
        gids.put(gid, status(gid));
        postStatus(gid, gids.get(gid));
        return 0;
    }

    @Implementation
    protected int native_lookUpState() {
        for (Map.Entry<String, Integer> e : gids.entrySet()) postStatus(e.getKey(), e.getValue());
        return 0;
    }

    @Implementation
    protected int native_setStatusAutoUpdate(boolean sau, int update_interval_ms) {
        autoUpdate = null;
        if (sau) {
            autoUpdate = new Runnable() {
                @Override
                public void run() {
                    if (released || autoUpdate != this) return;
                    for (Map.Entry<String, Integer> e : gids.entrySet()) {
                        int now = status(e.getKey());
                        if (now != e.getValue()) {
                            e.setValue(now);
                            postStatus(e.getKey(), now);
                        }
                    }
                    World.postDelayed(this, update_interval_ms);
                }
            };
            World.postDelayed(autoUpdate, update_interval_ms);
        }
        return 0;
    }

    @Implementation
    protected void native_release() {
        released = true;
        gids.clear();
        ReflectionHelpers.setField(real, "mNativeContext", 0L);
    }

    private static int status(String gid) {
        return World.online(World.device(gid)) ? 1 : 0;
    }

    private void postStatus(String gid, int status) {
        World.post(() -> {
            if (!released) {
                World.postEvent(GlnkService.class, weakThis, 1, status, 0, gid);
            }
        });
    }
}
