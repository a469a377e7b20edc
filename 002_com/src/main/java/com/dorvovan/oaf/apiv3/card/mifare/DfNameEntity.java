package com.dorvovan.oaf.apiv3.card.mifare;

/**
 * DESFire application with its ISO file ID and DF name.
 */
public class DfNameEntity {
    /**
     * Public array fields; whoever holds one of the arrays sees later changes to it.
     */
    public byte[] aid;
    public byte[] isoFid;
    public byte[] dfName;
}
