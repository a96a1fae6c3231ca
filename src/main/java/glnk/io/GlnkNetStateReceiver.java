/*
 * Tracks the active network type, the mobile network class, the Wi-Fi SSID and the local IP
 * address, and tells GlnkService when the connection changes. The constructor reads the current
 * network once without notifying anyone. After registration, onReceive handles each connectivity
 * broadcast and routes connected Wi-Fi, Ethernet and mobile networks to a using method. Each using
 * method reports the change through networkChanged and then records the new type, class, SSID and
 * time, while setNonNetwork only clears state.
 */
package glnk.io;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import glnk.utils.NetState;

public final class GlnkNetStateReceiver extends BroadcastReceiver {

	private int netType = -1; //  0:mobile; 1:wifi; 2:ethernet; -1:none
	/**
	 * Mobile network class from NetState.getNetworkClass; it is set to 0 for Wi-Fi and Ethernet.
	 */
	private int networkClass = 0;
	/**
	 * Time in milliseconds of the last recorded change; the using methods drop a repeat of the
	 * same network within 10000 ms of it.
	 */
	private long lastChangedTime = 0;
	private String lastSSID = "";
	private String localIP = null;

	private GlnkService mGlnkService = null;

	/**
	 * If the active type is none of Wi-Fi, mobile or Ethernet, netType stays -1 but
	 * lastChangedTime is still set.
	 */
	protected GlnkNetStateReceiver(GlnkService glnkService){
		mGlnkService = glnkService;
		
		ConnectivityManager connManager = (ConnectivityManager) glnkService.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = connManager.getActiveNetworkInfo();
		if (netInfo == null) {
			setNetType(-1);
		} else {
			if(netInfo.getType() == ConnectivityManager.TYPE_WIFI){
				WifiManager wifiManager = (WifiManager) glnkService.getContext().getSystemService(Context.WIFI_SERVICE);
				WifiInfo wifiInfo = wifiManager.getConnectionInfo();
				lastSSID = wifiInfo.getSSID();
				setNetType(1);
				localIP = NetState.intToInetAddress(wifiInfo.getIpAddress());
				System.out.println("IpAddress: " + wifiInfo.getIpAddress() + ", local ip: " + localIP);
			}else if(netInfo.getType() == ConnectivityManager.TYPE_MOBILE){
				TelephonyManager telManager = (TelephonyManager) glnkService.getContext().getSystemService(Context.TELEPHONY_SERVICE);
				setNetType(0);
				setNetworkClass(NetState.getNetworkClass(telManager.getNetworkType()));
				localIP = NetState.getLocalIpAddress();
			}
			else if(netInfo.getType() == ConnectivityManager.TYPE_ETHERNET){
				setNetType(2);
				localIP = NetState.getLocalIpAddress();
			}
			lastChangedTime = System.currentTimeMillis();
		}
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {

		if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
			ConnectivityManager connectMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = connectMgr.getActiveNetworkInfo();
			// Broadcasts for a Wi-Fi, Ethernet or mobile network not yet CONNECTED are ignored;
			// only a missing network or an unknown type clears state.
			if(info == null){
				setNonNetwork();
			}else{
				if(info.getType() == ConnectivityManager.TYPE_WIFI){
					if (info.getState().equals(NetworkInfo.State.CONNECTED)){
						WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
						WifiInfo wifiInfo = wifiManager.getConnectionInfo();
						System.out.println("SSID:" + wifiInfo.getSSID());
						// localIP is updated before the duplicate check, so it changes even when
						// the change itself is not reported.
						localIP = NetState.intToInetAddress(wifiInfo.getIpAddress());
						usingWifiNetWork(wifiInfo.getSSID());
					}
				} else if(info.getType() == ConnectivityManager.TYPE_ETHERNET){
					if (info.getState().equals(NetworkInfo.State.CONNECTED)){
						localIP = NetState.getLocalIpAddress();
						usingEthernet("ethernet");
					}
				} else if(info.getType() == ConnectivityManager.TYPE_MOBILE){
					if (info.getState().equals(NetworkInfo.State.CONNECTED)){
						TelephonyManager telManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
						localIP = NetState.getLocalIpAddress();
						usingMobileNetWork(NetState.getNetworkClass(telManager.getNetworkType()));
					}
				} else {
					setNonNetwork();
				}
			}
		}
	}
	
	private void usingWifiNetWork(String ssid) {
		if ((ssid != null)){
			long nowTime = System.currentTimeMillis();
			// Example: a broadcast for the same SSID 4000 ms after the last change returns early;
			// at 12000 ms, or with a different SSID, the change is reported and the time reset.
			if((getNetType() == 1)
					&& ssid.equalsIgnoreCase(lastSSID)){
				if((nowTime - lastChangedTime) < 10000){
					return;
				}
				networkChanged(1, 0);
			}else{
				networkChanged(1, 0);
			}
			setNetType(1);
			setNetworkClass(0);
			lastSSID = ssid;
			this.lastChangedTime = nowTime;
		}
	}
	
	private void usingEthernet(String eth) {
		if ((eth != null)){
			long nowTime = System.currentTimeMillis();
			if((getNetType() == 2)){
				if((nowTime - lastChangedTime) < 10000){
					return;
				}
				networkChanged(2, 0);
			}else{
				networkChanged(2, 0);
			}
			setNetType(2);
			setNetworkClass(0);
			lastSSID = "";
			this.lastChangedTime = nowTime;
		}
	}
	
	/**
	 * Same check as for Wi-Fi, but the class takes the SSID's place, so moving between mobile
	 * classes is reported at once.
	 */
	private void usingMobileNetWork(int netWorkClass) {
		long nowTime = System.currentTimeMillis();
		if((getNetType() == 0) 
				&& (netWorkClass == getNetworkClass())){
			if((nowTime - lastChangedTime) < 10000){
				return;
			}
			networkChanged(0, netWorkClass);
		}else{
			networkChanged(0, netWorkClass);
		}
		setNetType(0);
		setNetworkClass(netWorkClass);
		lastSSID = "";
		this.lastChangedTime = nowTime;
	}
	
	private void setNonNetwork() {
		// Clears state only when a network was recorded, and does not call networkChanged, so the
		// service hears about the next connection rather than the loss.
		if(getNetType() != -1){
			setNetType(-1);
			lastSSID = "";
			localIP = null;
		}
	}
	
	private void networkChanged(int nettype, int netclass){
		mGlnkService.networkChangeTo(this, nettype, netclass);
	}
	
	public String getLocalIP(){
		return localIP;
	}

	public int getNetType() {
		return netType;
	}

	public void setNetType(int netType) {
		this.netType = netType;
	}

	public int getNetworkClass() {
		return networkClass;
	}

	public void setNetworkClass(int netWorkClass) {
		this.networkClass = netWorkClass;
	}
	
	public String getSSID(){
		return lastSSID;
	}
	
}
