package com.dorvovan.libpboc.callback;

/**
 * Applications the kernel offers for selection.
 */
public class AppInfo {
    private boolean isFirstSelect;
    private java.util.List<String> appNameList;
    private java.util.List<CandidateAppInfo> appInfoList;

    public boolean isFirstSelect() {
        return isFirstSelect;
    }

    public void setIsFirstSelect(boolean isFirstSelect) {
        this.isFirstSelect = isFirstSelect;
    }

    public java.util.List<String> getAppNameList() {
        return appNameList;
    }

    public void setAppNameList(java.util.List<String> appNameList) {
        this.appNameList = appNameList;
    }

    public java.util.List<CandidateAppInfo> getAppInfoList() {
        return appInfoList;
    }

    public void setAppInfoList(java.util.List<CandidateAppInfo> appInfoList) {
        this.appInfoList = appInfoList;
    }
}
