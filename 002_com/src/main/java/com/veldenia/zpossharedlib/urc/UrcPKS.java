/*
 * Result codes for the PKS module, each the PKS base 0x50000 plus a small offset.
 */
package com.veldenia.zpossharedlib.urc;

public class UrcPKS {
    private static final int PKS_BASE = Umc.PKS;

    public static final int INVALID_TOKEN = (PKS_BASE + 0x01);
    public static final int FISCAL_NOT_AVAILABLE = (PKS_BASE + 0x02);
    public static final int ONLY_CLOSEBATCH_AVAILABLE = (PKS_BASE + 0x03);
    public static final int INVALID_COMMAND = (PKS_BASE + 0x04);

    /**
     * Declared before OPERATION_ERROR, yet its value 0x50006 is one above it; the offsets set the
     * codes, not the declaration order.
     */
    public static final int NEED_CANCEL_OPERATION = (PKS_BASE + 0x06);
    public static final int OPERATION_ERROR = (PKS_BASE + 0x05);
    public static final int UNKNOWN_OPERATION_RESULT = (PKS_BASE + 0x07);
    //нужно продолжить операцию без печати чека
    public static final int CONTINUE_WITHOUT_PRINTING = (PKS_BASE + 0x08);

}
