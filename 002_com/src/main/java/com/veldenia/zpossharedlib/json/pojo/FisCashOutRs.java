/*
 * Adds no members, so it carries exactly the FisBaseRs fields and JSON keys.
 */
package com.veldenia.zpossharedlib.json.pojo;

public class FisCashOutRs extends FisBaseRs {

}
