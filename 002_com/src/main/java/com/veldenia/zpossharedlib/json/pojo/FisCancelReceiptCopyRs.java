/*
 * Adds no members, so its JSON shape is that of FisCancelRs.
 */
package com.veldenia.zpossharedlib.json.pojo;

public class FisCancelReceiptCopyRs extends FisCancelRs {
    
}
