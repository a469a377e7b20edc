package com.dorvovan.oaf.apiv3.device.beep;

import android.media.AudioManager;
import android.media.ToneGenerator;

/**
 * Key press tone of the PIN pad.
 */
public class KeyBeeper {
    /**
     * MAX_VOLUME is relative to the system stream, so the device's system volume still scales the
     * tone.
     */
    private final ToneGenerator toneGenerator = new ToneGenerator(AudioManager.STREAM_SYSTEM, ToneGenerator.MAX_VOLUME);

    /** Plays the key tone for the given milliseconds. */
    public void beep(int durationMs) {
        // startTone returns at once; a new call cuts off any tone still playing.
        toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP, durationMs);
    }
}
