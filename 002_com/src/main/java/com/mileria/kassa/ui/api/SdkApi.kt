package com.mileria.kassa.ui.api

/**
 * Intent extra key under which the requested operation type is passed.
 */
const val OPERATION_TYPE = "INTENT_OPERATION_TYPE"

/**
 * Intent extra key holding the operation's payload.
 */
const val OPERATION_DATA = "INTENT_OPERATION_DATA"
