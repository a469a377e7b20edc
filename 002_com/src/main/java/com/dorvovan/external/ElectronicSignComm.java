package com.dorvovan.external;

import com.dorvovan.common.LogUtils;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * Frame exchange with the electronic signature pad. A frame is STX, the length of command and
 * data (two bytes, high first), the command, the data, ETX and the XOR of every byte from the
 * length to ETX. Each request command is answered by its response command (see ExternalConstant);
 * FRAME_ERR_SIGN_REQ answers a signature request that got no signature. Timeouts are in seconds.
 */
public class ElectronicSignComm {
    private static final int POLL_MS = 20;

    private final CommInterface comm;
    private volatile boolean cancelled;

    public ElectronicSignComm(CommInterface comm) {
        this.comm = comm;
    }

    /** Stops a running exchange, which then returns -6. */
    public void cancel() {
        cancelled = true;
    }

    /**
     * Sends cmd with data and waits for the answer respCmd; its data is copied into rsp (cut to
     * its length). Returns 0, -1 for a failed write, a bad frame or another answer, -3 on timeout,
     * -6 when cancelled.
     */
    public int dealFrameData(byte cmd, byte[] data, byte respCmd, byte[] rsp, int timeout) {
        byte[] answer = exchange(cmd, data, respCmd, timeout);
        if (answer.length == 1 && answer[0] != respCmd) {
            return -answer[0];
        }
        if (rsp != null) {
            System.arraycopy(answer, 1, rsp, 0, Math.min(answer.length - 1, rsp.length));
        }
        return 0;
    }

    /** Runs the exchange on a thread of its own and reports to listener; returns 0 at once. */
    public int dealFrameData(final byte cmd, final byte[] data, final byte respCmd, final OnFrameListener listener, final int timeout) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] answer = exchange(cmd, data, respCmd, timeout);
                if (answer.length == 1 && answer[0] != respCmd) {
                    listener.onCommResult(-answer[0], null);
                } else {
                    listener.onCommResult(0, Arrays.copyOfRange(answer, 1, answer.length));
                }
            }
        }).start();
        return 0;
    }

    /** The answer frame's command and data, or a single byte holding the negated error code. */
    private byte[] exchange(byte cmd, byte[] data, byte respCmd, int timeout) {
        cancelled = false;
        byte[] request = frame(cmd, data == null ? new byte[0] : data);
        comm.commClearBuffer();
        if (comm.commWrite(request, request.length) != request.length) {
            LogUtils.error("sign pad write failed");
            return new byte[]{1};
        }
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        byte[] buffer = new byte[512];
        long end = System.currentTimeMillis() + timeout * 1000L;
        while (System.currentTimeMillis() < end) {
            if (cancelled) {
                return new byte[]{6};
            }
            int len = comm.commRead(buffer, buffer.length);
            if (len < 0) {
                return new byte[]{1};
            }
            received.write(buffer, 0, len);
            byte[] answer = parse(received.toByteArray());
            if (answer != null) {
                if (answer.length == 0 || answer[0] != respCmd) {
                    LogUtils.error("sign pad answered {} to {}", answer.length == 0 ? "nothing" : answer[0], cmd);
                    return new byte[]{1};
                }
                return answer;
            }
            if (len == 0) {
                try {
                    Thread.sleep(POLL_MS);
                } catch (InterruptedException e) {
                    return new byte[]{6};
                }
            }
        }
        return new byte[]{3};
    }

    private static byte[] frame(byte cmd, byte[] data) {
        int len = data.length + 1;
        byte[] out = new byte[len + 5];
        out[0] = ExternalConstant.FRAME_STX;
        out[1] = (byte) (len >> 8);
        out[2] = (byte) len;
        out[3] = cmd;
        System.arraycopy(data, 0, out, 4, data.length);
        out[len + 3] = ExternalConstant.FRAME_ETX;
        out[len + 4] = lrc(out, 1, len + 4);
        return out;
    }

    /** Command and data of the first whole frame in buf; null while it is incomplete. */
    private static byte[] parse(byte[] buf) {
        int start = 0;
        while (start < buf.length && buf[start] != ExternalConstant.FRAME_STX) {
            start++;
        }
        if (buf.length - start < 3) {
            return null;
        }
        int len = ((buf[start + 1] & 0xFF) << 8) | (buf[start + 2] & 0xFF);
        if (buf.length - start < len + 5) {
            return null;
        }
        if (buf[start + len + 3] != ExternalConstant.FRAME_ETX || buf[start + len + 4] != lrc(buf, start + 1, start + len + 4)) {
            return new byte[0];
        }
        return Arrays.copyOfRange(buf, start + 3, start + 3 + len);
    }

    private static byte lrc(byte[] buf, int from, int to) {
        byte lrc = 0;
        for (int i = from; i < to; i++) {
            lrc ^= buf[i];
        }
        return lrc;
    }
}
