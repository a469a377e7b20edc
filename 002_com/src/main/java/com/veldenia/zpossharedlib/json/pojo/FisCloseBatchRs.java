package com.veldenia.zpossharedlib.json.pojo;

/**
 * Adds nothing to FisBaseReportRs, so its JSON fields are the parent's.
 */
public class FisCloseBatchRs extends FisBaseReportRs {
}
