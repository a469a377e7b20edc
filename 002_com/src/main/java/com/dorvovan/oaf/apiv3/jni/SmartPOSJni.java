package com.dorvovan.oaf.apiv3.jni;

/**
 * The SDK's native bridge, created once when the device engine class loads. The hardware calls
 * themselves go through com.xinguodu.ddiinterface.Ddi.
 */
public class SmartPOSJni {
    /**
     * Created during class initialization, which the JVM runs once per class loader.
     */
    private static final SmartPOSJni instance = new SmartPOSJni();

    private SmartPOSJni() {
    }

    public static SmartPOSJni getInstance() {
        return instance;
    }
}
