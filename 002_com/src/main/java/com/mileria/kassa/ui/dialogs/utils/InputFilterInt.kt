package com.mileria.kassa.ui.dialogs.utils

import android.text.InputFilter
import android.text.Spanned

/**
 * Accepts an edit only if the resulting text is a whole number between min and max. The integer
 * counterpart of InputFilterMinMax.
 */
class InputFilterInt(private var min: Int, private var max: Int) : InputFilter {

    override fun filter(source: CharSequence, start: Int, end: Int, dest: Spanned, dstart: Int, dend: Int): CharSequence? {
        try {
            // text as it would read once the edit is applied
            val inputString = dest.toString().substring(0, dstart) + source.toString() +
                    dest.toString().substring(dend, dest.toString().length)
            // Empty text is checked as 0, so clearing the field is accepted only when 0 lies in the
            // range.
            var input = 0
            if (inputString.isNotEmpty())
                input = inputString.toInt()
            if (isInRange(min, max, input))
                // Returning null keeps the edit unchanged; returning "" drops the typed characters.
                return null
        } catch (nfe: NumberFormatException) {
            // Text that does not parse, like a lone "-" or a number past Int range, is rejected
            // below.
            nfe.printStackTrace()
        }
        return ""
    }

    /**
     * Bounds may be passed in either order.
     */
    private fun isInRange(a: Int, b: Int, c: Int): Boolean {
        // Both bounds are inclusive.
        return if (b > a) c in a..b else c in b..a
    }
}
