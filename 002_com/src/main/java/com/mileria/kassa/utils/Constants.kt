/*
 * Defines three top-level compile-time string constants visible to other code.
 */
package com.mileria.kassa.utils

const val BYN = "BYN"
const val CALL_BY_INTENT = "call_by_intent"
const val CALL_FROM_SDK = "call_from_sdk"
