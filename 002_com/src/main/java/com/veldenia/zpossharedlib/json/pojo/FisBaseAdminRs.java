package com.veldenia.zpossharedlib.json.pojo;

/**
 * Base of the responses to administrative requests (authorization, PIN change, log off, time and PKS sync, send to e-mail, last fiscal document).
 */
public class FisBaseAdminRs extends Printable {
}
