/*
 * Adds no members; instances carry only what FisBaseRs declares.
 */
package com.veldenia.zpossharedlib.json.pojo;

public class FisSaleRs extends FisBaseRs {
}
