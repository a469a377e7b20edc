package by.peltelin.crypto.conscrypt.util;

import by.peltelin.crypto.conscrypt.NativeCrypto;

import java.util.Arrays;

/**
 * PKCS#11 slots as the native library reports them.
 */
public final class PKCS11SlotHelper {

    private PKCS11SlotHelper() {
    }

    /**
     * The slots of the given provider type (e.g. "AvBign"); null when its PKCS#11 library cannot
     * be used.
     */
    public static PKCS11SlotInfo[] getSlotList(String providerType) {
        // The native side builds the PKCS11SlotInfo objects itself.
        Object[] slots = NativeCrypto.PKCS11_get_slot_list(providerType);
        // Null means the library cannot be used, which is not the same as an empty slot list.
        if (slots == null) {
            return null;
        }
        // Copies into a typed array; an element of any other class throws ArrayStoreException.
        return Arrays.copyOf(slots, slots.length, PKCS11SlotInfo[].class);
    }
}
