/*
 * Holds one till order as a list of KassaOrder lines, an order-wide Discount, and cash, cashless
 * and other payment sums, and turns it into a JSON bill string. Lines are added or replaced
 * through addBill and editBill. Sums are kept as BigDecimal and rounded half-up to two places at
 * each step. totalSumm and totalDiscount recompute and store the totalPrice and totalDiscount
 * fields that the bill builders read, so both run first. getBill picks the sale or money-back
 * layout from MileRiaApplication.appState.
 */
package com.mileria.kassa.data

import com.mileria.kassa.MileRiaApplication
import com.mileria.kassa.extensions.format

import java.math.BigDecimal

import org.json.JSONArray
import org.json.JSONObject

/**
 * The totalPrice and totalDiscount fields are only current after totalSumm and totalDiscount run.
 * chequeNumber, cash, card, surrender, date, uid and other are never read by these methods.
 */
data class Order(
        var orderDiscount: Discount = Discount(discount = 0.0, type = 0),
        var totalPrice: BigDecimal = BigDecimal(0.0),
        var totalDiscount: BigDecimal = BigDecimal(0.0),
        var cashSum: BigDecimal = BigDecimal(0.0),
        var cashlessSum: BigDecimal = BigDecimal(0.0),
        val kassaOrders: ArrayList<KassaOrder> = ArrayList(),
        val chequeNumber: Long = 0,
        val cash: String ="",
        val card: String ="",
        var surrender: String ="",
        val date: String ="",
        val uid: String ="",
        var otherSum: BigDecimal = BigDecimal(0.0),
        val other: String = ""
){
    fun addBill(price: Double, count: Double, discount: Discount, name: String, minPrice: Boolean, orderType: KassaOrderTypes, externalID: String = "") {
        // An empty name falls back to the name given by the order type.
        val savedName = name.ifEmpty { orderType.orderName() }
        kassaOrders.add(KassaOrder(name = savedName, price = price, count = count, discount = discount, minPrice = minPrice, orderType = orderType, externalID = externalID))
    }

    fun editBill(position: Int, price: Double, count: Double, discount: Discount, name: String, minPrice: Boolean, orderType: KassaOrderTypes, externalID: String = "") {
        val savedName = name.ifEmpty { orderType.orderName() }
        // Removing and then inserting at the same index keeps the line order; a position outside
        // the list throws.
        kassaOrders.removeAt(position)
        kassaOrders.add(position, KassaOrder(name = savedName, price = price, count = count, discount = discount, minPrice = minPrice, orderType = orderType, externalID = externalID))
    }

    fun setCashlesSum(sum: Double) {
        // Going through the double's string avoids the double's binary expansion, so 12.345
        // becomes exactly 12.345 and then 12.35 under half-up rounding.
        cashlessSum = BigDecimal(sum.toString()).setScale(2, BigDecimal.ROUND_HALF_UP)
    }

    fun setCashSum(sum: Double) {
        cashSum = BigDecimal(sum.toString()).setScale(2, BigDecimal.ROUND_HALF_UP)
    }

    fun setOtherSum(sum: Double) {
        otherSum = BigDecimal(sum.toString()).setScale(2, BigDecimal.ROUND_HALF_UP)
    }

    fun setDiscount(discount: Discount) {
        orderDiscount = discount
        totalDiscount()
    }

    /**
     * Returns the line totalSum values minus the order discount without changing any field; line
     * totals of 300.00 with a fixed order discount of 10 give 290.0.
     */
    fun totalPrice(): Double {
        var res = BigDecimal(0.0)
        kassaOrders.forEach {
            res = res.add(BigDecimal(it.totalSum().toString())).setScale(2, BigDecimal.ROUND_HALF_UP)
        }
        res = res.subtract(BigDecimal(totalOrderDiscount().toString())).setScale(2, BigDecimal.ROUND_HALF_UP)
        return res.toDouble()
    }

    /**
     * Overwrites the totalPrice field with the sum of each line's subTotalSum rather than adding
     * to it, so repeated calls give the same result.
     */
    fun totalSumm() : Double{
        totalPrice = BigDecimal(0.0)
        kassaOrders.forEach {
            totalPrice = totalPrice.add(BigDecimal(it.subTotalSum().toString())).setScale(2, BigDecimal.ROUND_HALF_UP)
        }
        return totalPrice.toDouble()
    }

    /**
     * Stores the line discountSum values plus the order discount; line discounts of 20.00 and an
     * order discount of 10.00 give 30.00.
     */
    fun totalDiscount() : Double{
        totalDiscount = BigDecimal(0.0)
        kassaOrders.forEach {
            totalDiscount = totalDiscount.add(BigDecimal(it.discountSum().toString())).setScale(2, BigDecimal.ROUND_HALF_UP)
        }
        totalDiscount = totalDiscount.add(BigDecimal(totalOrderDiscount().toString())).setScale(2, BigDecimal.ROUND_HALF_UP)
        return totalDiscount.toDouble()
    }

    fun totalOrderDiscount(): Double{
       return when{
            // A zero value ends both discount types early; type 0 uses the value as a fixed
            // amount.
            orderDiscount.discount == 0.0 -> 0.0
            orderDiscount.type == 0 -> orderDiscount.discount
            else ->{
                // percentage discount applies only to lines without a minimum price
                var totalSumForSale = BigDecimal(0.0)
                kassaOrders.forEach {
                    if (!it.minPrice) {
                        totalSumForSale = totalSumForSale.add(BigDecimal(it.totalSum().toString())).setScale(2, BigDecimal.ROUND_HALF_UP)
                    }
                }
                // The value is multiplied as it is, so a sum of 200.00 with discount 0.1 gives
                // 20.00.
                totalSumForSale.multiply(BigDecimal(orderDiscount.discount.toString())).setScale(2, BigDecimal.ROUND_HALF_UP).toDouble()
            }
        }
    }

    /**
     * The totalPrice and totalDiscount fields are left unchanged here; the bill builders recompute
     * them before they use them.
     */
    fun clearBill() {
        this.kassaOrders.clear()
        this.orderDiscount = Discount(0.0, 0)
        setCashlesSum(0.0)
        setOtherSum(0.0)
        setCashSum(0.0)
    }

    fun getBill(): String {
        // app state 1 is a sale, 2 is a money-back
        return when (MileRiaApplication.appState) {
            1 -> getSaleBill()
            2 -> getMoneyBackBill()
            else -> {
                // Any other state throws, so appState must be set before a bill is requested.
                throw UnsupportedOperationException()
            }
        }
    }

    private fun getMoneyBackBill(): String {
        totalSumm()
        totalDiscount()
        val jsonBill = JSONObject()
        jsonBill.put("type", 0)
        jsonBill.put("id", 1)
        // The quantity comes from the first line only, so the order must hold at least one line.
        jsonBill.put("qantity", BigDecimal(kassaOrders[0].count).format(3))
        jsonBill.put("totalSum", (totalPrice.subtract(totalDiscount)).setScale(2,BigDecimal.ROUND_HALF_UP).format(2))
        jsonBill.put("totalCashlessSum", (cashlessSum).setScale(2,BigDecimal.ROUND_HALF_UP).format(2))
        jsonBill.put("totalCashSum", (cashSum).setScale(2,BigDecimal.ROUND_HALF_UP).format(2))
        jsonBill.put("totalOtherSum", (otherSum).setScale(2,BigDecimal.ROUND_HALF_UP).format(2))
        return jsonBill.toString()
    }

    private fun getSaleBill(): String {
        totalSumm()
        totalDiscount()
        val jsonBill = JSONObject()
        val jsonItems = JSONArray()
        kassaOrders.forEach {
            val item = JSONObject()
            item.put("type", 0)
            item.put("id", 1)
            item.put("qantity", BigDecimal(it.count).format(3))
            item.put("sum", BigDecimal(it.subTotalSum()).format(2))
            item.put("discount", BigDecimal(it.discountSum()).format(2))
            jsonItems.put(item)
        }
        jsonBill.put("items", jsonItems)
        // Adds the order discount back so the subtotal subtracts only the line discounts;
        // subtotals of 300.00, line discounts of 20.00 and an order discount of 10.00 give a
        // subtotalSum of 280.00 and a totalSum of 270.00.
        jsonBill.put("subtotalSum", (totalPrice.subtract(totalDiscount).add(BigDecimal(totalOrderDiscount().toString()))).setScale(2,BigDecimal.ROUND_HALF_UP).format(2))
        jsonBill.put("subtotalDiscount", (totalDiscount).setScale(2,BigDecimal.ROUND_HALF_UP).format(2))
        jsonBill.put("totalSum", (totalPrice.subtract(totalDiscount)).setScale(2,BigDecimal.ROUND_HALF_UP).format(2))
        jsonBill.put("totalCashlessSum", (cashlessSum).setScale(2,BigDecimal.ROUND_HALF_UP).format(2))
        jsonBill.put("totalCashSum", (cashSum).setScale(2,BigDecimal.ROUND_HALF_UP).format(2))
        jsonBill.put("totalOtherSum", (otherSum).setScale(2,BigDecimal.ROUND_HALF_UP).format(2))
        return jsonBill.toString()
    }

}
