/*
 * Names three ASN.1 encoding rule sets, BER, DER and DL, as string constants.
 */
package by.peltelin.fiscal.asn1;

public interface ASN1Encoding {
    String BER = "BER";
    String DER = "DER";
    String DL = "DL";
}
