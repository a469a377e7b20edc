/*
 * Wraps a merchant payment HTTP API on Volley. Each public call builds a JSON body, a relative
 * path and a header supplier, then hands them to newApiRequest. newApiRequest prefixes the test or
 * live base URL read from settingsKeeper and adds a JsonObjectRequest to one shared queue.
 * Successful responses reach the caller's Handler as the raw JSONObject. Failures reach it as a
 * message that parseResponse picks from the HTTP status. createPosId sends the given master key
 * and no x-pos-id; every other call sends the stored key and POS id.
 */
package com.mileria.kassa.domain

import android.content.Context
import com.android.volley.NetworkResponse
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.Volley
import org.json.JSONObject

class Cashew {

    companion object {

        /**
         * One instance serves all calls. It is read when a request is built, for the test-mode
         * flag and base URLs, and again when Volley asks for headers.
         */
        internal val settingsKeeper = SettingsKeeper()
        internal const val BASE_TEST_API_URL = "https://api-ddl2-2dfefe31-merchant.cashew.me/v1/"
        internal const val BASE_API_URL = "https://api-awew-s112331d21-merchant.cashew.me/v1/"

        /**
         * Builds a new map on each call, so a key or POS id changed in settings is used by the
         * next request's headers.
         */
        private fun defauiltCredintails(): MutableMap<String, String> {
            return mutableMapOf(
                "Content-Type" to "application/json",
                "x-api-key" to settingsKeeper.cashewApiKey,
                "x-pos-id" to settingsKeeper.cashewPosId
            )
        }

        /**
         * Only statusCode is read. Codes not listed, such as 404, 500 or the 503 used when no
         * response arrived, all get the "server not responding" text. For example, 401 gives the
         * "key rejected" message.
         */
        private fun parseResponse(error: NetworkResponse) : String {
            return when (error.statusCode) {
                400 -> "Сервер отверг запрос"
                429 -> "Сервер перегружен"
                401 -> "Сервер отверг ключ"
                415 -> "Сервер отверг заголовок запроса"
                else -> "Сервер не отвечает"
            }
        }

        /**
         * Null until the first request creates the queue; later requests reuse it.
         */
        private var sharedQueue: RequestQueue? = null

        /**
         * Synchronized so two threads calling at once cannot each build a queue and overwrite
         * sharedQueue.
         */
        @Synchronized
        private fun requestQueue(context: Context): RequestQueue {
            return sharedQueue ?: Volley.newRequestQueue(context.applicationContext).also { sharedQueue = it }
        }

        /**
         * The path is joined to the base with no separator. With test mode off and url
         * "orders/42/status", the request goes to cashewUrl + "orders/42/status", so the stored
         * base must end with a slash. Results come back only through listener.
         */
        private fun newApiRequest(context: Context,
                                  method: Int,
                                  url: String,
                                  jsonRequest: JSONObject,
                                  listener: ResponseListener,
                                  headers: () -> MutableMap<String, String>
        ){
            // One request queue, built on the application context, is shared by all requests.
            val queue = requestQueue(context)

            // GET calls pass an empty JSONObject here, because every call supplies a body object.
            val request = object : JsonObjectRequest(
                method,
                (if (settingsKeeper.isCashewTestMode) settingsKeeper.cashewTestUrl else settingsKeeper.cashewUrl) + url,
                jsonRequest,
                Response.Listener { response ->
                    listener.onOk(response)
                },
                Response.ErrorListener {
                    // Without a server response the request is reported as 503
                    it.networkResponse?.let { err ->
                        listener.onError(err)
                    } ?: run {
                        // parseResponse reads only statusCode, so the null data and empty header
                        // list of this response are never read.
                        listener.onError(com.android.volley.NetworkResponse(503, null, false, 0, emptyList()))
                    }
                }
            ){
                // Volley calls this when the request is sent, so the lambda is run then, not when
                // the request is queued.
                override fun getHeaders(): MutableMap<String, String> {
                    return headers()
                }
            }

            // Returns right away; the listener callbacks fire later.
            queue.add(request)
        }

        /**
         * POSTs {"type":"UNIQUE_ID"} to "pos". The handler gets the response JSON unchanged.
         */
        public fun createPosId(context: Context, masterKey: String, handler: Handler) {
            val jsonRequest = JSONObject()
            jsonRequest.put("type", "UNIQUE_ID")

            newApiRequest(context,
                          Request.Method.POST,
                          "pos",
                          jsonRequest,
                          object : ResponseListener {
                              override fun onOk(data: JSONObject) {
                                  handler.onOk(data)
                              }

                              override fun onError(error: com.android.volley.NetworkResponse) {
                                  handler.onError(parseResponse(error))
                              }
                          },
                          {mutableMapOf(
                              "Content-Type" to "application/json",
                              "x-api-key" to masterKey
                          )})
        }


        /**
         * Plain GET of "timestamp" with the stored key and POS id. No caller data is sent.
         */
        public fun getTime(context: Context, handler: Handler) {
            newApiRequest(context,
                          Request.Method.GET,
                          "timestamp",
                          JSONObject(),
                          object : ResponseListener {
                              override fun onOk(data: JSONObject) {
                                  handler.onOk(data)
                              }

                              override fun onError(error: com.android.volley.NetworkResponse) {
                                  handler.onError(parseResponse(error))
                              }
                          },
                          {defauiltCredintails()})
        }

        /**
         * The description and currency are fixed. sum goes out as a Double, so 12.5 is sent as
         * "amount":12.5. expiredAt is passed through as given.
         */
        fun createOrder(context: Context,
                        sum: Double,
                        expiredAt: Long,
                        handler: Handler,
        ) {
            val jsonRequest = JSONObject()
            jsonRequest.put("description", "Оплата товаров/услуг")
            jsonRequest.put("currency", 933)
            jsonRequest.put("amount", sum)
            jsonRequest.put("expiredAt", expiredAt)

            newApiRequest(
                context,
                Request.Method.POST,
                "orders",
                jsonRequest,
                object : ResponseListener {
                    override fun onOk(data: JSONObject) {
                        handler.onOk(data)
                    }

                    override fun onError(error: com.android.volley.NetworkResponse) {
                        handler.onError(parseResponse(error))
                    }
                },
                { defauiltCredintails() })
        }

        /**
         * orderId is placed into the path exactly as given.
         */
        fun getOrderStatus(context: Context, orderId: String, handler: Handler) {
            newApiRequest(context,
                          Request.Method.GET,
                "orders/${orderId}/status",
                          JSONObject(),
                          object : ResponseListener {
                              override fun onOk(data: JSONObject) {
                                  handler.onOk(data)
                              }

                              override fun onError(error: com.android.volley.NetworkResponse) {
                                  handler.onError(parseResponse(error))
                              }
                          },
                          {defauiltCredintails()})

        }

        /**
         * POSTs an empty JSON object to orders/{orderId}/confirm with the stored credentials.
         */
        public fun confirmOrder(context: Context, orderId: String, handler: Handler) {
            newApiRequest(context,
                          Request.Method.POST,
                          "orders/${orderId}/confirm",
                          JSONObject(),
                          object : ResponseListener {
                                override fun onOk(data: JSONObject) {
                                    handler.onOk(data)
                                }

                              override fun onError(error: com.android.volley.NetworkResponse) {
                                  handler.onError(parseResponse(error))
                              }
                          },
                          {defauiltCredintails()})
        }
    }

    /**
     * The caller-facing callback. It gets either the raw response JSON or a ready message string,
     * never the status code itself.
     */
    interface Handler {
        fun onOk(data: JSONObject)
        fun onError(error: String)
    }

    /**
     * Keeps the raw NetworkResponse so each public call can convert it with parseResponse before
     * reaching Handler.
     */
    interface ResponseListener {
        fun onOk(data: JSONObject)
        fun onError(error: com.android.volley.NetworkResponse)
    }
}
