package com.mileria.kassa.data

/**
 * Sum information about shift
 */
data class ShiftInfo(
    var sumOfMoney: Double = 0.0,
    var sumOfSales: Double = 0.0,
    var sumOfReturns: Double = 0.0,
    var sumOfDeposit: Double = 0.0,
    var sumOfWithdraws: Double = 0.0
)
