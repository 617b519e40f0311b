/*
 * Bridges Capacitor plugin calls to Bazaar in-app billing through Poolakey. Each public method
 * reads its arguments from the PluginCall and passes an action to withBazaar. withBazaar creates
 * one shared Payment, connects it if the connected flag is false, and then runs the action.
 * Poolakey callbacks either resolve the call with purchase data or reject it with a message. close
 * releases the stored connection.
 */
package ir.mileren.nativeplugin

import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.PluginCall
import ir.cafebazaar.poolakey.Connection
import ir.cafebazaar.poolakey.Payment
import ir.cafebazaar.poolakey.config.PaymentConfiguration
import ir.cafebazaar.poolakey.config.SecurityCheck
import ir.cafebazaar.poolakey.entity.PurchaseInfo
import ir.cafebazaar.poolakey.request.PurchaseRequest

/**
 * Bazaar in-app billing through the Poolakey library.
 */
class StoreBilling(private val plugin: MizNativePlugin) {
    /**
     * Stored only so close can disconnect it; each new connect replaces it.
     */
    private var connection: Connection? = null
    private var payment: Payment? = null
    /**
     * Set true by connectionSucceed and false by the disconnected callback; while it is true,
     * withBazaar runs actions without reconnecting.
     */
    internal var connected = false

    private fun withBazaar(call: PluginCall, then: (Payment) -> Unit) {
        // The Payment is built on first use with signature checking disabled, then reused for
        // every later call.
        val pay = payment ?: Payment(plugin.context, PaymentConfiguration(SecurityCheck.Disable)).also { payment = it }
        // When not connected, the action runs only inside connectionSucceed, after the connection
        // is up.
        if (connected) return then(pay)
        connection = pay.connect {
            connectionSucceed {
                connected = true
                then(pay)
            }
            connectionFailed {
                // A failed connection rejects only the call that started it, and the action never
                // runs.
                call.reject("store: ${it.message ?: "not available"}")
            }
            disconnected { connected = false }
        }
    }

    /**
     * Copies purchase fields to JS keys; dataSignature is exposed under "signature".
     */
    internal fun json(p: PurchaseInfo) = JSObject().apply {
        put("productId", p.productId)
        put("purchaseToken", p.purchaseToken)
        put("originalJson", p.originalJson)
        put("signature", p.dataSignature)
        put("orderId", p.orderId)
    }

    fun buy(call: PluginCall) {
        val sku = call.getString("sku") ?: return call.reject("no sku")
        // A missing payload is sent as an empty string.
        val payload = call.getString("payload") ?: ""
        withBazaar(call) { pay ->
            val activity = plugin.activity ?: return@withBazaar call.reject("no activity")
            pay.purchaseProduct(activity.activityResultRegistry, PurchaseRequest(sku, payload)) {
                purchaseFlowBegan { }
                failedToBeginFlow { call.reject("store: ${it.message ?: "could not start"}") }
                purchaseSucceed { call.resolve(json(it)) }
                purchaseCanceled { call.reject("cancelled") }
                purchaseFailed { call.reject("store: ${it.message ?: "failed"}") }
            }
        }
    }

    fun consume(call: PluginCall) {
        val token = call.getString("purchaseToken") ?: return call.reject("no token")
        withBazaar(call) { pay ->
            pay.consumeProduct(token) {
                consumeSucceed { call.resolve() }
                consumeFailed { call.reject("store: ${it.message ?: "consume failed"}") }
            }
        }
    }

    fun pending(call: PluginCall) {
        withBazaar(call) { pay ->
            pay.getPurchasedProducts {
                querySucceed {
                    call.resolve(JSObject().apply {
                        // Each purchased product becomes one json object in the "purchases" array,
                        // in the order Poolakey returns them.
                        put("purchases", JSArray().also { arr -> it.forEach { p: PurchaseInfo -> arr.put(json(p)) } })
                    })
                }
                queryFailed { call.reject("store: ${it.message ?: "query failed"}") }
            }
        }
    }

    fun close() {
        // Any exception from disconnect is caught, so close never throws.
        try { connection?.disconnect() } catch (_: Exception) {}
    }

    companion object {
        const val NAME = "bazaar"
        const val MARKET_PKG = "com.farsitel.bazaar"

        /** Bazaar deep link that opens the app's page on the store. */
        fun appUri(pkg: String) = "bazaar://details?id=$pkg"
        fun webUri(pkg: String) = "https://cafebazaar.ir/app/$pkg"
    }
}
