/*
 * Pairs response meta with an untyped list of rows.
 */
package com.mileria.kassa.data.moysklad

import androidx.annotation.Keep

@Keep
data class Response(
    @Suppress("ArrayInDataClass") val meta: Meta = Meta(),
    val rows: ArrayList<*>
)
