/*
 * Drives a native player that takes data from a BaseDataSource and draws through a VideoRenderer.
 * setDisplay and setDataSource bind the renderer and the source to the player's native context,
 * and start and stop then act on both. release frees the native player before the source and the
 * renderer. Queries and mute calls are forwarded to the source or renderer, with fixed fallbacks
 * when either is missing. Events given to postEventFromNative are queued on a Handler, where known
 * codes take no action.
 */
package glnk.media;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;

/**
 * 对媒体数据的管理
 * 
 * 设置数据源
 */
public class GlnkPlayer {
    private final static String TAG = "GlnkPlayer-Java";

    private VideoRenderer mRenderer = null;
    private BaseDataSource mSource = null;

    /**
     * Written by native code; handleMessage treats 0 as a released player.
     */
    private long mNativeContext; // accessed by native methods
	private EventHandler mEventHandler;
   
    /**
     * Uses the calling thread's looper, or else the main looper. native_setup receives only a
     * WeakReference to this player, so postEventFromNative may find the player already collected.
     */
    public GlnkPlayer() {
        Looper looper;
        if ((looper = Looper.myLooper()) != null) {
            mEventHandler = new EventHandler(this, looper);
        } else if ((looper = Looper.getMainLooper()) != null) {
            mEventHandler = new EventHandler(this, looper);
        } else {
            mEventHandler = null;
        }

    	native_setup(new WeakReference(this));
    }
    
    private class EventHandler extends Handler
    {
        private GlnkPlayer mMediaPlayer;

        public EventHandler(GlnkPlayer mp, Looper looper) {
            super(looper);
            mMediaPlayer = mp;
        }

        @Override
        public void handleMessage(Message msg) {
            // Events handled once mNativeContext is 0 are logged and discarded.
            if (mMediaPlayer.mNativeContext == 0) {
                Log.w(TAG, "mediaplayer went away with unhandled events");
                return;
            }
            // Every known code ends in break without action; only unrecognised codes are logged.
            switch(msg.what) {
            case MEDIA_PREPARED:
                break;

            case MEDIA_PLAYBACK_COMPLETE:
                break;

            case MEDIA_BUFFERING_UPDATE:
                break;

            case MEDIA_SEEK_COMPLETE:
            	break;

            case MEDIA_SET_VIDEO_SIZE:
            	break;

            case MEDIA_ERROR:
            	break;

            case MEDIA_INFO:
                break;

            case MEDIA_NOP:
                break;

            default:
                Log.e(TAG, "Unknown message type " + msg.what);
            }
        }
    }

    public void setDisplay(VideoRenderer renderer) {
    	// Only the first renderer is accepted, and later calls are ignored while mRenderer is set,
    	// even after stop, which unlocks the renderer but keeps it. lockRenderer must return 1,
    	// which the base VideoRenderer never does, so a subclass has to override it.
    	if (mRenderer == null) {
	    	if (renderer.lockRenderer() != 1)
	    		throw new RuntimeException("Use a using Renderer.");
	    	
	    	mRenderer = renderer;
	    	mRenderer.setPlayerRenderer(mNativeContext); //渲染器
    	}
    }
    
    public VideoRenderer getDisplay() {
    	return mRenderer;
    }
    
    public void setDataSource(BaseDataSource source) {
    	// The previous source is released before the new one is bound, so the caller must not use
    	// it again; source must not be null.
    	if (mSource != null) {
    		mSource.release();
    		mSource = null;
    	}
    	
    	mSource = source;
    	mSource.setPlayerDataSource(mNativeContext);
    }

    public BaseDataSource getDataSource() {
    	return mSource;
    }
    
    /**
     * Starts playback.
     *
     * @throws IllegalStateException if it is called in an invalid state
     */
    public void start()
    throws IllegalStateException {
    	// The renderer starts before native playback; without a display only the native side
    	// starts.
    	if (mRenderer != null)
    		mRenderer.start();
    	
    	_start();
    }

    /**
     * Stops playback. 
     */
    public void stop()
    throws IllegalStateException {
    	// Native playback stops first, then the source, then the renderer, which is also unlocked.
    	this._stop();
    	
    	if (mSource != null)
    		mSource.stop();
    	
    	if (mRenderer != null) {
    		mRenderer.stop();
    		mRenderer.unlockRenderer();
    	}
    }
    
    public Bitmap getFrame() {
    	// With no renderer, these frame queries return null or 0.
    	return (mRenderer != null) ? mRenderer.getFrame() : null;
    }

    public int getVideoWidth() {
    	return (mRenderer != null) ? mRenderer.getVideoWidth() : 0;
    }

    public int getVideoHeight() {
    	return (mRenderer != null) ? mRenderer.getVideoHeight() : 0;
    }
    
    /**
     * Seeks to specified time position.
     *
     * @param msec the offset in milliseconds from the start to seek to
     */
    public void seekTo(int msec) {
    	if (mSource != null)
    		mSource.seekTo(msec);
    }
    
    /**
     * Gets the current playback position.
     *
     * @return the current position in milliseconds
     */
    public int getCurrentPosition() {
        // Asks native code directly, with no check for a data source.
        return native_getCurrentPosition();
    }

    /**
     * Gets the duration of the file.
     *
     * @return the duration in milliseconds, or -1 if there is no data source.
     */
    public int getDuration() {
   		return mSource != null ? mSource.getDuration() : -1;
    }

    /**
     * Sets playback speed.
     *
     * @param speed_value the speed value passed to the data source
     * @return status result, or -1 if there is no data source.
     */
    public int speed(int speed_value) {
    	// The mode is fixed at 1; only the value varies.
    	return mSource == null ? -1 : mSource.speed(1, speed_value);
    }
    
    public boolean isSpeakerMute() {
		// Without a source, the mute getters report false and the setters return -1.
		return mSource != null ? mSource.isSpeakerMute() : false;
	}

    public int setSpeakerMute(boolean isMute) {
		return mSource != null ? mSource.setSpeakerMute(isMute) : -1;
	}

    public boolean isMicrophoneMute() {
		return mSource != null ? mSource.isMicrophoneMute() : false;
	}

    public int setMicrophoneMute(boolean isMute) {
		return mSource != null ? mSource.setMicrophoneMute(isMute) : -1;
	}

    /**
     * Pauses playback. Call resume() to resume.
     * Streaming types 0 and 1 cannot be paused and return -1.
     */
    public int pause() {
    	// For example, a GlnkDataSource configured with stream type 2 reaches native_pause, and so
    	// does a GlnkVodDataSource, whose type is always -1; a new GlnkDataSource with the default
    	// 0 gets -1.
    	return mSource == null ? -1 : 
    					(mSource.getStreamingType() != 0 
    		                  && mSource.getStreamingType() != 1)?
    		                		  native_pause() : -1;
    }

    /**
     * Resumes paused playback.
     * Streaming types 0 and 1 cannot be resumed and return -1.
     */
    public int resume() {
    	return mSource == null ? -1 : 
    					(mSource.getStreamingType() != 0 
    		                  && mSource.getStreamingType() != 1)?
    		                		  native_resume() : -1;
    }

    public native boolean isPlaying();
    
    private native void _start() throws IllegalStateException;
    private native void _stop() throws IllegalStateException;
    public native void prepare();

    private native void _reset();
    private native void _release();
    //
    // Release the player and clean up resources
    //
    public void release() {
    	// Native resources are freed first, then the source and renderer. The fields are nulled,
    	// so a repeat call only repeats _release.
    	_release();
    	    	
    	if (mSource != null) {
    		mSource.release();//释放播放器中数据源内容
    		mSource = null;
    	}

    	if (mRenderer != null) {
    		mRenderer.release();//释放渲染器并赋值为空
    		mRenderer = null;
    	}
    }
    
    /**
     * Runs release when the player is collected, so an earlier explicit release means _release is
     * called a second time.
     */
    @Override
    protected void finalize() {
    	release();
    }
    
    /**
     * The what codes of queued events, which handleMessage switches on.
     */
    private static final int MEDIA_NOP = 0;
    private static final int MEDIA_PREPARED         = 1;
    private static final int MEDIA_PLAYBACK_COMPLETE= 2;
    private static final int MEDIA_BUFFERING_UPDATE	= 3;
    private static final int MEDIA_SEEK_COMPLETE    = 4;
    private static final int MEDIA_SET_VIDEO_SIZE   = 5;
    private static final int MEDIA_ERROR            = 100;
    private static final int MEDIA_INFO             = 200;

	private final native void native_setup(Object android_media_GlnkPlayer_this);
	private final native void native_finalize();
    private final native int native_getCurrentPosition();
    private final native int native_getDuration();
	private final native int native_pause();
	private final native int native_resume();
    private final native void native_seekTo(int msec);
 
	private static void postEventFromNative(Object mediaplayer_ref, int what, int arg1, int arg2, Object obj)
    {
        // Only a WeakReference is passed in. A collected player or a missing handler drops the
        // event; otherwise it is queued on the handler's looper.
        GlnkPlayer mp = (GlnkPlayer)((WeakReference)mediaplayer_ref).get();
        if (mp == null)
        	return;

        if (mp.mEventHandler != null)
        {
            Message m = mp.mEventHandler.obtainMessage(what, arg1, arg2, obj);
            mp.mEventHandler.sendMessage(m);
        }
    }
	
 
}
