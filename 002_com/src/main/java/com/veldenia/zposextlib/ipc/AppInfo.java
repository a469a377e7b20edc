package com.veldenia.zposextlib.ipc;

import java.io.Serializable;

/**
 * Description of a payment application, answered to the GetAppInfo operation as the Serializable
 * extra "appInfo". The additional info is a JSON text, e.g. {"banks":[{"name":"..."}]}.
 */
public class AppInfo implements Serializable {

    /**
     * With no serialVersionUID, Java derives one from the class's shape, so changing members
     * breaks reading instances serialized by the other side.
     */
    private String applicationName;
    private String applicationAdditionalInfo;

    public String getApplicationName() {
        return applicationName;
    }

    public void setApplicationName(String applicationName) {
        this.applicationName = applicationName;
    }

    public String getApplicationAdditionalInfo() {
        return applicationAdditionalInfo;
    }
}
