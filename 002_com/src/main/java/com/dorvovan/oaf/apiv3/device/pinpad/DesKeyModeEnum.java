package com.dorvovan.oaf.apiv3.device.pinpad;

/**
 * Which half of a double-length key to use, or the whole key.
 */
public enum DesKeyModeEnum {
    /**
     * A DES key half is 8 bytes; KEY_ALL uses both halves.
     */
    KEY_FIRST,
    KEY_LAST,
    KEY_ALL
}
