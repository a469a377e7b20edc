/*
 * Carries the camera scanner options: front camera use, bulk mode, an interval, autofocus, preview
 * and a Bundle of extra settings. It has getters only and no constructor arguments, so a new
 * instance holds false, 0 and null.
 */
package com.dorvovan.oaf.apiv3.device.scanner;

/**
 * Camera scanner settings.
 */
public class ScannerCfgEntity {
    private boolean usedFrontCcd;
    private boolean bulkMode;
    private int interval;
    private boolean autoFocus;
    private boolean needPreview;
    private android.os.Bundle customBundle;

    public boolean isUsedFrontCcd() {
        return usedFrontCcd;
    }

    public boolean isBulkMode() {
        return bulkMode;
    }

    public int getInterval() {
        return interval;
    }

    public boolean isAutoFocus() {
        return autoFocus;
    }

    public boolean isNeedPreview() {
        return needPreview;
    }

    public android.os.Bundle getCustomBundle() {
        return customBundle;
    }
}
