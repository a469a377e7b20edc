/*
 * Turns a reply Bundle into a LogerInfo by reading four string keys. A null Bundle yields null,
 * and any missing key leaves the matching field null.
 */
package com.veldenia.zposlogerapi;

import android.os.Bundle;

public class Utils {
    public static final String APP_HASH_KEY = "appHash";
    public static final String APP_NAME_KEY = "appName";
    public static final String APP_VER_KEY = "appVersion";
    public static final String APP_INFO_KEY = "appInfo";

    public static LogerInfo getLogerInfo(Bundle data) {
        if (data == null)
            return null;

        LogerInfo li = new LogerInfo();
        li.setApplicationName(data.getString(APP_NAME_KEY));
        li.setApplicationVersion(data.getString(APP_VER_KEY));
        li.setApplicationChecksum(data.getString(APP_HASH_KEY));
        li.setApplicationInfo(data.getString(APP_INFO_KEY));

        return li;
    }
}
