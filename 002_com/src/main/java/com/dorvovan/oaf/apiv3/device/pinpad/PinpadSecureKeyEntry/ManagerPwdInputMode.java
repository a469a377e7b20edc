package com.dorvovan.oaf.apiv3.device.pinpad.PinpadSecureKeyEntry;

/**
 * Manager password entry step; the ordinal is sent to the PIN pad.
 */
public enum ManagerPwdInputMode {
    /**
     * The ordinal goes to the PIN pad, so reordering or inserting changes the step it receives.
     */
    MODE_INPUT_VERIFY_PWD_A,
    MODE_INPUT_VERIFY_PWD_B,
    MODE_INPUT_VERIFY_PWD_C,
    MODE_INPUT_PWD_A_SECOND,
    MODE_INPUT_PWD_B_SECOND,
    MODE_INPUT_PWD_C_SECOND
}
