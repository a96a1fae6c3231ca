/*
 * Public wrapper around a DataChannel that converts string arguments to bytes and turns talk and
 * playback commands into numeric codes before forwarding them. It works in one of two ownership
 * modes. It either wraps an existing channel, or it creates its own channel on the GlnkClient
 * singleton together with a JNIDataAdapter that ties the given listener to it. Only the owning
 * mode frees anything in release; a wrapped channel stays the caller's to release.
 */
package glnk.client;

import java.util.HashMap;

/*
 * 数据通道
 */
public final class GlnkChannel {
	//device info
	public  final static String  KEY_CHANNELS = "channels";
	public  final static String  KEY_COMID    = "comid";
	
	private DataChannel mChannel = null;
	private JNIDataAdapter dataAdapter = null;
	/**
	 * True only when the listener constructor created the channel; release checks it to decide
	 * whether to free anything.
	 */
	private boolean ownChannel = true;
	
	//由GlnkChannel对象和IDataSourceForJava对象构成的回调适配器，来持有JNI调用
	public GlnkChannel(final DataChannel channel) {
		// Wrapping mode: dataAdapter stays null and release leaves the channel alone.
		mChannel = channel;
		ownChannel = false;
	}
	public GlnkChannel(final IDataSourceForJava listener) {
		// Creates the channel with the fixed user value that DataChannel.start checks for, so
		// channels made here can be started.
		mChannel = new DataChannel(GlnkClient.getInstance(),608714);
		dataAdapter = new JNIDataAdapter(listener,mChannel); 
		ownChannel = true;
	}
	
	public int setMetaData(String gid, String uname, String passwd, int channelNO, int streamType, int dataType){
		// String.getBytes uses the platform default charset, and a null gid, uname or passwd
		// throws NullPointerException here.
		return mChannel.setMetaData(gid.getBytes(), uname.getBytes(), passwd.getBytes(), channelNO, streamType, dataType);
	}
	public int setMetaData(byte[] gid, byte[] uname, byte[] passwd, int channelNO, int streamType, int dataType){
		return mChannel.setMetaData(gid, uname, passwd,channelNO, streamType, dataType);
	}
	public int setMetaData2(String ip, int port, String uname, String passwd, int channelNO, int streamType, int dataType){
		return mChannel.setMetaData2(ip, port, uname.getBytes(), passwd.getBytes(), channelNO, streamType, dataType);
	}
	public void setReconnectable(boolean reconn) {
		mChannel.setReconnectable(reconn);
	}
	public void setModeChangeable(boolean chg) {
		mChannel.setModeChangeable(chg);
	}
	public void setAuthMode(int mode) {
		mChannel.setAuthMode(mode);
	}
	public int  start() {
		return mChannel.start();
	}
	public void stop() {
		mChannel.stop();
	}
	public HashMap<String,Object> getDeviceInfo() {
		return mChannel.getDeviceInfo();
	}
	public void  release() {
		// The channel is released before its adapter and both references are cleared, so an owned
		// GlnkChannel must not be used after release; in wrapping mode this call does nothing.
		if(ownChannel){
			mChannel.release();
			dataAdapter.release();
			dataAdapter = null;
			mChannel = null;
		} 
	}
	
	public int sendData(byte[] data) {
		return mChannel.sendData(data);
	}
	public int sendData(int type, byte[] data){
		return mChannel.sendData(type, data);
	}
	public int sendManuData(byte[] data) {
		return mChannel.sendManuData(data);
	}
	public int keepliveReq() {
		return mChannel.keepliveReq();
	}
	public int startTalking() {
		// Talk command 1 starts talking and 2 stops it.
		return mChannel.sendTalkCmd(1);
	}
	public int stopTalking() {
		return mChannel.sendTalkCmd(2);
	}
	public int sendAudioData(int time_ms,byte[] data) {
		return mChannel.sendAudioData(time_ms,data);
	}
	public int sendAudioDataByManu(byte[] frameInfo, byte[] data) {
		return  mChannel.sendAudioDataByManu(frameInfo, data);
	}
	
	//ptz
	public int sendPTZCmd(int cmd, int arg) {
		return mChannel.sendPTZCmd(cmd,arg);
	}

	//remote file
	public int searchRemoteFile(long channelMask, int typeMask,
			int startYear, int startMonth, int startDay, int startHour,
			int endYear, int endMonth, int endDay, int endHour) {
		return mChannel.searchRemoteFile(channelMask,typeMask,startYear,startMonth,startDay,startHour,endYear,endMonth,endDay,endHour);
	}
	public int remoteFileRequest(String filename) {
		return mChannel.remoteFileRequest(filename); 
	}
	public int remoteFileCtrlRequest(RecPlayCtrl ctrlCmd,
			int cmdValue, int reqStartime, int reqEndtime) {
		// The control value is reduced to its int form before forwarding, and a null ctrlCmd
		// throws NullPointerException.
		return mChannel.remoteFileCtrlRequest(ctrlCmd.value(),cmdValue,reqStartime,reqEndtime);
	}
}
