/*
 * Shows one customer order and, depending on the order status stored in MileRiaApplication, lets
 * the user confirm receipt, cancel the order, or turn the shipped positions into a cash receipt.
 * The order comes in through the fragment arguments. Its positions are loaded asynchronously from
 * MoySklad and handed to the adapter, which calls back into setOrderSum whenever the total should
 * be redrawn. Each action button checks and sets the inherited uiLocked flag, asks for
 * confirmation in a QuestionDialog, shows the loading dialog and calls MoySklad, and on success
 * navigates through MainActivity. The same status value decides both which buttons are visible and
 * which listeners are attached.
 */
package com.mileria.kassa.ui.customer_order

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.mileria.kassa.MainActivity
import com.mileria.kassa.R
import com.mileria.kassa.MileRiaApplication
import com.mileria.kassa.data.Discount
import com.mileria.kassa.data.KassaOrderTypes
import com.mileria.kassa.data.moysklad.CustomerOrder
import com.mileria.kassa.data.moysklad.Position
import com.mileria.kassa.domain.CustomerOrderStatus
import com.mileria.kassa.domain.KassaOrdersKeeper
import com.mileria.kassa.domain.MoySklad
import com.mileria.kassa.ui.base.BaseFragment
import com.mileria.kassa.ui.dialogs.QuestionDialog
import kotlinx.coroutines.launch

class CustomerOrderFragment : BaseFragment() {
	companion object {
		private const val CUSTOMER_ORDER = "customer_order"
		
		/**
		 * Stores the order as a Parcelable under CUSTOMER_ORDER so onViewCreated can read it back.
		 * A fragment built without this factory has no arguments, and requireArguments in
		 * onViewCreated throws.
		 */
		fun newInstance(customerOrder : CustomerOrder) : CustomerOrderFragment {
			val fragment = CustomerOrderFragment()
			
			val args = Bundle()
			args.putParcelable(CUSTOMER_ORDER, customerOrder)
			fragment.arguments = args
			
			return fragment
		}
	}
	
	private lateinit var viewModel : CustomerOrderViewModel
	/**
	 * Assigned in onViewCreated from the arguments. Reading it earlier throws
	 * UninitializedPropertyAccessException.
	 */
	lateinit var customerOrder : CustomerOrder
	lateinit var adapter : CustomerOrderAdapter
	
	override fun onCreateView(
		inflater : LayoutInflater,
		container : ViewGroup?,
		savedInstanceState : Bundle?
	) : View {
		return inflater.inflate(R.layout.customer_order_fragment, container, false)
	}
	
	override fun onActivityCreated(savedInstanceState : Bundle?) {
		super.onActivityCreated(savedInstanceState)
		viewModel = ViewModelProviders.of(this).get(CustomerOrderViewModel::class.java)
	}
	
	
	private fun setOrderSum() {
		val orderSumTV = requireView().findViewById<TextView>(R.id.order_sum)
		// Formats the adapter total with two decimals in the default locale, so 1234.5 becomes
		// "1234.50", or uses a comma where the locale does. It runs once while the adapter is
		// still empty, again from the adapter callback, and again after the positions load.
		orderSumTV.text = String.format("%.2f", adapter.getOrderSum())
	}
	
	
	override fun onViewCreated(view : View, savedInstanceState : Bundle?) {
		super.onViewCreated(view, savedInstanceState)
		
		customerOrder = requireArguments().getParcelable(CUSTOMER_ORDER)!!
		
		// The lambda lets the adapter refresh the total label itself. The adapter has to exist
		// before the setOrderSum call below, because that call reads it.
		adapter = CustomerOrderAdapter(activity as MainActivity, { setOrderSum() }, childFragmentManager)
		
		val list = requireView().findViewById<RecyclerView>(R.id.list)
		list.layoutManager = LinearLayoutManager(context)
		list.adapter = adapter
		setOrderSum()
		
		val orderTitleTV = requireView().findViewById<TextView>(R.id.order_title)
		// Uses the first ten characters of the creation string. substring throws if created is
		// non-null and shorter than ten characters.
		orderTitleTV.text = "Заказ № ${customerOrder.name} от ${customerOrder.created?.substring(0, 10)}"
		
		val orderAddressTV = requireView().findViewById<TextView>(R.id.order_address)
		orderAddressTV.text = customerOrder.customer?.actualAddress ?: ""
		
		val customerNameTV = requireView().findViewById<TextView>(R.id.customer_name)
		customerNameTV.text = customerOrder.customer?.name ?: ""
		
		val orderDescriptionTV = requireView().findViewById<TextView>(R.id.order_description)
		orderDescriptionTV.text = customerOrder.description ?: ""
		// The description line is hidden when the description is null or empty.
		orderDescriptionTV.visibility = if (customerOrder.description.isNullOrEmpty()) View.GONE else View.VISIBLE
		
		val backButton = requireView().findViewById<ImageView>(R.id.back)
		backButton.setOnClickListener {
			(activity as MainActivity).openMainScreen()
		}
		
		
		// задаём логику для экранов заказов покупателей
		if (MileRiaApplication.customerOrderStatus == CustomerOrderStatus.COLLECTED ||
			MileRiaApplication.customerOrderStatus == CustomerOrderStatus.FINISHED
		) {
			// Collected and finished orders keep only the OK button. Collected orders get it
			// relabelled, and finished orders hide it too, so they can only be viewed.
			requireView().findViewById<Button>(R.id.button_cancel).visibility = View.GONE
			requireView().findViewById<View>(R.id.divider).visibility = View.GONE
			
			if (MileRiaApplication.customerOrderStatus == CustomerOrderStatus.COLLECTED) {
				requireView().findViewById<Button>(R.id.button_ok).text = "Подтвердить получение"
			}
			
			if (MileRiaApplication.customerOrderStatus == CustomerOrderStatus.FINISHED) {
				requireView().findViewById<Button>(R.id.button_ok).visibility = View.GONE
			}
		}
		
		
		// Only COLLECTED and SHIPPED attach click listeners. Every other status leaves the buttons
		// without handlers.
		when (MileRiaApplication.customerOrderStatus) {
			//region ORDER_STATE_COLLECTED
			CustomerOrderStatus.COLLECTED -> {
				requireView().findViewById<Button>(R.id.button_ok).setOnClickListener {
					// The lock stops a second tap from opening another dialog while one is
					// pending. Every path that does not leave the screen has to release it, as
					// onCancelClick does.
					if (uiLocked) return@setOnClickListener
					
					uiLocked = true
					val questionDialog = QuestionDialog.newInstance(
						object : QuestionDialog.ClickHandler {
							override fun onOkClick() {
								// showLoadingDialog runs in a launched coroutine while the
								// MoySklad request starts right away, so the request does not wait
								// for the dialog to appear.
								launch {
									showLoadingDialog()
								}
								// Sends adapter.items as the shipment. For collected orders
								// shipped was set to the full quantity on load, so the whole order
								// ships unless the adapter changed those values.
								MoySklad.createShipment(
									requireContext(),
									customerOrder,
									adapter.items,
									object : MoySklad.SimpleHandler {
										override fun onOk() {
											hideLoadingDialog()
											(activity as MainActivity).openMainScreen()
										}
										
										// On error, hideLoadingDialog() releases uiLocked, so the
										// buttons can be used again after a failed request.
										override fun onError() {
											hideLoadingDialog()
										}
									}
								)
							}
							
							override fun onCancelClick() {
								uiLocked = false
							}
						},
						requireView().findViewById<TextView>(R.id.order_title).text.toString(),
						"Товар получен и заказ принят к доставке?",
						"Подтверждаю",
						"Нет"
					)
					questionDialog.show(childFragmentManager, "question_dialog")
				}
			}
			//endregion
			
			
			//region ORDER_STATE_SHIPPED
			CustomerOrderStatus.SHIPPED -> {
				requireView().findViewById<Button>(R.id.button_cancel).setOnClickListener {
					if (uiLocked) return@setOnClickListener
					uiLocked = true
					
					val questionDialog = QuestionDialog.newInstance(
						object : QuestionDialog.ClickHandler {
							override fun onOkClick() {
								launch {
									showLoadingDialog()
								}
								// Moves the order to CANCELED and returns to the main screen on
								// success.
								MoySklad.changeOrderState(
									requireContext(),
									customerOrder,
									object : MoySklad.SimpleHandler {
										override fun onOk() {
											hideLoadingDialog()
											(activity as MainActivity).openMainScreen()
										}
										
										override fun onError() {
											hideLoadingDialog()
										}
									},
									CustomerOrderStatus.CANCELED
								)
							}
							
							override fun onCancelClick() {
								uiLocked = false
							}
						},
						requireView().findViewById<TextView>(R.id.order_title).text.toString(),
						"Клиент отказался от заказа?",
						"Подтверждаю",
						"Нет"
					)
					questionDialog.show(childFragmentManager, "question_dialog")
				}
				
				requireView().findViewById<Button>(R.id.button_ok).setOnClickListener {
					if (uiLocked) return@setOnClickListener
					uiLocked = true
					
					// удаляем из заказа позиции, чтоьб они не попали в фискальный чек
					val positions = ArrayList(adapter.items)
					// Works on a copy so the displayed list is untouched. It walks backwards so a
					// removal does not shift positions still to be checked; shipped values [2.0,
					// 0.0, 1.0] leave two positions.
					for (i in positions.size - 1 downTo 0) {
						if (positions[i].shipped == 0.0) positions.remove(positions[i])
					}
					
					// не отправляем чек, если все позиции в нём нулевые
					if (positions.size == 0) {
						Toast.makeText(
							context,
							"В заказе нет позиций для оплаты!",
							Toast.LENGTH_LONG
						).show()
						// Released here because no dialog follows that would release it.
						uiLocked = false
						return@setOnClickListener
					}
					
					val questionDialog = QuestionDialog.newInstance(
						object : QuestionDialog.ClickHandler {
							override fun onOkClick() {
								launch {
									showLoadingDialog()
								}
								// The kassa bill is written only after the order is marked
								// DELIVERED. If the state change fails, the current bill is left
								// as it was.
								MoySklad.changeOrderState(
									requireContext(),
									customerOrder,
									object : MoySklad.SimpleHandler {
										override fun onOk() {
											// переносим отгруженные позиции в кассовый чек
											KassaOrdersKeeper.currentOrder.clearBill()
											for (position in positions) {
												KassaOrdersKeeper.currentOrder.addBill(
													position.price,
													position.shipped,
													Discount(position.discountSum(), 0, ""),
													position.product!!.name,
													false,
													KassaOrderTypes.PRODUCT
												)
											}
											hideLoadingDialog()
											(activity as MainActivity).openCloseBillScreen()
										}
										
										override fun onError() {
											hideLoadingDialog()
										}
									},
									CustomerOrderStatus.DELIVERED
								)
							}
							
							override fun onCancelClick() {
								uiLocked = false
							}
						},
						requireView().findViewById<TextView>(R.id.order_title).text.toString(),
						"Оформить кассовый чек?",
						"Да",
						"Нет"
					)
					questionDialog.show(childFragmentManager, "question_dialog")
				}
			}
			//endregion
			
			else -> {
			}
		}
		
		launch {
			showLoadingDialog()
		}
		
		// An order without a positions href passes an empty string to the request.
		MoySklad.getCustomerOrderPositions(
			requireContext(),
			customerOrder.positions?.meta?.href ?: "",
			object : MoySklad.OrderPositionsHandler {
				override fun onOk(positions : ArrayList<Position>) {
					// For collected orders shipped defaults to the full quantity, so quantity 3.0
					// becomes shipped 3.0. For shipped orders, positions with shipped 0.0 are
					// dropped, so only delivered goods are listed and summed.
					if (MileRiaApplication.customerOrderStatus == CustomerOrderStatus.COLLECTED) {
						for (i in 0 until positions.size) {
							positions[i].shipped = positions[i].quantity
						}
					} else if (MileRiaApplication.customerOrderStatus == CustomerOrderStatus.SHIPPED) {
						// удаляем позиции, дл которых не было указано отгруженное количество (==0)
						for (i in positions.size - 1 downTo 0) {
							if (positions[i].shipped == 0.0) positions.remove(positions[i])
						}
					}
					
					// The total is recalculated only after the adapter holds the loaded positions.
					adapter.setItems(positions)
					
					setOrderSum()
					
					hideLoadingDialog()
				}
				
				// On failure only the loading dialog is closed, and the list keeps whatever the
				// adapter already held.
				override fun onError() {
					hideLoadingDialog()
				}
			}
		)
	}
	
}
