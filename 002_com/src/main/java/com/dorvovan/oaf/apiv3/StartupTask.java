package com.dorvovan.oaf.apiv3;

import android.text.TextUtils;

import com.dorvovan.common.LogUtils;

/**
 * Work done once when the device engine starts, on a background thread: it records which app
 * started the SDK on which terminal model.
 */
public class StartupTask {

    /** The terminal model the SDK runs on: the vendor type property, else Build.MODEL. */
    public String getConfigInfo() {
        String model = SystemProperties.get("ro.xgd.type");
        return TextUtils.isEmpty(model) ? android.os.Build.MODEL : model;
    }

    /**
     * Each call makes a new handler. The handler keeps no state, so one shared handler acts the
     * same as many.
     */
    public StartupHandler getStartupHandler() {
        return new StartupHandler();
    }

    /**
     * This is an inner (non-static) class, so an instance needs an enclosing StartupTask, e.g.
     * task.new StartupConfig().
     */
    public class StartupConfig {
        private String packageName;
        private String configInfo;

        public void setPackageName(String packageName) {
            this.packageName = packageName;
        }

        public void setConfigInfo(String configInfo) {
            this.configInfo = configInfo;
        }
    }

    public class StartupHandler {
        public void start(StartupConfig config) {
            // Fields never set show as null in the message; nothing here checks them.
            LogUtils.info("device engine started by {} on {}", config.packageName, config.configInfo);
        }
    }
}
