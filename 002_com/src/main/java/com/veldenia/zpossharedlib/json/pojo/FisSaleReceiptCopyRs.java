/*
 * Adds no members; carries only what FisSaleRs and its ancestors declare.
 */
package com.veldenia.zpossharedlib.json.pojo;

public class FisSaleReceiptCopyRs extends FisSaleRs {

}
