package by.peltelin.fiscal.asn1.util;

/**
 * Array helpers used by the ASN.1 classes.
 */
public final class Arrays
{
    /**
     * No instances; the class holds static helpers only.
     */
    private Arrays() {
    }

    public static void fill(byte[] array, byte value) {
        // Fully qualified because this class shadows java.util.Arrays.
        java.util.Arrays.fill(array, value);
    }
}
