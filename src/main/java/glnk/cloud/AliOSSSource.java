/*
 * Reads a cloud-stored recording through native code and hands its contents to an AliOSSSourceCB.
 * setMetaData must be called before start, and stop both halts the read and frees the native side.
 * Stream format, audio, video and file data go to the callback directly, on whatever thread native
 * code calls from. Data-rate and end events arrive through postEventFromNative instead and are
 * posted to a Handler, so they run on the looper thread chosen at construction.
 */
package glnk.cloud;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

public class AliOSSSource {

	private long mNativeContext;
	private AliOSSSourceCB callback;
	private EventHandler mEventHandler;
	
	// 数据速率消息
	private static final int ALI_OSS_SOURCE_ONDATARATE = 10;
	// 读取完成
	private static final int ALI_OSS_SOURCE_ONENDS = 20;
	
	public AliOSSSource(AliOSSSourceCB cb) {
		mNativeContext = 0;
		callback = cb;

        // Picks the creating thread's looper, else the main looper, so rate and end events run
        // there; with neither, postEventFromNative drops those events.
        Looper looper;
        if ((looper = Looper.myLooper()) != null) {
            mEventHandler = new EventHandler(this, looper);
        } else if ((looper = Looper.getMainLooper()) != null) {
            mEventHandler = new EventHandler(this, looper);
        } else {
            mEventHandler = null;
        }

		native_setup(new WeakReference<AliOSSSource>(this));
	}
	
	// 读取云端录像文件之前必须设置元数据信息
	public int setMetaData(String comid, String gid, String filename, boolean needRawDataFile){
		return native_setMetaData(comid, gid, filename, needRawDataFile);
	}
	
	public int start(){
		return native_start();
	}
	
	/**
	 * Stopping also releases the native side, so there is no separate release method.
	 */
	public void stop(){
		native_stop();
		native_release();
	}
	
	/**
	 * Native code calls these private methods directly; they run on the calling thread, not
	 * through the handler.
	 */
	@SuppressWarnings("unused")
	private void _onAVStreamFormat_(byte[] info){
		callback.onAVStreamFormat(info);
	}
	
	@SuppressWarnings("unused")
	private void _onAudioData_(byte[] data, int timestamp) {
		callback.onAudioData(data, timestamp);
	}
	
	@SuppressWarnings("unused")
	private void _onVideoData_(byte[] data, int frameIndex, int timestamp, int isIFrame) {
		callback.onVideoData(data, frameIndex, timestamp, isIFrame);
	}
	
	@SuppressWarnings("unused")
	private void _onFileLength_(int length) {
		callback.onFileLength(length);
	}
	
	@SuppressWarnings("unused")
	private void _onFileData_(byte[] data) {
		callback.onFileData(data);
	}
	
	@SuppressWarnings("unused")
	private static void postEventFromNative(Object aliossource_ref, int what, int arg1, int arg2, Object obj) {
		AliOSSSource source = (AliOSSSource)((WeakReference) aliossource_ref).get();
        
        if (source == null || source.mEventHandler == null) {
            return;
        }
        Message m = source.mEventHandler.obtainMessage(what, arg1, arg2, obj);
        source.mEventHandler.sendMessage(m);
    }
	
	private static class EventHandler extends Handler
    {
        private AliOSSSource mSource;
        public EventHandler(AliOSSSource source, Looper looper) {
            super(looper);
            mSource = source;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case ALI_OSS_SOURCE_ONDATARATE:
            	if (mSource.callback != null) {
            		mSource.callback.onDataRate(msg.arg1);
                }
            	break;
            case ALI_OSS_SOURCE_ONENDS:
            	if (mSource.callback != null) {
            		mSource.callback.onEnds(msg.arg1);
                }
            	break;
            default:
                return;
            }
        }
    }
	
    private final native int native_setMetaData(String comid,
    		String gid, String filename, boolean needRawDataFile);
    
    private final native int native_start();
    
    private final native void native_stop();
    
	private final native void native_release();
    
    private final native void native_setup(Object libsource_this);
}
