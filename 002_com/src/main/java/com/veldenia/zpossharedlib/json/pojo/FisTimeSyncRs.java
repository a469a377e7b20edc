/*
 * Adds no members; instances carry only what FisBaseAdminRs declares.
 */
package com.veldenia.zpossharedlib.json.pojo;

public class FisTimeSyncRs extends FisBaseAdminRs {
}
