/*
 * Adds nothing to FisBaseReportRs, so its JSON fields are the parent's.
 */
package com.veldenia.zpossharedlib.json.pojo;

public class FisCloseBatchReceiptCopyRs extends FisBaseReportRs {
}
