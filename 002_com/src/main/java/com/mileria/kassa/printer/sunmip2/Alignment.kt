package com.mileria.kassa.printer.sunmip2

/**
 * Text alignment with the value the printer service takes for it.
 */
enum class Alignment(val value: Int) {
    LEFT(0),
    CENTER(1),
}
