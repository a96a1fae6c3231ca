/*
 * Wraps a native LAN device search. The constructor hands native code a weak reference to this
 * instance. start launches the search only when the active network is Wi-Fi. Native code then
 * reports each found device and the end of the search through the two private callbacks, which
 * forward to the listener. stop ends a search and release frees the native side; finalize also
 * calls release.
 */
package glnk.client.indep;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import glnk.client.OnLanSearchListener;

import java.lang.ref.WeakReference;

public final class LanSearchIndep {

	private long mNativeContext;
	
	private Context mContext = null;
	private OnLanSearchListener mListener = null;
	
	public LanSearchIndep(Context context, OnLanSearchListener listener){
		mNativeContext = 0;
		
		this.mContext = context;
		this.mListener = listener;
		
		// A weak reference lets native callbacks reach this object without keeping it from being
		// collected.
		native_setup(new WeakReference<LanSearchIndep>(this));
	}
	
	public int start(){
		return start(0, 0);
	}
	
	/**
	 * Returns -3 without calling native code when there is no active network or it is not Wi-Fi,
	 * for example on mobile data; otherwise it returns native_start's result.
	 */
	public int start(int searchingTime_ms, int interval_ms){
		
        ConnectivityManager connManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI 
        		? native_start(searchingTime_ms, interval_ms) : -3;
	}
	
	public void stop(){
		native_stop();
	}
	
	public void release(){
    	native_release();
    }

    @Override
    protected void finalize() throws Throwable {
    	release();
    	super.finalize();
    }
    
    @SuppressWarnings("unused")
	private void onLanSearchResult(String gid, String ip){
    	if(mListener != null){
    		mListener.onSearched(gid, ip);
    	}
    }
    
    @SuppressWarnings("unused")
	private void onLanSearchFinish(){
    	if(mListener != null){
    		mListener.onSearchFinish();
    	}
    }
    
    private final native int native_start(int searchingTime_ms, int interval_ms);
    
    private final native int native_stop();
    
    private final native void native_release();
    
    private final native void native_setup(Object libsearch_this);
}
