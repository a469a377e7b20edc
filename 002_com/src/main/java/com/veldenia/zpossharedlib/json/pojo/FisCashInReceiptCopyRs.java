/*
 * Adds no members, so its JSON shape is that of FisCashInRs.
 */
package com.veldenia.zpossharedlib.json.pojo;

public class FisCashInReceiptCopyRs extends FisCashInRs {
}
