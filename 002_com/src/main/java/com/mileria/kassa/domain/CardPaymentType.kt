/*
 * Card payment terminal types, whose toString gives the name shown for each.
 */
package com.mileria.kassa.domain

enum class CardPaymentType {

    GTPOS {
        override fun toString(): String {
            return "GTPOS"
        }
    },

    ZPOS {
        override fun toString(): String {
            return "zPOS"
        }
    };

}
