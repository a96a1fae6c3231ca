/*
 * Drives a native test against the running GlnkService. The constructor obtains the service's
 * native handle through GlnkServiceProvider.provide and passes it to native_setup; the other
 * methods forward to native code.
 */
package glnk.io;

import glnk.client.GlnkClient;

public class GlnkTest extends GlnkServiceProvider{
	private long mNativeContext;
	
	public GlnkTest(GlnkClient glnkClient) {
		mNativeContext = 0;
		// provide throws a RuntimeException for any value other than the one passed here.
		long gslong = provide(608714, glnkClient.getGlnkService());
		native_setup(gslong);
	}
	
	public int start(String gid) {
		return native_start(gid);
	}
	
	public void stop() {
		native_stop();
	}
	
	public void release() {
		native_release();
	}
	
	public String arriveAt(int flow){
		return native_arriveAt(flow);
	}
	
	@Override
    protected void finalize() throws Throwable {
    	// Ensure all resources are released
        native_release();

        super.finalize();
    }
    
    private final native int native_start(String gid);
    
    private final native String native_arriveAt(int flow);
    
    private final native void native_stop();
    
    private final native void native_release();
    
    private final native void native_setup(long libglnkservice_this);
}
