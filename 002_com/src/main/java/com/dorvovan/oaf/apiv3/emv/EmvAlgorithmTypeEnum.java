package com.dorvovan.oaf.apiv3.emv;

/**
 * Public key algorithm of the kernel.
 */
public enum EmvAlgorithmTypeEnum {
    /**
     * Keep the order: RSA holds ordinal 0 and SM ordinal 1.
     */
    RSA,
    SM
}
