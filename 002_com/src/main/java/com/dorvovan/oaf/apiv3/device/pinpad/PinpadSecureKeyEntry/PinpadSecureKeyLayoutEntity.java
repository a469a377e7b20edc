package com.dorvovan.oaf.apiv3.device.pinpad.PinpadSecureKeyEntry;

import com.dorvovan.oaf.apiv3.device.pinpad.PinpadLayoutEntity;

/**
 * Screen rectangles of the keys of the secure key entry keyboard drawn by the app.
 */
public class PinpadSecureKeyLayoutEntity extends PinpadLayoutEntity {
}
