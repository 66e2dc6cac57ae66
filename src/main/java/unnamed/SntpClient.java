/*
 * Each requestTime call sends one SNTP request and, on an answer, stores the derived time in
 * ntpTime, which getNtpTime returns. The result is only meaningful after a call that returned
 * true; otherwise ntpTime keeps 0 or the previous result. writeTimeStamp and readTimeStamp convert
 * between Java milliseconds and 64-bit NTP timestamps, which hold seconds since 1900 plus a 32-bit
 * fraction.
 */
package unnamed;

import android.os.SystemClock;
import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * Asks an NTP server for the time (SNTP, RFC 4330, client mode over UDP port 123). After a
 * successful requestTime, getNtpTime gives the server's time in milliseconds since 1970 at the
 * moment of the answer, corrected by half the round trip.
 */
public class SntpClient {

	private static final int NTP_PORT = 123;
	private static final int NTP_PACKET_SIZE = 48;
	private static final int NTP_MODE_CLIENT = 3;
	private static final int NTP_VERSION = 3;
	private static final int TRANSMIT_TIME_OFFSET = 40;
	private static final int RECEIVE_TIME_OFFSET = 32;
	private static final int ORIGINATE_TIME_OFFSET = 24;
	/** Seconds from 1900 (NTP era) to 1970 (Java epoch). */
	private static final long OFFSET_1900_TO_1970 = ((365L * 70L) + 17L) * 24L * 60L * 60L;

	private long ntpTime;

	public boolean requestTime(String host, int timeoutMs) {
		DatagramSocket socket = null;
		try {
			socket = new DatagramSocket();
			socket.setSoTimeout(timeoutMs);
			InetAddress address = InetAddress.getByName(host);
			byte[] buffer = new byte[NTP_PACKET_SIZE];
			DatagramPacket request = new DatagramPacket(buffer, buffer.length, address, NTP_PORT);
			// The mode goes in the low three bits and the version in the next three, so 3 | (3 <<
			// 3) gives 27.
			buffer[0] = NTP_MODE_CLIENT | (NTP_VERSION << 3);

			long requestTime = System.currentTimeMillis();
			// The elapsed-realtime clock times the round trip, so a wall-clock change during the
			// request does not shift responseTime.
			long requestTicks = SystemClock.elapsedRealtime();
			writeTimeStamp(buffer, TRANSMIT_TIME_OFFSET, requestTime);
			socket.send(request);

			DatagramPacket response = new DatagramPacket(buffer, buffer.length);
			socket.receive(response);
			long responseTicks = SystemClock.elapsedRealtime();
			long responseTime = requestTime + (responseTicks - requestTicks);

			long originateTime = readTimeStamp(buffer, ORIGINATE_TIME_OFFSET);
			long receiveTime = readTimeStamp(buffer, RECEIVE_TIME_OFFSET);
			long transmitTime = readTimeStamp(buffer, TRANSMIT_TIME_OFFSET);
			// Averages the two one-way differences. For example, originate 1000, receive 1600,
			// transmit 1610 and response 1030 give (600 + 580) / 2 = 590, so ntpTime = 1620.
			long clockOffset = ((receiveTime - originateTime) + (transmitTime - responseTime)) / 2;

			ntpTime = responseTime + clockOffset;
			return true;
		} catch (Exception e) {
			Log.w("SntpClient", "request failed: " + e);
			return false;
		} finally {
			if (socket != null) {
				// Runs on both the success and the failure path.
				socket.close();
			}
		}
	}

	public long getNtpTime() {
		return ntpTime;
	}

	private static long read32(byte[] buffer, int offset) {
		long b0 = buffer[offset] & 0xFF;
		long b1 = buffer[offset + 1] & 0xFF;
		long b2 = buffer[offset + 2] & 0xFF;
		long b3 = buffer[offset + 3] & 0xFF;
		// Masking with 0xFF stops bytes above 127 from sign-extending, so the result is an
		// unsigned big-endian value.
		return (b0 << 24) + (b1 << 16) + (b2 << 8) + b3;
	}

	private static long readTimeStamp(byte[] buffer, int offset) {
		long seconds = read32(buffer, offset);
		long fraction = read32(buffer, offset + 4);
		// The fraction is scaled by 1000 / 2^32, so 0x80000000 gives 500 ms.
		return ((seconds - OFFSET_1900_TO_1970) * 1000) + ((fraction * 1000L) / 0x100000000L);
	}

	private static void writeTimeStamp(byte[] buffer, int offset, long time) {
		long seconds = time / 1000L;
		long milliseconds = time - seconds * 1000L;
		seconds += OFFSET_1900_TO_1970;
		buffer[offset++] = (byte) (seconds >> 24);
		buffer[offset++] = (byte) (seconds >> 16);
		buffer[offset++] = (byte) (seconds >> 8);
		buffer[offset++] = (byte) (seconds);
		// Maps milliseconds onto 2^32 parts of a second, so 500 ms gives 0x80000000.
		long fraction = milliseconds * 0x100000000L / 1000L;
		buffer[offset++] = (byte) (fraction >> 24);
		buffer[offset++] = (byte) (fraction >> 16);
		buffer[offset++] = (byte) (fraction >> 8);
		// The lowest fraction byte is filled at random instead of from the milliseconds; it lies
		// far below millisecond resolution.
		buffer[offset] = (byte) (Math.random() * 255.0);
	}
}
