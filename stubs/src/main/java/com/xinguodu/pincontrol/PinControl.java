// Stand-in for com.xinguodu.pincontrol.PinControl, the secure on-screen PIN pad of the terminal
// (a native library drawing over the screen), which is not available here. It shows nothing and
// no key is ever pressed on it: get_next_event reports no event.

package com.xinguodu.pincontrol;

public class PinControl {
    public int open_pincontrol() {
        return 0;
    }

    public int close_pincontrol() {
        return 0;
    }

    public int set_asterisk_count(int min, int max) {
        return 0;
    }

    public int set_pinmode(int mode) {
        return 0;
    }

    public int show_new_pad() {
        return 0;
    }

    public int hide_surface() {
        return 0;
    }

    public int exit_check() {
        return 0;
    }

    /** Next touch event into eventType/eventKey/eventInfo; returns above 0 when there is one, 0 when not. */
    public int get_next_event(int[] eventType, int[] eventKey, byte[] eventInfo) {
        return 0;
    }

    /** Shows count asterisks in the entry field. */
    public int display_asterisk(int count) {
        return 0;
    }
}
