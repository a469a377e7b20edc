/*
 * Drives secure key entry on an external pinpad through the Ddi native interface, and also offers
 * three direct pass-throughs for PIN mode and random settings. Each session method opens the
 * pinpad and sends one or two commands. Each command is a byte record whose first byte is a type
 * and whose next two bytes hold the value length (0x00 0x01 for one value byte). The method then
 * closes the device and returns 0, a negative status code or, for the KCV, the bytes read back.
 * initPinpadSecureKeyEntry stores the key index, key type and component count in static fields
 * that setPinpadSecureKeyEntryMode reads later, so it must run first or the defaults apply.
 */
package com.dorvovan.oaf.apiv3.device.externalpinpad;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.dorvovan.oaf.apiv3.device.pinpad.PinpadSecureKeyEntry.ManagerPwdInputMode;
import com.dorvovan.oaf.apiv3.device.pinpad.PinpadSecureKeyEntry.SecureEntryKeyTypeEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.PinpadSecureKeyEntry.SecureKeyEntryModeEnum;
import com.xinguodu.ddiinterface.Ddi;

public class SecureKeyEntryUtil {
    /**
     * These are defaults used by setPinpadSecureKeyEntryMode until initPinpadSecureKeyEntry
     * overwrites them: key index 0, DES type and two components; being static, they are shared by
     * every caller in the process.
     */
    private static int keyIndex = 0x00;
    private static SecureEntryKeyTypeEnum keyType = SecureEntryKeyTypeEnum.SECURE_ENTRY_KEY_TYPE_ENUM_DES;
    private static int componentNum = 2;

    /**
     * Returns the native status unchanged; no device open or close happens here, unlike the
     * session methods below.
     */
    public static int enterPinMode (int mode, int[] pinlen) {
        return Ddi.ddi_enter_pinMode(mode,pinlen);
    }

    public static int getPinRandom(byte[] sessionRandom) {
        return Ddi.ddi_pin_getPinRandom(sessionRandom);
    }

    public static void setRandomMode(int mode) {
        Ddi.ddi_pin_set_random_mode(mode);
    }

    /**
     * Records the entry parameters, then tells the pinpad whether a manager password is required.
     * Returns -7999 if the open or a command fails and 0 when no password is required. When a
     * password is required, it returns -7012 if the device reports first run (a new password must
     * be set) or -7013 if an existing password must be checked.
     */
    public static int initPinpadSecureKeyEntry (boolean isCheckPassword, int keyIndex,
                                                SecureEntryKeyTypeEnum keyTypeEnum,
                                                int keyComponentNum) {
        int ret = 0;
        int[] ippinport = new int[10];
        // The static fields are updated before the device is opened, so they hold the new values
        // even when this method then returns -7999.
        componentNum = keyComponentNum;
        SecureKeyEntryUtil.keyIndex = keyIndex;
        SecureKeyEntryUtil.keyType = keyTypeEnum;

        LogUtils.debug("SecureKeyEntryUtilinitPinpadSecureKeyEntry isCheckPassword:{}", isCheckPassword);
        LogUtils.debug("SecureKeyEntryUtilinitPinpadSecureKeyEntry keyIndex:{}", keyIndex);
        LogUtils.debug("SecureKeyEntryUtilinitPinpadSecureKeyEntry keyTypeEnum:{}", keyTypeEnum);
        LogUtils.debug("SecureKeyEntryUtilinitPinpadSecureKeyEntry keyComponentNum:{}", keyComponentNum);

        // The device handle comes back in ippinport[0], and every command in this session is sent
        // to that handle.
        ret = Ddi.ddi_pinpad_opendevice(0, ippinport);
        LogUtils.debug("SecureKeyEntryUtilddi_pinpad_opendevice ret:{}", ret);
        if (ret != 0) {
            return -7999;
        }
        LogUtils.debug("SecureKeyEntryUtilddi_pinpad_opendevice devhandle:{}", ippinport[0]);

        byte[] bCmd = new byte[512];
        bCmd[0] = 0x02;
        bCmd[1] = 0x00;
        bCmd[2] = 0x01;
        // Value byte 0x00 asks for a password and 0x01 turns the password off.
        if (isCheckPassword) {
            //Need password
            bCmd[3] = 0x00;
        } else {
            //Not need password
            bCmd[3] = 0x01;
        }


        //Set if need password
        byte[] bReq = new byte[128];
        int[] iReqLen = new int[1];
        LogUtils.debug("SecureKeyEntryUtilset need password data:{}",ByteUtils.byteArray2HexString(bCmd));
        // The fourth argument equals the number of bytes filled in bCmd: one type byte, two length
        // bytes and one value byte make 4.
        ret = Ddi.ddi_pinpad_deal_cmd(ippinport[0],
                16,
                2,
                4, bCmd, iReqLen, bReq);
        LogUtils.debug("SecureKeyEntryUtilset need password result:{}",ret);
        if (ret != 0) {
            return -7999;
        }

        if (isCheckPassword){
            //Check if it's the first setting
            bCmd = new byte[512];
            bCmd[0] = 0x04;
            bCmd[1] = 0x00;
            bCmd[2] = 0x01;
            bCmd[3] = 0x00;

            bReq = new byte[128];
            iReqLen = new int[1];
            LogUtils.debug("SecureKeyEntryUtilget status data:{}",ByteUtils.byteArray2HexString(bCmd));
            ret = Ddi.ddi_pinpad_deal_cmd(ippinport[0],
                    16,
                    3,
                    4, bCmd, iReqLen, bReq);
            LogUtils.debug("SecureKeyEntryUtilget status result:{}",ret);
            if (ret != 0) {
                return -7999;
            }
            LogUtils.debug("SecureKeyEntryUtilget status tmpResult:{}",ByteUtils.byteArray2HexString(bReq));

            // Only the fourth response byte is checked: bReq[3] = 0x00 leads to -7012, and any
            // other value leads to -7013.
            boolean isFirstRun = bReq[3] == 0x00;
            LogUtils.debug("SecureKeyEntryUtilget status isFirstRun:{}",isFirstRun);

            // The device is closed here because this branch always returns before the shared close
            // at the end.
            ret = Ddi.ddi_pinpad_closedevice(0, ippinport);
            LogUtils.debug("SecureKeyEntryUtilddi_pinpad_closedevice ret:{}", ret);

            if (isCheckPassword) {
                if (isFirstRun){
                    //ask to set new password
                    return -7012;
                }else{
                    // check password
                    return -7013;
                }

            }
        }

        // Reached only when isCheckPassword is false; it returns 0 without reading the device
        // response.
        ret = Ddi.ddi_pinpad_closedevice(0, ippinport);
        LogUtils.debug("SecureKeyEntryUtilddi_pinpad_closedevice ret:{}", ret);
        return 0;
    }

    /**
     * Sends a mode-specific setup command, then the work-mode command of type 0x01; both must
     * succeed for 0, and any failed open or command gives -7999. It reads the component count, key
     * index and key type stored by initPinpadSecureKeyEntry.
     */
    public static int setPinpadSecureKeyEntryMode(SecureKeyEntryModeEnum secureKeyEntryMode) {
        int ret = 0;
        int[] ippinport = new int[10];
        LogUtils.debug("SecureKeyEntryUtilsetPinpadSecureKeyEntryMode secureKeyEntryMode:{}", secureKeyEntryMode);
        ret = Ddi.ddi_pinpad_opendevice(0, ippinport);
        LogUtils.debug("SecureKeyEntryUtilddi_pinpad_opendevice ret:{}", ret);
        if (ret != 0) {
            return -7999;
        }
        LogUtils.debug("SecureKeyEntryUtilddi_pinpad_opendevice devhandle:{}", ippinport[0]);

        byte[] bCmd = new byte[512];
        byte[] bReq = new byte[128];
        int[] iReqLen = new int[1];


        if (secureKeyEntryMode == SecureKeyEntryModeEnum.ENTRY_MODE_ENUM_PASSWORD) {
            //Manager mode
            bCmd[0] = 0x05;
            // In password mode a single record of type 0x05 carries the component count.
            bCmd[1] = 0x00;
            bCmd[2] = 0x01;
            // The cast keeps only the low 8 bits, so a component count above 255 wraps, for
            // example 258 becomes 2.
            bCmd[3] = (byte)componentNum;

            //Set manager
            LogUtils.debug("SecureKeyEntryUtilset MANAGER:{}",ByteUtils.byteArray2HexString(bCmd));
            ret = Ddi.ddi_pinpad_deal_cmd(ippinport[0],
                    16,
                    4,
                    4, bCmd, iReqLen, bReq);
            LogUtils.debug("SecureKeyEntryUtilMANAGER result:{}",ret);
            if (ret != 0) {
                return -7999;
            }

        } else {
            //Key mode
            bCmd[0] = 0x07;
            // Together with bCmd[0] above, key mode sends three records back to back. The first is
            // 0x07 with a two-byte value (0x00, then the key index), the second is 0x08 with the
            // component count and the third is 0x09 with the key type. That makes 13 bytes in all,
            // matching the length argument passed below.
            bCmd[1] = 0x00;
            //Begin length
            bCmd[2] = 0x02;

            bCmd[3] = 0x00;
            //Begin Key index
            bCmd[4] = (byte)keyIndex;

            bCmd[5] = 0x08;
            bCmd[6] = 0x00;
            bCmd[7] = 0x01;
            //Key component count
            bCmd[8] = (byte)componentNum;

            bCmd[9] = 0x09;
            bCmd[10] = 0x00;
            //Key type length
            bCmd[11] = 0x01;

            //Key type
            if (keyType == SecureEntryKeyTypeEnum.SECURE_ENTRY_KEY_TYPE_ENUM_AES){
                //AES key
                bCmd[12] = 0x04;
            }else{
                //3DES key
                bCmd[12] = 0x00;
            }

            // Any key type other than AES, including the DES default, is sent as 0x00.
            LogUtils.debug("SecureKeyEntryUtilset key:{}",ByteUtils.byteArray2HexString(bCmd));
            ret = Ddi.ddi_pinpad_deal_cmd(ippinport[0],
                    16,
                    6,
                    13, bCmd, iReqLen, bReq);
            LogUtils.debug("SecureKeyEntryUtilset key result:{}",ret);
            if (ret != 0) {
                return -7999;
            }
        }

        // Fresh zeroed buffers are used so that no bytes from the key-mode records remain. The
        // value byte follows the same split as above: 0x00 for password mode and 0x01 for key
        // mode.
        bCmd = new byte[512];
        bCmd[0] = 0x01;
        bCmd[1] = 0x00;
        bCmd[2] = 0x01;
        //Set the input workmode, Manual or Key mode
        if (secureKeyEntryMode == SecureKeyEntryModeEnum.ENTRY_MODE_ENUM_PASSWORD) {
            //Manager mode
            bCmd[3] = 0x00;
        } else {
            //Key mode
            bCmd[3] = 0x01;
        }

        bReq = new byte[128];
        iReqLen = new int[1];
        LogUtils.debug("SecureKeyEntryUtilset input mode data:{}",ByteUtils.byteArray2HexString(bCmd));
        ret = Ddi.ddi_pinpad_deal_cmd(ippinport[0],
                16,
                1,
                4, bCmd, iReqLen, bReq);
        LogUtils.debug("SecureKeyEntryUtilsetPinpadSecureKeyEntryMode result:{}",ret);
        if (ret != 0) {
            return -7999;
        }

        ret = Ddi.ddi_pinpad_closedevice(0, ippinport);
        LogUtils.debug("SecureKeyEntryUtilddi_pinpad_closedevice ret:{}", ret);
        return 0;
    }

    /**
     * Asks the pinpad to run one step of manager password input, chosen by pwdInputMode, and
     * returns 0 when the device accepts it.
     */
    public static int processManagerPassword(ManagerPwdInputMode pwdInputMode) {
        int ret = 0;
        int[] ippinport = new int[10];
        ret = Ddi.ddi_pinpad_opendevice(0, ippinport);
        LogUtils.debug("SecureKeyEntryUtilddi_pinpad_opendevice ret:{}", ret);
        if (ret != 0) {
            return -7999;
        }
        LogUtils.debug("SecureKeyEntryUtilddi_pinpad_opendevice devhandle:{}", ippinport[0]);

        byte[] bCmd = new byte[512];
        byte[] bReq = new byte[128];
        int[] iReqLen = new int[1];


        bCmd[0] = 0x06;
        bCmd[1] = 0x00;
        bCmd[2] = 0x01;
        // The mode is sent as its enum ordinal, so the declaration order of ManagerPwdInputMode
        // fixes the byte the device receives; reordering the constants changes what is sent.
        bCmd[3] = (byte)pwdInputMode.ordinal();

        //Input manager password
        LogUtils.debug("SecureKeyEntryUtilprocessManagerPassword data:{}",ByteUtils.byteArray2HexString(bCmd));
        ret = Ddi.ddi_pinpad_deal_cmd(ippinport[0],
                16,
                5,
                4, bCmd, iReqLen, bReq);
        LogUtils.debug("SecureKeyEntryUtilprocessManagerPassword result:{}",ret);
        if (ret != 0) {
            Ddi.ddi_pinpad_closedevice(0, ippinport);
            // The return code depends on which step failed: -7014 for the verify entries, -7015
            // for the second (confirmation) entries and -7999 for any other mode. The device is
            // closed before these returns.
            switch(pwdInputMode){
                case MODE_INPUT_VERIFY_PWD_A:
                case MODE_INPUT_VERIFY_PWD_B:
                case MODE_INPUT_VERIFY_PWD_C:
                    return -7014;

                case MODE_INPUT_PWD_A_SECOND:
                case MODE_INPUT_PWD_B_SECOND:
                case MODE_INPUT_PWD_C_SECOND:
                    return -7015;
                default:
                    return -7999;
            }
        }

        ret = Ddi.ddi_pinpad_closedevice(0, ippinport);
        LogUtils.debug("SecureKeyEntryUtilddi_pinpad_closedevice ret:{}", ret);
        return 0;
    }

    /**
     * Reads the check value for one key component. Returns null if the open or the command fails,
     * and otherwise returns a new 4-byte array.
     */
    public static byte[] getKcv(int component) {
        int ret = 0;
        int[] ippinport = new int[10];
        ret = Ddi.ddi_pinpad_opendevice(0, ippinport);
        LogUtils.debug("SecureKeyEntryUtilddi_pinpad_opendevice ret:{}", ret);
        if (ret != 0) {
            return null;
        }
        LogUtils.debug("SecureKeyEntryUtilddi_pinpad_opendevice devhandle:{}", ippinport[0]);

        byte[] bCmd = new byte[512];
        byte[] bReq = new byte[128];
        int[] iReqLen = new int[1];

        bCmd[0] = 0x0A;
        bCmd[1] = 0x00;
        bCmd[2] = 0x01;
        // The component number is cast to a byte, so only its low 8 bits are sent.
        bCmd[3] = (byte)component;

        //Process key component
        LogUtils.debug("SecureKeyEntryUtilprocessKeyComponent data:{}",ByteUtils.byteArray2HexString(bCmd));
        ret = Ddi.ddi_pinpad_deal_cmd(ippinport[0],
                16,
                7,
                4, bCmd, iReqLen, bReq);

        LogUtils.debug("SecureKeyEntryUtilget kcv result:{}",ret);
        if (ret != 0) {
            return null;
        }
        //Get kcv
        byte[] kcv = new byte[4];
        // Copies response bytes 3 to 6, skipping the first three; the reported length in iReqLen
        // is not used, so these four positions are taken whatever the device wrote.
        System.arraycopy(bReq, 3, kcv, 0, 4);

        LogUtils.debug("SecureKeyEntryUtilprocessKeyComponent tmpResult:{}",ByteUtils.byteArray2HexString(bReq));
        ret = Ddi.ddi_pinpad_closedevice(0, ippinport);
        LogUtils.debug("SecureKeyEntryUtilddi_pinpad_closedevice ret:{}", ret);
        return kcv;
    }

    /**
     * Sends type 0x0B with a zero value to end the entry session. As in most of the other methods,
     * every error path returns before closedevice.
     */
    public static int exitSecureKeyEntry() {
        int ret = 0;
        int[] ippinport = new int[10];
        ret = Ddi.ddi_pinpad_opendevice(0, ippinport);
        LogUtils.debug("SecureKeyEntryUtilddi_pinpad_opendevice ret:{}", ret);
        if (ret != 0) {
            return -7999;
        }
        LogUtils.debug("SecureKeyEntryUtilddi_pinpad_opendevice devhandle:{}", ippinport[0]);

        byte[] bCmd = new byte[512];
        byte[] bReq = new byte[128];
        int[] iReqLen = new int[1];

        bCmd[0] = 0x0B;
        bCmd[1] = 0x00;
        bCmd[2] = 0x01;
        bCmd[3] = 0x00;

        //Exit
        LogUtils.debug("SecureKeyEntryUtilexitSecureKeyEntry data:{}",ByteUtils.byteArray2HexString(bCmd));
        // Either an open failure or a command failure gives -7999, so callers cannot tell from the
        // result which step failed.
        ret = Ddi.ddi_pinpad_deal_cmd(ippinport[0],
                16,
                8,
                4, bCmd, iReqLen, bReq);
        LogUtils.debug("SecureKeyEntryUtilexitSecureKeyEntry result:{}",ret);
        if (ret != 0) {
            return -7999;
        }

        ret = Ddi.ddi_pinpad_closedevice(0, ippinport);
        LogUtils.debug("SecureKeyEntryUtilddi_pinpad_closedevice ret:{}", ret);
        return 0;
    }
}
