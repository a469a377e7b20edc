package com.dorvovan.oaf.apiv3.emv;

/**
 * RuPay transaction type, the byte given to the kernel.
 */
public class RupayTransType {
    private byte tranType;

    public byte getTranType() {
        return tranType;
    }

    /**
     * The byte is fixed at construction and only read afterwards.
     */
    public RupayTransType(byte tranType) {
        this.tranType = tranType;
    }
}
