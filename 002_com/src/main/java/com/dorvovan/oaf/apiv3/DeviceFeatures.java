package com.dorvovan.oaf.apiv3;

import android.media.AudioManager;
import android.media.ToneGenerator;

import com.xinguodu.pincontrol.PinControl;

/**
 * Features that differ between terminals, probed once.
 */
public class DeviceFeatures {
    private static Boolean pinControlSupported;
    private static Boolean keyBeepSupported;

    /** The secure on-screen PIN pad (PinControl) can be opened. */
    public static synchronized boolean isPinControlSupported() {
        if (pinControlSupported == null) {
            try {
                new PinControl();
                pinControlSupported = true;
            } catch (Exception | LinkageError e) {
                pinControlSupported = false;
            }
        }
        return pinControlSupported;
    }

    /** Key tones can be played (see KeyBeeper). */
    public static synchronized boolean isKeyBeepSupported() {
        if (keyBeepSupported == null) {
            try {
                new ToneGenerator(AudioManager.STREAM_SYSTEM, ToneGenerator.MAX_VOLUME).release();
                keyBeepSupported = true;
            } catch (RuntimeException e) {
                keyBeepSupported = false;
            }
        }
        return keyBeepSupported;
    }
}
