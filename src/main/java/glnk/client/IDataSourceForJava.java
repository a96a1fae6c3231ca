/*
 * Base for data-channel listeners. It supplies empty bodies for the connection-state methods of
 * GlnkDataChannelListener and adds protected hooks for stream format, audio and video frames, I/O
 * control, keep-alive, talk replies, recorded-file results and raw data. Subclasses override only
 * what they need. A protected hook can be widened to public, as DataSourceListener2 does, or made
 * final.
 */
package glnk.client;

public abstract class IDataSourceForJava implements GlnkDataChannelListener{
	@Override
	public void onConnecting(){}
	
	@Override
	public void onConnected(int mode,String ip,int port){}
	
	@Override
	public void onAuthorized(int result){}
	
	@Override
	public void onModeChanged(int mode,String ip,int port){}
	
	@Override
	public void onDisconnected(int errcode){}
	
	@Override
	public void onDataRate(int byteRate){}
	
    @Override
	public void onReConnecting(){}
    
	protected void onAVStreamFormat(byte[] data){}
	protected void onVideoData(byte[] data,int frameIndex,int timestamp,boolean iFrame){}
	protected void onAudioData(byte[] data,int timestamp){}
    protected void onIOCtrl(int type, byte[] data){}
	protected void onKeepliveResp(int result){}
	
	protected void onTalkingResp(int result,
    		                   int audiofmt,
    		                   int audioChannels,
    		                   int audioSampleRate,
    		                   int audioBitsPerSample){}
	
	protected void onVideoDataByManu(byte[] data, byte[] frameInfo){}
	protected void onAudioDataByManu(byte[] data, byte[] frameInfo){}
	protected void onIOCtrlByManu(byte[] data){}
	
    //SD卡录像
	protected void onRemoteFileSearchResp(int result,int count){}
	protected void onRemoteFileSearchItem(String fileName,
    								   int recordType,
    								   int startYear,int startMonth,int startDay,int startHour,int startMinute,int startSecond,int startMs,
    								   int endYear,int endMonth,int endDay,int endHour,int endMinute,int endSecond,int endMs){}
	protected void onRemoteFileResp(int version, int result, int fileDuration){}
	protected void onRemoteFileCtrlResp(int result, int ctrlCmd){}
	protected void onRemoteFileEOF(){}
	
	//原始数据接收回调
	protected void incomingData(byte[] data){}
}
