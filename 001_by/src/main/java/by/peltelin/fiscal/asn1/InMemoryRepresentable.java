package by.peltelin.fiscal.asn1;

/**
 * Marks a parser whose object can be loaded into memory as a whole.
 */
public interface InMemoryRepresentable
{
}
