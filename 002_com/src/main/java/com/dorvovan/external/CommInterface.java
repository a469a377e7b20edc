package com.dorvovan.external;

/**
 * Byte channel to an external device (a serial port).
 */
public interface CommInterface {
    /** 0 when the channel is open. */
    int commOpen();

    /** Bytes written, or a negative error. */
    int commWrite(byte[] data, int len);

    /** Bytes read into buffer (0 when nothing is waiting), or a negative error. */
    int commRead(byte[] buffer, int len);

    void commClearBuffer();

    void commClose();
}
