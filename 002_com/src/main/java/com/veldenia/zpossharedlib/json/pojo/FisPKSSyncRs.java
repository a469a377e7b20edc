package com.veldenia.zpossharedlib.json.pojo;

/**
 * Adds nothing to FisBaseAdminRs, so its JSON fields are the parent's.
 */
public class FisPKSSyncRs extends FisBaseAdminRs {
}
