/*
 * onInitResult reports initialisation; onScannerResult carries a code and the decoded text.
 */
package com.dorvovan.oaf.apiv3.device.scanner;

/**
 * Scanner callbacks.
 */
public interface OnScannerListener {
    void onInitResult(int retCode);
    void onScannerResult(int retCode, String data);
}
