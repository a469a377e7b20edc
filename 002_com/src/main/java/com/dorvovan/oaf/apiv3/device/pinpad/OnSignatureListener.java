package com.dorvovan.oaf.apiv3.device.pinpad;

/**
 * Result of a signature on the external signature pad.
 */
public interface OnSignatureListener {
    void onSignatureResult(int retCode, byte[] signData);
}
