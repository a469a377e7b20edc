/*
 * initScanner takes settings and a listener for its result. startScan takes a timeout, and decode
 * works on raw image bytes of a given width and height.
 */
package com.dorvovan.oaf.apiv3.device.scanner;

import java.util.Set;

/**
 * Camera barcode scanner and image decoder.
 */
public interface Scanner {
    void initScanner(ScannerCfgEntity config, OnScannerListener listener);
    int startScan(int timeout, OnScannerListener scanListener);
    void stopScan();
    String decode(byte[] data, int width, int height);
    String decode(Set<SymbolEnum> symbols, byte[] data, int width, int height);
    void closeDecoder();
}
