package com.dorvovan.oaf.apiv3.card.mifare;

/**
 * Mifare Classic authentication of a block.
 */
public class AuthEntity {
    /**
     * Public fields with no checks; uid and pwd stay null until a caller sets them.
     */
    public M1KeyTypeEnum keyType;
    public String uid;
    public int blkNo;
    public byte[] pwd;
}
