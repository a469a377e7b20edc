package com.dorvovan.oaf.apiv3.device.reader;

/**
 * Type A contactless card data.
 */
public class TypeAInfoEntity {
    /**
     * Public fields: the arrays are shared by reference with whoever assigns them.
     */
    public byte[] uid;
    public byte sak;
    public byte[] atqa;
    public byte[] ats;
}
