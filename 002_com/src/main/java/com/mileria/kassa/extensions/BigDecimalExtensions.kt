/*
 * Formats a BigDecimal with a fixed number of decimals and always uses a dot separator.
 */
package com.mileria.kassa.extensions

import java.math.BigDecimal

fun BigDecimal.format(digits: Int) = String.format("%.${digits}f", this).replace(",", ".");
