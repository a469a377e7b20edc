package com.dorvovan.common;

import java.io.ByteArrayOutputStream;

/**
 * A byte buffer that grows as bytes are written and can drop its last byte.
 */
public class AutoIncreaseBuffer extends ByteArrayOutputStream {

    /** Drops the last byte written, if any. */
    public synchronized void backspace() {
        if (count > 0) {
            count--;
        }
    }
}
