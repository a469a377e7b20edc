/*
 * Adds no members, so its JSON shape is that of FisBaseRs.
 */
package com.veldenia.zpossharedlib.json.pojo;

public class FisCancelRs extends FisBaseRs {
    
}
