/*
 * Holds the screen rectangles of thirteen keys of a PIN keyboard that the app draws: ten numbered
 * keys plus cancel, clear and confirm. The class has only getters and no constructor arguments, so
 * each getter returns whatever Rect its field holds, and null while nothing has set it. A subclass
 * such as the secure key entry layout reuses the same thirteen fields.
 */
package com.dorvovan.oaf.apiv3.device.pinpad;

import android.graphics.Rect;

/**
 * Screen rectangles of the keys of a PIN keyboard drawn by the app.
 */
public class PinpadLayoutEntity {
    /**
     * key1 to key10 are the numbered keys, in field order.
     */
    private Rect key1;
    private Rect key2;
    private Rect key3;
    private Rect key4;
    private Rect key5;
    private Rect key6;
    private Rect key7;
    private Rect key8;
    private Rect key9;
    private Rect key10;
    private Rect keyCancel;
    private Rect keyClear;
    private Rect keyConfirm;

    public Rect getKey1() {
        return key1;
    }

    public Rect getKey2() {
        return key2;
    }

    public Rect getKey3() {
        return key3;
    }

    public Rect getKey4() {
        return key4;
    }

    public Rect getKey5() {
        return key5;
    }

    public Rect getKey6() {
        return key6;
    }

    public Rect getKey7() {
        return key7;
    }

    public Rect getKey8() {
        return key8;
    }

    public Rect getKey9() {
        return key9;
    }

    public Rect getKey10() {
        return key10;
    }

    public Rect getKeyCancel() {
        return keyCancel;
    }

    public Rect getKeyClear() {
        return keyClear;
    }

    public Rect getKeyConfirm() {
        return keyConfirm;
    }
}
