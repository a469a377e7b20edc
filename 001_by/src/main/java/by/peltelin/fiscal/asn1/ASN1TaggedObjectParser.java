/*
 * Declares access to a tagged ASN.1 object's tag number and to its contents, requested by tag and
 * explicit flag.
 */
package by.peltelin.fiscal.asn1;

import java.io.IOException;

public interface ASN1TaggedObjectParser
    extends ASN1Encodable, InMemoryRepresentable
{
    int getTagNo();

    ASN1Encodable getObjectParser(int tag, boolean isExplicit)
        throws IOException;
}
