package com.veldenia.zpossharedlib.json.pojo;

/**
 * Correction request.
 */
public class FisCorrectionRq extends FisBaseRq {
}
