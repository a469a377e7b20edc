package com.dorvovan.oaf.apiv3.device.pinpad;

/**
 * PIN block algorithm.
 */
public enum PinAlgorithmModeEnum {
    
}
