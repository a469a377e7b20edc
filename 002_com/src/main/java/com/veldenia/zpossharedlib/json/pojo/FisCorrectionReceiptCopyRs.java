package com.veldenia.zpossharedlib.json.pojo;

/**
 * Adds nothing to FisCorrectionRs, so its JSON fields are the parent's.
 */
public class FisCorrectionReceiptCopyRs extends FisCorrectionRs {

}
