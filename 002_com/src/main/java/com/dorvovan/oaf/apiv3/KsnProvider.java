package com.dorvovan.oaf.apiv3;

import com.dorvovan.common.ByteUtils;
import com.xinguodu.ddiinterface.Ddi;

/**
 * Key serial number of the terminal: the current KSN of DUKPT key 0 as hex, "" when the key
 * store has none.
 */
class KsnProvider {

    static String getKsn() {
        byte[] ksn = new byte[10];
        int[] count = new int[1];
        Ddi.ddi_dukpt_open();
        int ret = Ddi.ddi_dukpt_getksn((byte) 0, 0, count, ksn);
        Ddi.ddi_dukpt_close();
        return ret == 0 ? ByteUtils.byteArray2HexString(ksn) : "";
    }
}
