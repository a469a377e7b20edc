package com.dorvovan.oaf.apiv3.device.printer;

/**
 * Result of Printer.startPrint: 0 printed, otherwise an SdkResult.Printer_* code.
 */
public interface OnPrintListener {
    /**
     * Called from the EngineConfig executor once the job ends, not from within startPrint.
     */
    void onPrintResult(int retCode);
}
