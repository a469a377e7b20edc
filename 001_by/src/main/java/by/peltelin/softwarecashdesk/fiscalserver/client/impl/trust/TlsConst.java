/*
 * Holds shared TLS settings as static constants and cannot be instantiated: two comma-separated
 * cipher suite lists, currently identical, and timeouts.
 */
package by.peltelin.softwarecashdesk.fiscalserver.client.impl.trust;

public class TlsConst {
    public final static String WORK_CIPHER_SUITES =
            "DHT-BIGN-BELT-CTR-HBELT," +
                    "DHE-BIGN-BELT-CTR-HBELT," +
                    "AVSTB-BDH-GOST89" ;

    public final static String CRL_CIPHER_SUITES =
            "DHT-BIGN-BELT-CTR-HBELT," +
                    "DHE-BIGN-BELT-CTR-HBELT," +
                    "AVSTB-BDH-GOST89" ;

    /**
     * Connect and read timeout values; the read limit is the longer one.
     */
    public final static int CONNECT_TIMEOUT = 20;
    public final static int READ_TIMEOUT = 30;

    private TlsConst(){
    }
}
