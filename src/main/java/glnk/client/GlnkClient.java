package glnk.client;

import android.app.Application;

import glnk.io.GlnkService;
import glnk.io.OnDeviceStatusChangedListener;

/*
 * Client for app 
 * 
 * 使用步骤：
 * 1.获取实例：GlnkClient glnkClient = GlnkClient.getInstance();
 * 2.初始化：glnkClient.init(app, clientName, firstStartTime, "", 0, 0);
 * 3.添加设备：glnkClient.addGID(gid);
 * 4.启动OK:  glnkClient.start();
 */
public class GlnkClient {
	/**
	 * A zero-length array serves only as the monitor for creating and clearing the singleton.
	 */
	private static byte[] slock = new byte[0];
	private static GlnkClient instance = null;
	private final static String cVersion   = "b110214";

	/********************************************************
	 * 获取实例
	 * 
	 * @return GlnkClient 实例
	 ********************************************************/
	public static GlnkClient getInstance() { 
		synchronized (slock) {
			if (instance == null) {
				instance = new GlnkClient();
			}
			return instance;
		}
	}
	
	/**
	 * Touching GlnkService here makes sure the service singleton exists before any channel is
	 * created.
	 */
	private GlnkClient() {
		GlnkService.getInstance();
	}
	
	public GlnkService  getGlnkService(){
		return GlnkService.getInstance();
	}
	
	/*******************************************************************
	 * 初始化
	 * 
	 * @param app : context of android app
	 * @param clientName : 客户端名称
	 * @param firstStartTime :首次启动时间
	 * @param clientUDID :手机硬件号
	 * @param version : 标示为自己APP的版本号
	 * @param type  : 类型
	 * @return  0
	 ********************************************************************/
	public int init(Application app, String clientName, 
			String firstStartTime, String clientUDID, int version, int type) {
		GlnkService.getInstance().init(app.getApplicationContext(), clientName, firstStartTime, clientUDID, version, type);
		
		System.out.println("GlnkCVersion: "+GlnkClient.getGlnkCVersion());
		System.out.println("GlnkBuild: "+GlnkClient.getGlnkBuildDate());
		return 0;
	}
	
	/********************************************************
	 * 启动GLNK
	 ********************************************************/
	public int start() {
		return GlnkService.getInstance().start();
	}

	/*******************************************************************
	 * 添加需要连接的gid
	 * 
	 * @param gid : gid of the device
	 * @return  GlnkService返回的结果
	 ********************************************************************/
	public int addGID(String gid) {
		// Delegates with an empty server IP and both ports 0.
		return this.addGID(gid, "", (short)0, (short)0);
	}
	public int addGID(String gid, String sip, short p1, short p2) {
		// A null server IP is turned into an empty string before it reaches GlnkService.
		if (sip == null)
			sip = "";
		return GlnkService.getInstance().addGID(gid, sip, p1, p2);
	}
	
	/********************************************************
	 * 删除gid（当前不做任何处理）
	 * 
	 * @param gid  : gid of the device
	 ********************************************************/
	public void removeGid(String gid) {
	}
	
	/*********************************************************
	 * 监听GLNK设备状态变化
	 * 
	 * @param l : listener for gid status changing
	 ********************************************************/
	public void setOnDeviceStatusChangedListener(OnDeviceStatusChangedListener l) {
		GlnkService.getInstance().setOnDeviceStatusChangedListener(l);
	}
	
	/*******************************************************************
	 * 设置是否需要保持打洞
	 * 
	 * @param keep : 是否保持
	 * @return GlnkService返回的结果
	 ********************************************************************/
	public int setNeedKeepHole(boolean keep) {
		return GlnkService.getInstance().setNeedKeepHole(keep);
	}

	/*******************************************************************
	 * 释放GlnkService并清除实例
	 ********************************************************************/
	public void release() {
		// The service is released before the instance is cleared, so a later getInstance builds a
		// new client on a released service unless init and start run again.
		GlnkService.getInstance().release();
		synchronized(slock) {
			if(instance != null)
				instance = null;
		}
	}

	/*******************************************************************
	 * 自动更新设备状态（通过 OnDeviceStatusChangedListener 可收到设备状态更新通知）
	 * @param sau : true:开启/false:关闭
	 * @return GlnkService返回的结果
	 ********************************************************************/
	public int setStatusAutoUpdate(boolean sau) {
		// The interval is fixed at 60000, which by the usual convention is milliseconds, so one
		// minute.
		return  GlnkService.getInstance().setStatusAutoUpdate(sau,60000);
	}
	
	/********************************************************************
	 * 得到GlnkService动态库的版本及本客户端版本
	 * @return "IO版本-客户端版本"
	 ********************************************************************/
	public final static String getGlnkCVersion(){
		// Format is IO version, a hyphen, then cVersion.
		return String.format("%s-%s", GlnkService.getGlnkIOVersion(),cVersion);
	}
	
	/*******************************************************************
	 * 得到GLNK的编译时间
	 * @return GLNK的编译时间
	 ********************************************************************/
	public final static String getGlnkBuildDate(){
		return GlnkService.getGlnkBuildDate();
	}

}
