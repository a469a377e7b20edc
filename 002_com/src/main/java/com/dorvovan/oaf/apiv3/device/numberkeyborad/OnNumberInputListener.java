package com.dorvovan.oaf.apiv3.device.numberkeyborad;

/**
 * Number keyboard input; no implementation in this SDK build.
 */
public interface OnNumberInputListener {
}
