/*
 * Holds audio and video stream parameters and decodes them from a fixed 40-byte little-endian
 * header. getGlnkStreamFormat is the only parser. It reads the fields in sequence and fills a new
 * instance through setters that, like the getters, simply store and return plain ints.
 */
package glnk.client;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class GlnkStreamFormat {
	private int audioChannels;
	private int videoHeight;
	private int audioSampleRate;
	private int videofmt;
	private int audioBitsPerSample;
	private int videoFramerate;
	private int videoWidth;
	private int dataType;
	private int videoIFrameInterval;
	private int audiofmt;

	public GlnkStreamFormat() {
	}
	
	public static GlnkStreamFormat getGlnkStreamFormat(byte[] fmtBuf) {
		// Null or any length other than exactly 40 bytes returns null rather than a partial
		// result.
		if(null == fmtBuf || fmtBuf.length != 40)
			return null;
		ByteBuffer buf = ByteBuffer.wrap(fmtBuf);
		buf.order(ByteOrder.LITTLE_ENDIAN);
       
		GlnkStreamFormat fmt = new GlnkStreamFormat();
		// Byte layout: 0-1 skipped, 2 dataType, 3 skipped, 4-7 videofmt, 8-11 skipped, 12-13
		// width, 14-15 height, 16 frame rate, 17 flag, 18 I-frame interval, 19 reserved, 20-23
		// sample rate, 24-27 skipped, 28-29 audio format, 30-31 channels, 32-33 skipped, 34-35
		// bits per sample; bytes 36-39 are not read.
		buf.getShort();
		//版本号暂不设置
		fmt.setDataType(buf.get());
		buf.get();
		fmt.setVideofmt(buf.getInt());
		buf.getInt();
		//视频
		fmt.setVideoWidth(buf.getShort());
		fmt.setVideoHeight(buf.getShort());
		fmt.setVideoFramerate(buf.get());
		buf.get();//vedioflag
		fmt.setVideoIFrameInterval(buf.get());
		buf.get();//reserved
		//音频
		fmt.setAudioSampleRate(buf.getInt());
		buf.getInt();
		fmt.setAudiofmt(buf.getShort());//audiofmt
		fmt.setAudioChannels(buf.getShort());
		buf.getShort();
		fmt.setAudioBitsPerSample(buf.getShort());
		return fmt;
	}

	public int getDataType() {
		return dataType;
	}

	public void setDataType(int dataType) {
		this.dataType = dataType;
	}

	public int getVideofmt() {
		return videofmt;
	}

	public void setVideofmt(int videofmt) {
		this.videofmt = videofmt;
	}

	public int getVideoFramerate() {
		return videoFramerate;
	}

	public void setVideoFramerate(int videoFramerate) {
		this.videoFramerate = videoFramerate;
	}

	public int getVideoWidth() {
		return videoWidth;
	}

	public void setVideoWidth(int videoWidth) {
		this.videoWidth = videoWidth;
	}

	public int getVideoHeight() {
		return videoHeight;
	}

	public void setVideoHeight(int videoHeight) {
		this.videoHeight = videoHeight;
	}

	public int getVideoIFrameInterval() {
		return videoIFrameInterval;
	}

	public void setVideoIFrameInterval(int videoIFrameInterval) {
		this.videoIFrameInterval = videoIFrameInterval;
	}

	public int getAudiofmt() {
		return audiofmt;
	}

	public void setAudiofmt(int audiofmt) {
		this.audiofmt = audiofmt;
	}

	public int getAudioChannels() {
		return audioChannels;
	}

	public void setAudioChannels(int audioChannels) {
		this.audioChannels = audioChannels;
	}

	public int getAudioSampleRate() {
		return audioSampleRate;
	}

	public void setAudioSampleRate(int sampleRate) {
		audioSampleRate = sampleRate;
	}

	public int getAudioBitsPerSample() {
		return audioBitsPerSample;
	}

	public void setAudioBitsPerSample(int bitsPerSample) {
		audioBitsPerSample = bitsPerSample;
	}
}
