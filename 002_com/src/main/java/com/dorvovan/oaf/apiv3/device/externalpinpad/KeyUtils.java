package com.dorvovan.oaf.apiv3.device.externalpinpad;

import com.xinguodu.ddiinterface.Ddi;

/**
 * Key store numbering of the internal PIN pad.
 */
class KeyUtils {
    /** Number of master key indexes (0 to defaultTimeout - 1); every index owns four work key slots. */
    static final int defaultTimeout = 100;

    /**
     * Slot of a key on old firmware, where each area (0 master keys, 1 work keys) keeps 8-byte
     * keys (keyType 0) and 16-byte keys (keyType 1) in separate ranges: the 16-byte range follows
     * the 4 * defaultTimeout slots of the 8-byte one.
     */
    static int getRealIndex(int area, int keyType, int index) {
        // area does not enter the sum. Example: keyType 1, index 5 gives 1 * 4 * 100 + 5 = 405,
        // and keyType 0, index 5 gives 5.
        return keyType * 4 * defaultTimeout + index;
    }

    /** New firmware stores master keys by algorithm (ddi_innerkey_update_mk) at the caller's index. */
    static boolean isNewFirmware() {
        try {
            // Checked by reflection so one build runs on firmware whose Ddi class lacks the
            // method; NoSuchMethodException means old firmware.
            Ddi.class.getMethod("ddi_innerkey_update_mk", byte.class, int.class, byte[].class, int.class);
            return true;
        } catch (NoSuchMethodException e) {
            return false;
        }
    }

    /** Key code of ddi_key_read as the key's character: digits, 0x0D enter, 0x18 cancel, 0xFE clear. */
    static byte toKeyChar(int keyCode) {
        // The cast keeps only the low 8 bits; e.g. 0x130 becomes 0x30.
        return (byte) keyCode;
    }
}
