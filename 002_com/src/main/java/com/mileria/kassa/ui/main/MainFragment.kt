/*
 * Runs the main screen in one of two ways, picked by MileRiaApplication.appMode. In
 * COURIER_MOY_SKLAD it lists customer orders fetched through MoySklad, and the three action
 * buttons pick which status is shown. In every other mode it shows the current receipt from
 * KassaOrdersKeeper, with its totals and discount labels. onViewCreated picks the adapter and
 * wires the buttons, then refreshScreen or updateCustomerOrdersList fill the view; onResume
 * repeats that fill and also starts refreshShiftInfo, which chains into refreshSkoInfo and
 * updateStatus. The pending-documents count is kept in SkoInfoKeeper; the broadcast receiver and
 * refreshSkoInfo write it, and updateStatus only reads it.
 */
package com.mileria.kassa.ui.main

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.mileria.kassa.MainActivity
import com.mileria.kassa.R
import com.mileria.kassa.MileRiaApplication
import com.mileria.kassa.data.Discount
import com.mileria.kassa.data.moysklad.CustomerOrder
import com.mileria.kassa.domain.AppMode
import com.mileria.kassa.domain.CustomerOrderStatus
import com.mileria.kassa.domain.KassaOrdersKeeper
import com.mileria.kassa.domain.MoySklad
import com.mileria.kassa.domain.SkoInfoKeeper
import com.mileria.kassa.domain.SkoManager
import com.mileria.kassa.extensions.getDoubleIfExist
import com.mileria.kassa.ui.base.BaseFragment
import com.mileria.kassa.ui.dialogs.DiscountDialog
import com.mileria.kassa.ui.main.adapter.CustomerOrderListAdapter
import com.mileria.kassa.ui.main.adapter.KassaOrderAdapter
import com.mileria.kassa.ui.main.adapter.MainAdapter
import com.mileria.kassa.ui.main.data.OrderItem
import kotlinx.coroutines.launch
import org.json.JSONObject

class MainFragment : BaseFragment() {
    private lateinit var viewModel: MainViewModel
    /**
     * Star-projected because it holds either a CustomerOrderListAdapter or a KassaOrderAdapter,
     * assigned in onViewCreated before anything reads it; shared calls go through MainAdapter,
     * while updateCustomerOrdersList casts back to the courier adapter.
     */
    private lateinit var adapter: MainAdapter<*>

    /**
     * Runs after onViewCreated, so adapter is already set here, and the list is refilled each time
     * the fragment comes back to the foreground.
     */
    override fun onResume() {
        super.onResume()
        refreshShiftInfo()
        // On first show onViewCreated has just made the same call; in courier mode, if that first
        // load is still running, uiLocked makes this second call return at once.
        when (MileRiaApplication.appMode) {
            AppMode.COURIER_MOY_SKLAD -> updateCustomerOrdersList()
            else -> refreshScreen()
        }

        val filter = IntentFilter()
        filter.addAction("action.document.tosent")
        // The receiver is registered in onResume and unregistered in onPause, so the pair stays
        // balanced. Registering it anywhere else would make unregisterReceiver throw or leak the
        // receiver. The sender is the CKO app, so the receiver is exported.
        activity?.let { ContextCompat.registerReceiver(it, statusReceiver, filter, ContextCompat.RECEIVER_EXPORTED) }
    }

    override fun onPause() {
        super.onPause()
        activity?.unregisterReceiver(statusReceiver)
    }

    /**
     * A broadcast without the "count" extra sets the cached count to 0, and the status label is
     * rewritten straight away.
     */
    private val statusReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            SkoInfoKeeper.documentsToSendCount = intent.getIntExtra("count", 0)
            updateStatus()
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.main_fragment, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        viewModel = ViewModelProviders.of(this).get(MainViewModel::class.java)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // With no receipt in courier mode, every totals and discount label is hidden and the three
        // buttons are relabelled as order-status filters.
        when (MileRiaApplication.appMode) {
            AppMode.COURIER_MOY_SKLAD -> {
                requireView().findViewById<TextView>(R.id.label_0).visibility = View.GONE
                requireView().findViewById<TextView>(R.id.label_vsego).visibility = View.GONE
                requireView().findViewById<TextView>(R.id.label_sale).visibility = View.GONE
                requireView().findViewById<TextView>(
                        R.id.label_summ_skidka
                ).visibility = View.GONE
                requireView().findViewById<TextView>(R.id.label_sale_total).visibility = View.GONE
                requireView().findViewById<TextView>(
                        R.id.label_summ_skidka_total
                ).visibility = View.GONE
                requireView().findViewById<TextView>(R.id.label_2).visibility = View.GONE
                requireView().findViewById<TextView>(R.id.label_k_oplate).visibility = View.GONE

                requireView().findViewById<TextView>(
                        R.id.left_action_button
                ).text = "Получить\nна складе"
                requireView().findViewById<TextView>(
                        R.id.central_action_button
                ).text = "Доставить\nпокупателю"
                requireView().findViewById<TextView>(
                        R.id.right_action_button
                ).text = "Выполненные\nзаказы"

                // Starts empty; updateCustomerOrdersList fills it through setItems.
                adapter = CustomerOrderListAdapter(activity as MainActivity)
            }
            else -> {
                // Gets a snapshot of the receipt lines from getListItems, a callback that redraws
                // the screen, and a selection callback: true shows both foreground overlays, false
                // hides them again.
                adapter = KassaOrderAdapter(
                        getListItems(), activity as MainActivity, { refreshScreen() },
                        {
                            if (it) {
                                requireView().findViewById<View>(
                                        R.id.foreground_top
                                ).visibility = View.VISIBLE
                                requireView().findViewById<View>(
                                        R.id.foreground_bottom
                                ).visibility = View.VISIBLE
                            } else {
                                requireView().findViewById<View>(
                                        R.id.foreground_top
                                ).visibility = View.GONE
                                requireView().findViewById<View>(
                                        R.id.foreground_bottom
                                ).visibility = View.GONE
                            }
                        }
                )
                // state 2: refund mode
                if (MileRiaApplication.appState == 2) {
                    // In refund mode the order discount button is always disabled, but the add
                    // button is disabled only when the receipt already has lines.
                    requireView().findViewById<TextView>(R.id.refound_label).visibility = View.VISIBLE
                    requireView().findViewById<TextView>(R.id.central_action_button).isEnabled = false
                    if (KassaOrdersKeeper.currentOrder.kassaOrders.size != 0) {
                        requireView().findViewById<TextView>(R.id.left_action_button).isEnabled = false
                    }
                }

                // POS_MOY_SKLAD has no order discount button, and MoySklad.sendDocument is called
                // every time this view is created in that mode.
                if (MileRiaApplication.appMode == AppMode.POS_MOY_SKLAD) {
                    requireView().findViewById<TextView>(
                            R.id.central_action_button
                    ).visibility = View.GONE
                    MoySklad.sendDocument(requireContext())
                }
            }
        }

        requireView().findViewById<TextView>(R.id.appmode_label).text = MileRiaApplication.appMode.toString()
        // A tap on either overlay clears the adapter's selection and hides both overlays, ending
        // in the same state as the adapter's false selection callback.
        requireView().findViewById<View>(R.id.foreground_top).setOnClickListener {
            adapter.deSelecktAll()

            requireView().findViewById<View>(R.id.foreground_top).visibility = View.GONE
            requireView().findViewById<View>(R.id.foreground_bottom).visibility = View.GONE
        }
        requireView().findViewById<View>(R.id.foreground_bottom).setOnClickListener {
            adapter.deSelecktAll()

            requireView().findViewById<View>(R.id.foreground_top).visibility = View.GONE
            requireView().findViewById<View>(R.id.foreground_bottom).visibility = View.GONE
        }

        // Each text label and its icon open the same screen, so both are wired to the same
        // MainActivity call.
        requireView().findViewById<TextView>(R.id.operations).setOnClickListener {
            (activity as MainActivity).openOperationsScreen()
        }
        requireView().findViewById<ImageView>(R.id.operations_icon).setOnClickListener {
            (activity as MainActivity).openOperationsScreen()
        }
        // The simple name of this class is passed to openReportsScreen; the non-null assertion
        // holds because MainFragment is a named class.
        requireView().findViewById<TextView>(R.id.settings).setOnClickListener {
            (activity as MainActivity).openReportsScreen(MainFragment::class.simpleName!!)
        }
        requireView().findViewById<ImageView>(R.id.settings_icon).setOnClickListener {
            (activity as MainActivity).openReportsScreen(MainFragment::class.simpleName!!)
        }
        requireView().findViewById<TextView>(R.id.kassa).setOnClickListener {
            (activity as MainActivity).openKassaScreen()
        }
        requireView().findViewById<ImageView>(R.id.kassa_icon).setOnClickListener {
            (activity as MainActivity).openKassaScreen()
        }
        // In courier mode the chosen status is stored in MileRiaApplication, so it outlives this
        // fragment; refreshScreen later darkens the button that matches it.
        requireView().findViewById<TextView>(R.id.left_action_button).setOnClickListener {
            when (MileRiaApplication.appMode) {
                AppMode.COURIER_MOY_SKLAD -> {
                    MileRiaApplication.customerOrderStatus = CustomerOrderStatus.COLLECTED
                    updateCustomerOrdersList()
                }
                else -> {
                    // The check uses ==, so the add screen opens for receipts of 0 to 150 lines,
                    // and a receipt of exactly 151 lines is stopped with a toast.
                    if (KassaOrdersKeeper.currentOrder.kassaOrders.size == 151) {
                        Toast.makeText(
                                context, "Чек не может содержать больше 151 позиции!",
                                Toast.LENGTH_LONG
                        ).show()
                        uiLocked = false
                        return@setOnClickListener
                    }
                    (activity as MainActivity).openAddScreen()
                }
            }
        }
        requireView().findViewById<TextView>(R.id.central_action_button).setOnClickListener {
            when (MileRiaApplication.appMode) {
                AppMode.COURIER_MOY_SKLAD -> {
                    MileRiaApplication.customerOrderStatus = CustomerOrderStatus.SHIPPED
                    updateCustomerOrdersList()
                }
                else -> {
                    // uiLocked stops a double tap from opening a second discount dialog; onOkClick
                    // and onCancelClick both release it, so the lock is held only while the dialog
                    // is open.
                    if (uiLocked) return@setOnClickListener
                    uiLocked = true
                    // The dialog receives a title, the receipt's totalSumm and its current
                    // orderDiscount.
                    DiscountDialog.newInstance("Скидка на чек", false, object :
                            DiscountDialog.ClickHandler {
                        override fun onOkClick(discount: Discount, isMinPrice: Boolean) {
                            super.onOkClick(discount, isMinPrice)
                            // The discount is stored on the receipt before refreshScreen, so the
                            // redrawn labels already show the new amounts.
                            KassaOrdersKeeper.currentOrder.setDiscount(discount)
                            refreshScreen()
                            uiLocked = false
                        }

                        override fun onCancelClick() {
                            super.onCancelClick()
                            refreshScreen()
                            uiLocked = false
                        }
                    }, KassaOrdersKeeper.currentOrder.totalSumm(), false,
                            KassaOrdersKeeper.currentOrder.orderDiscount)
                            .show(childFragmentManager, "discount")
                }
            }
        }
        requireView().findViewById<TextView>(R.id.right_action_button).setOnClickListener {
            when (MileRiaApplication.appMode) {
                AppMode.COURIER_MOY_SKLAD -> {
                    MileRiaApplication.customerOrderStatus = CustomerOrderStatus.FINISHED
                    updateCustomerOrdersList()
                }
                else -> {
                    // Two checks run before payment: an empty receipt is refused first, then one
                    // whose payable total is zero or less. For example, a totalSumm of 100.00 with
                    // a 100.00 discount gives a totalPrice of 0.0, which is refused.
                    if (KassaOrdersKeeper.currentOrder.kassaOrders.size == 0) {
                        Toast.makeText(context, "Чек не содержит товаров", Toast.LENGTH_LONG).show()
                        return@setOnClickListener
                    }

                    if (KassaOrdersKeeper.currentOrder.totalPrice() <= 0.0) {
                        Toast.makeText(
                                context,
                                "Скидка не может быть больше суммы чека",
                                Toast.LENGTH_LONG
                        ).show()
                        return@setOnClickListener
                    }
                    (activity as MainActivity).openCloseBillScreen()
                }
            }
        }

        // The layout manager is set before the adapter so the list can lay out its rows as soon as
        // it has data.
        requireView().findViewById<RecyclerView>(R.id.list).layoutManager = LinearLayoutManager(
                context
        )
        requireView().findViewById<RecyclerView>(R.id.list).adapter = adapter

        when (MileRiaApplication.appMode) {
            AppMode.COURIER_MOY_SKLAD -> updateCustomerOrdersList()
            else -> refreshScreen()
        }
        // Shows whatever count SkoInfoKeeper already holds, before the receiver or refreshSkoInfo
        // supply a fresh value.
        updateStatus()
    }

    /**
     * Loads customer orders for the current MileRiaApplication.customerOrderStatus into the
     * CustomerOrderListAdapter. A call made from a button or lifecycle hook takes uiLocked and
     * shows the loading dialog; relaunch = true is the internal retry, which must skip both
     * because the lock is already held and the dialog is already up.
     */
    private fun updateCustomerOrdersList(relaunch: Boolean = false) {
        if (!relaunch) {
            if (uiLocked) return
            uiLocked = true
            launch { showLoadingDialog() }
        }
        MoySklad.getCustomerOrders(
                requireContext(),
                MileRiaApplication.customerOrderStatus,
                object : MoySklad.OrdersHandler {
                    override fun onOk(customerOrders: java.util.ArrayList<CustomerOrder>) {
                        // If the fragment's view is gone when the reply arrives, only the loading
                        // dialog is hidden; refreshScreen is skipped because it calls requireView.
                        if (view == null) { hideLoadingDialog(); return }
                        // The toast names the status: SHIPPED gives "Нет заказов для доставки",
                        // COLLECTED gives "Нет заказов для получения", and any other status gives
                        // just "Нет заказов".
                        if (customerOrders.size == 0) {
                            Toast.makeText(
                                    context, "Нет заказов" + when (MileRiaApplication.customerOrderStatus) {
                                CustomerOrderStatus.SHIPPED -> " для доставки"
                                CustomerOrderStatus.COLLECTED -> " для получения"
                                else -> ""
                            }, Toast.LENGTH_LONG
                            ).show()
                        }

                        // An empty SHIPPED result switches to COLLECTED and retries with relaunch
                        // true, keeping the lock and dialog from the first call. The retry can go
                        // no further, since the status is no longer SHIPPED. For example, 0
                        // shipped orders shows the first toast, then the COLLECTED request runs;
                        // if that also returns 0, the second toast appears and an empty list is
                        // shown with the left button darkened.
                        if (MileRiaApplication.customerOrderStatus == CustomerOrderStatus.SHIPPED && customerOrders.size == 0) {
                            MileRiaApplication.customerOrderStatus = CustomerOrderStatus.COLLECTED
                            updateCustomerOrdersList(true)
                        } else {
                            (adapter as CustomerOrderListAdapter).setItems(customerOrders)

                            hideLoadingDialog()
                            refreshScreen()
                        }
                    }

                    // On error the adapter keeps its previous items, while refreshScreen still
                    // redraws the buttons for the current status.
                    override fun onError() {
                        hideLoadingDialog()
                        if (view != null) refreshScreen()
                    }
                })
    }

    /**
     * First resets all three buttons to the light colour. In courier mode it then darkens the one
     * that matches customerOrderStatus, so no button is dark for any other status. Colours are
     * only changed on API 23 and up, because getColor with a Theme argument needs that level.
     */
    fun refreshScreen() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val color = requireContext().resources.getColor(R.color.color_text_light, null)
            requireView().findViewById<TextView>(R.id.left_action_button).setTextColor(color)
            requireView().findViewById<TextView>(R.id.central_action_button).setTextColor(color)
            requireView().findViewById<TextView>(R.id.right_action_button).setTextColor(color)
        }
        when (MileRiaApplication.appMode) {
            AppMode.COURIER_MOY_SKLAD -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    val color = requireContext().resources.getColor(
                            R.color.color_text_dark,
                            null
                    )

                    when (MileRiaApplication.customerOrderStatus) {
                        CustomerOrderStatus.COLLECTED -> requireView().findViewById<TextView>(
                                R.id.left_action_button
                        ).setTextColor(color)
                        CustomerOrderStatus.SHIPPED -> requireView().findViewById<TextView>(
                                R.id.central_action_button
                        ).setTextColor(color)
                        CustomerOrderStatus.FINISHED -> requireView().findViewById<TextView>(
                                R.id.right_action_button
                        ).setTextColor(color)
                        else -> {
                        }
                    }
                }
            }
            else -> {
                // String.format without a locale uses the device's default locale, so the decimal
                // separator in these totals follows the device settings.
                requireView().findViewById<TextView>(R.id.label_vsego).text =
                        String.format("%.2f", KassaOrdersKeeper.currentOrder.totalSumm())
                requireView().findViewById<TextView>(R.id.label_k_oplate).text =
                        String.format("%.2f", KassaOrdersKeeper.currentOrder.totalPrice())
                requireView().findViewById<TextView>(R.id.label_summ_skidka).text =
                        String.format("%.2f", KassaOrdersKeeper.currentOrder.totalOrderDiscount())
                requireView().findViewById<TextView>(R.id.label_summ_skidka_total).text =
                        String.format("%.2f", KassaOrdersKeeper.currentOrder.totalDiscount())

                // With a zero order discount the label reads just "скидка". Type 1 adds
                // readableDiscountText followed by typeLabel, and any other type adds only
                // typeLabel.
                if (KassaOrdersKeeper.currentOrder.orderDiscount.discount == 0.0) {
                    requireView().findViewById<TextView>(R.id.label_sale).text = "скидка"
                } else {
                    requireView().findViewById<TextView>(R.id.label_sale).text =
                            if (KassaOrdersKeeper.currentOrder.orderDiscount.type == 1) {
                                "скидка ${KassaOrdersKeeper.currentOrder.orderDiscount.readableDiscountText}${KassaOrdersKeeper.currentOrder.orderDiscount.typeLabel}"
                            } else {
                                "скидка ${KassaOrdersKeeper.currentOrder.orderDiscount.typeLabel}"
                            }
                }
            }
        }

        // The scroll is posted so that it runs after the reloaded rows are laid out, which brings
        // the last row into view.
        adapter.loadItems()
        requireView().findViewById<RecyclerView>(R.id.list).post {
            requireView().findViewById<RecyclerView>(R.id.list).scrollToPosition(
                    requireView().findViewById<RecyclerView>(R.id.list).adapter!!.itemCount - 1
            )
        }
    }

    /**
     * Builds a new list in receipt order, with each kassa order wrapped as an unselected
     * OrderItem.
     */
    private fun getListItems(): ArrayList<OrderItem> {
        val result: ArrayList<OrderItem> = ArrayList()

        for (i in KassaOrdersKeeper.currentOrder.kassaOrders) {
            result.add(OrderItem(i, false))
        }

        return result
    }

    /**
     * Each shift total keeps its old value when getDoubleIfExist yields null for its key. A
     * successful reply then chains into refreshSkoInfo. Errors are ignored, so after a failure
     * neither the shift totals nor the document count are updated by this path.
     */
    private fun refreshShiftInfo() {
        launch {
            SkoManager.shiftInfo(object : SkoManager.Handler {
                override suspend fun onError(err: String) {
                }

                override suspend fun onOk(data: JSONObject) {
                    SkoInfoKeeper.shiftInfo.sumOfSales =
                            data.getDoubleIfExist("sumOfSales") ?: SkoInfoKeeper.shiftInfo.sumOfSales
                    SkoInfoKeeper.shiftInfo.sumOfMoney =
                            data.getDoubleIfExist("sumOfMoney") ?: SkoInfoKeeper.shiftInfo.sumOfMoney
                    SkoInfoKeeper.shiftInfo.sumOfDeposit = data.getDoubleIfExist(
                            "sumOfDeposit"
                    ) ?: SkoInfoKeeper.shiftInfo.sumOfDeposit
                    SkoInfoKeeper.shiftInfo.sumOfReturns = data.getDoubleIfExist(
                            "sumOfReturns"
                    ) ?: SkoInfoKeeper.shiftInfo.sumOfReturns
                    SkoInfoKeeper.shiftInfo.sumOfWithdraws = data.getDoubleIfExist(
                            "sumOfWithdraws"
                    ) ?: SkoInfoKeeper.shiftInfo.sumOfWithdraws
                    refreshSkoInfo()
                }
            })
        }
    }

    /**
     * documentsCount is written only when the reply has that key, but updateStatus runs on every
     * successful reply.
     */
    fun refreshSkoInfo() {
        launch {
            SkoManager.info(object : SkoManager.Handler {
                override suspend fun onOk(data: JSONObject) {
                    if (data.has("documentsCount")) {
                        SkoInfoKeeper.documentsToSendCount = data.getInt("documentsCount")
                    }
                    updateStatus()
                }

                override suspend fun onError(err: String) {
                }
            })
        }
    }

    /**
     * The safe call covers a layout with no status view; requireView itself still needs the
     * fragment's view to exist.
     */
    fun updateStatus() {
        requireView().findViewById<TextView>(R.id.status)?.text =
                "Ожидают отправки: ${SkoInfoKeeper.documentsToSendCount}"
    }

    companion object {
        fun newInstance() = MainFragment()
    }
}
