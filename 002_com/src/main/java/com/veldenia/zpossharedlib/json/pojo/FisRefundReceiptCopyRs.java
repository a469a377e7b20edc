/*
 * Adds no members; carries only what FisRefundRs and its ancestors declare.
 */
package com.veldenia.zpossharedlib.json.pojo;

public class FisRefundReceiptCopyRs extends FisRefundRs {
}
