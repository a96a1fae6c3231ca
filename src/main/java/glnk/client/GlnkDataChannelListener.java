/*
 * Connection-state callbacks for a data channel: connecting, connected, authorized, mode change,
 * disconnect, data rate and reconnecting.
 */
package glnk.client;

public interface GlnkDataChannelListener {
	void onConnecting();
	void onConnected(int mode,String ip,int port);
	void onAuthorized(int result);
	void onModeChanged(int mode,String ip,int port);
	void onDisconnected(int errcode);
	void onDataRate(int byteRate);
	void onReConnecting();	
}
