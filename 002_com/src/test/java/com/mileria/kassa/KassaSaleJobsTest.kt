/*
 * Drives the Kassa's sale and main screens through Robolectric with the helpers of BillJobs, such
 * as openShift, line, keys, tap, text, row and dialog, and checks the sums each screen shows after
 * every step. saleLines and discounts build a bill on screen and then edit, delete and discount
 * its lines. productPickFromCatalogue picks a product from a stored product list in the POS mode.
 * orderSumsAndRounding calls Order and RoundHelper directly, with no screen. clearBill empties the
 * bill from the operations screen.
 */
package com.mileria.kassa

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.mileria.kassa.data.Discount
import com.mileria.kassa.data.DiscountType
import com.mileria.kassa.data.KassaOrderTypes
import com.mileria.kassa.data.Order
import com.mileria.kassa.db.entity.GoodsCash
import com.mileria.kassa.data.moysklad.Product
import com.mileria.kassa.data.moysklad.RetailStore
import com.mileria.kassa.data.moysklad.SalePrice
import com.mileria.kassa.domain.AppMode
import com.mileria.kassa.domain.KassaOrdersKeeper
import com.mileria.kassa.helper.RoundHelper
import com.mileria.kassa.ui.main.MainFragment
import com.mileria.kassa.ui.sale.SaleFragment
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast

/** Sale lines, discounts and clearing the bill, typed on the Kassa's screens. */
class KassaSaleJobsTest : BillJobs() {

    /**
     * Reads the name of every row the bill list's adapter reports, in list order, so the asserts
     * compare the whole bill at once; it needs the main screen's list to be on screen.
     */
    private fun names() = (0 until activity.findViewById<RecyclerView>(R.id.list).adapter!!.itemCount)
        .map { text(R.id.name_good, row(it)) }

    @Test
    fun saleLines() {
        // With a price cap of 100 roubles, the 123 typed below is refused at its third key.
        settings.maxGoodsPrice = 100
        settings.goodsCashSize = 5
        // what an earlier sale left in the goods cache (closing a bill writes it)
        io { MileRiaApplication.instance.database.goodsCashDao().save(GoodsCash("Хлеб@:@KassaOrderTypes:0", 1.85)) }
        openShift()

        // 3 × 2.35 = 7.05 in the running total.
        line("Молоко", "2.35", count = "3")
        assertEquals("7.05", text(R.id.label_vsego))

        // Keys enter whole roubles here: 1 gives 1.00 and 12 gives 12.00, but 123 is over the cap,
        // so a toast appears and the price stays 12.00. Сахар is then added at that price with no
        // further keys.
        tap(R.id.left_action_button)
        keys("123")
        assertEquals("Максимальная цена товара 100 р.", ShadowToast.getTextOfLatestToast())
        assertEquals("12.00", text(R.id.price))
        line("Сахар", "")

        tap(R.id.left_action_button)
        waitForScreen<SaleFragment>()
        // The preset button opens the goods_cash dialog; its first row is the cached entry, and
        // clicking it fills the sale screen's name and price.
        tap(R.id.btn_precet)
        row(0, dialog("goods_cash").findViewById(R.id.recycle)).performClick()
        idle()
        assertEquals("Хлеб" to "1.85", text(R.id.name) to text(R.id.price))
        tap(R.id.add_to_bill)
        waitForScreen<MainFragment>()
        // Lines keep the order they were entered in, and the due sum is 7.05 + 12.00 + 1.85 =
        // 20.90.
        assertEquals(listOf("Молоко", "Сахар", "Хлеб"), names())
        assertEquals("20.90", text(R.id.label_k_oplate))

        // A long press shows the row's edit and delete buttons; edit reopens the sale screen with
        // that line's values.
        row(1).performLongClick()
        tap(R.id.button_edit, row(1))
        waitForScreen<SaleFragment>()
        assertEquals("Сахар", text(R.id.name))
        // The new count replaces the old one, so Сахар is 2 × 12.00 = 24.00 and the due sum is
        // 7.05 + 24.00 + 1.85 = 32.90.
        tap(R.id.key_count)
        keys("2")
        tap(R.id.add_to_bill)
        waitForScreen<MainFragment>()
        assertEquals("32.90", text(R.id.label_k_oplate))

        // Deleting Молоко leaves 24.00 + 1.85 = 25.85.
        row(0).performLongClick()
        tap(R.id.button_delete, row(0))
        assertEquals(listOf("Сахар", "Хлеб"), names())
        assertEquals("25.85", text(R.id.label_k_oplate))
    }

    @Test
    fun productPickFromCatalogue() {
        openShift()
        // the POS mode as if licensed, with its retail store and the catalogue a product sync left
        MileRiaApplication.appMode = AppMode.POS_MOY_SKLAD
        // The store's price type picks which sale price is used. The retail 189 becomes 1.89, so
        // prices are stored in kopecks; the bulk price is ignored.
        settings.moySkladRetailStore = RetailStore(priceType = "retail")
        io { MileRiaApplication.instance.database.moySkladProductsDao().insertMany(arrayListOf(
            Product(id = "p1", name = "Кефир", salePrices = listOf(SalePrice(189, "retail"), SalePrice(150, "bulk"))),
            Product(id = "p2", name = "Без цены", salePrices = listOf(SalePrice(0, "retail"))))) }
        tap(R.id.back)
        waitForScreen<MainFragment>()
        tap(R.id.left_action_button)
        waitForScreen<SaleFragment>()
        keys("5") // nothing is typed before a product is picked
        assertEquals("0.00", text(R.id.price))
        tap(R.id.btn_precet)
        val list = dialog("goods_cash").findViewById<RecyclerView>(R.id.recycle)
        assertEquals(1, list.adapter!!.itemCount) // a product without a price is not offered
        row(0, list).performClick()
        idle()
        keys("9") // the store allows no price of the cashier's own
        assertEquals(listOf("Кефир", "1.89", "false"),
            listOf(text(R.id.name), text(R.id.price), activity.findViewById<TextView>(R.id.name).isEnabled.toString()))
        tap(R.id.add_to_bill)
        waitForScreen<MainFragment>()
        // The order line carries the catalogue product's id as its external id, with the retail
        // price.
        assertEquals("p1" to 1.89, KassaOrdersKeeper.currentOrder.kassaOrders.single().run { externalID to price })
    }

    /** Enters a discount in the DiscountDialog: roubles, or percent on the second segment. */
    private fun discount(value: String, percent: Boolean) {
        val dialog = dialog("discount")
        // Child 1 of discount_type is the percent choice; without this click the value is taken in
        // roubles.
        if (percent) (dialog.findViewById<android.view.ViewGroup>(R.id.discount_type).getChildAt(1)).performClick()
        type(R.id.edit_discount, value, dialog)
        tap(R.id.ok, dialog)
    }

    @Test
    fun discounts() {
        openShift(deposit = "20.00")
        type(R.id.name, "Кофе")
        keys("10")
        tap(R.id.key_discount)
        // 10% of 10.00 takes 1.00 off this line.
        discount("10", percent = true)
        assertEquals("1.00" to "9.00", text(R.id.discount) to text(R.id.total))
        tap(R.id.add_to_bill)
        waitForScreen<MainFragment>()
        tap(R.id.left_action_button)
        type(R.id.name, "Чай")
        keys("5")
        tap(R.id.key_discount)
        // A rouble discount of 0.50 on the 5.00 line brings line discounts to 1.50 and the due sum
        // to 15.00 − 1.50 = 13.50.
        discount("0.50", percent = false)
        tap(R.id.add_to_bill)
        waitForScreen<MainFragment>()
        assertEquals(listOf("15.00", "1.50", "13.50"), listOf(R.id.label_vsego, R.id.label_summ_skidka_total, R.id.label_k_oplate).map { text(it) })

        // The central button sets a discount on the whole bill, taken from the already discounted
        // 13.50, so 1.50 off gives 12.00.
        tap(R.id.central_action_button)
        discount("1.50", percent = false)
        assertEquals("1.50" to "12.00", text(R.id.label_summ_skidka) to text(R.id.label_k_oplate))
        // A second bill discount replaces the first rather than adding to it: 10% of 13.50 is
        // 1.35, so 12.15 is due.
        tap(R.id.central_action_button)
        discount("10", percent = true)
        assertEquals(listOf("скидка 10.00%", "1.35", "12.15"), listOf(R.id.label_sale, R.id.label_summ_skidka, R.id.label_k_oplate).map { text(it) })

        // the cheque the Kassa sends to the CKO's sale provider, then the receipt
        val bill = JSONObject(KassaOrdersKeeper.currentOrder.getBill())
        // Each item carries its gross sum and its own line discount. The totals are the sum after
        // line discounts, the line and bill discounts together (1.50 + 1.35 = 2.85), and the due
        // sum.
        assertEquals(listOf("10.00/1.00", "5.00/0.50"), (0..1).map {
            bill.getJSONArray("items").getJSONObject(it).run { getString("sum") + "/" + getString("discount") } })
        assertEquals(listOf("13.50", "2.85", "12.15"), listOf("subtotalSum", "subtotalDiscount", "totalSum").map { bill.getString(it) })
        // Paying 20.00 in cash and closing the cheque adds the due 12.15 to the shift's sale
        // counter.
        closeScreen(cash = "20.00")
        close()
        assertEquals("12.15", counters().getString("saleSum"))
        assertTrue(printed, Regex("Доп. скидка 10.00% +-1.35\\s+Всего скидка +-2.85").containsMatchIn(printed))
    }

    @Test
    fun orderSumsAndRounding() {
        // The empty name string is filled from the line type, as the names checked below show, and
        // the fifth argument marks a minimal-price line.
        val order = Order().apply {
            addBill(0.1, 3.0, Discount(0.1, DiscountType.TYPE_PERCENTAGE), "", false, KassaOrderTypes.PRODUCT)
            addBill(9.99, 1.0, Discount(0.1, DiscountType.TYPE_PERCENTAGE), "", false, KassaOrderTypes.SERVICE)
            addBill(3.0, 2.0, Discount(1.0, DiscountType.TYPE_MONEY), "", false, KassaOrderTypes.PRODUCT)
            addBill(5.0, 1.0, Discount(0.1, DiscountType.TYPE_PERCENTAGE), "", true, KassaOrderTypes.PRODUCT)
        }
        // 0.30 less 0.03; 9.99 less 0.999 rounded half up; a rouble discount not multiplied by the count;
        // a minimal-price line keeps its price
        assertEquals(listOf(0.27, 8.99, 5.0, 5.0), order.kassaOrders.map { it.totalSum() })
        MileRiaApplication.appMode = AppMode.POS_MOY_SKLAD // the store's mode sums those two lines alike
        assertEquals(listOf(5.0, 5.0), order.kassaOrders.drop(2).map { it.totalSum() })
        MileRiaApplication.appMode = AppMode.KASSA
        assertEquals(listOf("Товар", "Услуга"), order.kassaOrders.take(2).map { it.name })
        order.setDiscount(Discount(0.1, DiscountType.TYPE_PERCENTAGE)) // on the lines without a minimal price
        // The bill's 10% applies to 0.27 + 8.99 + 5.00 = 14.26, giving 1.43. totalSumm is the
        // gross 0.30 + 9.99 + 6.00 + 5.00 = 21.29. totalDiscount adds the rounded line discounts
        // 0.03 + 1.00 + 1.00 to that 1.43, giving 3.46, and totalPrice is 21.29 − 3.46 = 17.83.
        assertEquals(listOf(21.29, 1.43, 3.46, 17.83), listOf(order.totalSumm(), order.totalOrderDiscount(), order.totalDiscount(), order.totalPrice()))
        // Money rounds half up to two places and weight to three, even where the double lies just
        // below the half, as 2.675 does.
        assertEquals(2.68 to 1.001, RoundHelper.round(RoundHelper.RoundType.MONEY, 2.675) to RoundHelper.round(RoundHelper.RoundType.WEIGHT, 1.0005))
    }

    @Test
    fun clearBill() {
        openShift()
        line("Товар", "3")
        line("Товар 2", "4")
        // The operations screen holds clear_bill_button, which drops every line and returns to the
        // main screen.
        operations()
        tap(R.id.clear_bill_button)
        waitForScreen<MainFragment>()
        assertEquals(0, activity.findViewById<RecyclerView>(R.id.list).adapter!!.itemCount)
        assertEquals("0.00", text(R.id.label_k_oplate))
    }
}
