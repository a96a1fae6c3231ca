/*
 * Wraps a GlnkClient DataChannel as a native data source that GlnkPlayer reads from. The
 * constructor creates the channel, turns it into a native context through a DataChannelProvider
 * subclass and hands that context to native_setup. setMetaData or setMetaData2 configure the
 * channel, and GlnkPlayer.setDataSource binds it to the player through setPlayerDataSource. Audio,
 * recording, talking, seek and speed calls go straight to native methods. Events given to
 * postEventFromNative are queued on a Handler, so GlnkDataSourceListener callbacks run on the
 * looper captured at construction.
 */
package glnk.media;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import glnk.client.DataChannel;
import glnk.client.DataChannelProvider;
import glnk.client.GlnkChannel;
import glnk.client.GlnkClient;

import java.util.HashMap;

public final class GlnkDataSource extends BaseDataSource {

	private final static String TAG = "GlnkDataSource-Java";
 
    // Key Define for setSpeakerMute andisSpeakerMute
    private static final int AUDIO_NORMAL = 0;
    /**
     * Stream keys passed to native_getAudioMode and native_setAudioMode.
     */
    private static final int AUDIO_PLAYOUT = 1;
    private static final int AUDIO_RECORD = 2;

    /**
     * Mode value that means muted; the setters send either this or AUDIO_NORMAL.
     */
    private static final int AUDIO_MUTED	= 1;

	/**
	 * Type codes that tell the tracking methods apart from the talking methods, which share the
	 * same native calls.
	 */
	private static final int AUDIO_TRACK = 1;
	private static final int AUDIO_TALK = 2;
    
    public final static int REC_H264 = 1;
    public final static int REC_MP4 = 2;

    
    private long mNativeContext = 0;  // accessed by native methods.	
	private DataChannel channel = null;
	private GlnkChannel gchannel = null;
    /**
     * GlnkPlayer reads this through getStreamingType: pause and resume return -1 while it is 0 or
     * 1, and that includes the default before any setMetaData call.
     */
    private int streamType = 0;
    
    private GlnkDataSourceListener channelListener;
    /**
     * Null only when no looper exists, in which case postEventFromNative drops every event.
     */
    private EventHandler mEventHandler = null;
    
    /**
     * Events are delivered on the calling thread's looper, or on the main looper if the thread has
     * none. The channel must exist before native_setup, because native_setup receives the context
     * derived from it.
     */
    public GlnkDataSource(GlnkClient client) {
    	super();
    	
    	Looper looper;
        if ((looper = Looper.myLooper()) != null) {
            mEventHandler = new EventHandler(this, looper);
        } else if ((looper = Looper.getMainLooper()) != null) {
            mEventHandler = new EventHandler(this, looper);
        } else {
            mEventHandler = null;
        }
    	
        channel = new DataChannel(client,608714);
        MyDataChannelProvider provider = new MyDataChannelProvider ();
        native_setup(provider.provideCtx(channel));
    }
    
    /**
     * getBytes uses the platform default charset, and a null string throws NullPointerException.
     * streamType is stored even if the channel call fails.
     */
    public int setMetaData(String gid, String username, String passwd, int rootNO, int streamType, int popType){
    	this.streamType = streamType;
    	return channel.setMetaData(gid.getBytes(),username.getBytes(),passwd.getBytes(),rootNO,streamType,popType);
    }

    public int setMetaData2(String host, int port, String username, String passwd, int rootNO, int streamType, int popType){
    	this.streamType = streamType;
    	return channel.setMetaData2(host,port,username.getBytes(),passwd.getBytes(),rootNO,streamType,popType);
    }

    /**
     * Called by GlnkPlayer.setDataSource with the player's native context.
     */
    @Override
    int setPlayerDataSource(long playerContext) {
    	return native_setPlayerDataSource(playerContext);
    }
    
    /**
     * Returns 0 without doing anything; playback runs through GlnkPlayer's native _start and
     * _stop.
     */
    @Override
    public int start() {
    	return 0;
    }
    
    @Override
    public void stop() {
    }
    
    @Override
    int getStreamingType() { 
    	return streamType;
    }
    
    /**
     * Only a mode equal to AUDIO_MUTED counts as muted; 0 or any error code reads as unmuted.
     */
    @Override
	boolean isSpeakerMute() {
        return (native_getAudioMode(AUDIO_PLAYOUT) == AUDIO_MUTED);
	}

	/**
	 * true sends AUDIO_MUTED (1) and false sends AUDIO_NORMAL (0).
	 */
	@Override
	int setSpeakerMute(boolean isMute) {
        return native_setAudioMode(AUDIO_PLAYOUT, isMute ? AUDIO_MUTED : AUDIO_NORMAL);
	}
	
    @Override
	boolean isMicrophoneMute() {
        return (native_getAudioMode(AUDIO_RECORD) == AUDIO_MUTED);
	}
    
    @Override
	int setMicrophoneMute(boolean isMute) {
        return native_setAudioMode(AUDIO_RECORD, isMute ? AUDIO_MUTED : AUDIO_NORMAL);
	}
    
    /*
     * for supporting record
     */
    
    public int startRecordVideo(int type, String filename) {
    	// The caller's type goes to native code unchanged, while isRecordingVideo and
    	// stopRecordVideo always pass type 1.
    	return native_startRecording(filename, type);
    }
    
    public boolean isRecordingVideo() {
    	return native_isRecording(1);
    }
    
    public void stopRecordVideo() {
    	native_stopRecording(1);
    }

    /*
     * for supporting talking
     */
    
    public int startTalking() {
    	// Uses AUDIO_TALK; the tracking methods below call the same natives with AUDIO_TRACK.
    	return native_startTalking(AUDIO_TALK);
    }
    
    public boolean isTalking() {
    	return native_isTalking(AUDIO_TALK);
    }
    
    public void stopTalking() {
    	native_stopTalking(AUDIO_TALK);
    }
    
    public int startTracking() {
    	return native_startTalking(AUDIO_TRACK);
    }
    
    public boolean isTracking() {
    	return native_isTalking(AUDIO_TRACK);
    }
    
    public void stopTracking() {
    	native_stopTalking(AUDIO_TRACK);
    }

    /*
     * for support remote file
     */
    public int remoteFileRequest(String path) {
    	// Returns only the native status; onRemoteFileResp and onRemoteFileEOF are driven by the
    	// REMOTE_FILE events handled in EventHandler.
    	return native_remoteFileRequest(path);
    }
    
    /*
     * for device information
     */
    public HashMap<String, Object> getDeviceInfo() {
    	// Throws NullPointerException after release, which nulls channel.
    	return channel.getDeviceInfo();
    }
  
    @Override
    void seekTo(int msec) {
    	native_seekTo(msec);
    }

    @Override
    int getDuration() {
    	return native_getDuration();
    }
      
    @Override
    public int speed(int mode, int expect) {
    	return native_speed(mode, expect);
    }

    /**
     * Built on the first call and reused afterwards.
     */
    public GlnkChannel getGlnkChannel() {
    	if (gchannel == null)
    		gchannel = new GlnkChannel(channel);
    	
    	return gchannel;
    }

    public long getCamera() {
        return mNativeContext;
    }

    @Override
    public void release() {
    	// The null check makes a second release a no-op; the channel is released before the native
    	// side.
    	if (channel != null){
    		channel.release();
    		native_release();
    		channel = null;
    	}
    }
    
    
      
    /**
     * Calls the listener on the invoking thread without going through mEventHandler; with no
     * listener the data is dropped.
     */
    private void onDataSIOCtrl(int muxId, byte[] data) {
    	if (channelListener == null)
    		return;

		channelListener.onIOCtrl(muxId, data);
    }
    
    private void onDataSIOCtrlByManu(byte[] data){
    	if (channelListener == null)
    		return;

    	channelListener.onIOCtrlByManu(data);
    }
    
    public void setGlnkDataSourceListener(GlnkDataSourceListener listener) {
    	channelListener =  listener;
    }
    
    /**
     * Exposes the inherited provide so the constructor can get the long context that native_setup
     * expects.
     */
    private class MyDataChannelProvider extends DataChannelProvider {
    	public long provideCtx(DataChannel channel) {
    		return super.provide(channel);
    	}
    }
    
    /**
     * The reference is cast directly, not through a WeakReference. A null source or handler drops
     * the event; otherwise the event is queued and handled on the handler's looper.
     */
    private static void postEventFromNative(Object gds_ref, int what,   int arg1, int arg2, Object obj) {    
        GlnkDataSource source = (GlnkDataSource)gds_ref;
        if (source == null || source.mEventHandler == null)
        	return;
        
        Message m = source.mEventHandler.obtainMessage(what, arg1, arg2, obj);        
        source.mEventHandler.sendMessage(m);
    }

    /**
     * Checks the listener at handling time, so events queued before setGlnkDataSourceListener
     * reach the listener set later; unknown codes are ignored.
     */
    private static class EventHandler extends Handler {
        private GlnkDataSource mDataSource;

        public EventHandler(GlnkDataSource source, Looper looper) {
            super(looper);
            mDataSource = source;
        }

        @Override
        public void handleMessage(Message msg) {  	
            switch(msg.what) {
            case CHANNEL_EVENT_CONNECTING:
                if (mDataSource.channelListener != null)
                	mDataSource.channelListener.onConnecting();
            	break;
            // obj must be a String or null, or the cast throws ClassCastException.
            case CHANNEL_EVENT_CONNECTED:
                if (mDataSource.channelListener != null)
                	mDataSource.channelListener.onConnected(msg.arg1, (String)msg.obj, msg.arg2);
            	break;
            case CHANNEL_EVENT_RE_CON:
                if (mDataSource.channelListener != null)
                	mDataSource.channelListener.onReConnecting();
            	break;
            case CHANNEL_EVENT_TYPE_CHANGE:
                if (mDataSource.channelListener != null)
                	mDataSource.channelListener.onModeChanged(msg.arg1, (String)msg.obj, msg.arg2);
            	break;
            case CHANNEL_EVENT_DATA_RATE:
                if (mDataSource.channelListener != null)
                	mDataSource.channelListener.onDataRate(msg.arg1);
            	break;
            case CHANNEL_EVENT_DISCONNECT:
                if (mDataSource.channelListener != null)
                	mDataSource.channelListener.onDisconnected(msg.arg1);
            	break;
            case CHANNEL_EVENT_TALKING_RESP:
                if (mDataSource.channelListener != null)
                	mDataSource.channelListener.onTalkingResp(msg.arg1);
            	break;
            case CHANNEL_EVENT_AUTHORIZED_TIPS:
                if (mDataSource.channelListener != null)
                	mDataSource.channelListener.onAuthorized(msg.arg1);
            	break;
            case CHANNEL_EVENT_REMOTE_FILE_RESP:
                if (mDataSource.channelListener != null) {
                	// The low 16 bits are the result id and the higher bits the version, so
                	// 0x00020005 gives result_id 5 and version 2; the signed shift makes a
                	// negative arg1 give a negative version.
                	int result_id = msg.arg1 & 0xFFFF;
                	int version = msg.arg1 >> 16; 
                	mDataSource.channelListener.onRemoteFileResp(version, result_id, msg.arg2);
                }
            	break;
            case CHANNEL_EVENT_REMOTE_FILE_EOF:
            	if (mDataSource.channelListener != null)
            		mDataSource.channelListener.onRemoteFileEOF();
            	break;
            default:            	
            }                
        }
    }

    /**
     * These must match the what codes that native code sends; unlisted codes hit the empty
     * default.
     */
    private final static int CHANNEL_EVENT_CONNECTING       = 0x01;    
    private final static int CHANNEL_EVENT_CONNECTED        = 0x02;    
    private final static int CHANNEL_EVENT_DISCONNECT       = 0x03;
    private final static int CHANNEL_EVENT_TYPE_CHANGE      = 0x04;
    private final static int CHANNEL_EVENT_AUTHORIZED_TIPS  = 0x05;
    private final static int CHANNEL_EVENT_DATA_RATE        = 0x06;
    private final static int CHANNEL_EVENT_RE_CON           = 0x07;
    private final static int CHANNEL_EVENT_TALKING_RESP     = 0x09;
    private final static int CHANNEL_EVENT_REMOTE_FILE_RESP = 0x33;
    private final static int CHANNEL_EVENT_REMOTE_FILE_EOF  = 0x3b;
    
    private final native void native_setup(long sp_ctx);
    private final native void native_release();
    private final native int native_setPlayerDataSource(long player_ctx);
    
    private final native int native_start();
    private final native void native_stop();
    
    private final native int native_getAudioMode(int streamType);
    private final native int native_setAudioMode(int streamType, int isMute);
    
    private final native int native_startRecording(String filename, int type);
    private final native boolean native_isRecording(int type);
    private final native void native_stopRecording(int type);
    
    private final native int native_startTalking(int type);
    private final native boolean native_isTalking(int type);
    private final native int native_stopTalking(int type);
    
    private final native int native_remoteFileRequest(String path);
    
    private final native int native_seekTo(int msec);
    private final native int native_getDuration();
    private final native int native_speed(int mode, int expect);
    
}
