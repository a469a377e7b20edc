/*
 * Splits a command and its payload into HID packets and reassembles a reply from packets read back
 * from a HidDevice. The first packet carries a 4-byte channel, a 1-byte command, a 2-byte
 * big-endian total length and up to 57 payload bytes. Each continuation packet carries the
 * channel, a 1-byte sequence index and up to 59 more bytes. write sends through send, and read
 * collects packets until the declared length is used up. Both paths log every packet through one
 * Debug instance chosen at class load.
 */
package by.peltelin.fiscal.hidapi.u2f;

import by.peltelin.fiscal.hidapi.shared.DeviceNotConnectedException;
import by.peltelin.fiscal.hidapi.shared.HidDevice;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class U2FCommunicator {

    private static final int CONTINUATION_PACKET_HEADER_LEN = 5;
    private static final int CONTINUATION_PACKET_PAYLOAD_LEN = 59;

    /**
     * First header is 4 channel + 1 command + 2 length = 7 bytes, and continuation header is 4
     * channel + 1 sequence = 5 bytes, so either kind of packet with a full payload is 64 bytes.
     */
    private static final int FIRST_PACKET_HEADER_LEN = 7;
    private static final int FIRST_PACKET_PAYLOAD_LEN = 57;

    private static final int PACKET_LEN = 64;

    /**
     * Chosen once when the class loads: a case-insensitive "true" in system property u2f.debug
     * selects hex dumps to the console; any other value selects a no-op.
     */
    private static final Debug DEBUGGER = ("true".equalsIgnoreCase(System.getProperty("u2f.debug", "false")))
            ? new ConsoleDebug() : new EmptyDebug();

    private final int channel;

    private final HidDevice device;

    public U2FCommunicator(int channel, HidDevice device) {
        this.channel = channel;
        this.device = device;
    }

    /**
     * Returns the first negative device result immediately, and the remaining packets are not
     * sent; otherwise it returns the combined count from the sends.
     */
    public int write(int command, byte[] data) throws IOException, DeviceNotConnectedException {

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        baos.write(intToBytes(channel));
        baos.write(command);
        // Total length goes out as two big-endian bytes, e.g. 300 becomes 01 2C.
        baos.write(shortToBytes((short)data.length));
        int written = -1;

        // Example: 150 bytes of data give a first packet with 57 bytes and 93 bytes left, which
        // split cuts into continuations 0 (59 bytes) and 1 (34 bytes).
        if (data.length > FIRST_PACKET_PAYLOAD_LEN) {

            byte[] first = new byte[FIRST_PACKET_PAYLOAD_LEN];
            byte[] rest = new byte[data.length - first.length];

            System.arraycopy(data, 0, first, 0, first.length);
            System.arraycopy(data, first.length, rest, 0, rest.length);
            baos.write(first);

            int result = send(baos.toByteArray());
            if (result < 0) {
                return result;
            } else {
                written += result;
            }

            byte[][] chunks = split(rest, CONTINUATION_PACKET_PAYLOAD_LEN);
            for (int i = 0; i < chunks.length; i++) {
                baos = new ByteArrayOutputStream();
                baos.write(intToBytes(channel));
                // Only the low 8 bits of the index are written as the sequence byte.
                baos.write(i);
                baos.write(chunks[i]);
                result = send(baos.toByteArray());
                if (result < 0) {
                    return result;
                } else {
                    written += result;
                }
            }
        } else {
            baos.write(data);
            written = send(baos.toByteArray());
        }

        return written;
    }

    private int send(byte[] data) throws IOException, DeviceNotConnectedException {
        debug("write next packet: ", data);
        return device.write(data);
    }

    private void debug(String msg, byte[] data) {
        DEBUGGER.debug(msg, data);
    }

    public byte[] read(int cmd) throws IOException, DeviceNotConnectedException {
        return readAll(cmd);
    }

    /**
     * The first packet (counter 0) supplies the total length and must match both channel and
     * command. Later packets are only checked for channel; their sequence byte is skipped. A null
     * from device.read aborts with IOException.
     */
    private byte[] readAll(int cmd) throws IOException, DeviceNotConnectedException {

        int counter = 0;
        int length = 0;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        do {
            byte[] data = device.read();

            if (data == null) {
                throw new IOException("Read failed. No data received");
            }

            debug("read packet [" + counter + "] ", data);

            byte[] channelArray = new byte[4];

            byte[] payload;
            switch (counter) {

                case 0:
                    if (data.length < FIRST_PACKET_HEADER_LEN) {
                        throw new IOException("Invalid packet received");
                    }

                    byte[] commandArray = new byte[1];
                    byte[] lenArray = new byte[2];

                    System.arraycopy(data, 0, channelArray, 0, channelArray.length);
                    System.arraycopy(data, channelArray.length, commandArray, 0, commandArray.length);
                    System.arraycopy(data, channelArray.length + commandArray.length, lenArray, 0, lenArray.length);

                    int channel = bytesToInt(channelArray);
                    // The command byte is read as unsigned 0..255, so cmd must be given in that
                    // range to match.
                    int command = bytesToInt(commandArray, commandArray.length);
                    length = bytesToInt(lenArray, lenArray.length);

                    if (channel != this.channel) {
                        throw new IOException("Unexpected channel \"" + channel + "\" received");
                    }

                    if (cmd != command) {
                        throw new IOException("Invalid command \"" + command + "\" received");
                    }

                    // Taking the minimum with the remaining length drops any padding after the
                    // payload in the last packet; a declared length of 0 gives an empty payload
                    // and an empty result.
                    payload = new byte[Math.min(FIRST_PACKET_PAYLOAD_LEN, length)];
                    // A packet shorter than the header plus this payload makes System.arraycopy
                    // throw IndexOutOfBoundsException.
                    System.arraycopy(data, FIRST_PACKET_HEADER_LEN, payload, 0, payload.length);
                    break;

                default:
                    if (data.length < CONTINUATION_PACKET_HEADER_LEN) {
                        throw new IOException("Invalid continuation packet received");
                    }

                    System.arraycopy(data, 0, channelArray, 0, channelArray.length);

                    int chan = bytesToInt(channelArray);
                    if (chan != this.channel) {
                        throw new IOException("Unexpected channel \"" + chan + "\" received");
                    }

                    payload = new byte[Math.min(CONTINUATION_PACKET_PAYLOAD_LEN, length)];
                    System.arraycopy(data, CONTINUATION_PACKET_HEADER_LEN, payload, 0, payload.length);
                    break;
            }

            baos.write(payload);

            // Example: declared length 100 leaves 43 after the first packet's 57 bytes; the next
            // packet copies min(59, 43) = 43 bytes, reaches 0 and returns.
            length -= payload.length;
            if (length == 0) {
                return baos.toByteArray();
            } else if (length < 0) {
                throw new IOException("Corrupted packet sequence");
            }

            counter++;
        } while (true);
    }

    private final int bytesToInt(byte[] bytes) {
        return bytesToInt(bytes, 4);
    }

    /**
     * Builds a big-endian unsigned value from the first length bytes, e.g. 01 02 gives 258; more
     * than 4 bytes is rejected.
     */
    private final int bytesToInt(byte[] bytes, int length) {
        int val = 0;
        if (length > 4) {
            throw new RuntimeException("Too big to fit in int");
        }
        for (int i = 0; i < length; i++) {
            val = val << 8;
            val = val | (bytes[i] & 0xFF);
        }
        return val;
    }

    private final byte[] shortToBytes(short x) {
        return ByteBuffer.allocate(2).putShort(x).array();
    }

    private final byte[] intToBytes(int x) {
        // Big-endian: 0x01020304 becomes 01 02 03 04.
        return new byte[]{(byte) (x >>> 24), (byte) (x >>> 16), (byte) (x >>> 8), (byte) x};
    }

    /**
     * Full chunks come first and any remainder becomes a shorter last chunk. Example: 93 bytes at
     * 59 gives (93 + 58) / 59 = 2 slots, filled with bytes 0..58 and 59..92.
     */
    private final byte[][] split(byte[] in, int maxChunkSize) {
        int len = in.length;
        byte[][] out = new byte[(len + maxChunkSize - 1) / maxChunkSize][];

        int inPos;
        int outPos = 0;
        for (inPos = 0; inPos + maxChunkSize <= len; inPos += maxChunkSize) {
            out[outPos++] = Arrays.copyOfRange(in, inPos, inPos + maxChunkSize);
        }

        if (inPos < len) {
            out[outPos] = Arrays.copyOfRange(in, inPos, len);
        }

        return out;
    }

    private static abstract class Debug {

        abstract void debug(String msg, byte[] data);
    }

    private static class ConsoleDebug extends Debug {

        @Override
        void debug(String msg, byte[] data) {
            // Prints the message, then each byte as two uppercase hex digits followed by a space,
            // then a newline.
            System.out.printf(msg);
            for (int i = 0; i < data.length; i++) {
                System.out.printf("%02X ", data[i]);
            }
            System.out.println();
        }
    }

    private static class EmptyDebug extends Debug {

        @Override
        void debug(String msg, byte[] data) {
        }
    }
}
