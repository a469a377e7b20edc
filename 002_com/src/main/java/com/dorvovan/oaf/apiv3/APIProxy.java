/*
 * Lazily builds one DeviceEngineImpl under a class lock and then always returns it, so only the
 * first caller's Context reaches the constructor.
 */
package com.dorvovan.oaf.apiv3;

import android.content.Context;

public class APIProxy {
	private static DeviceEngine deviceEngine = null;

	public static DeviceEngine getDeviceEngine(Context context) {
		synchronized (APIProxy.class) {
			if (deviceEngine == null) {
				deviceEngine = new DeviceEngineImpl(context);
			}
			return deviceEngine;
		}
	}
}
