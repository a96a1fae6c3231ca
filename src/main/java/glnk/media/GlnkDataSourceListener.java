/*
 * Callbacks that GlnkDataSource and GlnkVodDataSource deliver, adding IO-control, talking and
 * remote-file events to the channel listener.
 */
package glnk.media;

import glnk.client.GlnkDataChannelListener;

public interface GlnkDataSourceListener extends GlnkDataChannelListener {
	void onIOCtrl(int ioType, byte[] params);
	
	void onIOCtrlByManu(byte[] data);
	
	void onTalkingResp(int result);
	
	void onRemoteFileEOF();
	
	void onRemoteFileResp(int version, int result_id, int reason);
}
