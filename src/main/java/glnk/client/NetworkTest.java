package glnk.client;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import glnk.io.GlnkService;
import glnk.io.GlnkTest;
import glnk.utils.Base64;
import glnk.utils.DateUtil;
import glnk.utils.NetState;
import glnk.utils.RC4Test;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * 网络检测器
 * 用于检测Glnk设备的目标网络连通性  
 */
public class NetworkTest {
	private static final String POST_URL = System.getProperty("glnk.post_url", "http://203.0.113.36:8021/g_client_info.php");
	private static final String RC4_KEY = "RC4_KEY_PLACEHOLDER";

	private static final int TEST_DNS = 1;
	private static final int TEST_LBS = 3;
	private static final int TEST_GOOSVR = 5;

	private static final int TEST_FINISH = 8;
	private static final int STOP_CHN = 30;

	private boolean started = false;
	private byte[] lock = new byte[0];

	private OnTestingListener mListener = null;
	private GlnkService mGlnkService = null;
	private String mGid = null;
	private String mUname = "";
	private String mPasswd = "";
	private GlnkTest gtest = null;

	private Thread testThread = null;
	private GlnkChannel testingChannel  = null;

	/**
	 * 构造方法
	 * @param client Glnk 客户端对象
	 * @param listener 测试结果监听器
	 */
	public NetworkTest(GlnkClient client,OnTestingListener listener) {
		this.mGlnkService = client.getGlnkService();
		this.mListener = listener;
		gtest = new GlnkTest(client);
	}

	/**
	 * 开始网络检测
	 * @param gid Glnk设备的sn号
	 * @return int 返回0表示调用成功，其他值表示失败
	 * @deprecated 用户名和密码默认为admin,admin,建议使用带用户名口令的参数调用方式{@link #start(String, String, String)}
	 */
	@Deprecated
	public int start(String gid) {
		return start(gid, "admin", "admin");
	}

	/**
	 * 开始网络检测
	 * @param gid Glnk设备的sn号
	 * @param uname 设备用户名
	 * @param passwd 设备用户口令
	 * @return int 返回0表示调用成功，1表示已经启动，2表示上次检测尚未结束
	 */
	public int start(String gid,String uname, String passwd) {
		// Returns 1 while a test runs, and 2 after stop() while the previous worker is still
		// marked unfinished. testThread is cleared only when STOP_CHN is handled.
		synchronized (lock) {
			if(started) {
				//已经启动
				return 1;
			}
			if (testThread != null) {
				return 2;
			}

			// The worker reads started and mGid without the lock, so it starts once they are set.
			testThread = new Thread(testingRunnable, "NetworkTest-" + this.hashCode());
			started = true;
			mGid = gid;
			if(uname != null) {
				mUname = uname;
			}
			if(passwd != null) {
				mPasswd = passwd;
			}
			testThread.start();
			int ntype = mGlnkService.getNetType();
			// The native probe starts only with an active network and a non-empty gid; otherwise
			// the wait loops below keep polling until stop().
			if(ntype >=0 && gid != null && !"".equals(gid)) {
				gtest.start(gid);
			}
		}
		return 0;
	}

	
	/**
	 * 停止检测
	 */
	public void stop() {
		synchronized (lock) {
			if(!started) {
				return;
			}

			started = false;
			lock.notifyAll();

			gtest.stop();

			if(testingChannel != null ) {
				testingChannel.stop();
				testingChannel.release();
				testingChannel  = null;
			}
		}
	}
	
	/**
	 * 释放检测器
	 */
	public void release() {
		// A running test is stopped first, so its worker no longer polls the probe released here.
		stop();
		if(gtest != null) {
			gtest.release();
			gtest = null;
		}
	}

	/**
	 * Steps run in order: DNS, LBS, session server, then login. The first failure schedules
	 * STOP_CHN after 500 ms, ending the test; so does a run with no network or a null gid, which
	 * has no steps to take.
	 */
	private Runnable testingRunnable = new Runnable() {
		public void run() {
			testFirst();

			boolean testRs = false;
			int ntype = mGlnkService.getNetType();
			if(ntype >= 0) {
				String str1 = "DNS: " + GlnkService.getNameserver();
				onTestRs(str1, 10);

				testGateway();

				if(started) {
					String trgAddr = GlnkService.getLBSAddr();
					String addr = "LBS";

					boolean b = testPing(trgAddr);
					String strResult = "PING " + addr + ": " + (b ? "OK" : "Failed");
					onTestRs(strResult, 20);
				}
				if(mGid != null) {

					if(started) {
						onTestRs("GID: " + mGid, 20);
					}

					testRs = testDNS();
					if(!testRs) {
						handler.sendEmptyMessageDelayed(STOP_CHN, 500);
					}else {
						testRs = testLBS();
						if(!testRs) {
							handler.sendEmptyMessageDelayed(STOP_CHN, 500);
						}else {
							testRs = testGooSvr();
							if(!testRs) {
								handler.sendEmptyMessageDelayed(STOP_CHN, 500);
							}else {

								// Under the lock, so a stop() cannot come between the check and the
								// channel it has to stop.
								synchronized(lock) {
									if(started) {
										//开始登录
										testingSource = new NetTestDataSource();
										testingChannel = new GlnkChannel(testingSource);
										// Reconnect and mode switching are off so a single connect
										// attempt decides the result.
										testingChannel.setMetaData(mGid, mUname, mPasswd, 0, 65539, 0);
										testingChannel.setReconnectable(false);
										testingChannel.setModeChangeable(false);
										testingChannel.start();
									}
								}
							}
						}
					}
				}
			}
			if(ntype < 0 || mGid == null) {
				handler.sendEmptyMessageDelayed(STOP_CHN, 500);
			}
		}
	};

	private void testFinish() {
		testThread = null;
	}

	/**
	 * mListener is used unchecked here; a null listener throws on the worker thread.
	 */
	private void onTestRs(String result,int progress) {
		mListener.onTesting(result, progress);
	}

	/**
	 * 输出检测时间、版本、手机及网络类型等基本信息
	 */
	private void testFirst() {
		String str1 = "检测时间:\n" + DateUtil.getDateOfString();
		onTestRs(str1, 0);
		str1 = "Glnk 版本:\n" + GlnkClient.getGlnkCVersion();
		onTestRs(str1, 0);
		str1 = "Glnk Build:\n" + GlnkClient.getGlnkBuildDate();
		onTestRs(str1, 1);
		str1 = "手机品牌: " + Build.BRAND;
		onTestRs(str1, 1);
		str1 = "手机型号: " + Build.MODEL;
		onTestRs(str1, 1);
		str1 = "系统版本: " + Build.VERSION.RELEASE;
		onTestRs(str1, 1);

		int ntype = mGlnkService.getNetType();
		String netClass;
		if(ntype == 1) {
			netClass = "WIFI";
		}else if(ntype == 0) {
			int nclass = mGlnkService.getNetworkClass();
			if(nclass == 1) {
				netClass = "2G";
			}else if(nclass == 2) {
				netClass = "3G";
			}else if(nclass == 3) {
				netClass = "4G";
			}else {
				netClass = "移动";
			}
		}else if(ntype == 2) {
			netClass = "有线";
		}else {
			netClass = "无";
		}
		str1 = "网络类型: " + netClass;
		onTestRs(str1, 1);
		str1 = "IP Addr: " + mGlnkService.getLocalIP();
		onTestRs(str1, 10);
	}

	NetTestDataSource testingSource = null;
	/**
	 * Each login outcome and any disconnect schedule STOP_CHN, so the test ends once the login
	 * attempt settles; a later one replaces an earlier one still pending, so the test ends once.
	 */
	class NetTestDataSource extends DataSourceListener2 {
		int loginRs = 0;

		NetTestDataSource() {

		}

		public void onConnecting() {

		}

		@Override
		public void onConnected(int mode,String caddr,int cport) {
			if(started) {
				String str1 = "连接成功: " + mode;
				onTestRs(str1, 20);
			}
		}

		@Override
		public void onDisconnected(int errcode) {
			if(started) {
				String str1 = "连接断开: " + errcode;
				onTestRs(str1, 20);

				handler.removeMessages(STOP_CHN);
				handler.sendEmptyMessageDelayed(STOP_CHN, 500);
			}
		}

		public void onAuthorized(int result) {
			loginRs = result;
			if(started) {
				if(result == 1) {
					String str1 = "登录成功";
					onTestRs(str1, 20);
				}else if(result == 2) {
					String str1 = "登录失败: 用户或密码不正确";
					onTestRs(str1, 20);
				}else {
					String str1 = "登录失败: " + result;
					onTestRs(str1, 20);
				}

				handler.removeMessages(STOP_CHN);
				handler.sendEmptyMessageDelayed(STOP_CHN, 500);
			}
		}

	};
	
	
	
	/**
	 * ping the given address
	 * @param addr target address
	 * @return true if ping exited with status 0
	 */
	public static boolean testPing(String addr) {
		Process p = null;
		boolean bRs = false;
		try {
			// Two echo requests with a 15 second deadline; blocks the calling thread until ping
			// exits. Any exception counts as failure.
			p = Runtime.getRuntime().exec("ping -c 2 -w 15 " + addr);
	 		int status = p.waitFor();
	    		if (status == 0) {
				bRs = true;
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
    			if(p != null) {
        			p.destroy();
    			}
    		}

    		return bRs;
	}

	/**
	 * test result
	 * @param msg
	 * @return
	 */
	private HashMap<String,String> getResult(String msg) {
		HashMap<String,String> map = new HashMap<String,String>();

		if(msg == null || "".equals(msg.trim())) {
			map.put("_val", " ");
		}else {
			if(msg.indexOf(":") < 0) {
				map.put("_val", msg);
			}else {
				// split drops anything after a second colon; the -1 limit keeps a trailing empty
				// value, so "0:" gives "".
				String[] arrRs = msg.split(":", -1);
				map.put("_rs", arrRs[0]);
				map.put("_val", arrRs[1]);
			}
		}

		return map;
	}
	
	/**
	 * test gateway
	 * @return
	 */
	private boolean testGateway() {
		boolean bRs = false;
		//1. 测试网关
		
		if(mGlnkService.getNetType() == ConnectivityManager.TYPE_WIFI && mGlnkService.getContext() != null) {
			WifiManager wifiManager = (WifiManager)mGlnkService.getContext().getSystemService(Context.WIFI_SERVICE);
			DhcpInfo d= wifiManager.getDhcpInfo();
			String gwip = NetState.intToInetAddress(d.gateway);
			
			bRs = testPing(gwip);
			String str2 = "PING gateway : " + gwip + (bRs ? " OK" : " Failed");
			onTestRs(str2, 20);
		}
		
		return bRs;
	}

	/**
	 * test dns resolving
	 * @return
	 */
	private boolean testDNS() {
		boolean bRs = false;

		//2. 测试DNS
		try {
			String msg = null;
			synchronized(lock) {
				// Polls the probe once a second while running. On stop the result stays null, so
				// the step fails.
				while(started) {
					msg = gtest.arriveAt(TEST_DNS);
					if(msg != null) {
						break;
					}
					lock.wait(1000);
				}
			}

			HashMap<String, String> mapRs = getResult(msg);
			String str2 = "LBS resolving : " + mapRs.get("_val");
			onTestRs(str2, 20);

			String rs = mapRs.get("_rs");
			if(rs == null) {
				bRs = false;
			}else {
				// Only a result code of "0" counts as success.
				bRs = "0".equals(rs.trim());
			}
		} catch (InterruptedException e) {
			bRs = false;
			e.printStackTrace();
		}

		return bRs;
	}

	/**
	 * test load balance server
	 * @return
	 */
	private boolean testLBS() {
		boolean bRs = false;
		//3. 测试LBS
		try {
			String msg = null;
			synchronized(lock) {
				while(started) {
					msg = gtest.arriveAt(TEST_LBS);
					if(msg != null) {
						break;
					}
					lock.wait(1000);
				}
			}

			HashMap<String, String> mapRs = getResult(msg);
			String str2 = "LBS: " + mapRs.get("_val");
			onTestRs(str2, 20);

			String rs = mapRs.get("_rs");
			if(rs == null) {
				bRs = false;
			}else {
				bRs = "0".equals(rs.trim());
			}
		} catch (InterruptedException e) {
			bRs = false;
			e.printStackTrace();
		}

		return bRs;
	}

	/**
	 * test session server
	 * @return
	 */
	private boolean testGooSvr() {
		boolean bRs = false;

		//4. 测试GOOSERVER
		try {
			String msg = null;
			synchronized(lock) {
				while(started) {
					msg = gtest.arriveAt(TEST_GOOSVR);
					if(msg != null) {
						break;
					}
					lock.wait(1000);
				}
			}

			HashMap<String, String> mapRs = getResult(msg);
			String str2 = "GOOSVR: " + mapRs.get("_val");
			onTestRs(str2, 20);

			String rs = mapRs.get("_rs");
			if(rs == null) {
				bRs =  false;
			}else {
				bRs = "0".equals(rs.trim());
			}
		} catch (InterruptedException e) {
			bRs =  false;
			e.printStackTrace();
		}

		return bRs;
	}
	
	/**
	 * handles the test finish message
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch(msg.what) {
			case STOP_CHN:
				stop();
				testFinish();
				if(mListener != null) {
					mListener.onTestFinish();
				}
				break;
			default:
			}
		}
	};
	
	/**
	 * test case result online
	 * @param gid
	 * @param type
	 * @param rs
	 * @return
	 */
	public int post2Server(String gid,String type,String rs) {
		if(gid == null || type == null || rs == null) {
			return -1;
		}

		int netType = GlnkService.getInstance().getNetType();
		if(netType < 0) {
			return -1;
		}

		try {
                JSONObject param = new JSONObject();
			// Each field is RC4-encrypted with the shared key, then Base64-encoded. The reply
			// field "re" is decoded the same way in reverse.
			param.put("did", new String(Base64.encode(RC4Test.RC4(gid.getBytes(), RC4_KEY))));
                param.put("type", new String(Base64.encode(RC4Test.RC4(type.getBytes(), RC4_KEY))));
                param.put("rs", new String(Base64.encode(RC4Test.RC4(rs.getBytes(), RC4_KEY))));

                HttpPost httpPost = new HttpPost(POST_URL);
         		StringEntity se = new StringEntity(param.toString());
			httpPost.setEntity(se);
 		  	HttpClient httpClient = new DefaultHttpClient();

			//request param
		    	httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 30000);
    			httpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 30000);

    			HttpResponse httpResp = httpClient.execute(httpPost);
			if (httpResp.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
    				String result = EntityUtils.toString(httpResp.getEntity(), "UTF-8");
    				System.out.println("result: " + result);

    				JSONObject jsonRs = new JSONObject(result);
    				String re = jsonRs.getString("re");
    				System.out.println("re1: " + re);

    				re = new String(RC4Test.RC4(Base64.decode(re), RC4_KEY));
    				System.out.println("re2: " + re);

    				// Returns the server's decrypted integer. Any network, JSON or parse error, or
    				// a non-200 status, gives -1.
    				int nRs = Integer.parseInt(re);
    				return nRs;
   			}
		}catch (Exception e) {
			e.printStackTrace();
		}

		return -1;
	}
	
	/**
	 * save test info to file
	 * @param context
	 * @param logs
	 * @param filePath
	 */
	public static void save2File(final Context context,final ArrayList<String> logs, String filePath) {
		FileWriter fw = null;
		BufferedWriter bw = null;
		try {
			// Overwrites the file. The Toast needs a looper thread, normally the main one.
			fw = new FileWriter(filePath, false);
			bw = new BufferedWriter(fw);

			for (int i = 0; i < logs.size(); i++) {
				bw.write(logs.get(i) + "\n");
			}

			Toast.makeText(context, "Saved to " + filePath, Toast.LENGTH_SHORT).show();

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (bw != null) {
					bw.close();
				}
			} catch (IOException e) {
			}

			try {
				if (fw != null) {
					fw.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * 测试过程监听器接口
	 */
	public interface OnTestingListener {
		/**
		 * 测试过程结果回调
		 * @param result 测试结果
		 * @param progress 测试进度
		 */
		public void onTesting(String result,int progress);

		/**
		 * 测试结束回调
		 */
		public void onTestFinish();
        }
}
