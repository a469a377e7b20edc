/*
 * Base values for each module's result codes. Each module class adds a small offset to one base,
 * so the fifth hex digit picks the module and the low digits pick the condition, e.g. 0x20000 plus
 * 0x01 gives 0x20001.
 */
package com.veldenia.zpossharedlib.urc;

public class Umc
{
    private static final int URC_BASE = 0x00000;

    public static final int REGISTER = (URC_BASE + 0x10000);
    public static final int BATCH = (URC_BASE + 0x20000);
    public static final int DB_EXCEPTION = (URC_BASE + 0x40000);
    public static final int EXPORT_IMPORT = (URC_BASE + 0x30000);
    public static final int CONFIG_MANAGER = (URC_BASE + 0x60000);
    public static final int PKS = (URC_BASE + 0x50000);
    public static final int MAPP_PINPAD = (URC_BASE + 0x70000);
    public static final int CONNECTION_MODULE = (URC_BASE + 0x80000);
    public static final int SSL_CLIENT = (URC_BASE + 0x90000);
    public static final int BFTP_CLIENT = (URC_BASE + 0xA0000);

}
