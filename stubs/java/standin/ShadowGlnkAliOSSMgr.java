/*
 * Stand-in for the SDK's native library and the devices and servers behind it: GlnkAliOSSMgr. A
 * device's cloud files are the folder cloud/ of its folder in the world.
 */
package standin;

import glnk.cloud.GlnkAliOSSMgr;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(value = GlnkAliOSSMgr.class, isInAndroidSdk = false)
public class ShadowGlnkAliOSSMgr {
    @RealObject
    private GlnkAliOSSMgr real;
    private WeakReference<?> weakThis;
    private File cloud;
    private List<String> names;
    private int next = -1, listSize;
    private boolean released;

    @Implementation
    protected void native_setup(Object libossmgr_this) {
        weakThis = (WeakReference<?>) libossmgr_this;
        ReflectionHelpers.setField(real, "mNativeContext", World.handle(this));
    }

    /** Pages the names in cloud/ from the first one not before fromFileID. */
    @Implementation
    protected int native_requestFileList(String comId, String gid, String fromFileID, int listSize) {
        File device = World.dir(gid);
        cloud = device == null ? null : new File(device, "cloud");
        String[] list = cloud == null ? null : cloud.list();
        names = new ArrayList<>(Arrays.asList(list == null ? new String[0] : list));
        names.sort(null);
        this.listSize = listSize;
        next = 0;
        while (next < names.size() && names.get(next).compareTo(fromFileID) < 0) next++;
        if (list == null) {
            post("_onFileListResp_", 404, 0, "");
            return 0;
        }
        return native_nextList();
    }

    @Implementation
    protected int native_nextList() {
        if (next < 0) return -1;
        List<String> page = names.subList(next, Math.min(names.size(), next + listSize));
        next += page.size();
        post("_onFileListResp_", 200, page.size(), cloud.getPath());
        for (String name : page) {
            post("_onFileListItem_", name, name.endsWith(".jpg") ? -1 : (int) new File(cloud, name).length());
        }
        return 0;
    }

    @Implementation
    protected int native_stopFileListReq() {
        next = -1;
        return 0;
    }

    @Implementation
    protected void native_release() {
        released = true;
    }

    private void post(String method, Object... args) {
        World.post(() -> {
            Object mgr = weakThis.get();
            if (released || mgr == null) return;
            ClassParameter<?>[] params = new ClassParameter<?>[args.length];
            for (int i = 0; i < args.length; i++) {
                params[i] = ClassParameter.from(args[i] instanceof Integer ? int.class : String.class, args[i]);
            }
            ReflectionHelpers.callInstanceMethod(mgr, method, params);
        });
    }
}
