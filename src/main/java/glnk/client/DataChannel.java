/*
 * Java front end of a native data channel that carries one one-way stream from a device to the
 * client. The constructor binds this object to native code using a weak self-reference and the
 * handle that the parent provider returns for the given user and the client's I/O service. Callers
 * set metadata and connection options, call start, and then use the send and request methods. Each
 * public method forwards straight to its matching native method and returns that method's result.
 * Teardown goes through release, which finalize also calls.
 */
package glnk.client;

import glnk.io.GlnkServiceProvider;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * 数据通道实现类
 * 只支持单Stream单向通信(From:Device-To:Client)
 * 多路数据请使用多个DataChannel实例
 * 
 * 注意：以下代码没有对调用顺序做合法检查 & 容错
 */
public final class DataChannel extends GlnkServiceProvider {
	private final static String TAG = "DataChannel-Java";
	
	//mode
	static final int MODE_UNKNOW  = 0;
	/**
	 * Connection mode flags: each is a distinct power of two, MODE_UNKNOW is zero, and
	 * setConnectMode passes one of them to native code.
	 */
	static final int MODE_LAN_UDP = 2;
	static final int MODE_LAN_TCP = 4;
	static final int MODE_WLAN_TCP = 16;
	static final int MODE_WLAN_RVS = 32;
	static final int MODE_PUNCH_FWD = 64;
	static final int MODE_PUNCH_RVS = 128;
	static final int MODE_FWD_TCP = 256;
	static final int MODE_FWD_UDP = 512;
	static final int MODE_DS_TCP= 1024;
	static final int MODE_SAME_EXTIP = 8;

	//data channel events
	public static final int CHANNEL_NOP					= 0x00000000;
	/**
	 * Event codes. The CHANNEL_ values run from 1 to 9 after CHANNEL_NOP, and the VOD_ values for
	 * recorded-file playback sit in a separate, non-contiguous range starting at 0x29.
	 */
	public static final int CHANNEL_ONCONNECTING		= 0x00000001;
	public static final int CHANNEL_ONCONNECTED			= 0x00000002;
	public static final int CHANNEL_ONDISCONNECTED		= 0x00000003;
	public static final int CHANNEL_ONMODECHANGED		= 0x00000004;
	public static final int CHANNEL_ONAUTH				= 0x00000005;
	public static final int CHANNEL_ONDATARATE			= 0x00000006;
	public static final int CHANNEL_ONRECONNECTING		= 0x00000007;
	public static final int CHANNEL_KEEPLIVE			= 0x00000008;
	public static final int CHANNEL_ONTALK_RESP         = 0x00000009;
	
	public static final int VOD_ONSEARCH_RESP			= 0x00000029;
	public static final int VOD_ONREMOTEFILE_RESP		= 0x00000033;
	public static final int VOD_ONREMOTEFILE_CTRL_RESP	= 0x00000034;
	public static final int VOD_ONSEEK_COMPLETE			= 0x00000037;
	public static final int VOD_ONREMOTEFILE_EOF		= 0x0000003B;
	
	/**
	 * Handle returned by getChannelContext; within this class only its initializer assigns it.
	 */
	private long mNativeContext = 0L;
	/**
	 * User value from the constructor; start refuses to run unless it equals the fixed value that
	 * GlnkChannel passes.
	 */
	private int  mUser = 0;
	
	//由DataChannel对象持有的：1.系统对象句柄 2.IO服务句柄
	public DataChannel(final GlnkClient client, int user) {
		// The self-reference is weak, so native code holding it does not keep this object
		// reachable and finalize can still run. The second argument is the long handle that
		// provide returns for this user and the client's GlnkService.
		mUser = user; 
		native_setup(new WeakReference<DataChannel>(this),
				this.provide(user, client.getGlnkService()));
	}
	long getChannelContext(){
		return mNativeContext;
	}
	
	/*
	 *设置设备的标识信息
	 *@param gid     : 设备ID
	 *@param uname   : username
	 *@param passwd  : password
	 *@param channelNO : 设备通道
	 *@param streamType : 码流类型
	 *@param dataType : stream请求方式
	 *@return 	 native层返回的结果
     */
	public final int setMetaData(byte[] gid, byte[] uname, byte[] passwd, int channelNO, int streamType, int dataType){
		return native_setMetaData(gid, uname, passwd, channelNO, streamType, dataType);
	}
	public final int setMetaData2(String ip, int port, byte[] uname, byte[] passwd, int channelNO, int streamType, int dataType){
		return native_setMetaData2(ip, port, uname, passwd, channelNO, streamType, dataType);
	}

	/*
	 *设置连接模式
	 *@param mode : 1-9 映射为对应的MODE_*标志，其他值为MODE_UNKNOW
	 */                
	public final void setConnectMode(int mode) {
		// Any mode outside 1-9 leaves m at MODE_UNKNOW (0). Cases 3 and 4 both produce
		// MODE_WLAN_TCP, so native code receives the same flag for the fixed-port and any-port
		// variants; for example, mode 4 sends 16.
		int m = MODE_UNKNOW ;
		switch(mode){
			case 1:{//局域网UDP-直连-局域网内检索
				m = MODE_LAN_UDP;
			}break;
			case 2:{//局域网TCP-直连-局域网内检索
				m = MODE_LAN_TCP;
			}break;
			case 3:{//指定IP端口绑定TCP监听-直连-局域网内检索
			    //client:connect to local-lan-tcp-port(指定)
			    //device:listen a local-lan-tcp-port(指定)
				m = MODE_WLAN_TCP;
			}break;
			case 4:{//任意IP端口绑定TCP监听-直连-局域网内检索
				//client:connect to local-lan-tcp-port(任意)
			    //device:listen a local-lan-tcp-port(任意)
				m = MODE_WLAN_TCP;
			}break;
			case 5:{//P2P-正向打洞模式
				m = MODE_PUNCH_FWD;
			}break;
			case 6:{//P2P-反向打洞模式
				m = MODE_PUNCH_RVS;
			}break;
			case 7:{//转发模式TCP
				m = MODE_FWD_TCP;
			}break;
			case 8:{//转发模式UDP
				m = MODE_FWD_UDP;
			}break;
			case 9:{//使用DSLink转发TCP
				m = MODE_DS_TCP;
			}break;
		}
		native_setConnectMode(m);
	}
	
	/*
	 *设置链接是否需要自动重连
	 *@param reconn   : true表示需要自动重连，false表示不用
	 */
	public final void setReconnectable(boolean reconn) {
		native_setReconnectable(reconn);
	}
	
	/*
	 *设置链接是否可以切换模式
	 *@param chg   : true表示可以切换，false表示不可以
	 */
	public final void setModeChangeable(boolean chg) {
		native_setModeChangeable(chg);
	}
	
	/*
	 *设置鉴权方式
	 *@param mode   : 鉴权方式
	 */
	public final void setAuthMode(int mode) {
		native_setAuthMode(mode);
	}
	
	/*
	 *启动数据通道
	 *@return 	-2  通道未由授权的使用者创建
     *          其他 native层返回的结果
     */
	public final int start(){
		// If the constructor's user was anything but this fixed value, native_start is not called
		// and -2 is returned. GlnkChannel's listener constructor passes exactly this value, while
		// a DataChannel built with another user can be configured but not started.
		if(608714 != mUser)
			return -2;
		return native_start();
	}
	public final void stop() {
		native_stop();
	}

	//device info
	public final HashMap<String, Object> getDeviceInfo() {
		// The returned map holds the keys channels, comid and goosvr whether or not parsing
		// succeeds.
		HashMap<String, Object> devMap = new HashMap<String, Object>(2);
		int channels = 0;
		String comid = "";
		String goosvr = "";
		String info = native_getDeviceInfo();
		// Fields are read in order, so a failure keeps whatever was parsed before it. If channels
		// is "4" but comid is absent, the result is channels=4, comid="", goosvr="". A non-numeric
		// channels string stops at the first field and leaves all three defaults.
		try {
			JSONObject jsonObject = new JSONObject(info);
			channels = Integer.parseInt(jsonObject.getString("channels"));
			comid = jsonObject.getString("comid");
			goosvr = jsonObject.getString("goosvr");
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
        
		devMap.put("channels", channels);
		devMap.put("comid",comid);
		devMap.put("goosvr",goosvr);
		return devMap;
	}

	//PTZ
	public final int sendPTZCmd( int cmd, int arg ){
		return native_sendPTZCmd( cmd,  arg);
	}
	
	//Talking
	public final int sendTalkCmd( int cmd ){
		return native_sendTalkCmd( cmd );
	}
	
	//Tcp Data Trans
	//使用默认类型发送数据
	public final int sendData(byte[] owsp){
		// Sends with the native default type; the two-argument overload lets the caller choose the
		// type code.
		return native_sendData(owsp);
	} 
	//发送自定义类型数据
	public final int sendData(int type, byte[] data){
		return native_sendData2(type, data);
	}

	//keeplive
	public final int keepliveReq(){
		return native_sendAliveReq();
	}

	//发人工数据
	public final int sendManuData(byte[] data)
	{
		return native_sendManuData(data);
	}

	//语音对讲数据
	public final int sendAudioData(int time_ms, byte[] data)
	{
		return native_sendAudioData(time_ms,data);
	}

	//发人工语音数据
	public final int sendAudioDataByManu(byte[] frameInfo, byte[] data)
	{
		return native_sendAudioDataByManu(frameInfo, data);
	}

	//搜索SD卡录像
	public final int searchRemoteFile(long channelMask, int typeMask, int startYear, int startMonth, int startDay, int startHour, int endYear, int endMonth, int endDay, int endHour)
	{
		// The time bounds are given to the hour as separate fields and pass through unchecked.
		return native_searchRemoteFile(channelMask,typeMask,startYear,startMonth,startDay,startHour,endYear,endMonth,endDay,endHour);
	}

	//远程录像
	public final int remoteFileRequest(String filename)
	{
		return native_remoteFileRequest(filename);
	}

	//远程录像控制
	public final int remoteFileCtrlRequest(int ctrlCmd, int cmdValue, int reqStartime, int reqEndtime)
	{
		return native_remoteFileCtrlRequest( ctrlCmd, cmdValue, reqStartime, reqEndtime);
	}

	/*
	 *显式释放通道资源
	 */
	public final void release(){
		native_release();
	}
	
	@Override 
	protected void finalize() throws Throwable { 
		// An earlier explicit release does not prevent this call, so release runs again when the
		// object is collected.
		this.release();
        super.finalize();
	}
	
	/*
	 * Native Functions
	 */
	private native final void native_setup(Object weakThis, long context);
	private native final void native_setConnectMode(int mode);
	private native final void native_setReconnectable(boolean reconn);
	private native final void native_setModeChangeable(boolean chg);
	private native final void native_setAuthMode(int mode);
	private final native int native_setMetaData(byte[] gid, byte[] uname, byte[] passwd, int channelNO, int streamType, int dataType);
	private final native int native_setMetaData2(String ip, int port, byte[] uname, byte[] passwd, int channelNO, int streamType, int dataType);
	private native final int native_start();
	private native final void native_stop();
	private native final void native_release();
	private native final String native_getDeviceInfo();
	private native final int native_sendPTZCmd(int cmd, int arg);
	private native final int native_sendTalkCmd( int cmd );
	private native final int native_sendData(byte[] owsp);
	private native final int native_sendData2(int type, byte[] data);
	private native final int native_sendAliveReq();
	private native final int native_sendManuData(byte[] data);
	private native final int native_sendAudioData(int time_ms, byte[] data);
	private native final int native_sendAudioDataByManu(byte[] frameInfo, byte[] data);
	private native final int native_searchRemoteFile(long channelMask, int typeMask, int startYear, int startMonth, int startDay, int startHour, int endYear, int endMonth, int endDay, int endHour);
	private native final int native_remoteFileRequest(String filename);
	private native final int native_remoteFileCtrlRequest(int ctrlCmd, int cmdValue, int reqStartime, int reqEndtime);
}
