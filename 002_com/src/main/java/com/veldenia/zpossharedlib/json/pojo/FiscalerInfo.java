/*
 * Gson-mapped bean describing an application by name, version, checksum and two free-form text
 * fields, with Printable supplying a reflective toString. Each accessor reads or writes its field
 * directly, with no conversion or check.
 */
package com.veldenia.zpossharedlib.json.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The field appAdditionalInfo is bound to the JSON key "addInfo", so field name and key differ;
 * the blank line inside the applicationInfo annotations does not detach them from that field.
 */
public class FiscalerInfo extends Printable {
    /**
     * Application name.
     */
    @SerializedName("applicationName")
    @Expose
    private String applicationName;

    /**
     * Application version.
     */
    @SerializedName("applicationVersion")
    @Expose
    private String applicationVersion;

    /**
     * Checksum of the application.
     */
    @SerializedName("applicationChecksum")
    @Expose
    private String applicationChecksum;

    /**
     * Application information in any string type including special characters, new line characters, etc.
     */
    @SerializedName("applicationInfo")

    @Expose
    private String applicationInfo;

    /**
     * Additional information in any string type including special characters, new line characters, etc.
     */
    @Expose
    @SerializedName("addInfo")
    private String appAdditionalInfo;

    public String getApplicationName() {
        return applicationName;
    }

    public void setApplicationName(String applicationName) {
        this.applicationName = applicationName;
    }

    public String getApplicationVersion() {
        return applicationVersion;
    }

    public void setApplicationVersion(String applicationVersion) {
        this.applicationVersion = applicationVersion;
    }

    public String getApplicationChecksum() {
        return applicationChecksum;
    }

    public void setApplicationChecksum(String applicationChecksum) {
        this.applicationChecksum = applicationChecksum;
    }

    /**
     * Free-form text may hold newlines and special characters; Gson escapes them when writing JSON
     * strings.
     */
    public String getApplicationInfo() {
        return applicationInfo;
    }

    public void setApplicationInfo(String applicationInfo) {
        this.applicationInfo = applicationInfo;
    }

    public String getAppAdditionalInfo() {
        return appAdditionalInfo;
    }

    public void setAppAdditionalInfo(String appAdditionalInfo) {
        this.appAdditionalInfo = appAdditionalInfo;
    }
}
