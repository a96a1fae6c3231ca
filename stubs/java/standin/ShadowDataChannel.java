/*
 * Stand-in for the SDK's native library and the devices and servers behind it: DataChannel. A
 * channel connects to a device folder of the world and answers as the device would; every callback
 * is posted to the main looper in a peer's order, through the sink that listens to the channel (a
 * JNIDataAdapter or a player's data source).
 */
package standin;

import glnk.client.DataChannel;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Properties;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(value = DataChannel.class, isInAndroidSdk = false)
public class ShadowDataChannel {
    private static final int MODE_LAN_TCP = 4;

    Sink sink;
    /** The player that streams from this channel once it is authorized, if any. */
    ShadowGlnkPlayer player;
    String gid, lanip;
    int streamType, port = World.PORT, mode = MODE_LAN_TCP;
    private byte[] user = {}, passwd = {};
    private boolean alive, authorized, talking;
    private World.Pump download;

    /** Where a channel's callbacks go: the receiver of postEventFromNative and its private callbacks. */
    static final class Sink {
        final Class<?> type;
        final Object ref, target;
        final boolean adapter;

        Sink(Class<?> type, Object ref, Object target, boolean adapter) {
            this.type = type;
            this.ref = ref;
            this.target = target;
            this.adapter = adapter;
        }

        void event(int what, int arg1, int arg2, Object obj) {
            World.postEvent(type, ref, what, arg1, arg2, obj);
        }

        void call(String method, ClassParameter<?>... args) {
            ReflectionHelpers.callInstanceMethod(target, method, args);
        }

        void ioctrl(int type, byte[] data) {
            call(adapter ? "onIOCtrl" : "onDataSIOCtrl", ClassParameter.from(int.class, type),
                    ClassParameter.from(byte[].class, data));
        }

        void manu(byte[] data) {
            call(adapter ? "onIOCtrlByManu" : "onDataSIOCtrlByManu", ClassParameter.from(byte[].class, data));
        }
    }

    @RealObject
    private DataChannel real;

    @Implementation
    protected void native_setup(Object weakThis, long context) {
        ReflectionHelpers.setField(real, "mNativeContext", World.handle(this));
    }

    static ShadowDataChannel of(long context) {
        return (ShadowDataChannel) World.get(context);
    }

    @Implementation
    protected void native_setConnectMode(int mode) {
        this.mode = mode;
    }

    @Implementation
    protected int native_setMetaData(byte[] gid, byte[] uname, byte[] passwd, int channelNO, int streamType, int dataType) {
        this.gid = new String(gid, StandardCharsets.UTF_8);
        return setAccount(uname, passwd, streamType);
    }

    @Implementation
    protected int native_setMetaData2(String ip, int port, byte[] uname, byte[] passwd, int channelNO, int streamType, int dataType) {
        this.gid = World.byLanip(ip);
        this.port = port;
        return setAccount(uname, passwd, streamType);
    }

    private int setAccount(byte[] uname, byte[] passwd, int streamType) {
        this.user = uname;
        this.passwd = passwd;
        this.streamType = streamType;
        return 0;
    }

    /** Posts a callback that runs only while the channel is still open. */
    void post(Runnable r) {
        World.post(() -> {
            if (alive && sink != null) r.run();
        });
    }

    @Implementation
    protected int native_start() {
        alive = true;
        authorized = false;
        Properties device = World.device(gid);
        post(() -> sink.event(DataChannel.CHANNEL_ONCONNECTING, 0, 0, null));
        if (!World.online(device)) {
            post(() -> sink.event(DataChannel.CHANNEL_ONDISCONNECTED, -1, 0, null));
            return 0;
        }
        lanip = device.getProperty("lanip");
        String ip = lanip != null ? lanip : World.SERVER;
        boolean ok = Arrays.equals(user, bytes(device.getProperty("username")))
                && Arrays.equals(passwd, bytes(device.getProperty("password")));
        post(() -> sink.event(DataChannel.CHANNEL_ONCONNECTED, mode, port, ip));
        post(() -> {
            authorized = ok;
            sink.event(DataChannel.CHANNEL_ONAUTH, ok ? 1 : 2, 0, null);
            if (ok && player != null) player.authorized(this);
        });
        return 0;
    }

    private static byte[] bytes(String s) {
        return s == null ? new byte[0] : s.getBytes(StandardCharsets.UTF_8);
    }

    @Implementation
    protected void native_stop() {
        alive = false;
        authorized = false;
        talking = false;
        if (download != null) download.stop();
    }

    @Implementation
    protected void native_release() {
        native_stop();
    }

    @Implementation
    protected String native_getDeviceInfo() {
        if (!authorized) return "";
        Properties p = World.device(gid);
        return "{\"channels\":\"" + p.getProperty("channels", "1") + "\",\"comid\":\"" + p.getProperty("comid", "")
                + "\",\"goosvr\":\"" + World.SERVER + "\"}";
    }

    @Implementation
    protected int native_sendPTZCmd(int cmd, int arg) {
        if (!authorized) return -1;
        World.append(gid, "ptz", (cmd + " " + arg + "\n").getBytes(StandardCharsets.UTF_8));
        return 0;
    }

    @Implementation
    protected int native_sendTalkCmd(int cmd) {
        if (!authorized) return -1;
        talking = cmd == 1;
        if (talking) {
            post(() -> {
                if (sink.adapter) {
                    sink.call("onTalkingResp", ClassParameter.from(int.class, 1), ClassParameter.from(int.class, 0),
                            ClassParameter.from(int.class, 1), ClassParameter.from(int.class, 8000),
                            ClassParameter.from(int.class, 16));
                } else {
                    sink.event(DataChannel.CHANNEL_ONTALK_RESP, 1, 0, null);
                }
            });
        }
        return 0;
    }

    @Implementation
    protected int native_sendAudioData(int time_ms, byte[] data) {
        if (!authorized || !talking) return -1;
        World.append(gid, "talk", data);
        return 0;
    }

    @Implementation
    protected int native_sendAudioDataByManu(byte[] frameInfo, byte[] data) {
        return native_sendAudioData(0, data);
    }

    @Implementation
    protected int native_sendData(byte[] owsp) {
        return authorized ? 0 : -1;
    }

    /** 0x152 asks for a recording: 0x153 answers 1 (found) or 0, then 0x1C8 chunks and 0x1D7. */
    @Implementation
    protected int native_sendData2(int type, byte[] data) {
        if (!authorized) return -1;
        if (type != 0x152) return 0;
        int end = 4;
        while (end < Math.min(data.length, 264) && data[end] != 0) end++;
        File f = World.file(gid, "records/" + new String(data, 4, end - 4, StandardCharsets.UTF_8));
        post(() -> sink.ioctrl(0x153, ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(f != null ? 1 : 0).array()));
        if (f != null) {
            download = new World.Pump(World.read(f)) {
                @Override
                void chunk(byte[] c) {
                    post(() -> sink.ioctrl(0x1C8, c));
                }

                @Override
                void rate(int bytesPerSecond) {
                    post(() -> sink.event(DataChannel.CHANNEL_ONDATARATE, bytesPerSecond, 0, null));
                }

                @Override
                void end() {
                    post(() -> sink.ioctrl(0x1D7, new byte[0]));
                }
            }.start();
        }
        return 0;
    }

    @Implementation
    protected int native_sendAliveReq() {
        if (!authorized) return -1;
        post(() -> sink.event(DataChannel.CHANNEL_KEEPLIVE, 1, 0, null));
        return 0;
    }

    @Implementation
    protected int native_sendManuData(byte[] data) {
        if (!authorized) return -1;
        post(() -> sink.manu(data));
        return 0;
    }

    /** A recording of the device: records/<type>/<file>, ending at its last-modified time. */
    static final class Rec {
        final String name;
        final int type;
        final File file;
        final long end, start;

        Rec(String name, int type, File file) {
            this.name = name;
            this.type = type;
            this.file = file;
            end = file.lastModified();
            start = end - file.length() * 1000 / World.BYTE_RATE;
        }
    }

    static List<Rec> records(String gid) {
        List<Rec> recs = new ArrayList<>();
        File device = World.dir(gid);
        if (device == null) return recs;
        File dir = new File(device, "records");
        String[] types = dir.list();
        if (types == null) return recs;
        Arrays.sort(types);
        for (String t : types) {
            String[] files = new File(dir, t).list();
            if (files == null) continue;
            Arrays.sort(files);
            for (String f : files) recs.add(new Rec(t + "/" + f, Integer.parseInt(t), new File(dir, t + "/" + f)));
        }
        return recs;
    }

    @Implementation
    protected int native_searchRemoteFile(long channelMask, int typeMask, int startYear, int startMonth, int startDay,
            int startHour, int endYear, int endMonth, int endDay, int endHour) {
        if (!authorized) return -1;
        Calendar from = Calendar.getInstance();
        from.clear();
        from.set(startYear, startMonth - 1, startDay, startHour, 0, 0);
        Calendar to = Calendar.getInstance();
        to.clear();
        to.set(endYear, endMonth - 1, endDay, endHour, 59, 59);
        List<Rec> found = new ArrayList<>();
        for (Rec r : records(gid)) {
            if ((r.type & typeMask) != 0 && r.start <= to.getTimeInMillis() + 999 && r.end >= from.getTimeInMillis()) found.add(r);
        }
        // The count's event makes one more hop through the sink's handler; the items are posted
        // after it, so that they reach the listener after the count, as a device sends them.
        post(() -> {
            sink.event(DataChannel.VOD_ONSEARCH_RESP, 1, found.size(), null);
            for (Rec r : found) post(() -> searchItem(r));
        });
        return 0;
    }

    /** Hands one found recording to an adapter's onRemoteFileSearchItem, with its start and end times. */
    private void searchItem(Rec r) {
        if (!sink.adapter) return;
        List<ClassParameter<?>> args = new ArrayList<>();
        args.add(ClassParameter.from(String.class, r.name));
        args.add(ClassParameter.from(int.class, r.type));
        for (long t : new long[] {r.start, r.end}) {
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(t);
            for (int field : new int[] {Calendar.YEAR, Calendar.MONTH, Calendar.DATE, Calendar.HOUR_OF_DAY,
                    Calendar.MINUTE, Calendar.SECOND, Calendar.MILLISECOND}) {
                args.add(ClassParameter.from(int.class, c.get(field) + (field == Calendar.MONTH ? 1 : 0)));
            }
        }
        sink.call("onRemoteFileSearchItem", args.toArray(new ClassParameter<?>[0]));
    }

    /** Answers 51: version 1 in the high 16 bits, 1 (found) or 0 in the low, the duration in ms. */
    @Implementation
    protected int native_remoteFileRequest(String filename) {
        if (!authorized) return -1;
        File f = World.file(gid, "records/" + filename);
        int duration = f == null ? 0 : (int) (f.length() * 1000 / World.BYTE_RATE);
        post(() -> sink.event(DataChannel.VOD_ONREMOTEFILE_RESP, (1 << 16) | (f != null ? 1 : 0), duration, null));
        if (f != null && player != null) {
            post(() -> player.play(World.read(f), false));
        }
        return 0;
    }

    @Implementation
    protected int native_remoteFileCtrlRequest(int ctrlCmd, int cmdValue, int reqStartime, int reqEndtime) {
        if (!authorized) return -1;
        post(() -> sink.event(DataChannel.VOD_ONREMOTEFILE_CTRL_RESP, 1, ctrlCmd, null));
        return 0;
    }
}
