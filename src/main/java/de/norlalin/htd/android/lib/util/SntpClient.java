/*
 * Sends one 48-byte SNTP client packet over UDP, reads the server's timestamps from the reply and
 * derives the clock offset. requestTime stores the corrected time together with the
 * elapsed-realtime tick it belongs to, and getNtpTime extrapolates from that pair. Call getNtpTime
 * only after requestTime has returned true, because both fields are 0 before that.
 */
package de.norlalin.htd.android.lib.util;

import android.os.SystemClock;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * Asks an NTP server for the time (SNTP, RFC 4330, port 123) and keeps the answer, corrected by
 * half the round trip.
 */
public class SntpClient {

    /**
     * Seconds from 1900 to 1970: 70 years of 365 days plus 17 leap days, times 86400, which gives
     * 2208988800.
     */
    private static final long OFFSET_1900_TO_1970 = ((365L * 70L) + 17L) * 24L * 60L * 60L;

    private long ntpTime;
    private long ntpTimeReference;

    /**
     * @return true when the server answered within the timeout
     */
    public boolean requestTime(String host, int timeout) {
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setSoTimeout(timeout);
            byte[] buffer = new byte[48];
            buffer[0] = 0x1b; // leap indicator 0, version 3, mode 3 (client)
            long requestTime = System.currentTimeMillis();
            // The monotonic tick times the round trip, so a change of the wall clock during the
            // request does not distort it.
            long requestTicks = SystemClock.elapsedRealtime();
            writeTimeStamp(buffer, 40, requestTime);
            socket.send(new DatagramPacket(buffer, buffer.length, InetAddress.getByName(host), 123));
            DatagramPacket response = new DatagramPacket(buffer, buffer.length);
            socket.receive(response);
            long responseTicks = SystemClock.elapsedRealtime();
            long responseTime = requestTime + (responseTicks - requestTicks);

            // The reply overwrote buffer. Offset 24 echoes the transmit time this request wrote at
            // offset 40.
            long originateTime = readTimeStamp(buffer, 24);
            long receiveTime = readTimeStamp(buffer, 32);
            long transmitTime = readTimeStamp(buffer, 40);
            // Offset ((T2-T1)+(T3-T4))/2. With a server 100 ms ahead and 40 ms each way: T1=0,
            // T2=140, T3=150, T4=90 gives (140+60)/2=100.
            long clockOffset = ((receiveTime - originateTime) + (transmitTime - responseTime)) / 2;

            ntpTime = responseTime + clockOffset;
            ntpTimeReference = responseTicks;
            return true;
        } catch (Exception e) {
            LogHelper.error("SntpClient", "request failed: " + e);
            return false;
        }
    }

    /**
     * The server's time now, in milliseconds since 1970.
     */
    public long getNtpTime() {
        // Adds the ticks elapsed since the reply, so the result keeps advancing without another
        // request.
        return ntpTime + (SystemClock.elapsedRealtime() - ntpTimeReference);
    }

    private static long readTimeStamp(byte[] buffer, int offset) {
        long seconds = read32(buffer, offset);
        long fraction = read32(buffer, offset + 4);
        // The fraction counts units of 2^-32 seconds, so 0x80000000 gives 500 ms. Multiplying by
        // 1000 stays well inside a long.
        return ((seconds - OFFSET_1900_TO_1970) * 1000) + ((fraction * 1000L) / 0x100000000L);
    }

    private static long read32(byte[] buffer, int offset) {
        return ((buffer[offset] & 0xffL) << 24) | ((buffer[offset + 1] & 0xffL) << 16)
                | ((buffer[offset + 2] & 0xffL) << 8) | (buffer[offset + 3] & 0xffL);
    }

    private static void writeTimeStamp(byte[] buffer, int offset, long time) {
        long seconds = time / 1000L;
        // Converts milliseconds to 2^-32 units, so 500 ms becomes 0x80000000. The loop writes both
        // words big-endian, lowest byte last.
        long fraction = ((time % 1000L) * 0x100000000L) / 1000L;
        seconds += OFFSET_1900_TO_1970;
        for (int i = 3; i >= 0; i--) {
            buffer[offset + i] = (byte) (seconds & 0xff);
            seconds >>= 8;
            buffer[offset + 4 + i] = (byte) (fraction & 0xff);
            fraction >>= 8;
        }
    }
}
