package com.veldenia.zpossharedlib.json.pojo;

/**
 * Cash-in request.
 */
public class FisCashInRq extends FisBaseRq {
}
