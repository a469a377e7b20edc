/*
 * Adds no members, so its state and JSON mapping come entirely from FisBaseAdminRs.
 */
package com.veldenia.zpossharedlib.json.pojo;

public class FisChangePINRs extends FisBaseAdminRs {

}
