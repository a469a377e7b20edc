package com.veldenia.zpossharedlib.json.pojo;

/**
 * Cash-out request.
 */
public class FisCashOutRq extends FisBaseRq {
}
