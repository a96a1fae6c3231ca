package glnk.cloud;

/**
 * Default no-op callbacks; override the ones matching the file type being read.
 */
public class AliOSSSourceCB {

	// 返回数据速度 (byte/s)
	public void onDataRate(int bytesPersecond){
		
	}
	
/////////////////////////////////////////////////////////////////////
////////////////////////  3GP/MP4文件使用的接口  /////////////////////	
	
	// 格式信息 H.264/MPEG-4 for 3GP/MP4 file
	public void onAVStreamFormat(byte[] info){
		
	}
	
	// 音频数据
	public void onAudioData(byte[] data, int timestamp){
		
	}
	
	// 视频数据
	public void onVideoData(byte[] data, int frameIndex, int timestamp, int isIFrame){
		
	}
	
	
/////////////////////////////////////////////////////////////////////
////////////////// 下载 JPEG/rawdata/h264 文件使用的接口  ////////////	
	
	// rawdata/h264 文件大小，jpeg 文件表名为 -1.
	public void onFileLength(int len){
		
	}
	
	// rawdata/h264 数据
	public void onFileData(byte[] data){
		
	}
	
	// 结束
	// 0 成功结束
	// 1 和云端失去连接, 停止读取
	public void onEnds(int result){
		
	}
}
