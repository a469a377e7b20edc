package com.veldenia.zpossharedlib.json.pojo;

/**
 * Header of a request message (FisBaseRq).
 */
public class Header extends Printable {
}
