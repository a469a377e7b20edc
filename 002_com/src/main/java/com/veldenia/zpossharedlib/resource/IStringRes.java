/*
 * Returns the message for a numeric ID, formatted with the given arguments.
 */
package com.veldenia.zpossharedlib.resource;

public interface IStringRes
{
    String getString(int messageID, Object... args);
}
