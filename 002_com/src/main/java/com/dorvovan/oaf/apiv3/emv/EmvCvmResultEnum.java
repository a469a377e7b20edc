/*
 * EmvHandler2.getEmvCvmResult returns one of these. EMV_CVMR_NA comes first, so it holds ordinal
 * 0. The offline PIN kinds appear both alone and combined with signature.
 */
package com.dorvovan.oaf.apiv3.emv;

/**
 * Cardholder verification result of a contactless transaction.
 */
public enum EmvCvmResultEnum {
    EMV_CVMR_NA,
    EMV_CVMR_NOCVM,
    EMV_CVMR_SIGNATURE,
    EMV_CVMR_ONLINEPIN,
    EMV_CVMR_CONFVERIFIED,
    EMV_CVMR_CDCVM,
    EMV_CVMR_OFFLINEPIN_PLAINTEXT,
    EMV_CVMR_OFFLINEPIN_ENCIPHER,
    EMV_CVMR_OFFLINEPIN_PLAINTEXT_SIGNATURE,
    EMV_CVMR_OFFLINEPIN_ENCIPHER_SIGNATURE,
    EMV_CVMR_SKIP_CVM
}
