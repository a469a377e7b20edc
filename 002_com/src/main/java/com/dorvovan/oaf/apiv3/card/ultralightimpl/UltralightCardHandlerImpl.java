/*
 * Drives an Ultralight C card through one generic native entry point, Ddi.ddi_rf_ioctl_for_java,
 * choosing the operation by a command code: 62 for key authentication, 60 for block read, 61 for
 * block write and 63 for raw command exchange, as the log texts name them. Each call passes a
 * 100-byte parameter buffer with its length, a 1024-byte data buffer and an int array whose first
 * slot holds a data length. Errors come back as -2, -4 or -1, or as null for the byte-array
 * methods.
 */
package com.dorvovan.oaf.apiv3.card.ultralightimpl;

import android.content.Context;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.dorvovan.oaf.apiv3.card.ultralight.UltralightCCardHandler;
import com.xinguodu.ddiinterface.Ddi;

public class UltralightCardHandlerImpl implements UltralightCCardHandler {
    private Context context;

    UltralightCardHandlerImpl(Context context) {
        this.context = context;
    }


    @Override
    public int authority(byte[] key) {
        try {
            byte[] param = new byte[100];
            byte[] output = new byte[1024];
            int[] outputLen = new int[10];
            int ret;
            // The key must hold at least 16 bytes and only the first 16 are sent. A null key
            // throws here, and the catch turns that into -1.
            if (key.length < 16) {
                LogUtils.error("write_data length error");
                return -2;
            } else {
                System.arraycopy(key, 0, param, 0, 16);
                if ((ret = Ddi.ddi_rf_ioctl_for_java(62, 16, param, outputLen, output)) != 0) {
                    LogUtils.error("ulc_auth_key error,ret = " + ret);
                }
            }
            if (ret == 0) {
                return 0;
            } else {
                // -7 maps to -4, -6 maps to -2, and any other nonzero code maps to -1.
                return ret == -7 ? -4 : (ret == -6 ? -2 : -1);
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
    }

    @Override
    public byte[] readBlock(byte blockNo) {
        try {
            byte[] param = new byte[100];
            int[] outputLen = new int[10];
            byte[] output = new byte[1024];
            int ret;
            // The block number is the only parameter byte, hence a parameter length of 1.
            param[0] = blockNo;
            if ((ret = Ddi.ddi_rf_ioctl_for_java(60, 1, param, outputLen, output)) != 0) {
                LogUtils.error("ulc_read_block error,ret = " + ret);
                return null;
            } else {
                LogUtils.debug("read data len:{}",  outputLen[0]);
                // The response length comes from outputLen[0], so only that many bytes are copied
                // out of the 1024-byte buffer.
                byte[] data = new byte[outputLen[0]];
                System.arraycopy(output, 0, data, 0, outputLen[0]);
                return data;
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public int writeBlock(byte blockNo, byte[] data) {
        try {
            byte[] param = new byte[100];
            byte[] buffer = new byte[1024];
            int[] bufferLen = new int[10];
            int ret;
            param[0] = blockNo;
            // At least 4 bytes are required, and only the first 4 are written. Here the data
            // buffer carries input, and bufferLen[0] = 4 gives its length.
            if (data.length < 4) {
                LogUtils.error("write_data length error");
                return -2;
            } else {
                bufferLen[0] = 4;
                System.arraycopy(data, 0, buffer, 0, 4);
                if ((ret = Ddi.ddi_rf_ioctl_for_java(61, 1, param, bufferLen, buffer)) != 0) {
                    LogUtils.error("ulc_write_block error,ret = " + ret);
                }
            }
            if (ret == 0) {
                return 0;
            } else {
                return ret == -7 ? -4 : (ret == -6 ? -2 : -1);
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
    }

    @Override
    public byte[] exchangeCmd(byte[] cmd) {
        try {
            byte[] param = new byte[100];
            int[] outputLen = new int[10];
            byte[] output = new byte[1024];
            // The command goes after a 4-byte length prefix in the 100-byte buffer, so commands
            // over 96 bytes make arraycopy throw, and the catch returns null.
            int cmdLen = cmd.length;
            byte[] lenBytes = ByteUtils.int2ByteArray(cmdLen);
            // 4-byte length prefix followed by the command
            System.arraycopy(lenBytes, 0, param, 0, 4);
            System.arraycopy(cmd, 0, param, 4, cmdLen);
            LogUtils.debug("lParam:{}", ByteUtils.byteArray2HexString(param));
            int ret;
            // The parameter length covers the prefix plus the command, e.g. a 5-byte command is
            // sent with length 9.
            if ((ret = Ddi.ddi_rf_ioctl_for_java(63, 4 + cmdLen, param, outputLen, output)) != 0) {
                LogUtils.error("ulc_exchange_cmd error,ret = " + ret);
                return null;
            } else {
                LogUtils.debug("exchange cmd len:{}", outputLen[0]);
                byte[] response = new byte[outputLen[0]];
                System.arraycopy(output, 0, response, 0, outputLen[0]);
                return response;
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return null;
        }
    }
}
