/*
 * Adds a DSTU parameter set to the token settings, chosen either as one of four named sets or as
 * raw bytes. It also adds a DH length that falls back to 64 when unset.
 */
package by.peltelin.crypto.conscrypt;

import by.peltelin.crypto.conscrypt.util.Hex;

public class OpenSSLAvAlgorithmParameterDstu extends OpenSSLAvAlgorithmParameter {

    public void setParamset (Paramset p) {
        // A named set clears any raw bytes, so that the enum value is the one reported by
        // getParamset.
        param = p;
        byteParam = null;
    }
    public void setParamset (byte [] p) {
        // Cloned so that later changes to the caller's array have no effect; a null argument
        // throws NullPointerException, and param is left as it was.
        byteParam = p.clone();
    }

    /**
     * Raw bytes win over the enum and are returned as hex text; otherwise prm_4 gives "4", and so
     * on; with neither set the result is "".
     */
    public String getParamset() {
        if (byteParam == null && param == null)
            return "";
        if (byteParam == null)
            switch (param){
                case prm_0 :
                    return "0";
                case prm_4:
                    return "4";
                case prm_6:
                    return "6";
                case prm_9:
                    return "9";
            }
            else
                return Hex.encodeHexString(byteParam);

        return "";
    }

    public void setDHLength (int p){
        DHLen = p;
    }
    public int getDHLength() {
        // 0, the default of an unset int, is read as 64; any other value, even a negative one, is
        // returned unchanged.
        return DHLen==0?64:DHLen;
    }


    public enum Paramset { prm_0, prm_4, prm_6, prm_9}

    Paramset param;
    byte [] byteParam;

    int DHLen;
}
