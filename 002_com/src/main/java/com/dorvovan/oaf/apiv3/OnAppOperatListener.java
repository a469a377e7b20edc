package com.dorvovan.oaf.apiv3;

/**
 * Result of an app install or uninstall: 0 done, otherwise an error code.
 */
public interface OnAppOperatListener {
    void onOperatResult(int result);
}
