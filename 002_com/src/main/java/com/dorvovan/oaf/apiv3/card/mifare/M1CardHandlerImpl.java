/*
 * Wraps the Ddi native RF calls for UID reading, key authentication, raw block and value block
 * access, and value operations. Each method checks its entity, calls one Ddi function and maps the
 * driver's return code to the handler's own codes: 0 stays 0, -7 becomes -4, -6 becomes -2, and
 * the rest become a method-specific fallback. Exceptions and native linkage errors are caught, so
 * a missing native library yields the fallback code or null rather than a crash. The methods keep
 * no state between calls.
 */
package com.dorvovan.oaf.apiv3.card.mifare;

import android.content.Context;
import android.text.TextUtils;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.xinguodu.ddiinterface.Ddi;
import com.xinguodu.ddiinterface.struct.StrMfAuth;

import java.util.Arrays;

class M1CardHandlerImpl implements M1CardHandler {
    private final String serviceName = "M1CardHandlerService";
    private Context context;

    M1CardHandlerImpl(Context context) {
        this.context = context;
    }

    @Override
    public String readUid() {
        String uid = null;
        try {
            // first byte holds the uid length, followed by the uid bytes
            byte[] uid_len = new byte[64];
            // A zero return means the driver filled the buffer. Byte 0 is then the UID length, so
            // a buffer starting 04 AA BB CC DD gives the hex of bytes 1 to 4; any nonzero return
            // leaves uid null.
            if (Ddi.ddi_rf_ioctl_Uid(uid_len) == 0) {
                uid = ByteUtils.byteArray2HexString(Arrays.copyOfRange(uid_len, 1, 1 + uid_len[0]));
            }
            return uid;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public int authority(AuthEntity entity) {
        // A null entity returns -2, the same code as invalid fields.
        if (entity == null) {
            return -2;
        }
        try {
            M1KeyTypeEnum keyType = entity.keyType;
            String uid = entity.uid;
            int blkNo = entity.blkNo;
            byte[] pwd = entity.pwd;

            // The block number must fit in one byte because it is cast below. The uid must be a
            // non-empty hex string and the key must be present.
            if (blkNo > 0xff || keyType == null || TextUtils.isEmpty(uid) || pwd == null) {
                return -2;

            }
            LogUtils.debug("keyType:" + keyType + "\nserialNo:" + uid +
                    "\nblkNo:" + blkNo);

            StrMfAuth strMfAuth = new StrMfAuth();

            // 0x60 requests key A authentication; every other non-null key type falls to 0x61 (key
            // B).
            if (keyType == M1KeyTypeEnum.KEYTYPE_A) {
                strMfAuth.setAuthmode((byte) 0x60);
            } else {
                strMfAuth.setAuthmode((byte) 0x61);
            }

            strMfAuth.setBlock((byte) blkNo);

            strMfAuth.setKey(pwd);
            // The uid string is converted from hex to bytes, which is the same form readUid
            // returns.
            strMfAuth.setUid(ByteUtils.hexString2ByteArray(uid));
            int ret = Ddi.ddi_rf_ioctl_Mf_Auth(strMfAuth);
            LogUtils.debug("ddi_rf_ioctl_Mf_Auth return:{}", ret);
            // Here the fallback is -10301, so for example a driver return of -3 becomes -10301
            // while -7 becomes -4.
            if (ret == 0)
                return 0;
            else
                return ret == -7 ? -4 :
                        ret == -6 ? -2 : -10301;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -10301;
        }
    }

    @Override
    public int readBlock(BlockEntity entity) {
        if (entity == null) {
            return -2;
        }
        try {
            int blkNo = entity.blkNo;
            // One block is 16 bytes; the driver fills this buffer in place.
            byte[] blkValue = new byte[16];
            if (blkNo > 0xff) {
                return -2;
            }
            int ret = Ddi.ddi_rf_ioctl_readRaw((byte) blkNo, blkValue);
            LogUtils.debug("ddi_rf_ioctl_readRaw return:{}", ret);
            if (ret == 0) {
                LogUtils.debug("blkValue:{}", ByteUtils.byteArray2HexStringWithSpace(blkValue));
                // The entity's data is replaced only on success, so after a failure it keeps its
                // earlier contents.
                entity.setBlkData(blkValue);
                return 0;
            } else {
                // Driver code 8 is passed through unchanged, -7 and -6 are remapped, and anything
                // else, e.g. -5, becomes -1.
                return ret == -7 ? -4 :
                        ret == -6 ? -2 :
                                ret == 8 ? ret : -1;
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
    }

    @Override
    public int readBlockValue(BlockEntity entity) {
        if (entity == null) {
            return -2;
        }
        try {
            int blkNo = entity.blkNo;
            if (blkNo > 0xff) {
                return -2;

            }
            // A one-element array serves as an output parameter for the value that the driver
            // reads.
            int[] blkValue = new int[1];
            int ret = Ddi.ddi_rf_ioctl_readValue((byte) blkNo, blkValue);
            LogUtils.debug("ddi_rf_ioctl_readValue return:{}", ret);
            if (ret == 0) {
                LogUtils.debug("blkValue:{}", blkValue[0]);
                // As in readBlock, the entity is written only when the driver returns 0.
                entity.setBlkValue(blkValue[0]);
                return 0;
            } else {
                return ret == -7 ? -4 :
                        ret == -6 ? -2 :
                                ret == 8 ? ret : -1;
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
    }

    @Override
    public int writeBlock(BlockEntity entity) {
        if (entity == null) {
            return -2;
        }
        try {
            int blkNo = entity.blkNo;
            byte[] blkValue = entity.getBlkData();
            // Null or empty data is rejected; its length is not compared with the 16-byte block
            // size here.
            if (blkNo > 0xff || blkValue == null || blkValue.length <= 0) {
                return -2;
            }
            int ret = Ddi.ddi_rf_ioctl_writeRaw((byte) blkNo, blkValue);
            LogUtils.debug("ddi_rf_ioctl_writeRaw return:{}", ret);
            if (ret == 0) {
                return 0;
            } else {
                return ret == -7 ? -4 :
                        ret == -6 ? -2 :
                                ret == 8 ? ret : -1;
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
    }

    @Override
    public int writeBlockValue(BlockEntity entity) {
        if (entity == null) {
            return -2;
        }
        try {
            int blkNo = entity.blkNo;
            if (blkNo > 0xff) {
                return -2;

            }
            // The int value already set on the entity is what gets written, so the caller must set
            // it first.
            int ret = Ddi.ddi_rf_ioctl_writeValue((byte) blkNo, entity.getBlkValue());
            LogUtils.debug("ddi_rf_ioctl_writeValue return:{}", ret);
            if (ret == 0) {
                return 0;
            } else {
                return ret == -7 ? -4 :
                        ret == -6 ? -2 :
                                ret == 8 ? ret : -1;
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
    }

    @Override
    public int operateBlock(BlockEntity entity) {
        if (entity == null) {
            return -2;
        }
        try {
            int srcBlkNo = entity.blkNo;
            int desBlkNo = entity.desBlkNo;
            M1CardOperTypeEnum operType = entity.operType;
            // Both block numbers are range-checked even though desBlkNo is used only by the backup
            // branch.
            if (srcBlkNo > 0xff || desBlkNo > 0xff || operType == null) {
                return -2;

            }
            int ret;
            // INCREMENT and DECREMENT apply the entity's value to the source block. Any other
            // non-null type copies the source block to the destination block.
            if (operType == M1CardOperTypeEnum.INCREMENT) {
                ret = Ddi.ddi_rf_ioctl_incValue((byte) srcBlkNo, entity.getBlkValue());
                LogUtils.debug("ddi_rf_ioctl_incValue return:{}", ret);

            } else if (operType == M1CardOperTypeEnum.DECREMENT) {
                ret = Ddi.ddi_rf_ioctl_decValue((byte) srcBlkNo, entity.getBlkValue());
                LogUtils.debug("ddi_rf_ioctl_decValue return:{}", ret);

            } else {
                ret = Ddi.ddi_rf_ioctl_baclupValue((byte) srcBlkNo, (byte) desBlkNo);
                LogUtils.debug("ddi_rf_ioctl_baclupValue return:{}", ret);
            }
            // All three branches share the readBlock mapping, so 8 is passed through and unknown
            // codes become -1.
            if (ret == 0) {
                return 0;
            } else {
                return ret == -7 ? -4 :
                        ret == -6 ? -2 :
                                ret == 8 ? ret : -1;
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
    }
}
