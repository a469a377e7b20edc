/*
 * Adds no members; instances carry only what FisBaseReportRs declares.
 */
package com.veldenia.zpossharedlib.json.pojo;

public class FisXReportRs extends FisBaseReportRs    {
}
