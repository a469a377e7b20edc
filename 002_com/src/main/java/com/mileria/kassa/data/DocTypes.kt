/*
 * Lists the kinds of document: money order, check, rollback, refund and report.
 */
package com.mileria.kassa.data

enum class DocTypes {
    MONEY_ORDER,
    CHECK,
    ROLLBACK,
    REFUND,
    REPORT
}
