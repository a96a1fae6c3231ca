/*
 * Holds the single process-wide link to the native GLNK IO module, feeding it the network state
 * and relaying device status events to a listener. Callers use getInstance, then init with a
 * context, then start. start builds a GlnkNetStateReceiver, pushes the current network to native
 * code and registers the receiver for connectivity broadcasts; later changes come back through
 * networkChangeTo. Native events go through postEventFromNative to a Handler, where device status
 * changes reach the listener. release unregisters the receiver, frees the native side and clears
 * the singleton.
 */
package glnk.io;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import glnk.utils.NetState;

import java.lang.ref.WeakReference;

public class GlnkService {

	private final static String TAG = "GlnkService-Java";
	
	private long mNativeContext;

	private static final int DEV_STATE_CHG = 1;
	
	 // Used to lock the singleton instance.
    private static byte[] slock = {};
    private static GlnkService instance = null;
    private GlnkService(){
    	mNativeContext = 0;
		Looper looper;
		// Events from native code run on the creating thread's looper if it has one, else on the
		// main looper; with neither, they are dropped.
		if ((looper = Looper.myLooper()) != null) {
            mEventHandler = new EventHandler(this, looper);
        } else if ((looper = Looper.getMainLooper()) != null) {
            mEventHandler = new EventHandler(this, looper);
        } else {
            mEventHandler = null;
        }
        
        this.native_setup(new WeakReference<GlnkService>(this));
    }

    public static GlnkService getInstance() {
    	// Creation happens inside the lock, so concurrent first calls get one instance.
    	synchronized (slock) {
	        if (instance == null) {
	        	instance = new GlnkService();
	        }
        }

        return instance;
    }
    
    /**
     * Returns a context of the application package implementing this class.
     */
    public Context getContext() {
        return mContext;
    }
    
    /**
     * Get the version code of GLNK IO module.
     */
    public final static String getGlnkIOVersion(){
    	
    	return native_getGlnkIOVersion();
    }
    
    /**
     * Get the build date of GLNK IO module.
     */
    public final static String getGlnkBuildDate(){
    	
    	return native_getGlnkBuildDate();
    }
    
    /**
     * Set the DNS server address.
     */
    public static int setNameserver(String nameserver) {
    	return native_setNameserver(nameserver);
	}

    /**
     * Get the DNS server address.
     */
    public static String getNameserver() {
    	return native_getNameserver();
	}
    
    /**
     * Get the LBS address.
     */
    public static String getLBSAddr(){
    	
    	return native_getLBSAddr();
    }
    
    /**
     * Init GlnkService component.
     * The context in first parameter usually be the Application context,<br/>
     * which is needed to get the network status from system.
     */
    public int init(Context context, String clientname, String clientSessionID, String clientUDID, 
    		int clientVersion, int verStage){
    	// A repeat call returns 1 and skips native init, keeping the first context; a failed
    	// native init leaves the service uninitialized, so init may be tried again.
    	int _ret = 1;
    	if(init <= 0){
    		this.mContext = context;
    		init = 1;
    		_ret = native_init(context, clientname, clientSessionID, clientUDID, clientVersion, verStage);
    		if(_ret < 0){
    			init = 0;
    		}
    	}
    	return _ret;
    }
    
    /**
     * Start GlnkService component.<br/>
     */
    public int start(){
    	if(init <= 0){
    		return -1;
    	} else {
    		// The receiver reads the current network at construction, so native code gets the
    		// starting type before native_start. A receiver of an earlier start is unregistered.
    		if(netReceiver != null && this.mContext != null){
    			mContext.unregisterReceiver(netReceiver);
    		}
    		netReceiver = new GlnkNetStateReceiver(this);
    		setNetworkType(netReceiver.getNetType(), netReceiver.getNetworkClass());
    		int _ret = native_start();
	    	if(this.mContext!=null){
		    	IntentFilter filter = new IntentFilter();
		    	filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		    	mContext.registerReceiver(netReceiver, filter);
	    	}
	    	return _ret;
    	}
    }
    
    /**
     * Add GID into list.<br/>
     */
    public int addGID(String gid, String auth, short authSize, short retry_cnt){
    	return native_addGID(gid, auth, authSize, retry_cnt);
    }
    
    /**
     * Release GlnkService resources.
     */
    public void release(){
    	_release();
    	// Clearing instance means a later getInstance builds a fresh service, which needs init and
    	// start again.
    	synchronized (slock) {
	        instance = null;
        }
    }
    
    private void _release(){
    	mOnDeviceStatusChangedListener = null;
    	// Unregisters only when both the receiver and the context exist, so a release before init
    	// or start skips straight to native_release.
    	if(netReceiver != null && this.mContext != null){
    		mContext.unregisterReceiver(netReceiver);
    		netReceiver = null;
    	}
    	native_release();
    }
    
    public void networkChangeTo(GlnkNetStateReceiver netrecv, int nettype, int netclass) {
    	boolean maypunch = true;
    	// no punching on mobile network of class 1
    	if(nettype == 0){
			if(netclass == 1){
				maypunch = false;
			}
		}
    	// Replaces the stored receiver with the one reporting, then sends native code the local IP
    	// (empty if unknown), the DNS server and the new type, in that order.
    	netReceiver = netrecv;
		String localIP = netReceiver.getLocalIP();
		if(localIP == null) localIP = "";
		native_setLocalIP(localIP);
		native_setNameserver(NetState.getDNS());
		native_networkChangeTo(nettype, maypunch);
	}
    
    /**
     * setStatusAutoUpdate, setNeedKeepHole and addGID pass their arguments straight to native code
     * and return its result.
     */
    public int setStatusAutoUpdate(boolean sau, int update_interval_ms){
    	return native_setStatusAutoUpdate(sau, update_interval_ms);
    }
    
    public int setNeedKeepHole(boolean isKeepHole){
    	return native_setNeedKeepHole(isKeepHole);
    }
    
    public String getLocalIP(){
    	// Returns an empty string before start, though the receiver itself may return null when no
    	// network is known.
    	return netReceiver==null ? "" : netReceiver.getLocalIP();
    }
    
    final long getGlnkServiceL(){
    	return mNativeContext;
    }
    
	/**
	 * Same steps as networkChangeTo, but ends with native_setNetworkType for the initial state; it
	 * reads netReceiver, so start must assign it first.
	 */
	private void setNetworkType(int nettype, int netclass){
		
		boolean maypunch = true;
		if(nettype == 0){
			if(netclass == 1){
				maypunch = false;
			}
		}
		String localIP = netReceiver.getLocalIP();
		if(localIP == null) localIP = "";
		native_setLocalIP(localIP);
		native_setNameserver(NetState.getDNS());
		native_setNetworkType(nettype, maypunch);
	}
	
	public GlnkNetStateReceiver getGlnkNetState(){
		return this.netReceiver;
	}
    
	@Override
    protected void finalize() throws Throwable {
		// Runs _release but leaves instance alone; because the static field holds a strong
		// reference, the singleton is not finalized while it is still stored.
		_release();
        super.finalize();
    }
    
    // data handling
    @SuppressWarnings("unused")
	private static void postEventFromNative(Object glnkservice_ref, int what,
            int arg1, int arg2, Object obj){
    	
    	// The weak reference set in the constructor resolves to null once the service is
    	// collected, and the event is then dropped.
    	GlnkService gservice = (GlnkService)((WeakReference<?>) glnkservice_ref).get();
        
        if (gservice == null || gservice.mEventHandler == null) {
            return;
        }

        Message m = gservice.mEventHandler.obtainMessage(what, arg1, arg2, obj);
        gservice.mEventHandler.sendMessage(m);
    }
    
    /*
     * return Network state type
     */
    public int getNetType(){
    	// Before start these return -1 for the type and 0 for the class, matching the receiver's
    	// own initial values.
    	return netReceiver==null ? -1 : netReceiver.getNetType();
    }
    
    /*
     * return Network class
     */
    public int getNetworkClass(){
    	return netReceiver==null ? 0 : netReceiver.getNetworkClass();
    }
	
	 // data members
    private EventHandler mEventHandler = null;
    private GlnkNetStateReceiver netReceiver = null;
    private Context mContext = null;
    /**
     * Set to 1 once native_init succeeds or is under way, and 0 otherwise; start refuses to run
     * while it is 0 or less.
     */
    private int init = 0;
    private OnDeviceStatusChangedListener mOnDeviceStatusChangedListener = null;
    public void setOnDeviceStatusChangedListener(OnDeviceStatusChangedListener l){
        synchronized (slock) {
			// native_lookUpState runs only when the listener goes from null to non-null; replacing
			// an existing listener logs and skips the lookup.
			boolean onceSet = mOnDeviceStatusChangedListener == null;
			if(!onceSet){
				Log.d(TAG, "Listener not null");
			}
			mOnDeviceStatusChangedListener = l;
			if(onceSet && mOnDeviceStatusChangedListener != null){
				// try look up
				native_lookUpState();
			}
        }
    }

    private static class EventHandler extends Handler{
		
		private GlnkService service = null;
		
		public EventHandler(GlnkService service, Looper looper){
			super(looper);
			this.service = service;
		}
		
		@Override
        public void handleMessage(Message msg) {
            // Events are dropped with a warning while mNativeContext is 0.
            if (service.mNativeContext == 0) {
                Log.w(TAG, "GlnkService went away with unhandled events");
                return;
            }
            
            switch(msg.what){
            case DEV_STATE_CHG:
            	// DEV_STATE_CHG carries the id in obj, turned into a string by concatenation, and
            	// the status code in arg1; messages without an id are ignored.
            	if(service.mOnDeviceStatusChangedListener != null
            			&& msg.obj != null){
            		service.mOnDeviceStatusChangedListener.onChanged(""+msg.obj, msg.arg1);
            	}
            	break;
            }
		}
	}   

	/**
     * Native functions
     */
	private final native int native_setLocalIP(String localIP);

    private final native void native_setNetworkType(int nettype, boolean maypunch);

    private final native void native_networkChangeTo(int nettype, boolean maypunch);

    private final native int native_setStatusAutoUpdate(boolean sau, int update_interval_ms);

    private final native int native_setNeedKeepHole(boolean isKeepHole);

	private final native static String native_getGlnkBuildDate();

	private final native static String native_getGlnkIOVersion();

	private final native int native_init(Context context, String clientName, String clientSessionID, String clientUDID,
			int clientVersion, int verStage);

	private final native int native_start();

	private final native int native_addGID(String gid, String auth, short authSize, short retry_cnt);

    private final native void native_release();

    private static final native int native_setNameserver(String nameserver);

    private static final native String native_getNameserver();

    private static final native String native_getLBSAddr();
	
    private final native void native_setup(Object glnkservice_this);
    
    private final native int native_lookUpState();
}
