package com.sydevan.app.utillib.Utils;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/** Asks an NTP server for the time (SNTP, RFC 4330) over UDP. */
public class SNTPClient {
	private static final int NTP_PORT = 123;
	private static final long OFFSET_1900_TO_1970 = ((365L * 70L) + 17L) * 24L * 60L * 60L;

	private long ntpTime;

	/** @return true when the server answered; the time is then in getNtpTime(). */
	public boolean requestTime(String host, int timeoutMs) {
		try (DatagramSocket socket = new DatagramSocket()) {
			socket.setSoTimeout(timeoutMs);
			byte[] buffer = new byte[48];
			buffer[0] = 0x1b; // version 3, client mode
			InetAddress address = InetAddress.getByName(host);
			long requestTime = System.currentTimeMillis();
			socket.send(new DatagramPacket(buffer, buffer.length, address, NTP_PORT));
			DatagramPacket response = new DatagramPacket(buffer, buffer.length);
			socket.receive(response);
			long responseTime = System.currentTimeMillis();
			long transmitTime = readTimeStamp(buffer, 40);
			// the server's send time, moved on by half the round trip
			ntpTime = transmitTime + (responseTime - requestTime) / 2;
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public long getNtpTime() {
		return ntpTime;
	}

	private static long readTimeStamp(byte[] buffer, int offset) {
		long seconds = 0, fraction = 0;
		for (int i = 0; i < 4; i++) {
			seconds = (seconds << 8) | (buffer[offset + i] & 0xff);
			fraction = (fraction << 8) | (buffer[offset + 4 + i] & 0xff);
		}
		return ((seconds - OFFSET_1900_TO_1970) * 1000) + ((fraction * 1000L) / 0x100000000L);
	}
}
