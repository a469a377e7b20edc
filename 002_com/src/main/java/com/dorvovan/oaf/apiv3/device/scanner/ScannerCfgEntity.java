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

    public void setUsedFrontCcd(boolean usedFrontCcd) {
        this.usedFrontCcd = usedFrontCcd;
    }

    public boolean isBulkMode() {
        return bulkMode;
    }

    public void setBulkMode(boolean bulkMode) {
        this.bulkMode = bulkMode;
    }

    public int getInterval() {
        return interval;
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }

    public boolean isAutoFocus() {
        return autoFocus;
    }

    public void setAutoFocus(boolean autoFocus) {
        this.autoFocus = autoFocus;
    }

    public boolean isNeedPreview() {
        return needPreview;
    }

    public void setNeedPreview(boolean needPreview) {
        this.needPreview = needPreview;
    }

    public android.os.Bundle getCustomBundle() {
        return customBundle;
    }

    public void setCustomBundle(android.os.Bundle customBundle) {
        this.customBundle = customBundle;
    }
}
