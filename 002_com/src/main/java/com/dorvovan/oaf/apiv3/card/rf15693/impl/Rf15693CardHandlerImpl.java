/*
 * Runs tag commands on the contactless reader through Ddi: open powers up the RF field, close
 * removes the tag and shuts the field down, and every command in between goes through
 * ddi_rf_ioctl_for_java. Each call passes a command code, a parameter count, parameter bytes in
 * cCmd, a length array cmdLen and a 1024-byte data buffer wpData. Before the call, cmdLen[0] and
 * wpData carry outgoing data; after it, they carry the reply and its length. Readers decode wpData
 * into byte arrays or a Rf15693CardEntity, and writers pass the driver result through
 * convertResultCode. open is meant to succeed before any command is sent.
 */
package com.dorvovan.oaf.apiv3.card.rf15693.impl;

import android.content.Context;

import com.dorvovan.common.LogUtils;
import com.dorvovan.oaf.apiv3.card.rf15693.Rf15693CardEntity;
import com.dorvovan.oaf.apiv3.card.rf15693.Rf15693CardHandler;
import com.xinguodu.ddiinterface.Ddi;

public class Rf15693CardHandlerImpl implements Rf15693CardHandler {

    private Context context;

    Rf15693CardHandlerImpl(Context context) {
        this.context = context;
    }

    @Override
    public boolean open() {
        LogUtils.debug("open contactless slot");
        // The result of ddi_rf_open is ignored; success is judged by the power-on result alone.
        Ddi.ddi_rf_open();
        // 激活非接触卡
        final int ret = Ddi.ddi_rf_poweron(15);
        LogUtils.debug("ddi_rf_poweron ret:{}", ret);
        return ret == 0;
    }

    @Override
    public void close() {
        LogUtils.debug("close contactless slot");
        // Tears down in remove, power-off, close order, and ignores all three results.
        Ddi.ddi_rf_remove();
        Ddi.ddi_rf_poweroff();
        Ddi.ddi_rf_close();
    }

    @Override
    public boolean isCardExist() {
        final int ret = Ddi.ddi_rf_get_status();
        LogUtils.debug("ddi_rf_get_status {}", ret);

        // Only statuses above 1 count as a card being present.
        return ret > 1;

    }

    @Override
    public Rf15693CardEntity getCardInfo() {
        try {
            Rf15693CardEntity entity = new Rf15693CardEntity();
            byte[] sCmd = new byte[100];
            int[] lcmd = new int[10];
            byte[] wpbuff = new byte[1024];
            byte[] cCmd = sCmd, wpData = wpbuff;
            int cmdLen[] = lcmd;
            {
                cmdLen[0] = 0;  //no parameter
                // Sends no parameter bytes; the reply layout is decoded below.
                final int ret = Ddi.ddi_rf_ioctl_for_java(40, cmdLen[0], cCmd, cmdLen, wpData);
                if (ret != 0) {
                    LogUtils.error("getCardInfo error ret = " + ret);
                    return null;
                }

                // The reply is read at fixed offsets: flag at 0, UID at 1 to 8, DSFID at 9, AFI at
                // 10, block count at 11 to 12, block size at 13 to 14, IC reference at 15.
                // cmdLen[0] is not checked, so bytes the driver did not write read as 0 from the
                // fresh buffer.
                int index = 0;
                entity.setInfoFlag(wpData[index++]);

                byte[] cardUid = new byte[8];
                System.arraycopy(wpData, index, cardUid, 0, 8);
                index += 8;
                entity.setCardUid(cardUid);

                entity.setDsfid(wpData[index++]);
                entity.setAfi(wpData[index++]);

                // Big-endian 16-bit value. The masks stop sign extension: byte 0x80 shifted gives
                // 0xFFFF8000, which is masked to 0x8000, and a low byte 0xFF adds 255 rather than
                // -1.
                int totalBlockNum=(wpData[index++]<<8)&0xff00;
                totalBlockNum+=(wpData[index++]<<0)&0xff;
                entity.setTotalBlockNum(totalBlockNum);

                int singleBlockSize=(wpData[index++]<<8)&0xff00;
                singleBlockSize+=(wpData[index++]<<0)&0xff;
                entity.setSingleBlockSize(singleBlockSize);

                entity.setIcReference(wpData[index++]);

            }
            return entity;
        }
         catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
                    e.printStackTrace();
                    return null;
                }
    }

    @Override
    public byte[] getCardSecInfo(byte reqFlags, byte uidAddr) {
        try{
            byte[] sCmd = new byte[100];
            int[] lcmd = new int[10];
            byte[] wpbuff = new byte[1024];
            byte[] cCmd = sCmd, wpData = wpbuff;
            int cmdLen[] = lcmd;
            {
                cmdLen[0] = 0;
                // Two parameter bytes are sent: reqFlags, then uidAddr.
                cCmd[0] = reqFlags;
                cCmd[1] = uidAddr;

                final int ret = Ddi.ddi_rf_ioctl_for_java(41, 2, cCmd, cmdLen, wpData);
                if (ret != 0)
                {
                    LogUtils.error("nfc_15693_get_card_SecInfo error ret = " + ret);
                    return null;
                }

                // 返回数据长度在cmdLen[0]中
                LogUtils.debug("return data len:{}", cmdLen[0]);
                // The result is exactly as long as the driver reports. Example: cmdLen[0] = 5
                // returns wpData[0..4].
                byte[] pData = new byte[cmdLen[0]];
                System.arraycopy(wpData, 0, pData, 0, cmdLen[0]);
                return pData;
            }
        }catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return null;
        }

    }

    @Override
    public int writeSingleBlock(byte reqFlags, byte blockAddr, byte[] value) {
        try{
            // Null or fewer than 4 bytes returns -2 before any driver call. Only the first 4 bytes
            // are written, and extra bytes are ignored.
            if(value == null || value.length < 4 )
            {
                LogUtils.error("write_data length error");
                return -2;
            }

            byte[] sCmd = new byte[100];
            int[] lcmd = new int[10];
            byte[] wpbuff = new byte[1024];
            byte[] cCmd = sCmd, wpData = wpbuff;
            int cmdLen[] = lcmd;
            {
                cCmd[0] = reqFlags;
                cCmd[1] = blockAddr;

                // The outgoing data length goes in cmdLen[0], and the data itself in wpData.
                cmdLen[0] = 4;
                System.arraycopy(value, 0, wpData, 0, 4);

                final int ret = Ddi.ddi_rf_ioctl_for_java(42, 2, cCmd, cmdLen, wpData);
                if(ret != 0)
                {
                    LogUtils.error("write_single_block error,ret = " + ret );
                }
                // Failures are logged and then mapped; success maps to 0.
                return convertResultCode(ret);

            }

        }catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
    }

    @Override
    public byte[] readSingleBlock(byte reqFlags, byte blockAddr) {
        try{
            byte[] sCmd = new byte[100];
            int[] lcmd = new int[10];
            byte[] wpbuff = new byte[1024];
            byte[] pValue = new byte[4];
            byte[] cCmd = sCmd, wpData = wpbuff;
            int cmdLen[] = lcmd;
            {
                cCmd[0] = reqFlags;
                cCmd[1] = blockAddr;

                // cmdLen is not reset, but the array is freshly allocated, so it starts at 0.
                final int ret = Ddi.ddi_rf_ioctl_for_java(44, 2, cCmd, cmdLen, wpData);

                if (ret != 0)
                {
                    LogUtils.error("read_single_block error,ret = " + ret);
                    return null;
                }
                LogUtils.debug("wpLen:{}",cmdLen[0]);
                // The result is always exactly 4 bytes; the reported length in cmdLen[0] is only
                // logged.
                System.arraycopy(wpData, 0, pValue, 0, 4);
                return pValue;

            }

        }catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return null;
        }

    }

    @Override
    public int writeMultiBlock(byte reqFlags, byte blockAddr, byte blockCount, byte[] pData) {
        try{
            byte[] sCmd = new byte[100];
            int[] lcmd = new int[10];
            byte[] wpbuff = new byte[1024];
            byte[] cCmd = sCmd, wpData = wpbuff, pValue = pData;
            int cmdLen[] = lcmd;
            {
                cmdLen[0] = 0;
                cCmd[0] = reqFlags;
                cCmd[1] = blockAddr;
                cCmd[2] = blockCount;

                // The whole pData array is sent whatever blockCount says. A null pData or one
                // longer than 1024 bytes throws inside the try and returns -1.
                cmdLen[0] = pData.length;
                System.arraycopy(pValue, 0, wpData, 0, pValue.length);

                // Three parameter bytes are sent: flags, first block and block count.
                final int ret = Ddi.ddi_rf_ioctl_for_java(43, 3, cCmd, cmdLen, wpData);

                if(ret != 0)
                {
                    LogUtils.error("write_multi_block error,ret = " + ret);
                }
                return convertResultCode(ret);
            }

        }catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }

    }

    @Override
    public byte[] readMultiBlock(byte reqFlags, byte blockAddr, byte blockCount) {
        try {
        byte[] sCmd = new byte[100];
        int[] lcmd = new int[10];
        byte[] wpbuff = new byte[1024];
        byte[] cCmd = sCmd, wpData = wpbuff;
        int cmdLen[] = lcmd;
        {
            cmdLen[0] = 0;
            cCmd[0] = reqFlags;
            cCmd[1] = blockAddr;
            cCmd[2] = blockCount;
            final int ret = Ddi.ddi_rf_ioctl_for_java(45, 3, cCmd, cmdLen, wpData);
            if(ret != 0)
            {
                LogUtils.error("read_multi_block error,ret = " + ret);
                return null;
            }
            LogUtils.debug("read data len: {}", cmdLen[0]);
            // Sized by the driver-reported length, so a zero length returns an empty array, not
            // null.
            byte[] pData = new byte[cmdLen[0]];
            System.arraycopy(wpData, 0, pData, 0, pData.length);
            return pData;
        }

        }catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public int selectTag() {
        try{
            byte[] sCmd = new byte[100];
            int[] lcmd = new int[10];
            byte[] wpbuff = new byte[1024];
            byte[] cCmd = sCmd, wpData = wpbuff;
            int cmdLen[] = lcmd;
            {
                cmdLen[0] = 0;

                // Sends no parameters; any nonzero driver result is logged and mapped by
                // convertResultCode.
                final int ret = Ddi.ddi_rf_ioctl_for_java(46, cmdLen[0], cCmd, cmdLen, wpData);
                if(ret != 0)
                {
                    LogUtils.error("slect_tag error,ret = " + ret);
                }
                return convertResultCode(ret);

            }
        }catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
    }

    @Override
    public int keepCalm() {
        try {
            byte[] sCmd = new byte[100];
            int[] lcmd = new int[10];
            byte[] wpbuff = new byte[1024];
            byte[] cCmd = sCmd, wpData = wpbuff;
            int cmdLen[] = lcmd;
            {
                cmdLen[0] = 0;

                // Sends no parameters; the result is mapped the same way as selectTag.
                final int ret = Ddi.ddi_rf_ioctl_for_java(47, cmdLen[0], cCmd, cmdLen, wpData);
                if(ret != 0)
                {
                    LogUtils.error("keep_calm error,ret = " + ret);
                }
                return convertResultCode(ret);

            }

        }catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }

    }

    @Override
    public int resetReady() {
        try {
            byte[] sCmd = new byte[100];
            int[] lcmd = new int[10];
            byte[] wpbuff = new byte[1024];
            byte[] cCmd = sCmd, wpData = wpbuff;
            int cmdLen[] = lcmd;
            {
                cmdLen[0] = 0;

                // Sends no parameters; the result is mapped the same way as selectTag.
                final int ret = Ddi.ddi_rf_ioctl_for_java(48, cmdLen[0], cCmd, cmdLen, wpData);
                if(ret != 0 )
                {
                    LogUtils.error("reset_ready error,ret = " + ret);
                }
                return convertResultCode(ret);

            }

        }catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }

    }

    @Override
    public int lockBlock(byte blockAddr) {
        try{
            byte[] sCmd = new byte[100];
            int[] lcmd = new int[10];
            byte[] wpbuff = new byte[1024];
            byte[] cCmd = sCmd, wpData = wpbuff;
            int cmdLen[] = lcmd;
            {
                cmdLen[0] = 0;
                cCmd[0] = blockAddr;
                // The block address is the only parameter byte.
                final int ret = Ddi.ddi_rf_ioctl_for_java(49, 1, cCmd, cmdLen, wpData);
                if(ret != 0)
                {
                    LogUtils.error("lock_block error,ret = " + ret);
                }
                return convertResultCode(ret);

            }

        }catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }

    }

    @Override
    public int writeAfi(byte afi) {
        try{

            byte[] sCmd = new byte[100];
            int[] lcmd = new int[10];
            byte[] wpbuff = new byte[1024];
            byte[] cCmd = sCmd, wpData = wpbuff;
            int cmdLen[] = lcmd;
            {
                cmdLen[0] = 0;
                cCmd[0] = afi;
                // The new AFI is the only parameter byte.
                final int ret = Ddi.ddi_rf_ioctl_for_java(50, 1, cCmd, cmdLen, wpData);
                if (ret != 0)
                {
                    LogUtils.error("write_afi error,ret = " + ret);
                }
                return convertResultCode(ret);

            }
        }catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
    }

    @Override
    public int lockAfi() {
        try{
            byte[] sCmd = new byte[100];
            int[] lcmd = new int[10];
            byte[] wpbuff = new byte[1024];
            byte[] cCmd = sCmd, wpData = wpbuff;
            int cmdLen[] = lcmd;
            {
                cmdLen[0] = 0;
                // Sends no parameters; the result is mapped by convertResultCode.
                final int ret = Ddi.ddi_rf_ioctl_for_java(51, cmdLen[0], cCmd, cmdLen, wpData);
                if(ret != 0)
                {
                    LogUtils.error("lock_afi error,ret = " + ret);
                }
                return convertResultCode(ret);

            }

        }catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
    }

    @Override
    public int writeDsfid(byte dsfid) {
        try{
            byte[] sCmd = new byte[100];
            int[] lcmd = new int[10];
            byte[] wpbuff = new byte[1024];
            byte[] cCmd = sCmd, wpData = wpbuff;
            int cmdLen[] = lcmd;
            {
                cmdLen[0] = 0;
                cCmd[0] = dsfid;
                // The new DSFID is the only parameter byte.
                final int ret = Ddi.ddi_rf_ioctl_for_java(52, 1, cCmd, cmdLen, wpData);
                if(ret != 0)
                {
                    LogUtils.error("write_dsfid error,ret = " + ret);
                }
                return convertResultCode(ret);

            }

        }catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }

    }

    @Override
    public int lockDsfid() {
        try{
            byte[] sCmd = new byte[100];
            int[] lcmd = new int[10];
            byte[] wpbuff = new byte[1024];
            byte[] cCmd = sCmd, wpData = wpbuff;
            int cmdLen[] = lcmd;
            {
                cmdLen[0] = 0;
                // Sends no parameters; the result is mapped by convertResultCode.
                final int ret = Ddi.ddi_rf_ioctl_for_java(53, cmdLen[0], cCmd, cmdLen, wpData);
                if(ret != 0){
                    LogUtils.error("lock_dsfid error,ret = " + ret);
                }
                return convertResultCode(ret);

            }

        }catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }

    }

    /**
     * Maps driver results for the write, lock and state commands: 0 stays 0, -7 becomes -4, -6
     * becomes -2, and any other value becomes -1. Example: -3 returns -1. Because writeSingleBlock
     * also returns -2 for short input, a caller cannot tell that case from a driver -6.
     */
    private int convertResultCode(int result) {
        if (result == 0) {
            return 0;
        } else if (result == -7) {
            return -4;
        } else if (result == -6) {
            return -2;
        } else {
            return -1;
        }
    }
}
