/*
 * Registers a sale cheque from a JSON object carried in the URI's last path segment. Each element
 * of its items array becomes a Sale.Item, added to the document in array order. Subtotals and
 * totals are then set from top-level fields. The text of SkoManager.registerCheque's result is
 * returned in a row with code 100, and every amount is parsed by BigDecimal from a string.
 */
package com.mileria.cko.providers

import android.content.UriMatcher
import android.net.Uri
import by.peltelin.softwarecashdesk.fiscaltoken.FiscalSoftwareToken
import by.peltelin.softwarecashdesk.fiscaltoken.cheque.Sale
import com.mileria.cko.managers.SkoManager
import java.math.BigDecimal
import org.json.JSONObject

class SaleContentProvider : CkoContentProvider() {

    companion object {
        private val uriMatcher: UriMatcher = UriMatcher(UriMatcher.NO_MATCH).apply {
            addURI("com.mileria.cko.sale", "refound/*", 10)
        }
    }

    override fun onCreate(): Boolean {
        queryHandler = (object : QueryHandler {
            override fun onQuery(
                token: FiscalSoftwareToken,
                uri: Uri,
                projection: Array<out String>?,
                selection: String?,
                selectionArgs: Array<out String>?,
                sortOrder: String?,
            ) {
                val json = uri.lastPathSegment?.let { JSONObject(it) }
                val doc = token.createSale(SkoManager.docHeader(getProjectionValue(0, projection)))
                // An empty items array adds no items, but the cheque is still registered with the
                // given subtotals and totals.
                val items = json!!.getJSONArray("items")

                val size = items.length()
                (0 until size).forEach {
                    // Each item needs type (int), id (long) and the string keys qantity, sum and
                    // discount. For example,
                    // {"type":1,"id":7,"qantity":"2","sum":"5.00","discount":"0"} adds one item of
                    // quantity 2 and sum 5.00.
                    val item = items.getJSONObject(it)
                    doc.addItem(
                        Sale.Item(
                            Sale.ItemInfo(
                                item.getInt("type"),
                                item.getLong("id"),
                                BigDecimal(item.getString("qantity"))
                            ),
                            BigDecimal(item.getString("sum")),
                            BigDecimal(item.getString("discount"))
                        )
                    )
                }
                // Subtotals and totals are taken as given; nothing here checks them against the
                // item sums.
                doc.subTotals = Sale.SubTotals(
                    BigDecimal(json.getString("subtotalSum")),
                    BigDecimal(json.getString("subtotalDiscount"))
                )
                doc.totals = Sale.Totals(
                    BigDecimal(json.getString("totalSum")),
                    BigDecimal(json.getString("totalCashlessSum")),
                    BigDecimal(json.getString("totalCashSum")),
                    BigDecimal(json.getString("totalOtherSum"))
                )
                matrixCursor.addRow(arrayOf(100, SkoManager.registerCheque(doc).toString()))
            }
        })
        return super.onCreate()
    }
}
