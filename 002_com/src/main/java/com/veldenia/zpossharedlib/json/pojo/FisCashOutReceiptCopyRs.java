/*
 * Adds no members, so its JSON shape is that of FisCashOutRs.
 */
package com.veldenia.zpossharedlib.json.pojo;

public class FisCashOutReceiptCopyRs extends FisCashOutRs {
    
}
