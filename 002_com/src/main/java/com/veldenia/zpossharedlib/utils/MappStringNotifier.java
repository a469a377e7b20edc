package com.veldenia.zpossharedlib.utils;

/**
 * Receives the progress texts of a long operation (e.g. the file download of BFTPClient).
 */
public interface MappStringNotifier {
    void setString(String str);
}
