/*
 * Result levels with integer codes, rising from Success at 0 to Error at 2.
 */
package com.veldenia.zpossharedlib.urc;

public enum Severity {
    Success(0),
    Warning(1),
    Error(2)
    ;

    private final int value_;

    Severity(int value) {
        value_ = value;
    }

    public int getValue() {
        return value_;
    }
}
