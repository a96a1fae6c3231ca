/*
 * Wraps a native data source. The constructor binds a Handler and gives native_setup a weak
 * reference; setPlayerDataSource and setMetaData pass their arguments to native code.
 * postEventFromNative turns native events into messages that reach the listener on the handler's
 * looper. Code 10 reports a data rate and code 20 an end with an error value, and any other code
 * is ignored.
 */
package glnk.media;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

public class AliOSSDataSource extends BaseDataSource {

    private static final int ALI_OSS_DATASOURCE_ONDATARATE = 0xa;
    private static final int ALI_OSS_DATASOURCE_ONENDS = 0x14;

    private long mNativeContext; // accessed by native methods
    private EventHandler mEventHandler = null;
    private AliOSSDataSourceListener mAliOSSDataSourceListener = null;

    public AliOSSDataSource() {
        mNativeContext = 0;
        Looper looper;
        // Same looper choice as the renderers: the constructing thread's looper, else the main
        // looper; with neither, events are dropped.
        if ((looper = Looper.myLooper()) != null) {
            mEventHandler = new EventHandler(this, looper);
        } else if ((looper = Looper.getMainLooper()) != null) {
            mEventHandler = new EventHandler(this, looper);
        } else {
            mEventHandler = null;
        }
        native_setup(new WeakReference<AliOSSDataSource>(this));
    }

    @Override
    int getStreamingType() {
        return 2;
    }

    @Override
    int setPlayerDataSource(long playerContext) {
        return native_setPlayerDataSource(playerContext);
    }

    public int setMetaData(String comid, String gid, String filename) {
        return native_setMetaData(comid, gid, filename);
    }

    @Override
    public int start(){
        // Returns success without calling native code, and stop does nothing.
        return 0;
    }

    @Override
    public void stop(){
    }

    @Override
    public void release() {
        native_release();
    }

    @Override
    int speed(int local_remote, int speed) {
        // Only speed goes to native code; this source ignores local_remote.
        return native_speed(speed);
    }

    private static class EventHandler extends Handler {
        private AliOSSDataSource mDataSource;

        public EventHandler(AliOSSDataSource source, Looper looper) {
            super(looper);
            mDataSource = source;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case ALI_OSS_DATASOURCE_ONENDS:
                    if (mDataSource.mAliOSSDataSourceListener != null) {
                        // arg1 is passed as the error value; neither code uses arg2 or obj.
                        mDataSource.mAliOSSDataSourceListener.onEnds(mDataSource, msg.arg1);
                    }
                    break;
                case ALI_OSS_DATASOURCE_ONDATARATE:
                    if (mDataSource.mAliOSSDataSourceListener != null) {
                        mDataSource.mAliOSSDataSourceListener.onDataRate(msg.arg1);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static void postEventFromNative(Object obj_ref,
            int what, int arg1, int arg2, Object obj) {
        AliOSSDataSource source = ((WeakReference<AliOSSDataSource>) obj_ref).get();
        // If the source has been collected or has no handler, the event is dropped without notice.
        if (source == null || source.mEventHandler == null) {
            return;
        }
        Message m = source.mEventHandler.obtainMessage(what, arg1, arg2, obj);
        source.mEventHandler.sendMessage(m);
    }

    public interface AliOSSDataSourceListener {
        public void onDataRate(int rate);

        public void onEnds(AliOSSDataSource source, int err);
    }

    public void setAliOSSDataSourceListener(AliOSSDataSourceListener l) {
        // Replaces any earlier listener; passing null stops callbacks, since the handler checks
        // for null before each one.
        mAliOSSDataSourceListener = l;
    }

    private native final void native_setup(Object aliOSSDataSource_this);

    private native final void native_release();

    private native final int native_setPlayerDataSource(long playerContext);

    private native final int native_start();

    private native final void native_stop();

    private native final int native_speed(int speed);

    private native final int native_setMetaData(String comid, String gid, String fileName);
}
