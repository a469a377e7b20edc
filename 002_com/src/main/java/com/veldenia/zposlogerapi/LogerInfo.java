package com.veldenia.zposlogerapi;

/**
 * Data of the logger application, filled by Utils.getLogerInfo from the answer to the
 * get-app-data command.
 */
public class LogerInfo {

    /**
     * Each field stays null until its setter is called.
     */
    private String applicationName;
    private String applicationVersion;
    private String applicationChecksum;
    private String applicationInfo;

    public void setApplicationName(String applicationName) {
        this.applicationName = applicationName;
    }

    public void setApplicationVersion(String applicationVersion) {
        this.applicationVersion = applicationVersion;
    }

    public void setApplicationChecksum(String applicationChecksum) {
        this.applicationChecksum = applicationChecksum;
    }

    public void setApplicationInfo(String applicationInfo) {
        this.applicationInfo = applicationInfo;
    }
}
