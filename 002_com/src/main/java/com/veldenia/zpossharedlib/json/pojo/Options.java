/*
 * Holds one string option constant whose value equals its own name.
 */
package com.veldenia.zpossharedlib.json.pojo;

public class Options {
    public static final String NO_PRINT_X_REPORT = "NO_PRINT_X_REPORT";
}
