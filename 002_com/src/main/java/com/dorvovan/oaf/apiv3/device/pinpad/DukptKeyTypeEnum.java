package com.dorvovan.oaf.apiv3.device.pinpad;

/**
 * DUKPT initial key given: the base derivation key or the initial PIN encryption key.
 */
public enum DukptKeyTypeEnum {
    BDK,
    /**
     * An IPEK is derived from the BDK and the initial key serial number.
     */
    IPEK
}
