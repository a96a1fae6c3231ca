/*
 * Listener base that lets subclasses handle only connection events and raw incoming data. The
 * authorization, data-rate, stream-format, frame and manual-data callbacks are final with empty
 * bodies, so a subclass cannot override them.
 */
package glnk.client;

public abstract class DataSourceListener extends IDataSourceForJava {
	public void onConnecting(){}
	public void onConnected(int mode,String ip,int port){}
	public void onModeChanged(int mode,String ip,int port){}
	public void onDisconnected(int errcode){}
	public void onReConnecting(){}
	public void incomingData(byte[] data){}
	
	public final void onAuthorized(int result){}
	public final void onDataRate(int bytesPersecond){}
	public final void onAVStreamFormat(byte[] data){}
	public final void onVideoData(byte[] data,int frameIndex,int timestamp,boolean iFrame){}
	public final void onAudioData(byte[] data,int timestamp){}
	
	public final void onVideoDataByManu(byte[] data,byte[] frameInfo){}
	public final void onAudioDataByManu(byte[] data, byte[] frameInfo){}
	public final void onIOCtrlByManu(byte[] data){}
}
