/*
 * A screen for building one sale line: price, quantity, discount, name and order type. It then
 * either appends the line to KassaOrdersKeeper.currentOrder or replaces the line at a given
 * position. The digit keys feed addSumm or addCount, depending on the enterCount flag that the
 * count key toggles. The dot key switches both into fractional-digit mode. Every change ends in
 * showPrice or showCount, and each of these calls showTotal to recompute the total and enable the
 * add button. In POS_MOY_SKLAD mode a product must be picked through addGoods, which sets
 * externalID, before typing or adding is allowed.
 */
package com.mileria.kassa.ui.sale

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.ViewModelProviders
import com.tiper.MaterialSpinner
import com.mileria.kassa.MainActivity
import com.mileria.kassa.R
import com.mileria.kassa.MileRiaApplication
import com.mileria.kassa.data.Discount
import com.mileria.kassa.data.KassaOrder
import com.mileria.kassa.data.KassaOrderTypes
import com.mileria.kassa.db.entity.GoodsCash
import com.mileria.kassa.domain.AppMode
import com.mileria.kassa.domain.KassaOrdersKeeper
import com.mileria.kassa.extensions.getIntParam
import com.mileria.kassa.extensions.getStringParam
import com.mileria.kassa.extensions.removeParams
import com.mileria.kassa.ui.base.BaseFragment
import com.mileria.kassa.ui.dialogs.DiscountDialog
import com.mileria.kassa.ui.dialogs.GoodsCashDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SaleFragment : BaseFragment() {
    /**
     * Price being typed. firstDotPrice and secondDotPrice record which of the two decimal places
     * addSumm has already filled.
     */
    var totalPrice = 0.0
    private var firstDotPrice = false
    private var secondDotPrice = false
    /**
     * Quantity defaults to 1. The three dot flags below track up to three filled decimal places
     * for addCount.
     */
    var totalCount = 1.0
    private var firstDotCount = false
    private var secondDotCount = false
    private var thirdDotCount = false

    /**
     * Starts as an empty discount. The discount dialog and an edited order replace it.
     */
    var totalDiscount: Discount = Discount(0.0, 0, "")
    var minPrice: Boolean = false
    var kassaOrderType = KassaOrderTypes.PRODUCT

    /**
     * Product identifier taken from a picked goods item or from the edited order. While it is
     * empty in POS_MOY_SKLAD mode, the digit keys are ignored and add_to_bill stays disabled.
     */
    var externalID = ""

    /**
     * When true, digit keys edit the quantity; when false, they edit the price. Only the count key
     * flips it.
     */
    private var enterCount = false
    /**
     * Set by the dot key and cleared by the C and count keys. While it is set, digits go into
     * decimal places instead of being appended as whole digits.
     */
    private var dotInput = false

    private lateinit var viewModel: SaleViewModel

    override fun onResume() {
        super.onResume()
        // Moves focus to the view left of the type spinner, if one exists. The spinner's item
        // listener does the same after each selection.
        requireView()
            .findViewById<MaterialSpinner>(R.id.kassaOrder_type_spinner)
            .focusSearch(View.FOCUS_LEFT)
            ?.requestFocus()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.sale_fragment, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        viewModel = ViewModelProviders.of(this).get(SaleViewModel::class.java)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // обработка редактирования услуги
        arguments?.getParcelable<KassaOrder>(KASSA_ORDER)?.let {
            totalPrice = it.price

            totalCount = it.count
            totalDiscount = it.discount
            minPrice = it.minPrice

            requireView().findViewById<EditText>(R.id.name).setText(it.name)

            externalID = it.externalID

            kassaOrderType = it.orderType
            showCount()
            showDiscount()
            requireView().findViewById<ImageView>(R.id.btn_precet).visibility = View.GONE
        }

        requireView().findViewById<ImageView>(R.id.back).setOnClickListener{
            // uiLocked comes from BaseFragment and is shared with addGoods. Once it is set,
            // further taps do nothing, so the main screen cannot be opened twice.
            if (uiLocked) return@setOnClickListener
            uiLocked = true
            (activity as MainActivity).openMainScreen()
        }

        // The goods-picker button is wired up in two cases: always in POS_MOY_SKLAD mode, and
        // otherwise only when a cache size is configured and the cache table has rows. In every
        // other case it is hidden.
        if (MileRiaApplication.appMode==AppMode.POS_MOY_SKLAD) {
            requireView().findViewById<ImageView>(R.id.btn_precet)
                .setOnClickListener { addGoods() }
        } else if (settingsKeeper.goodsCashSize > 0) {
            launch {
                val cachedCount = withContext(Dispatchers.IO) {
                    // A missing database or DAO counts as an empty cache, which hides the button.
                    MileRiaApplication.instance?.database?.goodsCashDao()?.count() ?: 0
                }

                if (cachedCount == 0) {
                    requireView().findViewById<ImageView>(R.id.btn_precet).visibility = View.GONE
                } else {
                    requireView().findViewById<ImageView>(R.id.btn_precet)
                        .setOnClickListener { addGoods() }
                }
            }
        } else {
            requireView().findViewById<ImageView>(R.id.btn_precet).visibility = View.GONE
        }

        // C clears only the field currently being edited and resets its decimal flags. Clearing
        // the price is refused when custom prices are not allowed, though dotInput is still reset.
        requireView().findViewById<TextView>(R.id.key_c).setOnClickListener {
            dotInput = false
            if (enterCount) {
                totalCount = 0.0
                firstDotCount = false
                secondDotCount = false
                thirdDotCount = false

                showCount()
            } else {
                if (allowCustomPrice()) {
                    totalPrice = 0.0 // стираем вбитую цену

                    firstDotPrice = false
                    secondDotPrice = false

                    showPrice()
                }
            }
        }

        // The discount key is disabled when appState equals 2. Otherwise allowDiscount decides.
        requireView()
            .findViewById<ImageView>(R.id.key_discount)
            .isEnabled = if (MileRiaApplication.appState == 2)
            false
        else
            allowDiscount()
        requireView().findViewById<ImageView>(R.id.key_discount).setOnClickListener {
            // The dialog gets the current price, minPrice and discount. On OK it stores the result
            // and redraws through showDiscount, which also redraws the price and total.
            DiscountDialog.newInstance(
                "Скидка на товар",
                true,
                object : DiscountDialog.ClickHandler {
                    override fun onOkClick(discount: Discount, isMinPrice: Boolean) {
                        super.onOkClick(discount, isMinPrice)
                        minPrice = isMinPrice
                        totalDiscount = discount
                        showDiscount()
                    }
                }, totalPrice, minPrice, totalDiscount
            ).show(childFragmentManager, "discount")
        }

        requireView().findViewById<TextView>(R.id.key_dot).setOnClickListener {
            // Only switches the mode. No digit is added until the next digit key.
            dotInput = true
        }

        val viewList = listOf(
            requireView().findViewById<TextView>(R.id.num_0),
            requireView().findViewById<TextView>(R.id.num_1),
            requireView().findViewById<TextView>(R.id.num_2),
            requireView().findViewById<TextView>(R.id.num_3),
            requireView().findViewById<TextView>(R.id.num_4),
            requireView().findViewById<TextView>(R.id.num_5),
            requireView().findViewById<TextView>(R.id.num_6),
            requireView().findViewById<TextView>(R.id.num_7),
            requireView().findViewById<TextView>(R.id.num_8),
            requireView().findViewById<TextView>(R.id.num_9)
        )

        viewList.forEach {
            it.setOnClickListener { v ->
                val n: Int
                try {
                    // The key's own label is the digit. A label that does not parse as an integer
                    // makes the tap a no-op.
                    n = (v as TextView).text.toString().toInt()
                } catch (e: NumberFormatException) {
                    return@setOnClickListener
                }

                // Before a product is picked in POS_MOY_SKLAD mode, no value can be typed.
                if (MileRiaApplication.appMode == AppMode.POS_MOY_SKLAD) {
                    if (externalID.isEmpty()) return@setOnClickListener
                }

                when {
                    enterCount -> {
                        addCount(n)
                    }

                    allowCustomPrice() -> {
                        addSumm(n)
                    }
                }
            }
        }

        requireView().findViewById<ImageView>(R.id.add_to_bill).setOnClickListener {
            // A zero quantity is stored as 1, so the line never has count 0.
            if (totalCount == 0.0) {
                totalCount = 1.0
                showCount()
            }

            // Any arguments bundle means edit mode. getInt returns 0 if the position key is
            // missing. Returning here skips the addBill path below.
            arguments?.let {
                val position = it.getInt(ORDER_POSITION)
                KassaOrdersKeeper.currentOrder.editBill(
                    position,
                    totalPrice,
                    totalCount,
                    totalDiscount,
                    requireView().findViewById<EditText>(R.id.name).text.toString(),
                    minPrice,
                    kassaOrderType,
                    externalID
                )
                (activity as MainActivity).openMainScreen()

                return@setOnClickListener
            }

            KassaOrdersKeeper.currentOrder.addBill(
                totalPrice,
                totalCount,
                totalDiscount,
                requireView().findViewById<EditText>(R.id.name).text.toString(),
                minPrice,
                kassaOrderType,
                externalID
            )
            (activity as MainActivity).openMainScreen()
        }

        // Entering count mode turns the default 1.0 into 0.0, so typing replaces it instead of
        // appending. For example, 1.0 → К → 0.0, then 3 → 3.0 rather than 13.0. Leaving count mode
        // with 0.0 restores 1.0.
        requireView().findViewById<TextView>(R.id.key_count).setOnClickListener {
            if (enterCount) {
                if (totalCount == 0.0) {
                    totalCount = 1.0
                    showCount()
                }
            } else {
                if (totalCount == 1.0) totalCount = 0.0
            }

            enterCount = !enterCount
            dotInput = false

            setMode()
        }

        // Entries follow KassaOrderTypes.values() order, so a spinner position equals an enum
        // ordinal. setSelection below and kassaOrderTypeListener both rely on this.
        val adapter =
            ArrayAdapter(
                requireContext(),
                android.R.layout.simple_spinner_item,
                KassaOrderTypes.values().map { i -> return@map i.toString() }
            )
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        requireView().findViewById<MaterialSpinner>(R.id.kassaOrder_type_spinner).apply {
            this.adapter = adapter
            this.setSelection(kassaOrderType.ordinal)
            this.setOnItemClickListener(kassaOrderTypeListener)
        }
        requireView().findViewById<MaterialSpinner>(R.id.kassaOrder_type_spinner).isEnabled =settingsKeeper.enableKassaOrderType
        showPrice()

        requireView().findViewById<EditText>(R.id.name).isEnabled =allowCreateProducts()
    }

    /**
     * Outside POS_MOY_SKLAD mode the price is always editable. In that mode the retail store
     * setting decides.
     */
    private fun allowCustomPrice(): Boolean =
        if (MileRiaApplication.appMode == AppMode.POS_MOY_SKLAD)
            settingsKeeper.moySkladRetailStore.allowCustomPrice
        else true

    /**
     * Also controls whether the name field can be edited, both on load and after a goods item is
     * picked.
     */
    fun allowCreateProducts(): Boolean =
        MileRiaApplication.appMode != AppMode.POS_MOY_SKLAD

    /**
     * Same pattern as allowCustomPrice: always true outside POS_MOY_SKLAD mode, otherwise taken
     * from the store setting.
     */
    private fun allowDiscount(): Boolean =
        if (MileRiaApplication.appMode == AppMode.POS_MOY_SKLAD)
            settingsKeeper.moySkladRetailStore.discountEnable
        else true

    private val kassaOrderTypeListener by lazy {
        object : MaterialSpinner.OnItemClickListener {
            override fun onItemClick(
                parent: MaterialSpinner,
                view: View?,
                position: Int,
                id: Long
            ) {
                parent.focusSearch(View.FOCUS_LEFT)?.requestFocus()
                // Maps the clicked position straight to an enum value by index, which depends on
                // the adapter's ordinal ordering.
                kassaOrderType = KassaOrderTypes.values()[position]
                parent?.setSelection(kassaOrderType.ordinal)
            }
        }
    }

    private fun addGoods() {
        // Locks the UI so repeated taps do not open several dialogs. Every path below unlocks it
        // again.
        if (uiLocked) return
        uiLocked = true

        launch {
            val appMode = MileRiaApplication.appMode

            // Loads the goods list off the main thread, from the product DAO in POS_MOY_SKLAD mode
            // and from the goods cache otherwise.
            val items =
                withContext(Dispatchers.IO) {
                    when (appMode) {
                        AppMode.POS_MOY_SKLAD -> MileRiaApplication.instance?.database?.moySkladProductsDao()?.getGoods()
                        else -> MileRiaApplication.instance?.database?.goodsCashDao()?.getAll()
                    }
                }

            // A null or empty list shows a toast and unlocks without opening the dialog.
            if (items==null || items.isEmpty()) {
                Toast.makeText(context, "Кэш товаров пуст", Toast.LENGTH_LONG).show()
                uiLocked = false

                return@launch
            }


            val dlg = GoodsCashDialog.newInstance(
                object : GoodsCashDialog.ClickHandler {
                    override fun onOkClickItem(item: GoodsCash) {
                        // The item name carries embedded parameters. The "id" parameter becomes
                        // externalID, defaulting to empty, and removeParams strips them all for
                        // display.
                        externalID = item.name.getStringParam("id", "") // Идентификатор товара из базы

                        requireView().findViewById<EditText>(R.id.name).setText(
                            item.name.removeParams()
                        )
                        // Picking an item resets count to 1 and clears the discount. minPrice is
                        // left as it was.
                        totalPrice = item.price
                        totalCount = 1.0
                        totalDiscount =
                            Discount(
                                0.0,
                                0,
                                ""
                            )
                        // The order type comes from a parameter keyed by the enum's simple name.
                        // If it is absent, index 0 selects the first enum value.
                        kassaOrderType =
                            KassaOrderTypes.values()[item.name.getIntParam(
                                KassaOrderTypes::class.simpleName!!,
                                0
                            )]
                        requireView().findViewById<MaterialSpinner>(R.id.kassaOrder_type_spinner)
                            .setSelection(
                                kassaOrderType.ordinal
                            )

                        showCount()
                        showPrice()

                        requireView().findViewById<EditText>(R.id.name).isEnabled =
                            allowCreateProducts()
                    }
                }
            )
            // The UI is unlocked before showing the dialog. Items are handed over after show.
            uiLocked = false

            dlg.show(childFragmentManager, "goods_cash")
            dlg.setItems(items)
        }
    }

    /**
     * Whole-number digits are appended: count 2, then 5 → 25. A 0 is appended only when the count
     * is already above zero, so leading zeros are ignored.
     */
    private fun addCount(n: Int) {
        if (!dotInput) {
            if (n == 0) {
                if (totalCount > 0) totalCount *= 10
            } else {
                totalCount = totalCount * 10 + n
            }
        } else {
            // -1 marks all three decimal places as used, so later fractional digits are ignored.
            if (n == -1) {
                firstDotCount = true
                secondDotCount = true
                thirdDotCount = true
            } else {
                // Each fractional digit goes into the next free place: 2, dot, 5 → 2.5, then 3 →
                // 2.53, then 7 → 2.537. Any further digits are dropped.
                if (!firstDotCount) {
                    firstDotCount = true
                    totalCount += n.toDouble() / 10
                } else if (!secondDotCount) {
                    secondDotCount = true
                    totalCount += n.toDouble() / 100
                } else if (!thirdDotCount) {
                    thirdDotCount = true
                    totalCount += n.toDouble() / 1000
                }
            }
        }

        showCount()
    }

    private fun addSumm(n: Int) {
        // Snapshots the price and decimal flags so an entry over the maximum can be fully undone.
        val oldTotalPrice = totalPrice
        val oldFirstDotPrice = firstDotPrice
        val oldsecondDotPrice = secondDotPrice

        if (!dotInput) {
            when (n) {
                -1 -> if (totalPrice > 0) totalPrice *= 100
                0 -> if (totalPrice > 0) totalPrice *= 10
                else -> totalPrice = totalPrice * 10 + n
            }
        } else {
            if (n == -1) {
                firstDotPrice = true
                secondDotPrice = true
            } else {
                // Two decimal places: 4, dot, 5 → 4.5, then 9 → 4.59. Any later fractional digits
                // are ignored.
                if (!firstDotPrice) {
                    firstDotPrice = true
                    totalPrice += n.toDouble() / 10
                } else if (!secondDotPrice) {
                    secondDotPrice = true
                    totalPrice += n.toDouble() / 100
                }
            }
        }

        val maxPrice = settingsKeeper.maxGoodsPrice

        // A maximum of zero or less disables the check. With a maximum of 1000, price 150 plus the
        // digit 7 gives 1507. That reverts to 150 with a toast and no redraw.
        if (maxPrice>0 && totalPrice>maxPrice) {
            totalPrice = oldTotalPrice

            firstDotPrice = oldFirstDotPrice
            secondDotPrice = oldsecondDotPrice

            Toast.makeText(context, "Максимальная цена товара $maxPrice р.", Toast.LENGTH_LONG).show()

            return
        }

        showPrice()
    }

    fun showPrice() {
        // Shown rounded to two decimals. showTotal follows, so the total always matches the
        // displayed price.
        requireView().findViewById<TextView>(R.id.price).text = String.format("%.2f", totalPrice)
        showTotal()
    }

    fun showCount() {
        // Quantity is shown with three decimals to match addCount's three fractional places.
        requireView().findViewById<TextView>(R.id.count).text = String.format("%.3f", totalCount)
        showTotal()
    }

    private fun showTotal() {
        // Builds a throwaway KassaOrder with an empty name only to reuse its totalSum calculation.
        val checkLine = KassaOrder(
            "",
            totalPrice,
            totalCount,
            totalDiscount,
            minPrice,
            kassaOrderType,
        )
        requireView().findViewById<TextView>(R.id.total).text =
            String.format("%.2f", checkLine.totalSum())
        // Adding is possible only when the total is non-zero. In POS_MOY_SKLAD mode a picked
        // product is also required.
        requireView().findViewById<ImageView>(R.id.add_to_bill).isEnabled = checkLine.totalSum() != 0.0

        if (MileRiaApplication.appMode == AppMode.POS_MOY_SKLAD) {
            if (externalID.isEmpty())
                requireView().findViewById<ImageView>(R.id.add_to_bill).isEnabled = false
        }
    }

    fun showDiscount() {
        // Same temporary line as in showTotal, used here for discountSum.
        val checkLine = KassaOrder(
            "",
            totalPrice,
            totalCount,
            totalDiscount,
            minPrice,
            kassaOrderType,
        )
        requireView().findViewById<TextView>(R.id.discount).text =
            String.format("%.2f", checkLine.discountSum())
        requireView().findViewById<TextView>(R.id.label_sale).text =
            "скидка " + totalDiscount.readableDiscountText + totalDiscount.typeLabel
        requireView().findViewById<TextView>(R.id.label_sale).setTextColor(Color.parseColor("#000000"))

        // minPrice overrides any discount: the amount is hidden and the label is shown in red.
        // Otherwise both views are visible only when the discount sum is non-zero.
        if (minPrice) {
            requireView().findViewById<TextView>(R.id.discount).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.label_sale).text = "Без скидки"

            requireView().findViewById<TextView>(R.id.label_sale).setTextColor(Color.RED)
            requireView().findViewById<TextView>(R.id.label_sale).visibility = View.VISIBLE
        } else if (checkLine.discountSum() != 0.0) {
            requireView().findViewById<TextView>(R.id.discount).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.label_sale).visibility = View.VISIBLE
        } else {
            requireView().findViewById<TextView>(R.id.discount).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.label_sale).visibility = View.GONE
        }

        // Redraws the price and total, because the discount changes the total.
        showPrice()
    }

    private fun setMode() {
        // The field being edited is drawn black and the other greyed. The count key's label swaps
        // between two letters for the two modes.
        if (enterCount) {
            requireView().findViewById<TextView>(R.id.key_count).text = "Ц"
            requireView().findViewById<TextView>(R.id.count)
                .setTextColor(Color.parseColor("#000000"))
            requireView().findViewById<TextView>(R.id.price)
                .setTextColor(Color.parseColor("#9FC6C6"))
        } else {
            requireView().findViewById<TextView>(R.id.key_count).text = "К"
            requireView().findViewById<TextView>(R.id.count)
                .setTextColor(Color.parseColor("#9FC6C6"))
            requireView().findViewById<TextView>(R.id.price)
                .setTextColor(Color.parseColor("#000000"))
        }
    }

    companion object {
        private const val KASSA_ORDER = "kassa_order"
        private const val ORDER_POSITION = "order_position"

        fun newInstance() =
            SaleFragment()

        /**
         * Creates the fragment in edit mode. The order and its position are read back in
         * onViewCreated and by add_to_bill.
         */
        fun newInstance(kassaOrder: KassaOrder, position: Int) =
            SaleFragment().apply {
                arguments = Bundle().apply {
                    putParcelable(KASSA_ORDER, kassaOrder)
                    putInt(ORDER_POSITION, position)
                }
            }
    }
}
