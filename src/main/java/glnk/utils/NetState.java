/*
 * Helpers for network facts: the DNS server property, a dotted IPv4 address built from an int, a
 * generation class for a telephony network type, and the phone's first non-loopback IPv4 address.
 */
package glnk.utils;

import android.telephony.TelephonyManager;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

public class NetState {
	public static String getDNS() {
		return SysPropertiesReflection.getProperty("net.dns1");
	}

	/**
	 * Android gives IPv4 addresses as little-endian ints: the first byte is the lowest.
	 */
	public static String intToInetAddress(int addr) {
		return (addr & 0xff) + "." + ((addr >> 8) & 0xff) + "." + ((addr >> 16) & 0xff) + "." + ((addr >>> 24) & 0xff);
	}

	/**
	 * 1: 2G, 2: 3G, 3: 4G, 0: unknown.
	 */
	public static int getNetworkClass(int networkType) {
		// Any type not listed here falls through to 0.
		switch (networkType) {
		case TelephonyManager.NETWORK_TYPE_GPRS:
		case TelephonyManager.NETWORK_TYPE_EDGE:
		case TelephonyManager.NETWORK_TYPE_CDMA:
		case TelephonyManager.NETWORK_TYPE_1xRTT:
		case TelephonyManager.NETWORK_TYPE_IDEN:
			return 1;
		case TelephonyManager.NETWORK_TYPE_UMTS:
		case TelephonyManager.NETWORK_TYPE_EVDO_0:
		case TelephonyManager.NETWORK_TYPE_EVDO_A:
		case TelephonyManager.NETWORK_TYPE_HSDPA:
		case TelephonyManager.NETWORK_TYPE_HSUPA:
		case TelephonyManager.NETWORK_TYPE_HSPA:
		case TelephonyManager.NETWORK_TYPE_EVDO_B:
		case TelephonyManager.NETWORK_TYPE_EHRPD:
		case TelephonyManager.NETWORK_TYPE_HSPAP:
			return 2;
		case TelephonyManager.NETWORK_TYPE_LTE:
			return 3;
		default:
			return 0;
		}
	}

	/**
	 * The first IPv4 address of this phone that is not a loopback, or null.
	 */
	public static String getLocalIpAddress() {
		try {
			// Interfaces and their addresses are scanned in enumeration order, and the first match
			// is returned immediately.
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress addr : Collections.list(ni.getInetAddresses())) {
					// Both tests must hold, so loopback addresses and IPv6 addresses are skipped.
					if (!addr.isLoopbackAddress() && addr instanceof Inet4Address) {
						return addr.getHostAddress();
					}
				}
			}
		} catch (SocketException e) {
			e.printStackTrace();
		}
		return null;
	}
}
