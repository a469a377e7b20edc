// Stand-in of the NTP server the Kassa synchronises its clock with (MileRiaApplication, the PIN
// screen's time check): an SNTP server (RFC 4330) on a loopback UDP port answering with this
// machine's clock. A run points the TrueTime stand-in at it with the system properties
// truetime.ntp.host and truetime.ntp.port (see point()).
package stubs.ntp;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public final class SntpServer implements AutoCloseable {
    private static final long NTP_EPOCH_OFFSET = 2208988800L;

    private final DatagramSocket socket;
    private final Thread thread;

    private SntpServer() throws IOException {
        socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        thread = new Thread(this::serve, "sntp-stand-in");
        thread.setDaemon(true);
        thread.start();
    }

    /** Starts a server and points the TrueTime stand-in at it. */
    public static SntpServer start() throws IOException {
        SntpServer server = new SntpServer();
        System.setProperty("truetime.ntp.host", "127.0.0.1");
        System.setProperty("truetime.ntp.port", String.valueOf(server.socket.getLocalPort()));
        return server;
    }

    private void serve() {
        byte[] buffer = new byte[48];
        while (!socket.isClosed()) {
            try {
                DatagramPacket request = new DatagramPacket(buffer, buffer.length);
                socket.receive(request);
                // Unlike a real SNTP server, reference time, reference ID, root delay and
                // dispersion stay zero; receive and transmit share one clock reading.
                byte[] answer = new byte[48];
                answer[0] = 0x24;   // no leap warning, version 4, mode 4 (server)
                answer[1] = 1;      // stratum 1
                System.arraycopy(buffer, 40, answer, 24, 8);   // originate = the client's transmit time
                long now = System.currentTimeMillis();
                putTime(answer, 32, now);   // receive time
                putTime(answer, 40, now);   // transmit time
                socket.send(new DatagramPacket(answer, answer.length, request.getSocketAddress()));
            } catch (IOException e) {
                // closed, or a broken request: the next one is served
            }
        }
    }

    private static void putTime(byte[] packet, int offset, long millis) {
        long seconds = millis / 1000 + NTP_EPOCH_OFFSET;
        long fraction = (millis % 1000) * 0x100000000L / 1000;
        for (int i = 0; i < 4; i++) {
            packet[offset + i] = (byte) (seconds >> (24 - 8 * i));
            packet[offset + 4 + i] = (byte) (fraction >> (24 - 8 * i));
        }
    }

    @Override
    public void close() {
        socket.close();
    }
}
