/*
 * Database result codes as offsets from the DB_EXCEPTION base: GENERAL_DB_EXCEPTION is 0x40001 and
 * INVALID_PARAMS is 0x40002.
 */
package com.veldenia.zpossharedlib.urc;

public class UrcDB {
    private static final int DB_EXCEPTION_BASE = Umc.DB_EXCEPTION;

    public static final int GENERAL_DB_EXCEPTION = (DB_EXCEPTION_BASE + 0x1);

    // Переданные параметры не корректны
    public static final int INVALID_PARAMS = (DB_EXCEPTION_BASE + 0x2);
}
