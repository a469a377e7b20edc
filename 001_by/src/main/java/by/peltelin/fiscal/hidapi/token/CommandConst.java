/*
 * Package-private table of constants for talking to the token: command codes, device attribute
 * ids, a channel value and fixed byte payloads. As interface fields they are all implicitly
 * public, static and final, so any class in the package can use them without an instance.
 */
package by.peltelin.fiscal.hidapi.token;

interface CommandConst {
    /**
     * A fixed byte sequence, shared by every user as one array instance.
     */
    byte[] PING = new byte[]{
            0x1, 0x2, 0x3, 0x4, 0x5, 0x6, 0x7, 0x8, 0x9, 0x1, 0x2, 0x3, 0x4, 0x5, 0x6, 0x7, 0x8, 0x9,
            0x1, 0x2, 0x3, 0x4, 0x5, 0x6, 0x7, 0x8, 0x9, 0x1, 0x2, 0x3, 0x4, 0x5, 0x6, 0x7, 0x8, 0x9,
            0x1, 0x2, 0x3, 0x4, 0x5, 0x6, 0x7, 0x8, 0x9, 0x1, 0x2, 0x3, 0x4, 0x5, 0x6, 0x7, 0x8, 0x9,
            0x1, 0x2, 0x3, 0x4, 0x5, 0x6, 0x7, 0x8, 0x9
    };

    /**
     * Equal to 256, just above the single-byte range that all the command codes below fall in.
     */
    int CHANNEL = 0x00000100;

    /**
     * Every AVQ command code fits in one byte, from 0x01 up to 0x7f.
     */
    int AVQ_CMD_DO_SALE_CORRECTION = 0x74;
    int AVQ_CMD_DO_SALE_CANCEL = 0x75;

    int AVQ_CMD_APPLY_SYNC_RESPONSE = 0x77;
    int AVQ_CMD_GENERATE_SYNC_REQUEST = 0x76;

    int AVQ_CMD_GET_CURRENCY_RATE = 0x73;
    int AVQ_CMD_GET_NEXT_RECEIPT_NUMBER = 0x64; // 100

    int AVQ_CMD_GET_RECEIPT_CODE = 0x65;
    int AVQ_CMD_GET_RECEIPT = 0x6B;
    int AVQ_CMD_GET_RECEIPT_INFO = 0x6C;
    int AVQ_CMD_GET_RECEIPT_COUNT = 0x6A;
    int AVQ_CMD_GET_SHIFT_BALANCE = 0x71;
    int AVQ_CMD_GET_SHIFT_STATUS = 0x66;
    int AVQ_CMD_GET_XREPORT = 0x67;
    int AVQ_CMD_INIT_USER_PIN = 0x32;
    int AVQ_CMD_WRITE_RECEIPT_DATA = 0x62;
    int AVQ_CMD_WRITE_RECEIPT_HEAD = 0x61;
    /**
     * Four bytes, each 0xff.
     */
    byte[] GUEST_SID = new byte[]{(byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff};
    int AVQ_CMD_WRITE_RECEIPT_TOTAL = 0x63; // 99
    int AVQ_CMD_GET_CERT = 0x4d;
    int AVQ_CMD_REMOVE_RECEIPTS_EX = 0x6e;
    int AVQ_CMD_SHIFT_CLOSE = 0x69;
    int AVQ_CMD_SHIFT_CLOSE_EX = 0x7f;
    int AVQ_CMD_SHIFT_OPEN = 0x68;
    int AVQ_CMD_GET_XREPORT_EX = 0x7e;
    int AVQ_CMD_GET_CURRENCY_LIST = 0x70;
    int AVQ_CMD_GET_TOTAL_TRADE = 0x72;
    int AVQ_CMD_GET_TOTAL_PAY = 0x7d;
    int AVQ_CMD_SIGN_FINAL = 0x53;
    int AVQ_CMD_SIGN_GEN_PRVKEY = 0x4A;
    int AVQ_CMD_SIGN_INIT = 0x51;
    int AVQ_CMD_SIGN_UPDATE = 0x52;
    int AVQ_CMD_GET_SIGN_INFO = 0x54;

    int AVQ_CMD_GET_DEV_ATTR = 0x11;
    int AVQ_CMD_SET_DEV_ATTR = 0x12;

    int AVQ_CMD_FIC = 0x13;
    int AVQ_CMD_VERSION = 0x01;

    /**
     * A fixed byte sequence kept next to AVQ_CMD_FIC and used as given.
     */
    byte[] FIC = new byte[]{
            0x20, 0x41, 0x76, 0x65, 0x73, 0x74, 0x54, 0x6f, 0x6b, 0x65, 0x6e, 0x46, 0x69, 0x72, 0x6d,
            0x77, 0x61, 0x72, 0x65, 0x49, 0x6e, 0x74, 0x65, 0x67, 0x72, 0x69, 0x74, 0x79,
            0x20, 0x20, 0x20, 0x20, 0x20
    };

    /**
     * Attribute ids form their own numbering, separate from the command codes.
     */
    int AVQ_ATTR_LABEL = 0x0;
    int AVQ_ATTR_REVISION = 0x7;
    int AVQ_ATTR_PUK_SIZE = 0x21;
    int AVQ_ATTR_PIN_SIZE = 0x22;

    /**
     * The AVBIGN session and login codes, 0x34 to 0x36, form a second command group with its own
     * prefix and do not clash with any AVQ code.
     */
    int AVBIGN_CMD_OPEN_SESSION = 0x34;
    int AVBIGN_CMD_CLOSE_SESSION = 0x35;
    int AVBIGN_CMD_LOGIN = 0x36;
}
