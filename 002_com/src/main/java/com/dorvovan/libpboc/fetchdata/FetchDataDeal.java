/*
 * Forwards card commands and an IC track request to the handler set through
 * setEmvFetchDataHandler, carrying data as hex strings and answering "-1" on any failure. The
 * single instance lives in a static field, and until a handler is set both request methods return
 * "-1" at once. Each request sleeps 50 ms before calling the handler. Both methods catch every
 * Exception and Error, so callers always receive a string.
 */
package com.dorvovan.libpboc.fetchdata;

import android.os.SystemClock;
import android.text.TextUtils;

import com.dorvovan.libpboc.ByteUtils;
import com.dorvovan.libpboc.EmvL2;

public class FetchDataDeal {

    private static FetchDataDeal instance = new FetchDataDeal();

    private EmvL2.EmvFetchDataHandler emvFetchDataHandler;

    private FetchDataDeal() {
    }

    public static FetchDataDeal getInstance() {
        return instance;
    }

    public void setEmvFetchDataHandler(EmvL2.EmvFetchDataHandler emvFetchDataHandler) {
        this.emvFetchDataHandler = emvFetchDataHandler;
    }

    // 请求apdu指令
    public String jniApduIC(String commandApdu) {
        if (TextUtils.isEmpty(commandApdu) || emvFetchDataHandler == null) {
            return "-1";
        }
        try {
            SystemClock.sleep(50);
            // The command is decoded from hex before sending and the reply is hex-encoded again; a
            // null reply becomes "-1".
            byte[] datas = emvFetchDataHandler.sendApdu(ByteUtils.hexString2ByteArray(commandApdu));
            if (datas != null) {
                return ByteUtils.byteArray2HexString(datas);
            } else {
                return "-1";
            }
        } catch (Exception e) {
            e.printStackTrace();
            return "-1";
        } catch (Error e) {
            e.printStackTrace();
            return "-1";
        }
    }

    /*
       获取IC卡 2,3磁道信息
     */
    public String jniIcTrack() {
        if (emvFetchDataHandler == null) {
            return "-1";
        }
        try {
            SystemClock.sleep(50);
            byte[] datas = emvFetchDataHandler.fetchIcTrackInfo();
            int iLen1 = 0;
            int iLen2 = 0;
            if (null != datas && datas.length > 0) {
                try {
                    // The buffer starts with a two-byte length for the first track. The second
                    // track's two-byte length follows that track's data, so with iLen1 = 37 it is
                    // read from indices 39 and 40. A buffer too short for these reads throws an
                    // index error, which the outer catch turns into "-1".
                    iLen1 = ByteUtils.bcdByteArray2Int(datas[0], datas[1]);

                    if (datas.length > iLen1) {
                        iLen2 = ByteUtils.bcdByteArray2Int(datas[iLen1 + 2], datas[iLen1 + 3]);
                    }
                    if (iLen1 <= 0 || iLen2 <= 0) {
                        return "-1";
                    } else {
                        // Both lengths must be positive. The whole buffer is returned as hex, with
                        // its length fields included.
                        return "" + ByteUtils.byteArray2HexString(datas);
                    }
                } catch (NullPointerException e) {
                    return "-1";
                }
            } else {
                return "-1";
            }
        } catch (Exception e) {
            e.printStackTrace();
            return "-1";
        } catch (Error e) {
            e.printStackTrace();
            return "-1";
        }
    }
}
