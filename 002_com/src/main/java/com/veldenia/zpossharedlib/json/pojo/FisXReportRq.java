/*
 * Adds no members; instances carry only what FisBaseReportRq declares.
 */
package com.veldenia.zpossharedlib.json.pojo;

public class FisXReportRq extends FisBaseReportRq {
}
