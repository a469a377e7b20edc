package com.dorvovan.oaf.apiv3.emv;

/**
 * American Express options of a transaction.
 */
public class AmexTransDataEntity {
    /**
     * With no value assigned, this keeps the Java default, false.
     */
    private boolean expressPaySeePhoneTapCardAgain;

    public boolean isExpressPaySeePhoneTapCardAgain() {
        return expressPaySeePhoneTapCardAgain;
    }
}
