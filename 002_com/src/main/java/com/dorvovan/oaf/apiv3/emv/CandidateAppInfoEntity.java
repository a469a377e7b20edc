package com.dorvovan.oaf.apiv3.emv;

/**
 * One application offered for selection.
 */
public class CandidateAppInfoEntity {
    /**
     * Public fields with no accessors; any array is held as assigned, not copied.
     */
    public byte[] aid;
    public byte icti;
    public byte[] langPrefer;
    public byte priority;
    public byte[] preferName;
}
