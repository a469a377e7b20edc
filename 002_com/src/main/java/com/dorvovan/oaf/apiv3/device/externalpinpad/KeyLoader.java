package com.dorvovan.oaf.apiv3.device.externalpinpad;

/**
 * Loading master keys from a key loader device on a serial port. This SDK build has no key
 * loader protocol: loadKey answers -1 (failed) at once.
 */
class KeyLoader {

    /**
     * sm4 is ignored and no state is kept.
     */
    KeyLoader(boolean sm4) {
    }

    /** 0 loaded, -2 timed out, -3 cancelled, -1 failed. */
    int loadKey(int area, int comIdx) {
        return -1;
    }

    /**
     * There is nothing to cancel, because loadKey returns at once.
     */
    void cancel() {
    }
}
