package com.veldenia.zpossharedlib.json.pojo;

/**
 * Tax entry of a receipt, an item or a report.
 */
public class Tax extends Printable {
}
