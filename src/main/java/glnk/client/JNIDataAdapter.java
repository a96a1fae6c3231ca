/*
 * Connects a native data channel to a Java IDataSourceForJava. The constructor picks a Looper,
 * builds an EventHandler on it, stores the data source, and then passes a weak reference to itself
 * and the channel's context to native_setup. Channel and remote-file events come through the
 * static postEventFromNative, which queues them as Messages so that handleMessage delivers them on
 * the looper thread. The private on* methods and incomingData pass their arguments unchanged to
 * the data source. release frees the native side, and finalize also calls it.
 */
package glnk.client;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

public class JNIDataAdapter {
	private long mNativeContext;
	private IDataSourceForJava datasource;
	private int tellu = 0;

	/**
	 * 数据到达事件
	 */
	private EventHandler mEventHandler = null;

	/**
	 * 构造方法
	 * 
	 * @param ds
	 *            数据源
	 * @param channel
	 *            数据通道
	 */
	public JNIDataAdapter(IDataSourceForJava ds, DataChannel channel) {
		Looper looper;
		// The calling thread's looper is used when it has one, so events arrive on the thread that
		// built the adapter; otherwise the main looper is used. If neither exists there is no
		// handler, and postEventFromNative drops every event.
		if ((looper = Looper.myLooper()) != null) {
			mEventHandler = new EventHandler(this, looper);
		} else if ((looper = Looper.getMainLooper()) != null) {
			mEventHandler = new EventHandler(this, looper);
		} else {
			mEventHandler = null;
		}

		// Set before native_setup so the data source is in place before the adapter is handed to
		// the native side.
		this.datasource = ds;
		// A WeakReference is passed instead of this, so that reference alone does not keep the
		// adapter reachable, and finalize can still run.
		native_setup(new WeakReference<JNIDataAdapter>(this),
				channel.getChannelContext());

	}

	/**
	 * 释放通道资源
	 */
	public final void release() {
		native_release();
	}

	private void onConnected(int mode, String ip, int port) {
		datasource.onConnected(mode, ip, port);
	}

	private void onModeChanged(int mode, String ip, int port) {
		datasource.onModeChanged(mode, ip, port);
	}

	private void onDisconnected(int errcode) {
		datasource.onDisconnected(errcode);
	}

	private void onAuthorized(int result) {
		datasource.onAuthorized(result);
	}

	private void onAVStreamFormat(byte[] avformat) {
		datasource.onAVStreamFormat(avformat);
	}

	private void onVideoData(byte[] data, int frameIndex, int timeStamp,
			boolean isKeyFrame) {
		datasource.onVideoData(data, frameIndex, timeStamp, isKeyFrame);
	}

	private void onAudioData(byte[] data, int timeStamp) {
		datasource.onAudioData(data, timeStamp);
	}

	private void onIOCtrl(int ioType, byte[] data) {
		datasource.onIOCtrl(ioType, data);
	}

	private void onTalkingResp(int rs, int audioformat, int channel,
			int samplerate, int samplebit) {
		datasource.onTalkingResp(rs, audioformat, channel, samplerate, samplebit);
	}

	private void onVideoDataByManu(byte[] data,byte[] frameinfo) {
		datasource.onVideoDataByManu(data,frameinfo);
	}

	private void onAudioDataByManu(byte[] data,byte[] frameinfo) {
		datasource.onAudioDataByManu(data,frameinfo);
	}

	private void onIOCtrlByManu(byte[] data) {
		datasource.onIOCtrlByManu(data);
	}

	private void onRemoteFileSearchItem(String filename,int recordType,int year1,int month1,int day1,int hour1,int minute1,int sec1,int ms1,int year2,int month2,int day2,int hour2,int minute2,int sec2,int ms2) {
		datasource.onRemoteFileSearchItem(filename,recordType,year1,month1,day1,hour1,minute1,sec1,ms1,year2,month2,day2,hour2,minute2,sec2,ms2);
	}

	private void incomingData(byte[] data) {
		datasource.incomingData(data);
	}

	@Override
	protected void finalize() throws Throwable {
		release();
		super.finalize();
	}

	private static class EventHandler extends Handler {
		private JNIDataAdapter mDataAdapter;

		public EventHandler(JNIDataAdapter ds, Looper looper) {
			super(looper);
			this.mDataAdapter = ds;
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DataChannel.CHANNEL_ONCONNECTING:
				mDataAdapter.datasource.onConnecting();
				break;
			case DataChannel.CHANNEL_ONCONNECTED:

				// Message fields map as arg1 to mode, obj to the address string and arg2 to port;
				// CHANNEL_ONMODECHANGED uses the same layout.
				mDataAdapter.onConnected(msg.arg1, (String) msg.obj, msg.arg2);
				break;
			case DataChannel.CHANNEL_ONDISCONNECTED:
				mDataAdapter.onDisconnected(msg.arg1);
				break;
			case DataChannel.CHANNEL_ONMODECHANGED:
				mDataAdapter.onModeChanged(msg.arg1, (String) msg.obj, msg.arg2);
				break;
			case DataChannel.CHANNEL_ONAUTH:
				mDataAdapter.onAuthorized(msg.arg1);
				break;
			case DataChannel.CHANNEL_ONDATARATE:
				mDataAdapter.datasource.onDataRate(msg.arg1);
				break;
			case DataChannel.CHANNEL_ONRECONNECTING:
				mDataAdapter.datasource.onReConnecting();
				break;
			case DataChannel.CHANNEL_KEEPLIVE:
				mDataAdapter.datasource.onKeepliveResp(msg.arg1);
				break;
			case DataChannel.VOD_ONSEARCH_RESP:
				mDataAdapter.datasource.onRemoteFileSearchResp(msg.arg1, msg.arg2);
				break;
			case DataChannel.VOD_ONREMOTEFILE_RESP:
				// arg1: high 16 bits hold the version, low 16 bits the status
				int vers = msg.arg1;
				// For arg1 0x00030002, status is 2 and version is 3; the shift keeps the sign, so
				// a set top bit gives a negative version.
				int status = 0xFFFF & vers;
				int version = vers >> 16;
				mDataAdapter.datasource.onRemoteFileResp(version,status,msg.arg2);
				break;
			case DataChannel.VOD_ONREMOTEFILE_CTRL_RESP:
				mDataAdapter.datasource.onRemoteFileCtrlResp(msg.arg1,msg.arg2);
				break;
			case DataChannel.VOD_ONREMOTEFILE_EOF:
				mDataAdapter.datasource.onRemoteFileEOF();
				break;
			default:
				break;
			}

		}

	}

	/**
	 * 从JNI通知回调的
	 */
	private static void postEventFromNative(Object who, int what, int arg1,
			int arg2, Object obj) {
		if (who == null)
			return;
		// who is the WeakReference given to native_setup; once the adapter has been collected, get
		// returns null and the event is dropped.
		JNIDataAdapter ds = (JNIDataAdapter) ((WeakReference) who).get();

		if (ds == null)
			return;

		if (ds.mEventHandler != null) {
			// obtain a message from ds.mEventHandler, copy to msg, dispatch
			Message m = ds.mEventHandler.obtainMessage(what, arg1, arg2, obj);
			// sendMessage only queues the event, so the data source callback runs later on the
			// handler's looper thread, not on the caller's thread.
			ds.mEventHandler.sendMessage(m);
		}
	}

	private native void native_setup(Object weakThis, long streamContext);

	private native void native_release();


}
