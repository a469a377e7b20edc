package com.dorvovan.oaf.apiv3.device.reader;

/**
 * Type B contactless card data.
 */
public class TypeBInfoEntity {
    /**
     * Both fields stay null until assigned.
     */
    public byte[] atqb;
    public byte[] attrResp;
}
