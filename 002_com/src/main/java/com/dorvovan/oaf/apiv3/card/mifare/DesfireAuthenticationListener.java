package com.dorvovan.oaf.apiv3.card.mifare;

/**
 * Host side of a DESFire authentication: answers RndB with RndA+RndB', then checks the card's RndA'.
 */
public interface DesfireAuthenticationListener {
    /**
     * rndBLen is passed beside rndB, so the array length alone need not give the valid byte count.
     */
    byte[] authenticateRndB(byte[] rndB, int rndBLen);
    int authenticateRndAB(byte[] rndAB, int rndABLen);
}
