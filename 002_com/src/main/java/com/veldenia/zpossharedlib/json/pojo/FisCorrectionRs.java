package com.veldenia.zpossharedlib.json.pojo;

/**
 * Adds nothing to FisBaseRs, so its JSON fields are the parent's.
 */
public class FisCorrectionRs extends FisBaseRs {
}
