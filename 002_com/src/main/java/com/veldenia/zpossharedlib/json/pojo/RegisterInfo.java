package com.veldenia.zpossharedlib.json.pojo;

/**
 * Cash register data of the PKS availability request (FisIsPKSAvailableRq).
 */
public class RegisterInfo extends Printable {
}
