package com.dorvovan.oaf.apiv3.emv;

/**
 * qPBOC error of the last contactless transaction, by kernel code (0 = none).
 */
public enum QpbocErrCodeEnum {
    /**
     * NONE is ordinal 0, matching kernel code 0.
     */
    NONE
}
