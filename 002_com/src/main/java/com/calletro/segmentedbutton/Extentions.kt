/*
 * Provides a null fallback for any value and converts a float to pixels using the system display
 * density.
 */
package com.calletro.segmentedbutton

import android.content.res.Resources

/**
 * The block runs only when the receiver is null.
 */
fun <T> T?.orElse(block: () -> T): T {
    if (this == null) return block()
    return this
}

/**
 * Multiplies by the system display density, for example 10f at density 2.0 gives 20f.
 */
fun Float.toPx(): Float {
    val metrix = Resources.getSystem().displayMetrics
    return (this * metrix.density)
}
