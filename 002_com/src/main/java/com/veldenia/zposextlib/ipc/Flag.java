/*
 * Two operation options, and ALL_OPTS is an EnumSet holding both of them.
 */
package com.veldenia.zposextlib.ipc;

import java.util.EnumSet;

/**
 * Operation flags
 */

public enum Flag {

    MANUAL_INPUT,
    PRINT_SHORT_BATCH;

    public static final EnumSet<Flag> ALL_OPTS = EnumSet.allOf(Flag.class);
}
