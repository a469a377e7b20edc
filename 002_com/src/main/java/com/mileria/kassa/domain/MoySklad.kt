/*
 * Talks to a MoySklad server over HTTP through Volley. It signs in a courier or a retail point,
 * lists a courier's customer orders together with their positions, products and counterparties,
 * changes order states and builds shipments. It also composes point-of-sale documents (shift open
 * and close, cash in and out, sales, returns) as MoySkladItem objects that a background service
 * sends. Every network call goes through newApiRequest, which takes Basic or token headers from
 * SettingsKeeper, and every result arrives only through a callback, often at the end of a chain of
 * dependent requests. The sign-in methods must succeed first, because they store the credentials,
 * token, user name and courier id that later requests read. Customer-order attributes and metadata
 * are cached in the companion object and loaded by the first getCustomerOrders call, and
 * changeOrderState and createShipment depend on that cache.
 */
package com.mileria.kassa.domain

import android.content.Context
import android.content.Intent
import android.util.Base64
import android.util.Log
import android.widget.Toast
import com.android.volley.NetworkResponse
import com.android.volley.ParseError
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.Volley
import com.google.gson.Gson
import com.mileria.kassa.data.DiscountType
import com.mileria.kassa.data.Order
import com.mileria.kassa.data.moysklad.Agent
import com.mileria.kassa.data.moysklad.Attribute
import com.mileria.kassa.data.moysklad.CustomerOrder
import com.mileria.kassa.data.moysklad.CustomerOrderState
import com.mileria.kassa.data.moysklad.Employee
import com.mileria.kassa.data.moysklad.MetaObject
import com.mileria.kassa.data.moysklad.MetaResponse
import com.mileria.kassa.data.moysklad.Position
import com.mileria.kassa.data.moysklad.Product
import com.mileria.kassa.data.moysklad.Response
import com.mileria.kassa.data.moysklad.RetailStore
import com.mileria.kassa.data.moysklad.Shipment
import com.mileria.kassa.data.moysklad.ShipmentTemplateRequest
import com.mileria.kassa.db.entity.MoySkladChequeItem
import com.mileria.kassa.db.entity.MoySkladItem
import com.mileria.kassa.services.MoySkladService
import java.math.BigDecimal
import java.math.RoundingMode
import java.net.HttpURLConnection
import java.net.URLEncoder
import java.util.UUID
import kotlin.math.roundToInt
import org.json.JSONArray
import org.json.JSONObject

/**
 * All behaviour and state live in the companion object, so callers use the members through the
 * class name and any instance carries nothing of its own.
 */
class MoySklad() {
    /**
     * Receives the raw outcome of newApiRequest. Both methods have empty default bodies, so an
     * implementation can override just the one it needs. onError always gets a NetworkResponse,
     * which is a synthetic 503 when Volley had no response.
     */
    interface ResponseListener {
        fun onOk(data: JSONObject) {}
        fun onError(networkResponse: NetworkResponse) {}
    }

    /**
     * Outcome callback for operations that return no data. When onError is called, the methods
     * here have usually already shown the user a Toast or a handleError message.
     */
    interface SimpleHandler {
        fun onOk() {}
        fun onError() {}
    }

    /**
     * Receives the courier's customer orders, already joined with their counterparties where a
     * match was found. An empty list is a normal result, not an error.
     */
    interface OrdersHandler {
        fun onOk(customerOrders: ArrayList<CustomerOrder>) {}
        fun onError() {}
    }

    /**
     * Receives the positions of one order, with prices already converted from hundredths and
     * products attached where they were found.
     */
    interface OrderPositionsHandler {
        fun onOk(positions: ArrayList<Position>) {}
        fun onError() {}
    }

    /**
     * Receives the point-of-sale assortment, sorted by name.
     */
    interface ProductsHandler {
        fun onOk(products: ArrayList<Product>) {}
        fun onError() {}
    }

    /**
     * Process-wide state shared by every call: the settings object, the lazily created request
     * queue, and the cached order attributes and metadata.
     */
    companion object {
        private const val USER_NAME = "moy_sklad_user_mame"
        private const val TOKEN = "moy_sklad_token"
        private const val CREDINTAILS = "moy_sklad_credintails"
        private const val COURIER_ID = "moy_sklad_courier_id"
        /**
         * Each request reads credentials, token and URLs from this single instance, so values
         * written by the sign-in methods are seen by the calls that follow.
         */
        private val settings = SettingsKeeper()

        /**
         * Both URLs are getters and are rebuilt on every access, so a changed moySkladUrl applies
         * to the next request. Entity calls use Basic auth; POS calls use token headers, except
         * the admin calls in authRetailStores, which use Basic.
         */
        private val BASE_API_URL get() = settings.moySkladUrl + "/api/remap/1.2/entity"
        private val BASE_POS_URL get() = settings.moySkladUrl + "/api/posap/1.0"

        private const val CUSTOMER_ORDER_HREF = "customerorder"
        private const val ATTRIBUTES_HREF = "attributes"
        private const val EMPLOYEE_HREF = "employee"
        private const val METADATA_HREF = "metadata"
        private const val CUSTOMER_HREF = "counterparty"
        private const val PRODUCT_HREF = "assortment"
        private const val SHIPMENT_HREF = "demand"

        const val AUTH_TITLE = "Авторизация в \"Мой Склад\""

        /**
         * Read-only view of the stored user name, which the sign-in methods write after a
         * successful login.
         */
        val userName: String
            get() = settings.moySkladUserName

        /**
         * Created on the first request from the application context, so the cached queue does not
         * keep a short-lived Activity context alive.
         */
        private var requestQueue: RequestQueue? = null

        /**
         * Builds "last name plus initials". For example, last "Lee", first "Ann" and middle
         * "Marie" give "Lee A.M.". An empty middle name gives "Lee A.", and an empty first name
         * gives just "Lee", with the middle name ignored.
         */
        private fun getCashierName(cashier: Employee): String {
            return cashier.lastName +
                (if (cashier.firstName.isNullOrEmpty()) "" else " " + cashier.firstName[0] +
                "." +
                (if (cashier.middleName.isNullOrEmpty()) "" else cashier.middleName[0] +
                "."))
        }

        /**
         * Central HTTP helper. method is a Volley Request.Method constant, jsonRequest is sent as
         * the body, and authByToken chooses between the POS token headers and the stored Basic
         * credentials. The outcome is delivered only to listener.
         */
        fun newApiRequest(
            context: Context,
            authByToken: Boolean,
            method: Int,
            url: String,
            jsonRequest: JSONObject,
            listener: ResponseListener
        ) {
            // The queue is created once and stored in the companion, so later calls reuse it
            // whatever context they pass.
            val queue = requestQueue ?: Volley.newRequestQueue(context.applicationContext).also { requestQueue = it }
            // One request queue is shared by all calls. The listener runs after the HTTP
            // round trip, so callers must not expect a result synchronously.
            val request: JsonObjectRequest = object : JsonObjectRequest(
                method,
                url,
                jsonRequest,
                com.android.volley.Response.Listener<JSONObject> { response ->
                    listener.onOk(response)
                },
                com.android.volley.Response.ErrorListener { error ->
                    // An unparsable (e.g. empty) body is treated as a successful response without data
                    if (error is ParseError) {
                        listener.onOk(JSONObject())
                    } else {
                        // With no HTTP response at all, for example on a timeout or with no
                        // connection, a synthetic 503 with no body is passed on, and handleError
                        // reports it as the server not responding.
                        listener.onError(
                            error?.networkResponse ?: NetworkResponse(503, null, false, 0, listOf())
                        )
                    }
                }) {
                // Volley asks for headers when it sends the request, so the token, cashier uid and
                // credentials are the values in settings at send time.
                override fun getHeaders(): Map<String, String> =
                    mutableMapOf("Content-Type" to "application/json").apply {
                        // Token mode sends the stored POS token and the stored user name as the
                        // cashier uid. Basic mode sends the stored Authorization value built by
                        // authCourier or authRetailStores.
                        if (authByToken) {
                            this["Lognex-Pos-Auth-Token"] = settings.moySkladToken
                            this["Lognex-Pos-Auth-Cashier-Uid"] = settings.moySkladUserName
                        } else {
                            this["Authorization"] = settings.moySkladCredintails
                        }
                    }
            }
            queue.add(request)
        }

        /**
         * Turns a failed response into a log entry and a long Toast, but does not call any
         * handler; each caller does that itself afterwards. For example, 401 gives the
         * insufficient-rights text, 500 or the synthetic 503 gives "server not responding", and
         * 404 gives the generic text with the operation name in quotes.
         */
        private fun handleError(context: Context, networkResponse: NetworkResponse, message: String) {
            var errorMessage = "Ошибка выполнения операции\n\"$message\""
            when {
                networkResponse.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED -> {
                    errorMessage = "Не достаточно прав для выполнения операции\n\"$message\""
                }
                networkResponse.statusCode >= HttpURLConnection.HTTP_INTERNAL_ERROR -> {
                    errorMessage = "Сервер не отвечает"
                }
            }
            Log.e("MoySklad.message", errorMessage)
            Log.e("MoySklad.httpCode", networkResponse.statusCode.toString())
            // The body is logged as text when present. The synthetic 503 has no body, so an empty
            // string is logged.
            Log.e("MoySklad.data", networkResponse.data?.decodeToString() ?: "")
            Toast.makeText(context, errorMessage, Toast.LENGTH_LONG).show()
        }

        /**
         * Returns the last path segment of a meta href. For example, ".../entity/counterparty/abc"
         * gives "abc". A href ending in "/" gives an empty string, which callers treat as "no id"
         * and skip.
         */
        private fun getIdFromHref(href: String): String {
            val arr = href.split("/")
            if (arr.isEmpty())
                return ""
            return arr[arr.size - 1]
        }

        /**
         * Courier sign-in. It stores Basic credentials, looks the employee up by uid, and only on
         * a confirmed, unarchived match saves the user name, cashier name and courier id before
         * calling handler.onOk.
         */
        fun authCourier(
            context: Context,
            userName: String,
            password: String,
            handler: SimpleHandler
        ) {
            // The credentials are written before the request because getHeaders reads them from
            // settings when sending. They remain stored even if the lookup then fails. trim
            // removes the trailing line break that Base64.DEFAULT adds.
            settings.moySkladCredintails = "Basic " + Base64.encodeToString(
                "$userName:$password".toByteArray(),
                Base64.DEFAULT
            ).trim()
            // The uid filter is put into the URL as entered, without URL-encoding.
            newApiRequest(
                context,
                false,
                Request.Method.GET,
                "$BASE_API_URL/$EMPLOYEE_HREF?filter=uid=$userName",
                JSONObject(),
                object : ResponseListener {
                    override fun onOk(data: JSONObject) {
                        val employeesResponse = Gson().fromJson(data.toString(), Response::class.java)
                        // No rows means no employee with that uid, and this is reported as "user
                        // not found" rather than as an HTTP error.
                        if (employeesResponse.rows.isNullOrEmpty()) {
                            Toast.makeText(
                                context,
                                "Пользователь не найден!",
                                Toast.LENGTH_LONG
                            ).show()
                            handler.onError()
                            return
                        }

                        // Only the first row is considered. It is re-serialized to JSON and parsed
                        // into Employee, the same pattern used for every row in this class.
                        val emp = Gson().fromJson(
                            Gson().toJson(employeesResponse.rows[0]),
                            Employee::class.java
                        )
                        // The first row must carry exactly the entered uid, otherwise the login is
                        // rejected as not found.
                        if (emp.uid != userName) {
                            Toast.makeText(
                                context,
                                "Пользователь не найден!",
                                Toast.LENGTH_LONG
                            ).show()
                            handler.onError()
                            return
                        }

                        // An archived employee is refused even though the credentials worked.
                        if (emp.archived) {
                            Toast.makeText(
                                context,
                                "Пользователь заблокирован!",
                                Toast.LENGTH_LONG
                            ).show()
                            handler.onError()
                            return
                        }
                        // The user name becomes the cashier uid header for token requests, and the
                        // courier id is later placed in the getCustomerOrders filter.
                        settings.moySkladUserName = userName
                        settings.cashierName = getCashierName(emp)
                        settings.moySkladCourierId = emp.id
                        handler.onOk()
                    }

                    // Covers a wrong password too: a 401 shows the insufficient-rights message
                    // through handleError.
                    override fun onError(networkResponse: NetworkResponse) {
                        handleError(context, networkResponse, "Получение данных о пользователе")
                        handler.onError()
                    }
                })
        }

        /**
         * Caches for the customer-order attributes and metadata. They are loaded once by
         * getCustomerOrders and reused by later calls; changeOrderState looks up state metas in
         * the cached metadata.
         */
        private var customerOrdedAttributes: MutableList<Attribute> = mutableListOf()
        private var customerOrdedMetadata: MetaResponse = MetaResponse()

        /**
         * First loading step of getCustomerOrders. It appends every attribute to the cache and
         * continues into getCustomerOrders only when one of them is named "Курьер"; otherwise the
         * caller gets onError after a Toast.
         */
        private fun updateCustomerOrderAttributes(
            context: Context,
            status: CustomerOrderStatus,
            handler: OrdersHandler
        ) {
            newApiRequest(
                context,
                false,
                Request.Method.GET,
                "$BASE_API_URL/${CUSTOMER_ORDER_HREF}/$METADATA_HREF/$ATTRIBUTES_HREF",
                JSONObject(),
                object : ResponseListener {
                    override fun onOk(data: JSONObject) {
                        val attributeResponse = Gson().fromJson(
                            data.toString(),
                            Response::class.java
                        )
                        // An empty attribute list is reported with the same message as a missing
                        // courier attribute.
                        if (attributeResponse.rows.isNullOrEmpty()) {
                            Toast.makeText(
                                context,
                                "Для заказов покупателей не задан атрибут \"Курьер\"",
                                Toast.LENGTH_LONG
                            ).show()
                            handler.onError()
                            return
                        }
                        var isCourier = false
                        // Every row is added to the cache, including those that are not the
                        // courier attribute; getCustomerOrders later searches the cache by name.
                        for (row in attributeResponse.rows) {
                            customerOrdedAttributes.add(
                                Gson().fromJson(
                                    Gson().toJson(row),
                                    Attribute::class.java
                                )
                            )
                            if (customerOrdedAttributes[customerOrdedAttributes.size - 1].name == "Курьер") {
                                isCourier = true
                            }
                        }
                        if (isCourier) {
                            // Re-entering getCustomerOrders now passes the attribute check and
                            // moves on to the metadata check.
                            getCustomerOrders(context, status, handler)
                            return
                        }

                        Toast.makeText(
                            context,
                            "Для заказов покупателей не задан атрибут \"Курьер\"",
                            Toast.LENGTH_LONG
                        ).show()
                        handler.onError()
                    }

                    override fun onError(networkResponse: NetworkResponse) {
                        handleError(context, networkResponse, "Получение атрибутов заказов")
                        handler.onError()
                    }
                })
        }

        /**
         * Second loading step of getCustomerOrders. It replaces the cached metadata, requires at
         * least one order state, and then re-enters getCustomerOrders, which can now build the
         * query.
         */
        private fun updateCustomerOrderMetadata(
            context: Context,
            status: CustomerOrderStatus,
            handler: OrdersHandler
        ) {
            newApiRequest(
                context,
                false,
                Request.Method.GET,
                "$BASE_API_URL/${CUSTOMER_ORDER_HREF}/$METADATA_HREF",
                JSONObject(),
                object : ResponseListener {
                    override fun onOk(data: JSONObject) {
                        // The whole response replaces the cache, so the states that
                        // changeOrderState searches are the ones from this call.
                        customerOrdedMetadata = Gson().fromJson(
                            data.toString(),
                            MetaResponse::class.java
                        )
                        if (customerOrdedMetadata.states.isEmpty()) {
                            Toast.makeText(
                                context,
                                "Для заказов покупателей не заданы статусы",
                                Toast.LENGTH_LONG
                            ).show()
                            handler.onError()
                            return
                        }
                        getCustomerOrders(context, status, handler)
                    }

                    override fun onError(networkResponse: NetworkResponse) {
                        handleError(context, networkResponse, "Получение метаданных заказов")
                        handler.onError()
                    }
                })
        }

        /**
         * Entry point for listing a courier's orders. With empty caches it first loads attributes,
         * then metadata, each step calling back into this method. It then fetches the filtered
         * orders and, in a second request, their counterparties before calling handler.onOk.
         */
        fun getCustomerOrders(
            context: Context,
            status: CustomerOrderStatus,
            handler: OrdersHandler
        ) {
            // Attributes are checked before metadata, so a cold start makes three order-related
            // requests in sequence: attributes, metadata, orders.
            if (customerOrdedAttributes.isEmpty()) {
                updateCustomerOrderAttributes(context, status, handler)
                return
            }
            if (customerOrdedMetadata.states.isEmpty()) {
                updateCustomerOrderMetadata(context, status, handler)
                return
            }
            // Builds the filter "<courier attribute href>=<employee href of the stored courier
            // id>" followed by the state condition. Both parts are URL-encoded, so "=" and ";" go
            // out as %3D and %3B.
            var href: String = "$BASE_API_URL/${CUSTOMER_ORDER_HREF}?filter="
            // Only the first attribute named "Курьер" is used; if none is cached, no courier
            // condition is added.
            for (attribute in customerOrdedAttributes) {
                if (attribute.name == "Курьер") {
                    href += URLEncoder.encode(
                        attribute.meta.href + "=" + BASE_API_URL + "/" + EMPLOYEE_HREF + "/" + settings.moySkladCourierId,
                        "utf-8"
                    )
                    break
                }
            }
            // For example, COLLECTED adds ";state.name=Собран". The other branch adds two
            // state.name conditions in one filter.
            href += URLEncoder.encode(
                when (status) {
                    CustomerOrderStatus.COLLECTED -> ";state.name=Собран"
                    CustomerOrderStatus.SHIPPED -> ";state.name=Отгружен"
                    CustomerOrderStatus.DELIVERED -> ";state.name=Доставлен"
                    CustomerOrderStatus.CANCELED -> ";state.name=Отменен"
                    else -> ";state.name=Доставлен;state.name=Отменен"
                }, "utf-8"
            )
            // Results are ordered by the order name.
            href += "&order=name"
            newApiRequest(
                context,
                false,
                Request.Method.GET,
                href,
                JSONObject(),
                object : ResponseListener {
                    override fun onOk(data: JSONObject) {
                        val customerOrdersResponse = Gson().fromJson(
                            data.toString(),
                            Response::class.java
                        )
                        // No matching orders ends the chain with an empty list, and no
                        // counterparty request is made.
                        if (customerOrdersResponse.rows.isNullOrEmpty()) {
                            handler.onOk(arrayListOf())
                            return
                        }

                        // Collects distinct counterparty ids into one filter. For example, orders
                        // with agents a, b, a give "id=a;id=b".
                        val customerIds = arrayListOf<String>()
                        var columerIdFilter: String = ""

                        val customerOrders = arrayListOf<CustomerOrder>()
                        for (rawOrder in customerOrdersResponse.rows) {
                            val customerOrder = Gson().fromJson(
                                Gson().toJson(rawOrder),
                                CustomerOrder::class.java
                            )
                            customerOrders.add(customerOrder)
                            val customerId = getIdFromHref(customerOrder.agent.meta.href)
                            // An order whose agent href yields an empty id is still returned, but
                            // contributes nothing to the filter.
                            if (!customerId.isNullOrEmpty() && !customerIds.contains(customerId)) {
                                customerIds.add(customerId)
                                if (columerIdFilter != "")
                                    columerIdFilter += ";"
                                columerIdFilter += "id=$customerId"
                            }
                        }

                        // Second request in the chain: all needed counterparties are fetched at
                        // once with the id filter built above.
                        newApiRequest(
                            context,
                            false,
                            Request.Method.GET,
                            "$BASE_API_URL/${CUSTOMER_HREF}?filter=${columerIdFilter}",
                            JSONObject(),
                            object : ResponseListener {
                                override fun onOk(data: JSONObject) {
                                    val agentsResponse = Gson().fromJson(
                                        data.toString(),
                                        Response::class.java
                                    )
                                    // Each order is matched to its counterparty by id, scanning
                                    // the returned rows and parsing each one until a match is
                                    // found.
                                    for (i in 0 until customerOrders.size) {
                                        val customerId = getIdFromHref(customerOrders[i].agent.meta.href)
                                        if (customerId.isNullOrEmpty())
                                            continue
                                        var customer: Agent? = null
                                        for (rawCustomer in agentsResponse.rows) {
                                            val upcomingCustomer = Gson().fromJson(
                                                Gson().toJson(rawCustomer),
                                                Agent::class.java
                                            )
                                            if (upcomingCustomer.id == customerId) {
                                                customer = upcomingCustomer
                                                break
                                            }
                                        }
                                        // An order with no matching counterparty keeps whatever
                                        // customer it was parsed with, and is still returned.
                                        if (customer == null)
                                            continue
                                        customerOrders[i].customer = customer
                                    }
                                    // Orders keep the server's order, sorted by name.
                                    handler.onOk(customerOrders)
                                }

                                override fun onError(networkResponse: NetworkResponse) {
                                    handleError(
                                        context,
                                        networkResponse,
                                        "Получение данных о контрагентах"
                                    )
                                    handler.onError()
                                }
                            })
                    }

                    override fun onError(networkResponse: NetworkResponse) {
                        handleError(context, networkResponse, "Получение заказов")
                        handler.onError()
                    }
                })
        }

        /**
         * Loads the positions at the given href, which the caller supplies, converts their prices,
         * then fetches the referenced products in one request and attaches them before calling
         * handler.onOk.
         */
        fun getCustomerOrderPositions(
            context: Context,
            href: String,
            handler: OrderPositionsHandler
        ) {
            newApiRequest(
                context,
                false,
                Request.Method.GET,
                href,
                JSONObject(),
                object : ResponseListener {
                    override fun onOk(data: JSONObject) {
                        val positionResponse = Gson().fromJson(
                            data.toString(),
                            Response::class.java
                        )
                        // Unlike getCustomerOrders, an empty result here is an error shown to the
                        // user.
                        if (positionResponse.rows.isEmpty()) {
                            Toast.makeText(
                                context,
                                "В заказе отсутствуют позиции!",
                                Toast.LENGTH_LONG
                            ).show()
                            handler.onError()
                            return
                        }
                        val productIds = arrayListOf<String>()
                        var productIdFilter: String = ""

                        val customerOrderPositions = arrayListOf<Position>()
                        for (rawPosition in positionResponse.rows) {
                            val customerOrderPosition = Gson().fromJson(
                                Gson().toJson(rawPosition),
                                Position::class.java
                            )
                            // Prices arrive in hundredths and are turned into currency units with
                            // two decimals. For example, 12345 becomes 123.45.
                            customerOrderPosition.price = BigDecimal(customerOrderPosition.price / 100).setScale(2, RoundingMode.HALF_EVEN).toDouble()
                            customerOrderPositions.add(customerOrderPosition)
                            val productId = getIdFromHref(customerOrderPosition.assortment.meta.href)
                            // Duplicate or empty product ids are skipped, so the filter lists each
                            // product once, as in "id=p1;id=p2".
                            if (productId.isNullOrEmpty() || productIds.contains(productId))
                                continue
                            productIds.add(productId)
                            if (productIdFilter != "")
                                productIdFilter += ";"
                            productIdFilter += "id=$productId"
                        }
                        // Second request: the assortment filtered by the collected ids.
                        newApiRequest(
                            context,
                            false,
                            Request.Method.GET,
                            "$BASE_API_URL/${PRODUCT_HREF}?filter=${productIdFilter}",
                            JSONObject(),
                            object : ResponseListener {
                                override fun onOk(data: JSONObject) {
                                    val productsResponse = Gson().fromJson(
                                        data.toString(),
                                        Response::class.java
                                    )
                                    for (i in 0 until customerOrderPositions.size) {
                                        val productId = getIdFromHref(customerOrderPositions[i].assortment.meta.href)
                                        if (productId.isNullOrEmpty())
                                            continue
                                        var product: Product? = null
                                        for (rawUpcomingProduct in productsResponse.rows) {
                                            // The barcodes and salePrices keys are removed from
                                            // each row before it is parsed, so those fields are
                                            // never filled in the Product objects attached here.
                                            val upcomingProductJson = JSONObject(Gson().toJson(rawUpcomingProduct))
                                            upcomingProductJson.remove("barcodes")
                                            upcomingProductJson.remove("salePrices")
                                            val upcomingProduct = Gson().fromJson(
                                                upcomingProductJson.toString(),
                                                Product::class.java
                                            )
                                            if (upcomingProduct.id == productId) {
                                                product = upcomingProduct
                                                break
                                            }
                                        }
                                        // A position whose product is not in the response keeps
                                        // its previous product value and is still returned.
                                        if (product == null)
                                            continue
                                        customerOrderPositions[i].product = product
                                    }
                                    handler.onOk(customerOrderPositions)
                                }

                                override fun onError(networkResponse: NetworkResponse) {
                                    handleError(context, networkResponse, "Получение товаров")
                                    handler.onError()
                                }
                            })
                    }

                    override fun onError(networkResponse: NetworkResponse) {
                        handleError(context, networkResponse, "Получение позиций заказа")
                        handler.onError()
                    }
                })
        }


        /**
         * Sets the order to the state named for newState, sending the matching state meta from the
         * cached metadata. It needs getCustomerOrders to have loaded that metadata; otherwise no
         * state is found and onError follows a Toast.
         */
        fun changeOrderState(
            context: Context,
            order: CustomerOrder,
            handler: SimpleHandler,
            newState: CustomerOrderStatus
        ) {
            val stateName = when (newState) {
                CustomerOrderStatus.COLLECTED -> "Собран"
                CustomerOrderStatus.SHIPPED -> "Отгружен"
                CustomerOrderStatus.DELIVERED -> "Доставлен"
                CustomerOrderStatus.CANCELED -> "Отменен"
                else -> "Этот статус не устанавливается!!!"
            }

            var state: CustomerOrderState? = null
            // The loop does not stop at the first match, so if several states share a name, the
            // last one is used.
            for (remoteState in customerOrdedMetadata.states) {
                if (remoteState.name == stateName)
                    state = CustomerOrderState(MetaObject(remoteState.meta))
            }
            if (state == null) {
                Toast.makeText(
                    context,
                    "Ошибка поиска статуса в метаданных",
                    Toast.LENGTH_LONG
                ).show()
                handler.onError()
                return
            }

            // PUT on the order with a body holding only the serialized state, so only the state is
            // changed by this request.
            newApiRequest(
                context,
                false,
                Request.Method.PUT,
                "$BASE_API_URL/${CUSTOMER_ORDER_HREF}/${order.id}",
                JSONObject(Gson().toJson(state)),
                object : ResponseListener {
                    override fun onOk(data: JSONObject) {
                        handler.onOk()
                    }

                    override fun onError(networkResponse: NetworkResponse) {
                        handleError(context, networkResponse, "Обновление статуса заказа")
                        handler.onError()
                    }
                })
        }

        /**
         * Builds a shipment for an order in a chain: fetch the template, set quantities from
         * orderItems, find any shipment already linked to the order, create or update it, then set
         * the order to SHIPPED. handler receives the final outcome.
         */
        fun createShipment(
            context: Context,
            order: CustomerOrder,
            orderItems: ArrayList<Position>,
            handler: SimpleHandler
        ) {
            // The server fills the template from the order meta; its positions are then adjusted
            // from the shipped amounts.
            newApiRequest(
                context,
                false,
                Request.Method.PUT,
                "$BASE_API_URL/${SHIPMENT_HREF}/new",
                JSONObject(Gson().toJson(ShipmentTemplateRequest(MetaObject(order.meta)))),
                object : ResponseListener {
                    override fun onOk(data: JSONObject) {
                        val shipment = Gson().fromJson(data.toString(), Shipment::class.java)
                        // The order id is stored as the external code, which findShipment uses to
                        // find a shipment already made for this order, so repeating the call
                        // updates it instead of creating a second one.
                        shipment.externalCode = order.id
                        val deletePosition = arrayListOf<Position>()
                        for (i in 0 until shipment.positions.rows.size) {
                            for (item in orderItems) {
                                // Template positions are matched to order items by assortment
                                // href. A position with no matching item keeps the template's
                                // quantity.
                                if (item.assortment.meta.href == shipment.positions.rows[i].assortment.meta.href) {
                                    shipment.positions.rows[i].quantity = item.shipped
                                    // Positions with nothing shipped are collected rather than
                                    // removed here, because removing during the index loop would
                                    // shift the remaining rows.
                                    if (item.shipped == 0.0)
                                        deletePosition.add(shipment.positions.rows[i])
                                    break
                                }
                            }
                            // Product, id and meta are cleared on every position, so the positions
                            // are sent without the template's identifiers and nested product.
                            shipment.positions.rows[i].product = null
                            shipment.positions.rows[i].id = null
                            shipment.positions.rows[i].meta = null
                        }
                        for (item in deletePosition) {
                            shipment.positions.rows.remove(item)
                        }
                        findShipment(context, order, shipment, handler)
                    }

                    override fun onError(networkResponse: NetworkResponse) {
                        handleError(context, networkResponse, "Получение шаблона отгрузки")
                        handler.onError()
                    }
                })
        }

        /**
         * Looks for a shipment whose external code equals the order id and passes its id, if
         * found, to saveShipment.
         */
        private fun findShipment(
            context: Context,
            order: CustomerOrder,
            shipment: Shipment,
            handler: SimpleHandler
        ) {
            newApiRequest(
                context,
                false,
                Request.Method.GET,
                "$BASE_API_URL/${SHIPMENT_HREF}?filter=externalCode=${
                    URLEncoder.encode(order.id, "utf-8")
                }",
                JSONObject(),
                object : ResponseListener {
                    override fun onOk(data: JSONObject) {
                        val shipmentResponse = Gson().fromJson(
                            data.toString(),
                            Response::class.java
                        )
                        // With no match the shipment is created. Otherwise the first match's id is
                        // taken from its meta href and that shipment is overwritten.
                        if (shipmentResponse.rows.size == 0) {
                            saveShipment(context, order, shipment, handler)
                        } else {
                            val oldShipment = Gson().fromJson(
                                Gson().toJson(shipmentResponse.rows[0]),
                                MetaObject::class.java
                            )
                            saveShipment(
                                context,
                                order,
                                shipment,
                                handler,
                                getIdFromHref(oldShipment.meta.href)
                            )
                        }
                    }

                    override fun onError(networkResponse: NetworkResponse) {
                        handleError(context, networkResponse, "Поиск возможной отгрузки")
                        handler.onError()
                    }
                })
        }

        /**
         * An empty id means create (POST to the collection); any other id means update (PUT to
         * that shipment).
         */
        private fun saveShipment(
            context: Context,
            order: CustomerOrder,
            shipment: Shipment,
            handler: SimpleHandler,
            id: String = ""
        ) {
            newApiRequest(
                context,
                false,
                if (id.isEmpty()) Request.Method.POST else Request.Method.PUT,
                "$BASE_API_URL/${SHIPMENT_HREF}${if (id.isEmpty()) "" else "/" + id}",
                JSONObject(Gson().toJson(shipment)),
                object : ResponseListener {
                    // The order becomes SHIPPED only after the shipment is saved. changeOrderState
                    // then reports the final result to handler.
                    override fun onOk(data: JSONObject) {
                        changeOrderState(context, order, handler, CustomerOrderStatus.SHIPPED)
                    }

                    override fun onError(networkResponse: NetworkResponse) {
                        handleError(context, networkResponse, "Создание отгрузки")
                        handler.onError()
                    }
                })
        }

        /**
         * Fetches the POS assortment with token headers, so it works only after authRetailStores
         * has stored a token.
         */
        fun getProducts(context: Context, handler: ProductsHandler) {
            newApiRequest(
                context,
                true,
                Request.Method.GET,
                "$BASE_POS_URL/entity/$PRODUCT_HREF",
                JSONObject(),
                object : ResponseListener {
                    override fun onOk(data: JSONObject) {
                        val products = arrayListOf<Product>()
                        val productResponse = Gson().fromJson(
                            data.toString(),
                            Response::class.java
                        )
                        for (rawProduct in productResponse.rows) {
                            val product = Gson().fromJson(
                                Gson().toJson(rawProduct),
                                Product::class.java
                            )
                            products.add(product)
                        }
                        // Sorted by name before delivery; an empty response gives an empty list.
                        products.sortBy { it.name }
                        handler.onOk(products)
                    }

                    override fun onError(networkResponse: NetworkResponse) {
                        // An empty operation name is passed, so the generic error text shows empty
                        // quotes.
                        handleError(context, networkResponse, "")
                        handler.onError()
                    }
                })
        }

        /**
         * Retail-point sign-in. It stores Basic credentials, finds exactly one unarchived store
         * named after this device's serial number, attaches to it to obtain a POS token, and only
         * then saves user name, cashier name, token and store.
         */
        fun authRetailStores(
            context: Context,
            userName: String,
            password: String,
            handler: SimpleHandler
        ) {
            // Stored before the request for the same reason as in authCourier, since getHeaders
            // reads them when sending.
            settings.moySkladCredintails = "Basic " + Base64.encodeToString(
                "$userName:$password".toByteArray(),
                Base64.DEFAULT
            ).trim()
            newApiRequest(
                context,
                false,
                Request.Method.GET,
                "$BASE_POS_URL/admin/retailstore?filter=name=${SkoInfoKeeper.deviceSerialNumber}",
                JSONObject(),
                object : ResponseListener {
                    override fun onOk(data: JSONObject) {
                        val response = Gson().fromJson(data.toString(), Response::class.java)
                        // No store at all is reported as "not found or not a cashier there".
                        if (response.rows.isNullOrEmpty()) {
                            Toast.makeText(
                                context,
                                "Точка продаж не найдена или пользователь не является на ней кассиром!",
                                Toast.LENGTH_LONG
                            ).show()
                            handler.onError()
                            return
                        }

                        // More than one store with this name is refused, so one device maps to
                        // exactly one retail point.
                        if (response.rows.size != 1) {
                            Toast.makeText(
                                context,
                                "Найдено несколько точек продаж, сопоставленных с данной кассой!",
                                Toast.LENGTH_LONG
                            ).show()
                            handler.onError()
                            return
                        }

                        val retailStore = Gson().fromJson(Gson().toJson(response.rows[0]), RetailStore::class.java)
                        if (retailStore.archived) {
                            Toast.makeText(
                                context,
                                "Точка продаж заблокирована!",
                                Toast.LENGTH_LONG
                            ).show()
                            handler.onError()
                            return
                        }

                        // The cashier name is looked up among the store's cashiers by uid; if none
                        // matches, an empty name is stored.
                        var cashierName = ""
                        for (cashier in retailStore.cashiers.rows) {
                            if (cashier.uid == userName) {
                                cashierName = getCashierName(cashier)
                                break
                            }
                        }
                        // Attaching is a second POST that uses the same Basic credentials and
                        // returns the POS token in its body.
                        newApiRequest(
                            context,
                            false,
                            Request.Method.POST,
                            "$BASE_POS_URL/admin/attach/${retailStore.id}",
                            JSONObject(),
                            object : ResponseListener {
                                override fun onOk(data: JSONObject) {
                                    val token = data.optString("token", "")
                                    // A successful reply without a token, including the empty
                                    // object produced from an unparsable body, is treated as an
                                    // unknown answer.
                                    if (token.isEmpty()) {
                                        Toast.makeText(
                                            context,
                                            "Сервер вернул неизвестный ответ\n\"Авторизация точки продаж\"",
                                            Toast.LENGTH_LONG
                                        ).show()
                                        handler.onError()
                                        return
                                    }
                                    // Settings are written only here, so a failure at any earlier
                                    // step leaves the previous token and store in place, apart
                                    // from the credentials written at the start.
                                    settings.moySkladUserName = userName
                                    settings.cashierName = cashierName
                                    settings.moySkladToken = token
                                    settings.moySkladRetailStore = retailStore
                                    handler.onOk()
                                }

                                override fun onError(networkResponse: NetworkResponse) {
                                    handleError(context, networkResponse, "Авторизация точки продаж")
                                    handler.onError()
                                }
                            })
                    }

                    override fun onError(networkResponse: NetworkResponse) {
                        handleError(context, networkResponse, "Авторизация точки продаж")
                        handler.onError()
                    }
                })
        }

        /**
         * Refreshes the stored retail store from the POS settings endpoint using the token headers
         * from the last authRetailStores.
         */
        fun updateRetailStores(context: Context, handler: SimpleHandler) {
            newApiRequest(
                context,
                true,
                Request.Method.GET,
                "$BASE_POS_URL/settings/retailstore",
                JSONObject(),
                object : ResponseListener {
                    override fun onOk(data: JSONObject) {
                        settings.moySkladRetailStore =
                            Gson().fromJson(
                                data.toString(),
                                RetailStore::class.java
                            )
                        handler.onOk()
                    }

                    override fun onError(networkResponse: NetworkResponse) {
                        handleError(context, networkResponse, "Авторизация точки продаж")
                        handler.onError()
                    }
                })
        }


        /**
         * Every shift-related document points at the current shift through its sync id, read from
         * settings when the document is built.
         */
        private fun shiftMeta(): JSONObject {
            val meta = JSONObject()
            meta.put(
                "href",
                BASE_POS_URL + "/entity/retailshift/syncid/" + SettingsKeeper().moySkladShiftId
            )
            return meta
        }

        /**
         * Each call makes a new random sync id, so every document built here gets its own
         * identity.
         */
        private fun docMeta(type: String): JSONObject {
            val meta = JSONObject()
            meta.put(
                "href",
                BASE_POS_URL + "/entity/" + type + "/syncid/" + java.util.UUID.randomUUID()
            )
            return meta
        }

        private fun retailShift(): JSONObject {
            val retailShift = JSONObject()
            retailShift.put("meta", shiftMeta())
            return retailShift
        }

        /**
         * Only builds the open-shift document; nothing is sent until sendDocument starts the
         * service. The position argument becomes the openmoment value.
         */
        fun openShiftItem(number: String, position: String): MoySkladItem {
            val doc = JSONObject()
            doc.put("retailShift", retailShift())
            doc.put("name", number)
            doc.put("openmoment", position)
            return MoySkladItem(Request.Method.PUT, "$BASE_POS_URL/rpc/openshift", doc)
        }

        /**
         * Same as openShiftItem, but the position argument becomes closemoment and no name is set.
         */
        fun closeShiftItem(position: String): MoySkladItem {
            val doc = JSONObject()
            doc.put("retailShift", retailShift())
            doc.put("closemoment", position)
            return MoySkladItem(Request.Method.PUT, "$BASE_POS_URL/rpc/closeshift", doc)
        }

        /**
         * One isDeposit flag picks both the document type in meta and the endpoint, so a cash-in
         * always goes to the cash-in URL and a cash-out to the cash-out URL.
         */
        fun moneyOrderItem(
            number: String,
            position: String,
            sum: Double,
            isDeposit: Boolean
        ): MoySkladItem {
            val doc = JSONObject()
            doc.put("meta", if (isDeposit) docMeta("retaildrawercashin") else docMeta("retaildrawercashout"))
            doc.put("retailShift", retailShift())
            doc.put("name", number)
            doc.put("moment", position)
            // Sums are sent in hundredths and rounded to the nearest unit. For example 150.5
            // becomes 15050, and a value like 0.29 whose product is 28.999… becomes 29.
            doc.put("sum", (sum * 100).roundToInt())
            return MoySkladItem(
                Request.Method.POST,
                if (isDeposit) BASE_POS_URL + "/entity/retaildrawercashin" else "$BASE_POS_URL/entity/retaildrawercashout",
                doc
            )
        }

        /**
         * Builds a sale, or a refund when isRefund is set, with one position per order line and
         * the payment split into cash and non-cash sums, all in hundredths.
         */
        fun chequeItem(number: String, moment: String, isRefund: Boolean, order: Order): MoySkladItem {
            val doc = JSONObject()
            doc.put("meta", if (isRefund) docMeta("retailsalesreturn") else docMeta("retaildemand"))
            doc.put("retailShift", retailShift())
            doc.put("name", number)
            doc.put("moment", moment)
            val positions = JSONArray()
            for (item in order.kassaOrders) {
                val assortmentMeta = JSONObject()
                // Each line refers to its product by externalID in the product href.
                assortmentMeta.put("href", "$BASE_POS_URL/entity/product/${item.externalID}")
                assortmentMeta.put("mediaType", "application/json")
                val assortment = JSONObject()
                assortment.put("meta", assortmentMeta)
                val position = JSONObject()
                position.put("assortment", assortment)
                position.put("quantity", item.count)
                // Unit price and line sum are sent in hundredths and rounded to the nearest unit.
                // The discount below is multiplied by 100 and not rounded, so it stays a fractional
                // number.
                position.put("price", (item.price * 100).roundToInt())
                // The discount field is a percentage, left out when the discount is exactly zero or
                // the line has a minimum price; a money discount is sent as its share of the line sum.
                if (item.discount.discount != 0.0 && !item.minPrice)
                    // For a money discount of 10 on a line whose subTotalSum is 200, the value is
                    // 10 * 100 / 200 = 5.
                    position.put("discount", if (item.discount.type == DiscountType.TYPE_MONEY) item.discountSum() * 100 / item.subTotalSum() else item.discount.discount * 100)
                // For example, a line sum of 99.99 is sent as 9999.
                position.put("sum", (item.subTotalSum() * 100).roundToInt())
                positions.put(position)
            }
            doc.put("positions", positions)
            // Cash is sent in hundredths and rounded, in the same way as the position sums.
            doc.put("cashSum", (order.cashSum.toDouble() * 100).roundToInt())
            // Cashless and other payments are each rounded to hundredths separately and then
            // added.
            doc.put("noCashSum", (order.cashlessSum.toDouble() * 100).roundToInt() + (order.otherSum.toDouble() * 100).roundToInt())
            // The endpoint matches the meta type chosen above, so a refund always goes to the
            // returns collection.
            return MoySkladItem(
                Request.Method.POST,
                BASE_POS_URL +
                        (if (isRefund) "/entity/retailsalesreturn" else "/entity/retaildemand"),
                doc
            )
        }

        /**
         * Turns a stored cheque into a return. The original body is copied, its meta is moved
         * under "demand" to refer to the original sale, and a new return meta, name and moment
         * replace the old ones.
         */
        fun rollbackItem(number: String, moment: String, chequeItem: MoySkladChequeItem): MoySkladItem {
            // Positions, sums and the shift reference are kept from the stored body, so the return
            // mirrors the original cheque.
            val doc = JSONObject(chequeItem.body)
            val demand = JSONObject()
            demand.put("meta", doc.getJSONObject("meta"))
            doc.put("demand", demand)
            doc.put("meta", docMeta("retailsalesreturn"))
            doc.put("name", number)
            doc.put("moment", moment)
            return MoySkladItem(
                Request.Method.POST,
                BASE_POS_URL + "/entity/retailsalesreturn",
                doc
            )
        }

        /**
         * Sending is handed over to MoySkladService, which works through the queued MoySkladItem
         * documents.
         */
        fun sendDocument(context: Context) {
            // The intent carries no extras; the service works only from what it reads itself.
            val intent = Intent(context, MoySkladService::class.java)
            context.startService(intent)
        }

        // Rearranges "dd.MM.yyyy <time>" into "yyyy-MM-dd <time>"
        fun fromSKODate(date: String): String {
            // For example, "dd.MM.yyyy hh:mm" becomes "yyyy-MM-dd hh:mm". The input needs at least
            // 11 characters or substring throws, and with exactly 11 the time part is empty.
            return String.format(
                "%s-%s-%s %s",
                date.substring(6..9),
                date.substring(3..4),
                date.substring(0..1),
                date.substring(11)
            )
        }
    }
}
