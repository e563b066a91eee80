package com.sydevan.app.utillib.DataObjects;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

public class DeviceInfo {

	/** Strips the leading zero padding of a three-digit MNC ("010" gives "10"). */
	public static String fixMNC(String mnc) {
		if (mnc != null && mnc.length() == 3 && mnc.startsWith("0"))
			return mnc.substring(1);
		return mnc;
	}

	/** The device's first non-loopback IPv4 address, or null without one. */
	public static String getIPAddress() {
		try {
			for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces()))
				for (InetAddress address : Collections.list(nif.getInetAddresses()))
					if (!address.isLoopbackAddress() && address instanceof Inet4Address)
						return address.getHostAddress();
		} catch (Exception ignored) {
			// no interfaces to read
		}
		return null;
	}
}
