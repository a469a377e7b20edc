/*
 * Distinguishes product lines from service lines. Each constant overrides toString and orderName
 * with its own Russian wording, so toString does not return the constant's name.
 */
package com.mileria.kassa.data

enum class KassaOrderTypes {

    PRODUCT() {
        override fun toString(): String {
            return "товар"
        }

        override fun orderName(): String {
            return "Товар"
        }
    },
    SERVICE() {
        override fun toString(): String {
            return "услугу"
        }

        override fun orderName(): String {
            return "Услуга"
        }
    };

    abstract fun orderName(): String
}
