package com.dorvovan.oaf.apiv3.emv;

/**
 * TVR and TSI of a PayWave transaction.
 */
public class PayWaveResultEntity {
    /**
     * No initializers, so both arrays are null until assigned.
     */
    public byte[] tvr;
    public byte[] tsi;
}
