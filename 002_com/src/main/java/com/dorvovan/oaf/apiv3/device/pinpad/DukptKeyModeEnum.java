package com.dorvovan.oaf.apiv3.device.pinpad;

/**
 * DUKPT key variant: request or response.
 */
public enum DukptKeyModeEnum {
    /**
     * Request and response data keys are different variants of one session key.
     */
    REQUEST,
    RESPONSE
}
