/*
 * A generic match test on objects of type T, with clone made public so selectors can be copied.
 */
package by.peltelin.fiscal.asn1.util;

public interface Selector<T>
    extends Cloneable
{
    boolean match(T obj);

    Object clone();
}
