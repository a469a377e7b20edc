/*
 * Filters an edit to a number field and keeps it only if the resulting text stays within a numeric
 * range and a decimal precision. It first rebuilds the text as it would look after the edit. It
 * then rejects the edit if more than prec characters follow the last comma or dot, and finally
 * parses the text and checks the range. Returning null keeps the edit as typed, and returning an
 * empty string discards it.
 */
package com.mileria.kassa.ui.dialogs.utils

import android.text.InputFilter
import android.text.Spanned
import com.mileria.kassa.extensions.toDoubleIgnoreComa

class InputFilterMinMax(private var min: Double, private var max: Double, private var prec: Int = 2)  : InputFilter {

    override fun filter(source: CharSequence, start: Int, end: Int, dest: Spanned, dstart: Int, dend: Int): CharSequence? {
        try {
            // text as it would read once the edit is applied
            val inputString: String = StringBuilder()
                    .append(dest.toString().substring(0, dstart))
                    .append(
                            dest.toString().substring(
                                    dend,
                                    dest.toString().length
                            )
                    ).toString().substring(0, dstart) + source.toString() + StringBuilder()
                    .append(dest.toString().substring(0, dstart))
                    .append(
                            dest.toString().substring(
                                    dend,
                                    dest.toString().length
                            )
                    ).toString().substring(
                            dstart,
                            StringBuilder()
                                    .append(dest.toString().substring(0, dstart))
                                    .append(
                                            dest.toString().substring(
                                                    dend,
                                                    dest.toString().length
                                            )
                                    ).toString().length)
            if (inputString.lastIndexOf(",") != -1) {

                val fraction = inputString.substring(inputString.lastIndexOf(","))
                // The fraction includes the separator itself, so with prec 2 the text "12,345"
                // gives ",345", whose length 4 exceeds 3, and the edit is rejected.
                if (fraction.length > prec + 1) {
                    return ""
                }
            }
            // The dot is checked separately, so both separators are held to the same precision.
            if (inputString.lastIndexOf(".") != -1) {

                val fraction = inputString.substring(inputString.lastIndexOf("."))
                if (fraction.length > prec + 1) {
                    return ""
                }
            }
            // Empty text counts as 0.0. With min 1 and max 10, clearing the field gives 0.0, which
            // is out of range, so the deletion is rejected.
            var input: Double = 0.0
            if(inputString.isNotEmpty())
                input = inputString.toDoubleIgnoreComa()
            if (isInRange(min, max, input))
                return null

        } catch (nfe: NumberFormatException) {
            nfe.printStackTrace()
        }
        // A parse failure or an out-of-range value reaches this point and discards the edit.
        return ""
    }

    private fun isInRange(a: Double, b: Double, c: Double): Boolean {
            // The bounds may be given in either order and both ends are inclusive. With a of 10
            // and b of 1, the check runs over 1..10.
            return if (b > a) c in a..b else c in b..a
    }

}
