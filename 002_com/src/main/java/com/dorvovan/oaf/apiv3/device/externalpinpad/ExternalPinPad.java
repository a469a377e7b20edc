/*
 * Drives an external PIN pad and a signature device by packing command frames into byte buffers
 * and sending them through ExternalComm or ElectronicSignComm, both built on one CommInterface
 * that by default talks to a serial port through Ddi. Master keys are loaded first, either in
 * clear or decrypted on the device under a temporary master key. Work keys are then loaded under a
 * master key, and the crypto, MAC and PIN methods address them by a slot index that
 * getWorkKeyIndex derives from the master key index and key type. Synchronous commands return a
 * status code, while PIN entry and signature capture report later through a listener. The signing
 * flag decides whether cancelOperation stops the signature device or the PIN pad.
 */
package com.dorvovan.oaf.apiv3.device.externalpinpad;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.dorvovan.external.CommInterface;
import com.dorvovan.external.ElectronicSignComm;
import com.dorvovan.external.ExternalComm;
import com.dorvovan.external.OnFrameListener;
import com.dorvovan.libpboc.EmvCore;
import com.dorvovan.libpboc.EmvL2;
import com.dorvovan.oaf.apiv3.device.pinpad.AlgorithmModeEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.CalcModeEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.DesKeyModeEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.OnPinPadInputListener;
import com.dorvovan.oaf.apiv3.device.pinpad.OnSignatureListener;
import com.dorvovan.oaf.apiv3.device.pinpad.WorkKeyTypeEnum;
import com.dorvovan.oaf.apiv3.device.serialport.SerialCfgEntity;
import com.xinguodu.ddiinterface.Ddi;
import com.xinguodu.ddiinterface.struct.StrComAttr;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Random;

/**
 * External pinpad implementation.
 */
class ExternalPinPad {
    private static final byte[] magicBytes  = new byte[]{0x36, 0x38, 0x34, 0x38, 0x32, 0x35, 0x36, 0x39};
    /**
     * externalComm carries the PIN pad commands and electronicSignComm the signature frames; every
     * constructor builds both over the same commInterface.
     */
    private ExternalComm externalComm;
    private ElectronicSignComm electronicSignComm;
    /**
     * Set while a signature capture is running and cleared by its callback or by a failed start;
     * cancelOperation reads it to pick which device to cancel.
     */
    private boolean signing = false;
    /**
     * Serial settings that commOpen passes to Ddi; they are set by initDefaults or by the serial
     * configuration constructor.
     */
    private StrComAttr comAttr = new StrComAttr();
    private int comHandle;
    /**
     * Default transport backed by Ddi serial calls. Each method reads comHandle and comAttr when
     * it runs, so the values the constructors assign after this field initializer are the ones
     * actually used.
     */
    private CommInterface commInterface = new CommInterface() {
        @Override
        public int commOpen() {
            LogUtils.debug("mCon =  {}", comHandle);
            return Ddi.ddi_com_open(comHandle, comAttr);
        }

        @Override
        public int commWrite(byte[] on, int off) {
            return Ddi.ddi_com_write(comHandle, on, off);
        }

        @Override
        public int commRead(byte[] on, int ms) {
            LogUtils.debug("len:{}",ms);
            int ret = Ddi.ddi_com_read(comHandle, on, ms);
            // A read result of -1 is passed on as 0, and any other result of zero or below as -1;
            // positive byte counts are returned unchanged.
            if(ret == -1) {
                return 0;
            }else if(ret <=0) {
                return -1;
            }else{
                return ret;
            }
        }

        @Override
        public void commClearBuffer() {
            Ddi.ddi_com_clear(comHandle);
        }

        @Override
        public void commClose() {
            Ddi.ddi_com_close(comHandle);
        }
    };

    /**
     * Constructor function.
     */
    ExternalPinPad() {
        // initDefaults runs before the comm objects are built, so the default transport opens
        // handle 0 at 38400 baud with parity 0, 8 data bits and 1 stop bit.
        initDefaults();
        externalComm = new ExternalComm(commInterface);
        electronicSignComm = new ElectronicSignComm(commInterface);
    }

    /**
     * Constructor function. Passing the serial port number and the serial port configuration.
     *
     * @param fd     Serial port number.
     * @param serialCfgEntity  Serial port configuration.
     */
    ExternalPinPad(int fd, SerialCfgEntity serialCfgEntity) {
        // With no configuration the defaults are applied, but comHandle is still overwritten with
        // fd further down.
        if (null == serialCfgEntity) {
            initDefaults();
        } else {
            comAttr.setBaud(serialCfgEntity.getBaudRate());

            // The parity character maps to 0 for 'n', 1 for 'o' and 2 for 'e'; any other
            // character, upper case included, falls back to 1.
            switch (serialCfgEntity.getParity()) {
                case 'n':
                    comAttr.setParity(0);
                    break;
                case 'o':
                    comAttr.setParity(1);
                    break;
                case 'e':
                    comAttr.setParity(2);
                    break;
                default:
                    comAttr.setParity(1);
                    break;
            }
            comAttr.setDatabits(serialCfgEntity.getDataBits());
            comAttr.setStopbits(serialCfgEntity.getStopBits());
        }
        comHandle = fd;
        // Both comm objects are created here on the same transport.
        externalComm = new ExternalComm(commInterface);
        electronicSignComm = new ElectronicSignComm(commInterface);
    }

    /**
     * Constructor function.
     * @param commInterface communication interface
     */
    ExternalPinPad(CommInterface commInterface) {
        // A null interface keeps the Ddi-backed default. initDefaults is not called here, so that
        // default opens handle 0 with comAttr as freshly constructed.
        if(commInterface != null){
            this.commInterface = commInterface;
        }
        externalComm = new ExternalComm(this.commInterface);
        electronicSignComm = new ElectronicSignComm(this.commInterface);
    }


    /**
     * Initialize communication parameter configuration.
     */
    private void initDefaults() {
        comAttr.setBaud(38400);
        comAttr.setParity(0);
        comAttr.setDatabits(8);
        comAttr.setStopbits(1);
        comHandle = 0;
    }

    /**
     * Stores a clear master key in two frames: a mode frame of nine 0xFF bytes, then the key index
     * followed by the key. Returns -2 for an index outside 0 to 20, a null key, or a length other
     * than 8 or 16. Otherwise it returns the first non-zero frame status, or 0 if both frames
     * succeed.
     */
    int updateMasterKey(int keyID, byte[] clearKey){
        int ret;
        byte[] sendBuf = new byte[128];

        if (keyID > 20 || keyID < 0) {
            LogUtils.debug("mKeyIdx err {}", keyID);
            return -2;
        }

        if (null == clearKey) {
            LogUtils.debug("mk null");
            return -2;
        }
        if(clearKey.length != 8 && clearKey.length != 16) {
            LogUtils.debug("mk len err {}", clearKey.length);
            return -2;
        }

        // The fill covers indexes 0 to 8, which are exactly the nine bytes copied into the mode
        // frame.
        Arrays.fill(sendBuf, 0, 8 + 1, (byte) 0xFF);
        // The mode frame uses command 0x12/0xEE with timeout 10; a non-zero status is returned at
        // once and the key frame is never sent.
        ret = externalComm.sendFrameData((byte) 0x12, (byte) 0xEE, Arrays.copyOf(sendBuf, 8 + 1), null, 10);
        LogUtils.debug("UPDATE_MK_MODE {}", ret);
        if(ret != 0) return ret;

        // key index, double-length keys are offset by 103
        sendBuf[0] = clearKey.length == 8 ? (byte) keyID : (byte) (keyID + 103);
        // The same buffer is reused with byte 0 now holding the index. For example, a 16-byte key
        // for slot 2 goes out as 105 followed by the 16 key bytes, 17 bytes in all.
        System.arraycopy(clearKey, 0, sendBuf, 1, clearKey.length);
        ret = externalComm.sendFrameData((byte) 0x12, (byte) 0xFB, Arrays.copyOf(sendBuf, clearKey.length + 1), null, 10);
        LogUtils.debug("UPDATE_MK {}", ret);
        if(ret != 0) return ret;

        return ret;
    }

    /**
     * Same validation and two-frame sequence as updateMasterKey, except that the mode frame starts
     * with 0x03 followed by eight 0xFF bytes.
     */
    int updateMasterKeyEx(int keyID, byte[] clearKey){
        int ret;
        byte[] sendBuf = new byte[128];

        if (keyID > 20 || keyID < 0) {
            LogUtils.debug("mKeyIdx err {}", keyID);
            return -2;
        }

        if (null == clearKey) {
            LogUtils.debug("mk null");
            return -2;
        }
        if(clearKey.length != 8 && clearKey.length != 16) {
            LogUtils.debug("mk len err {}", clearKey.length);
            return -2;
        }

        sendBuf[0] = 0x03;
        Arrays.fill(sendBuf, 1, 8 + 1, (byte) 0xFF);
        ret = externalComm.sendFrameData((byte) 0x12, (byte) 0xEE, Arrays.copyOf(sendBuf, 8 + 1), null, 10);
        LogUtils.debug("UPDATE_MK_MODE {}", ret);
        if(ret != 0) return ret;

        // key index, double-length keys are offset by 103
        sendBuf[0] = clearKey.length == 8 ? (byte) keyID : (byte) (keyID + 103);
        System.arraycopy(clearKey, 0, sendBuf, 1, clearKey.length);
        ret = externalComm.sendFrameData((byte) 0x12, (byte) 0xFB, Arrays.copyOf(sendBuf, clearKey.length + 1), null, 10);
        LogUtils.debug("UPDATE_MK {}", ret);
        if(ret != 0) return ret;

        return ret;
    }

    /**
     * Both the target slot and the temporary slot must be 0 to 20. The cipher is decrypted on the
     * device by cryptByMasterKey under the temporary key, and the clear bytes are stored through
     * updateMasterKey. Those bytes must come back as 8 or 16 bytes, or that call returns -2; a
     * failed decryption gives -1.
     */
    int updateEncryptedMasterKey(int masterKeyID, byte[] masterKeyData, int tmpMKIdx, AlgorithmModeEnum algorithmModeEnum) {
        byte[] tmkByte0 = null;

        if ((masterKeyID < 0) || (masterKeyID > 20) || (tmpMKIdx < 0) || (tmpMKIdx > 20)) {
            LogUtils.error("mk idx err");
            return -2;
        }

        if (null == masterKeyData) {
            LogUtils.debug("mk cipher null");
            return -2;
        }

        // decrypt the cipher master key with the temporary master key
        tmkByte0 = cryptByMasterKey(tmpMKIdx, masterKeyData, masterKeyData.length, algorithmModeEnum, CalcModeEnum.DECRYPT);
        if (null == tmkByte0) {
            return -1;
        }
        LogUtils.debug("tmp mk len {}", tmkByte0.length);
        return updateMasterKey(masterKeyID, tmkByte0);
    }

    /**
     * Loads one cipher work key in two steps. A decrypt frame carries the cipher twice, each copy
     * followed by a zero check value and a tag byte (0x2A, then 0x2B). An update frame then names
     * 0x2A and the work key index twice. SM4 requires a 16-byte key and adds a four-byte prefix to
     * both frames. Returns -2 on bad input, otherwise the first non-zero frame status or 0.
     */
    int updateWorkKey(int masterKeyID, WorkKeyTypeEnum workKeyTypeEnum, byte[] encWorkKey, AlgorithmModeEnum algorithmModeEnum) {
        byte[] sendBuf = new byte[128];

        int ret;
        int idx = 0;

        if (masterKeyID > 20 || masterKeyID < 0) {
            LogUtils.debug("mKeyIdx err {}", masterKeyID);
            return -2;
        }

        if (null == encWorkKey) {
            LogUtils.debug("wk null");
            return -2;
        }
        int keyLen = encWorkKey.length;
        if(keyLen != 8 && keyLen != 16){
            LogUtils.debug("wk len err {}", keyLen);
            return -2;
        }

        if(AlgorithmModeEnum.SM4 == algorithmModeEnum) {
            if (keyLen != 16) {
                LogUtils.debug("wk len err {}", keyLen);
                return -2;
            }

            sendBuf[idx++] = (byte) 0x01;
            sendBuf[idx++] = (byte) 0x11;
            sendBuf[idx++] = (byte) 0x10;
            sendBuf[idx++] = (byte) 0x20;
        }

        // Only 16-byte keys use the two-way slot range. For master key 2 as a PIN key this gives
        // 72 with a 16-byte key and 178 with an 8-byte key.
        int workKeyIndex = getWorkKeyIndex(masterKeyID, workKeyTypeEnum, (keyLen == 16 ? true : false));
        // first key block: master key index, length, cipher work key
        sendBuf[idx++] = (byte) (encWorkKey.length == 8 ? masterKeyID : masterKeyID + 103);
        sendBuf[idx++] = (byte) keyLen;
        System.arraycopy(encWorkKey, 0, sendBuf, idx, keyLen);
        idx += keyLen;

        // check value length followed by zero-filled check value
        if(AlgorithmModeEnum.SM4 == algorithmModeEnum) {
            sendBuf[idx++] = (byte) 0x10;
            // The check value bytes are skipped rather than written, so they stay zero only
            // because sendBuf is a new array.
            idx += 16;
        }else{
            sendBuf[idx++] = (byte) 0x08;
            idx += 8;
        }

        sendBuf[idx++] = (byte) 0x2A;
        // second key block
        sendBuf[idx++] = (byte) (encWorkKey.length == 8 ? masterKeyID : masterKeyID + 103);
        sendBuf[idx++] = (byte) keyLen;
        System.arraycopy(encWorkKey, 0, sendBuf, idx, keyLen);
        idx += keyLen;

        if(AlgorithmModeEnum.SM4 == algorithmModeEnum) {
            sendBuf[idx++] = (byte) 0x10;
            idx += 16;
        }else {
            sendBuf[idx++] = (byte) 0x08;
            idx += 8;
        }

        // With a 16-byte key the finished frame is 56 bytes for DES and 76 bytes for SM4, both
        // within the 128-byte buffer.
        sendBuf[idx++] = (byte) 0x2B;

        // SM4 keys go to command 0x15/0xDC and DES keys to 0x12/0xF9; a non-zero status returns
        // before the update frame is built.
        if(AlgorithmModeEnum.SM4 == algorithmModeEnum) {
            ret = externalComm.sendFrameData((byte) 0x15, (byte) 0xDC, Arrays.copyOf(sendBuf, idx), null, 10);
        }else{
            ret = externalComm.sendFrameData((byte) 0x12, (byte) 0xF9, Arrays.copyOf(sendBuf, idx), null, 10);
        }
        LogUtils.debug("DECRYPT_WK {}", ret);
        if(ret != 0) return ret;

        // update wk
        Arrays.fill(sendBuf, (byte) 0);
        // Clearing the buffer and rewinding idx lets the update frame be built from the start of
        // the same buffer.
        idx = 0;
        if(AlgorithmModeEnum.SM4 == algorithmModeEnum) {
            sendBuf[idx++] = (byte) 0x01;
            sendBuf[idx++] = (byte) 0x11;
            sendBuf[idx++] = (byte) 0x10;
            sendBuf[idx++] = (byte) 0x21;
            sendBuf[idx++] = (byte) 0x2A;
            sendBuf[idx++] = (byte) workKeyIndex;
            sendBuf[idx++] = (byte) 0x2A;
            sendBuf[idx++] = (byte) workKeyIndex;
        }else {
            sendBuf[idx++] = (byte) 0x2A;
            sendBuf[idx++] = (byte) workKeyIndex;
            sendBuf[idx++] = (byte) 0x2A;
            sendBuf[idx++] = (byte) workKeyIndex;
        }
        // The SM4 update goes through sectionFrameData with timeout 1000, while DES uses command
        // 0x12/0xF8 with timeout 30.
        if(AlgorithmModeEnum.SM4 == algorithmModeEnum) {
            ret = externalComm.sectionFrameData((byte) 0x15, (byte) 0xDC, Arrays.copyOf(sendBuf, idx), null, 1000);
        }else{
            ret = externalComm.sendFrameData((byte) 0x12, (byte) 0xF8, Arrays.copyOf(sendBuf, idx), null, 30);
        }
        LogUtils.debug("UPDATE_WK {}", ret);
        if(ret != 0) return ret;

        return ret;
    }

    /**
     * Encrypts or decrypts dataLen bytes with a work key in the two-way slot range. Returns null
     * on a bad index, on null data, on dataLen larger than the array, or on any non-zero frame
     * status. Otherwise it returns the dataLen bytes that follow the leading reply byte.
     */
    byte[] calcDesWithWKey(int masterKeyID, WorkKeyTypeEnum workKeyTypeEnum, byte[] clearData, int dataLen, DesKeyModeEnum desKeyModeEnum, CalcModeEnum calcModeEnum){
        byte[] plainByte = null;
        int ret;
        byte mode = 0;

        if ((masterKeyID < 0) || (masterKeyID > 20)) {
            LogUtils.debug("mKeyIdx err {}", masterKeyID);
            return null;
        }

        if (null == clearData) {
            LogUtils.debug("data null");
            return null;
        }
        if(clearData.length < dataLen) {
            LogUtils.debug("data.length < dataLen");
            return null;
        }

        byte[] sendBuf = new byte[1 + 3 + dataLen + 12];
        int keyIndex = getWorkKeyIndex(masterKeyID, workKeyTypeEnum, true);
        // high bit selects encryption, low bits select the key part
        if(calcModeEnum == CalcModeEnum.ENCRYPT) {
            mode = (byte) 0x80;
        }

        // For example, ENCRYPT with KEY_LAST gives 0x82 and DECRYPT with KEY_FIRST gives 0x01; any
        // other key mode leaves the low bits at 0.
        if(desKeyModeEnum == DesKeyModeEnum.KEY_FIRST){
            mode = (byte) (mode | 0x01);
        }else if(desKeyModeEnum == DesKeyModeEnum.KEY_LAST){
            mode = (byte) (mode | 0x02);
        }

        plainByte = new byte[1 + dataLen];
        sendBuf[0] = mode;
        sendBuf[1] = (byte) keyIndex;
        sendBuf[2] = 0x01;
        sendBuf[3] = 0x00;
        // Only the first dataLen bytes of clearData are copied. The frame is the four header bytes
        // plus that data; the rest of sendBuf is not sent.
        System.arraycopy(clearData, 0, sendBuf, 4, dataLen);
        ret = externalComm.sendExtendFrameData((byte) 0x12, (byte) 0xDD, (byte)0x21, Arrays.copyOf(sendBuf, 4 + dataLen), 30, plainByte);
        if(ret != 0) {
            LogUtils.debug("desByWorkKey {}", ret);
            return null;
        }

        // The reply's first byte is dropped, leaving exactly dataLen result bytes; no padding is
        // added or removed here.
        return Arrays.copyOfRange(plainByte, 1, 1 + dataLen);
    }

    /**
     * Computes a MAC with the work key in the two-way slot range, using extended command 0x15/0xDD
     * with sub-command 0x22. The frame is the slot byte followed by the first dataLen data bytes.
     * Returns null on bad input or a non-zero status, otherwise the eight bytes after the reply's
     * leading byte.
     */
    byte[] calcMacE99(int masterKeyID, WorkKeyTypeEnum workKeyTypeEnum, byte[] clearData, int dataLen){
        LogUtils.debug("External Pinpad calcMacE99 keyIndex:{}", masterKeyID);

        int ret;

        if ((masterKeyID < 0) || (masterKeyID > 20)) {
            LogUtils.debug("mKeyIdx err {}", masterKeyID);
            return null;
        }

        if (null == clearData) {
            LogUtils.debug("data null");
            return null;
        }
        if(clearData.length < dataLen) {
            LogUtils.debug("data.length < dataLen");
            return null;
        }

        byte[] sendBuf = new byte[1 + dataLen + 15];
        int keyIndex = getWorkKeyIndex(masterKeyID, workKeyTypeEnum, true);

        byte[] outData = new byte[9];
        sendBuf[0] = (byte) keyIndex;
        System.arraycopy(clearData, 0, sendBuf, 1, dataLen);

        ret = externalComm.sendExtendFrameData((byte) 0x15, (byte) 0xDD, (byte) 0x22, Arrays.copyOf(sendBuf, 1 + dataLen), 30, outData);
        LogUtils.debug("calcMacE99 ret:{} outData:{}", ret, ByteUtils.byteArray2HexString(outData));
        if(ret != 0) {
            return null;
        }

        return Arrays.copyOfRange(outData, 1, 9);
    }

    /**
     * Same frame, validation and result handling as calcMacE99, but with sub-command 0x26.
     */
    byte[] calcMacE919(int masterKeyID, WorkKeyTypeEnum workKeyTypeEnum, byte[] clearData, int dataLen){
        LogUtils.debug("External Pinpad calcMacE919 keyIndex:{}", masterKeyID);

        int ret;

        if ((masterKeyID < 0) || (masterKeyID > 20)) {
            LogUtils.debug("mKeyIdx err {}", masterKeyID);
            return null;
        }

        if (null == clearData) {
            LogUtils.debug("data null");
            return null;
        }
        if(clearData.length < dataLen) {
            LogUtils.debug("data.length < dataLen");
            return null;
        }

        byte[] sendBuf = new byte[1 + dataLen + 15];
        int keyIndex = getWorkKeyIndex(masterKeyID, workKeyTypeEnum, true);

        byte[] outData = new byte[9];
        sendBuf[0] = (byte) keyIndex;
        System.arraycopy(clearData, 0, sendBuf, 1, dataLen);

        ret = externalComm.sendExtendFrameData((byte) 0x15, (byte) 0xDD, (byte) 0x26, Arrays.copyOf(sendBuf, 1 + dataLen), 30, outData);
        LogUtils.debug("calcMacE919 ret:{}", ret);
        if(ret != 0) {
            return null;
        }

        return Arrays.copyOfRange(outData, 1, 9);
    }

    /**
     * SM4 encryption or decryption with a work key. An eight-byte header (01 11 10 26, mode, slot,
     * 01 10) is followed by the first dataLen bytes, sent without padding. The result is the
     * dataLen bytes after the five-byte reply prefix. Returns null on bad input or a non-zero
     * status.
     */
    byte[] sm4ByWorkKey(int masterKeyID, WorkKeyTypeEnum workKeyTypeEnum, byte[] clearData, int dataLen, CalcModeEnum calcModeEnum){
        byte[] plainByte = null;
        int ret;
        byte mode = 0;

        if ((masterKeyID < 0) || (masterKeyID > 20)) {
            LogUtils.debug("mKeyIdx err {}", masterKeyID);
            return null;
        }

        if (null == clearData) {
            LogUtils.debug("data null");
            return null;
        }
        if(clearData.length < dataLen) {
            LogUtils.debug("data.length < dataLen");
            return null;
        }

        byte[] sendBuf = new byte[1 + 3 + dataLen + 12];
        int keyIndex = getWorkKeyIndex(masterKeyID, workKeyTypeEnum, true);
        // 0x01 decrypts, 0x00 encrypts
        if(calcModeEnum == CalcModeEnum.DECRYPT) {
            mode = 0x01;
        }else{
            mode = 0x00;
        }

        plainByte = new byte[1 + 4 +dataLen];
        sendBuf[0] = 0x01;
        sendBuf[1] = 0x11;
        sendBuf[2] = 0x10;
        sendBuf[3] = 0x26;
        sendBuf[4] = mode;
        sendBuf[5] = (byte) keyIndex;
        sendBuf[6] = 0x01;
        sendBuf[7] = 0x10;
        System.arraycopy(clearData, 0, sendBuf, 8, dataLen);
        ret = externalComm.sendFrameData((byte) 0x15, (byte) 0xDC, Arrays.copyOf(sendBuf, 8 + dataLen), plainByte, 30);
        LogUtils.debug("sm4ByWorkKey ret {}",ret);
        if(ret != 0) {
            return null;
        }

        return Arrays.copyOfRange(plainByte, 5, 5 + dataLen);
    }

    /**
     * Encrypts or decrypts with a master key itself, always in the double-length slot masterKeyID
     * + 103. Data is zero-padded to the cipher block, and the returned array runs to the end of
     * the reply, so it has the padded length rather than dataLen. Returns null on bad input, a
     * non-zero status, or a non-zero device status byte.
     */
    byte[] cryptByMasterKey(int masterKeyID, byte[] clearData, int dataLen, AlgorithmModeEnum algorithmModeEnum, CalcModeEnum calcModeEnum){
        int keyIndex;
        byte[] plainByte = null;
        int ret;
        byte mode = 0;

        if ((masterKeyID < 0) || (masterKeyID > 20)) {
            LogUtils.debug("mKeyIdx err {}", masterKeyID);
            return null;
        }

        if (null == clearData) {
            LogUtils.debug("data null");
            return null;
        }
        if(clearData.length < dataLen) {
            LogUtils.debug("data.length < dataLen");
            return null;
        }

        // The buffer holds dataLen + 24 bytes. That is enough for the eight-byte SM4 header plus
        // up to 15 padding bytes, or the three-byte DES header plus up to 7.
        byte[] sendBuf = new byte[1 + 3 + dataLen + 12 + 8];
        keyIndex = masterKeyID + 103;
        byte[] tmpData;
        if(AlgorithmModeEnum.SM4 == algorithmModeEnum) {
            // pad to 16-byte blocks
            tmpData = new byte[((dataLen+ 15)/16)*16];
            // For example, dataLen 20 gives (35/16)*16 = 32, so 12 zero bytes follow the data.
            System.arraycopy(clearData, 0, tmpData, 0, dataLen);

            sendBuf[0] = 0x01;
            sendBuf[1] = 0x11;
            sendBuf[2] = 0x10;
            sendBuf[3] = 0x25;
            sendBuf[4] = (byte) (calcModeEnum == CalcModeEnum.DECRYPT ? 0x01 : 0x00);
            sendBuf[5] = (byte) keyIndex;
            sendBuf[6] = 0x01;
            sendBuf[7] = 0x00;
            System.arraycopy(tmpData, 0, sendBuf, 8, tmpData.length);
        }else{
            // pad to 8-byte blocks
            tmpData = new byte[((dataLen+ 7)/8)*8];
            // For example, dataLen 12 gives (19/8)*8 = 16, while dataLen 16 stays 16.
            System.arraycopy(clearData, 0, tmpData, 0, dataLen);

            sendBuf[0] = 0x00;
            sendBuf[1] = 0x01;
            sendBuf[2] = (byte) keyIndex;
            System.arraycopy(tmpData, 0, sendBuf, 3, tmpData.length);
        }

        if(AlgorithmModeEnum.SM4 == algorithmModeEnum) {
            plainByte = new byte[tmpData.length + 4 + 1];
            ret = externalComm.sendFrameData((byte) 0x15, (byte) 0xDC, Arrays.copyOf(sendBuf, 8 + tmpData.length), plainByte, 30);
        }else{
            // The reply buffers hold the padded length of result bytes.
            plainByte = new byte[tmpData.length + 1];
            // Sub-command 0x42 decrypts and 0x41 encrypts.
            mode = (byte) ((calcModeEnum == CalcModeEnum.DECRYPT) ? 0x42 : 0x41);
            ret = externalComm.sendExtendFrameData((byte) 0x12, (byte) 0xDD, mode, Arrays.copyOf(sendBuf, 3 + tmpData.length), 30, plainByte);
        }
        // the byte before the result is the device status
        if(ret != 0 || plainByte[algorithmModeEnum == AlgorithmModeEnum.DES ? 0 : 4] != 0) {
            LogUtils.debug("desByWorkKey {}", ret);
            return null;
        }

        // For a DES decryption of 16 bytes the reply holds 17 bytes: the status at index 0 and the
        // 16 result bytes from index 1, all of which are returned.
        return Arrays.copyOfRange(plainByte, algorithmModeEnum == AlgorithmModeEnum.DES ? 1 : 5, plainByte.length);
    }

    /**
     * Starts online PIN entry under the PIN work key of a master key and returns the send status;
     * the PIN block reaches the listener later. Returns -2 unless the key index is 0 to 20,
     * minPinLen is at least 4 and not above maxPinLen, maxPinLen is at most 12, timeout is not
     * negative, and listener is non-null. accountBytes must hold at least eight bytes.
     */
    int inputOnlinePin(int masterKeyID, AlgorithmModeEnum algorithmModeEnum, int minPinLen, int maxPinLen, byte[] accountBytes, int timeout, OnPinPadInputListener listener) {
        final byte[] prandomBytes = new byte[8];
        int ret;

        byte[] sendBuf = new byte[128];
        Random r = new Random(System.currentTimeMillis());

        OnFrameListener onFrameListener = new OnFrameListener() {
            @Override
            public void onCommResult(int retCode, byte[] readData) {
                // A transport error code is passed to the listener unchanged, with no data.
                if (0 != retCode) {
                    listener.onInputResult(retCode, null);
                    return;
                }

                // Reply byte 0 decides the result. 0x00 reports -7003 with no data. 0x01 reports 0
                // with a 16-byte PIN block when the reply is longer than 16 bytes, and an 8-byte
                // block otherwise. Any other value reports 0 with null, and a null reply reports
                // nothing.
                if (readData != null) {
                    switch (readData[0]) {
                        case 0x00:
                            LogUtils.debug("PinPad_No_Pin_Input");
                            listener.onInputResult(-7003, null);
                            break;
                        case 0x01:
                            LogUtils.debug("PinPad_Input OK");
                            if (readData.length > 16) {
                                listener.onInputResult(0, Arrays.copyOfRange(readData, 1, 17));
                            } else {
                                listener.onInputResult(0, Arrays.copyOfRange(readData, 1, 9));
                            }
                            break;
                        default:
                            LogUtils.debug("PinPad_ Other");
                            listener.onInputResult(0, null);
                            break;
                    }
                }
            }
        };

        if (masterKeyID > 20 || masterKeyID < 0) {
            LogUtils.debug("mKeyIdx err {}", masterKeyID);
            return -2;
        }

        if (minPinLen > maxPinLen || minPinLen < 4 || maxPinLen > 12 || timeout < 0 || listener == null) {
            LogUtils.error("param error");
            return -2;
        }

        for (int i = 0; i < 8; i++) {
            prandomBytes[i] = (byte) r.nextInt(0x000000FF);
        }

        // For example, master key 2 gives slot 72.
        int workKeyIndex = getWorkKeyIndex(masterKeyID, WorkKeyTypeEnum.PINKEY, true);
        LogUtils.debug("CMD_PIN_MODE TMK {}, TPK realIdx {}", masterKeyID, workKeyIndex);

        Arrays.fill(sendBuf, (byte) 0);

        sendBuf[0] = (byte) workKeyIndex;

        int sendLen = 0;
        // The SM4 frame is 21 bytes: slot, 0x04, eight zero bytes, the account bytes at 10 to 17,
        // then 01 04 12. The DES frame is 10 bytes: slot, 0x00, then the account bytes.
        if(algorithmModeEnum == AlgorithmModeEnum.SM4){
            LogUtils.debug("Alg SM4 pin");
            sendBuf[1] = 0x04;
            System.arraycopy(accountBytes, 0, sendBuf, 10, 8);

            sendLen = 21;
            sendBuf[18] = 0x01;
            sendBuf[19] = 0x04;
            sendBuf[20] = 0x12;
        }else{
            sendBuf[1] = 0x00;
            System.arraycopy(accountBytes, 0, sendBuf, 2, 8);

            sendLen = 10;
        }

        // This overload takes a timeout and a listener, so the result arrives through
        // onFrameListener rather than in a reply buffer.
        ret = externalComm.sendFrameData((byte) 0x12, (byte) 0xE9, Arrays.copyOf(sendBuf, sendLen), timeout, onFrameListener);
        LogUtils.debug("CMD_PIN_MODE {}", ret);
        return ret;
    }

    /**
     * Routes by the signing flag. During a signature only the signature device is cancelled.
     * Otherwise a cancel frame 0x13/0x8C is sent to the PIN pad, and then ExternalComm's cancel is
     * called.
     */
    void cancelOperation(){
        if(signing) {
            electronicSignComm.cancel();
        }else{
            int ret = externalComm.sendFrameData((byte) 0x13, (byte) 0x8C,null, (byte[]) null, 1);
            LogUtils.debug("CMD_CANCEL {}", ret);
            externalComm.cancel();
        }
    }

    /**
     * Sends command 0x13/0xAF with no data and no reply buffer, so only the status code comes
     * back.
     */
    int getDeviceInfo(){
        int ret;

        ret = externalComm.sendFrameData((byte) 0x13, (byte) 0xAF, null, (byte[]) null, 1);
        LogUtils.debug("CMD_GET_DEVICE_INFO {}", ret);

        return ret;
    }

    /**
     * Requests the serial number with sub-command 0x04. The reply is accepted only when byte 0
     * echoes 0x04 and byte 1 is 0; the eleven bytes at 2 to 12 then become the string, decoded
     * with the platform default charset. Any other outcome gives null.
     */
    String getSn(){
        int ret;
        byte[] sendBuf = new byte[16];
        byte[] receBuf = new byte[64];

        sendBuf[0] = 0x04;
        ret = externalComm.sectionFrameData((byte) 0x12, (byte)0xDB, Arrays.copyOf(sendBuf, 0 + 1), receBuf, 1000);
        LogUtils.debug("extPinPadGetSn {}", ret);

        if((ret == 0) && (receBuf[0] == 4) && (receBuf[2 - 1] == 0)) {
            return new String(Arrays.copyOfRange(receBuf, 2, 13));
        }
        return null;
    }

    /**
     * Maps a master key index m and a work key type to a device slot. The base is 55 + 4m in the
     * two-way range and 161 + 4m otherwise. The type then adds 4m plus 1 for PIN, 0 for MAC, 2 for
     * TD and 3 for encryption keys. For m = 2 two-way: base 63, so PIN 72, MAC 71, TD 73,
     * encryption 74. Any other type returns -2.
     */
    private int getWorkKeyIndex(int masterKeyID, WorkKeyTypeEnum workKeyTypeEnum, boolean twoWay) {
        int workKeyIndex;

        workKeyIndex = twoWay ? (54 + masterKeyID * 4 + 1) : (160 + masterKeyID * 4 + 1);

        if (workKeyTypeEnum == WorkKeyTypeEnum.PINKEY) {
            workKeyIndex = workKeyIndex + (masterKeyID * 4 + 1);
            LogUtils.debug("Tmk {}, wKey is tpk,idx {}", masterKeyID, workKeyIndex);
        } else if (workKeyTypeEnum == WorkKeyTypeEnum.MACKEY) {
            workKeyIndex = workKeyIndex + (masterKeyID * 4 + 0);
            LogUtils.debug("Tmk {}, wKey is tak,idx {}", masterKeyID, workKeyIndex);
        } else if (workKeyTypeEnum == WorkKeyTypeEnum.TDKEY) {
            workKeyIndex = workKeyIndex + (masterKeyID * 4 + 2);
            LogUtils.debug("Tmk {}, wKey is tdk,idx {}", masterKeyID, workKeyIndex);
        } else if (workKeyTypeEnum == WorkKeyTypeEnum.ENCRYPTIONKEY) {
            workKeyIndex = workKeyIndex + (masterKeyID * 4 + 3);
            LogUtils.debug("Tmk {}, wKey is enk,idx {}", masterKeyID, workKeyIndex);
        } else {
            LogUtils.debug("Not support update {}", workKeyTypeEnum);
            return -2;
        }
        return workKeyIndex;
    }

    /**
     * Shows text on the pad. row is one-based and sent as row - 1, col is sent unchanged, and the
     * text is followed by a zero byte. The 128-byte buffer limits clearData to 122 bytes. Returns
     * -2 for a row below 1 or null text, and -1 on a send or acknowledgement failure.
     */
    int pinPadDisplay(int row, int col, boolean isAnti, byte[] clearData){
        int ret;

        byte[] sendBuf = new byte[128];

        if((row < 1) || (clearData == null)) {
            return -2;
        }

        sendBuf[0] = (byte) 0xA0;
        sendBuf[1] = (byte) (row - 1);
        sendBuf[2] = (byte) col;
        sendBuf[3] = (byte) 0x04;

        // inverted display flag
        if(isAnti){
            sendBuf[4] = (byte) 0x01;
        }else{
            sendBuf[4] = (byte) 0x00;
        }
        System.arraycopy(clearData, 0, sendBuf, 5, clearData.length);
        sendBuf[5+clearData.length] = (byte) 0x00;

        ret = externalComm.sendFrameData((byte) 0x12, (byte)0xDB, Arrays.copyOf(sendBuf, 5+clearData.length +1));
        if(ret == 0) {
            ret = externalComm.receiveAckFrame(100);
            if(ret != 0) {
                LogUtils.debug("Ack err ");
                return -1;
            }
            // After a successful acknowledgement the receive buffer is cleared and the port
            // closed, so the port is closed whenever this returns 0.
            commInterface.commClearBuffer();
            commInterface.commClose();
            return ret;
        }else{
            LogUtils.debug("pinPadDisp err {}", ret);
            return -1;
        }

    }

    /**
     * Starts signature capture. An init frame 0xD0 with data 01 must get reply 0xE0 within timeout
     * 1. Frame 0xA2 with the message bytes then waits asynchronously for 0xB2. Returns the first
     * non-zero status or 0; the signature reaches the listener later.
     */
    int startSignature(String message,int timeout, OnSignatureListener listener){
        byte[] recBuf = new byte[8];

        int ret;

        OnFrameListener onFrameListener;

        LogUtils.debug("Enter signature");
        ret = electronicSignComm.dealFrameData((byte)0xD0, new byte[]{(byte)0x01}, (byte)0xE0, recBuf, 1);
        if(ret != 0){
            LogUtils.error("Init err{}", ret);
            return ret;
        }
        // Set before the capture frame, so a cancelOperation call made meanwhile cancels the
        // signature device instead of the PIN pad.
        signing = true;

        onFrameListener = new OnFrameListener() {
            @Override
            public void onCommResult(int retCode, byte[] readData) {
                byte[] signData = null;
                // The flag is cleared before the listener runs. On success the first three reply
                // bytes are dropped, and afterwards frame 0xA3 is sent expecting 0xB3.
                signing = false;

                if(retCode == 0) {
                    signData = Arrays.copyOfRange(readData, 3, readData.length);
                }
                listener.onSignatureResult(retCode, signData);
                electronicSignComm.dealFrameData((byte)0xA3, null, (byte)0xB3, (byte[]) null, 1000);
            }
        };
        // message.getBytes uses the platform default charset, and a null message throws.
        ret = electronicSignComm.dealFrameData((byte)0xA2, message.getBytes(), (byte)0xB2, onFrameListener, timeout);
        if(ret != 0){
            LogUtils.error("call sign err{}", ret);
            // Clearing the flag on a failed start sends later cancels back to the PIN pad.
            signing = false;
        }

        return ret;
    }

    /**
     * Offline PIN entry in two frames: eight random bytes go to the pad with command 0x12/0x8B,
     * then 0x12/0xE9 starts entry with maxLen and 0x55. Returns -2 if maxLen is above 12, timeout
     * is negative or listener is null, otherwise the send status. The PIN cipher arrives through
     * the listener.
     */
    int inputOfflinePin(int minLen, int maxLen, int timeout, OnPinPadInputListener listener){
        LogUtils.debug("External PinPad inputOfflinePin minLen:{} maxLen:{}", minLen, maxLen);

        int ret;
        byte[] data;
        byte[] randomBytes = new byte[8];

        OnFrameListener onFrameListener;
        Random r;

        if(maxLen > 12 || timeout < 0 || listener == null) {
            LogUtils.error("param error");
            return -2;
        }

        // random bytes used by the EMV kernel for the offline PIN cipher
        r = new SecureRandom();
        for (int i = 0; i < randomBytes.length; i++) {
            randomBytes[i] = (byte) r.nextInt(0x000000FF);
        }

        onFrameListener = new OnFrameListener() {
            @Override
            public void onCommResult(int retCode, byte[] readData) {
                if (0 != retCode) {
                    // On a transport error the operation is cancelled before the error is
                    // reported.
                    cancelOperation();
                    listener.onInputResult(retCode, null);
                    return;
                }

                // Reply byte 0 is handled as in inputOnlinePin, except on 0x01. There the random
                // bytes and the 16- or 8-byte cipher go to both EmvCore and EmvL2 before the
                // listener is told, so both kernels hold them when the caller continues.
                if (readData != null) {
                    switch (readData[0]) {
                        case 0x00:
                            LogUtils.debug("PinPad_No_Pin_Input");
                            listener.onInputResult(-7003, null);
                            break;
                        case 0x01:
                            LogUtils.debug("PinPad_Input OK");
                            if (readData.length > 16) {
                                EmvCore.getInstance().setEmvOfflineCipher(randomBytes, Arrays.copyOfRange(readData, 1, 17));
                                EmvL2.getInstance().setEmvOfflineCipher(randomBytes, Arrays.copyOfRange(readData, 1, 17));
                                listener.onInputResult(0, Arrays.copyOfRange(readData, 1, 17));
                            } else {
                                EmvCore.getInstance().setEmvOfflineCipher(randomBytes, Arrays.copyOfRange(readData, 1, 9));
                                EmvL2.getInstance().setEmvOfflineCipher(randomBytes, Arrays.copyOfRange(readData, 1, 9));
                                listener.onInputResult(0, Arrays.copyOfRange(readData, 1, 9));
                            }
                            break;
                        default:
                            LogUtils.debug("PinPad_ Other");
                            listener.onInputResult(0, null);
                            break;
                    }
                }
            }
        };

        // A failure here returns before PIN entry is started, so the listener is never called.
        ret = externalComm.sendFrameData((byte) 0x12, (byte) 0x8B, randomBytes, (byte[])null, 10);
        LogUtils.debug("send data ret:{}", ret);
        if(ret != 0) {
            return ret;
        }

        data = new byte[2];
        data[0] = (byte)maxLen;
        data[1] = (byte)0x55;

        ret = externalComm.sendFrameData((byte) 0x12, (byte) 0xE9, data, timeout, onFrameListener);
        LogUtils.debug("inputOfflinePin ret:{}", ret);
        return ret;
    }

}
