package com.veldenia.zpossharedlib.json.pojo;

/**
 * E-mail delivery data of a sale receipt (FisSaleRq).
 */
public class EmailInfo extends Printable {
}
