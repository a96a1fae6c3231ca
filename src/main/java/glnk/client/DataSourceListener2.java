/*
 * Listener base that makes each IDataSourceForJava callback except raw data public and
 * overridable. It covers connection state, stream format, audio and video frames, I/O control,
 * keep-alive, talk and recorded-file search and playback replies. Every default body is empty, so
 * a subclass handles only the events it overrides.
 */
package glnk.client;

public abstract class DataSourceListener2 extends IDataSourceForJava {
	public void onConnecting(){}
	public void onConnected(int mode,String ip,int port){}
	public void onModeChanged(int mode,String ip,int port){}
	public void onDisconnected(int errcode){}
	public void onReConnecting(){}
	public void onAuthorized(int result){}
	public void onDataRate(int bytesPersecond){}
	public void onAVStreamFormat(byte[] data){}
	public void onVideoData(byte[] data,int frameIndex,int timestamp,boolean iFrame){}
	public void onAudioData(byte[] data,int timestamp){}
    public void onIOCtrl(int type, byte[] data){}
    
	public void onKeepliveResp(int result){}
	
	public void onVideoDataByManu(byte[] data, byte[] frameInfo){}
	public void onAudioDataByManu(byte[] data, byte[] frameInfo){}
    public void onIOCtrlByManu(byte[] data){}
    
    public void onTalkingResp(int result,
    		                   int audiofmt,
    		                   int audioChannels,
    		                   int audioSampleRate,
    		                   int audioBitsPerSample){}
    
    //SD卡录像
    public void onRemoteFileSearchResp(int result,int count){}
    /**
     * Start and end times arrive split into separate year-through-millisecond fields.
     */
    public void onRemoteFileSearchItem(String fileName,
    								   int recordType,
    								   int startYear,int startMonth,int startDay,int startHour,int startMinute,int startSecond,int startMs,
    								   int endYear,int endMonth,int endDay,int endHour,int endMinute,int endSecond,int endMs){}
    public void onRemoteFileResp(int version, int result, int fileDuration){}
    public void onRemoteFileCtrlResp(int result, int ctrlCmd){}
    public void onRemoteFileEOF(){}
    
    /**
     * Raw incoming data is the one callback made final here, so subclasses of this listener cannot
     * handle it.
     */
    public final void incomingData(byte[] data){}
}
