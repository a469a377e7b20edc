// Stand-in for com.instacart.library.truetime.TrueTime (TrueTime for Android 3.x, not served by a
// Maven registry): the members the app calls, build().withNtpHost(host).initialize(),
// isInitialized() and now(). initialize() asks the NTP host once over SNTP (RFC 4330, UDP port 123)
// and keeps the server time with the local tick count at the answer; now() adds the ticks since.
// initialize() throws an IOException when the host is unknown, does not answer within the timeout
// or answers with an unusable packet; now() before a successful initialize() throws
// IllegalStateException, as the library does.
//
// Settings for runs on a machine without the named host (system properties):
//   truetime.ntp.host        replaces the host given to withNtpHost
//   truetime.ntp.port        replaces port 123 (e.g. an unprivileged loopback server)
//   truetime.timeout.ms      replaces the UDP answer timeout of 30000 ms
// Ticks come from System.nanoTime(), so now() moves with the real clock also where
// SystemClock is a simulated one.

package com.instacart.library.truetime;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.Date;

public class TrueTime {

    private static final TrueTime INSTANCE = new TrueTime();

    private static final int NTP_PORT = 123;
    private static final int NTP_PACKET_SIZE = 48;
    private static final int NTP_MODE_CLIENT = 3;
    private static final int NTP_MODE_SERVER = 4;
    private static final int NTP_MODE_BROADCAST = 5;
    private static final int NTP_VERSION = 3;
    private static final int NTP_LEAP_NOSYNC = 3;
    private static final int NTP_STRATUM_MAX = 15;
    private static final int ORIGINATE_TIME_OFFSET = 24;
    private static final int RECEIVE_TIME_OFFSET = 32;
    private static final int TRANSMIT_TIME_OFFSET = 40;
    // Seconds from 1900-01-01 (NTP era 0) to 1970-01-01.
    private static final long OFFSET_1900_TO_1970 = ((365L * 70L) + 17L) * 24L * 60L * 60L;

    private static final Object LOCK = new Object();
    private static boolean initialized;
    private static long cachedSntpTime;
    private static long cachedTicks;

    private String ntpHost = "1.us.pool.ntp.org";
    private int udpSocketTimeoutInMillis = 30_000;

    public static TrueTime build() {
        return INSTANCE;
    }

    public synchronized TrueTime withNtpHost(String ntpHost) {
        this.ntpHost = ntpHost;
        return INSTANCE;
    }

    public void initialize() throws IOException {
        if (isInitialized()) {
            return;
        }
        String host = System.getProperty("truetime.ntp.host", ntpHost);
        int port = Integer.getInteger("truetime.ntp.port", NTP_PORT);
        int timeout = Integer.getInteger("truetime.timeout.ms", udpSocketTimeoutInMillis);
        requestTime(host, port, timeout);
    }

    public static boolean isInitialized() {
        synchronized (LOCK) {
            return initialized;
        }
    }

    public static Date now() {
        synchronized (LOCK) {
            if (!initialized) {
                throw new IllegalStateException("You need to call init() on TrueTime at least once.");
            }
            return new Date(cachedSntpTime + (ticks() - cachedTicks));
        }
    }

    /**
     * The library measures ticks with SystemClock.elapsedRealtime(), which keeps running in deep
     * sleep; on Android System.nanoTime() pauses there, so now() can fall behind after the device
     * sleeps.
     */
    private static long ticks() {
        return System.nanoTime() / 1_000_000L;
    }

    private static void requestTime(String host, int port, int timeout) throws IOException {
        InetAddress address = InetAddress.getByName(host);
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setSoTimeout(timeout);

            byte[] buffer = new byte[NTP_PACKET_SIZE];
            buffer[0] = (byte) (NTP_MODE_CLIENT | (NTP_VERSION << 3));

            long requestTime = System.currentTimeMillis();
            long requestTicks = ticks();
            writeTimeStamp(buffer, TRANSMIT_TIME_OFFSET, requestTime);
            byte[] sentTransmit = Arrays.copyOfRange(buffer, TRANSMIT_TIME_OFFSET, TRANSMIT_TIME_OFFSET + 8);

            socket.send(new DatagramPacket(buffer, buffer.length, address, port));

            DatagramPacket response = new DatagramPacket(buffer, buffer.length);
            socket.receive(response);
            long responseTicks = ticks();
            long responseTime = requestTime + (responseTicks - requestTicks);

            if (response.getLength() < NTP_PACKET_SIZE) {
                throw new IOException("NTP answer too short: " + response.getLength() + " bytes");
            }
            int leap = (buffer[0] >> 6) & 0x3;
            int mode = buffer[0] & 0x7;
            int stratum = buffer[1] & 0xff;
            if (leap == NTP_LEAP_NOSYNC) {
                throw new IOException("NTP server not synchronized");
            }
            if (mode != NTP_MODE_SERVER && mode != NTP_MODE_BROADCAST) {
                throw new IOException("untrusted NTP mode: " + mode);
            }
            if (stratum < 1 || stratum > NTP_STRATUM_MAX) {
                throw new IOException("untrusted NTP stratum: " + stratum);
            }
            if (!Arrays.equals(sentTransmit,
                    Arrays.copyOfRange(buffer, ORIGINATE_TIME_OFFSET, ORIGINATE_TIME_OFFSET + 8))) {
                throw new IOException("NTP originate time does not match the request");
            }
            if (read32(buffer, TRANSMIT_TIME_OFFSET) == 0 && read32(buffer, TRANSMIT_TIME_OFFSET + 4) == 0) {
                throw new IOException("zero NTP transmit time");
            }
            // The library also rejects answers whose root delay, root dispersion or round trip
            // exceed its limits; this stub makes none of those checks.
            long originateTime = readTimeStamp(buffer, ORIGINATE_TIME_OFFSET);
            long receiveTime = readTimeStamp(buffer, RECEIVE_TIME_OFFSET);
            long transmitTime = readTimeStamp(buffer, TRANSMIT_TIME_OFFSET);

            // RFC 4330: offset = ((T2 - T1) + (T3 - T4)) / 2
            long clockOffset = ((receiveTime - originateTime) + (transmitTime - responseTime)) / 2;

            synchronized (LOCK) {
                cachedSntpTime = responseTime + clockOffset;
                cachedTicks = responseTicks;
                initialized = true;
            }
        }
    }

    private static long read32(byte[] buffer, int offset) {
        return ((long) (buffer[offset] & 0xff) << 24)
                | ((long) (buffer[offset + 1] & 0xff) << 16)
                | ((long) (buffer[offset + 2] & 0xff) << 8)
                | (long) (buffer[offset + 3] & 0xff);
    }

    // NTP timestamp (seconds since 1900 + 32-bit fraction) to Java milliseconds.
    private static long readTimeStamp(byte[] buffer, int offset) {
        long seconds = read32(buffer, offset);
        long fraction = read32(buffer, offset + 4);
        return ((seconds - OFFSET_1900_TO_1970) * 1000L) + ((fraction * 1000L) >>> 32);
    }

    private static void writeTimeStamp(byte[] buffer, int offset, long time) {
        long seconds = time / 1000L;
        long milliseconds = time - seconds * 1000L;
        seconds += OFFSET_1900_TO_1970;
        buffer[offset++] = (byte) (seconds >> 24);
        buffer[offset++] = (byte) (seconds >> 16);
        buffer[offset++] = (byte) (seconds >> 8);
        buffer[offset++] = (byte) seconds;
        long fraction = (milliseconds << 32) / 1000L;
        buffer[offset++] = (byte) (fraction >> 24);
        buffer[offset++] = (byte) (fraction >> 16);
        buffer[offset++] = (byte) (fraction >> 8);
        buffer[offset] = (byte) fraction;
    }
}
