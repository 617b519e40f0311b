// Stand-in for Cafe Bazaar's Poolakey billing client (not served here): only what the app calls.
// One account that has not paid: a purchase is cancelled. Tests alone set Bazaar.paid.
package ir.cafebazaar.poolakey

import android.content.Context
import androidx.activity.result.ActivityResultRegistry
import ir.cafebazaar.poolakey.config.PaymentConfiguration
import ir.cafebazaar.poolakey.entity.PurchaseInfo
import ir.cafebazaar.poolakey.request.PurchaseRequest
import org.json.JSONObject
import java.util.UUID

object Bazaar {
    var paid = false
    val owned = mutableListOf<PurchaseInfo>()
}

class Connection internal constructor(private val onDisconnect: () -> Unit) {
    fun disconnect() = onDisconnect()
}

class ConnectionCallback {
    internal var succeed = {}
    internal var failed: (Throwable) -> Unit = {}
    internal var lost = {}
    fun connectionSucceed(block: () -> Unit) { succeed = block }
    fun connectionFailed(block: (Throwable) -> Unit) { failed = block }
    fun disconnected(block: () -> Unit) { lost = block }
}

class PurchaseCallback {
    internal var began = {}
    internal var notBegun: (Throwable) -> Unit = {}
    internal var succeed: (PurchaseInfo) -> Unit = {}
    internal var canceled = {}
    internal var failed: (Throwable) -> Unit = {}
    fun purchaseFlowBegan(block: () -> Unit) { began = block }
    fun failedToBeginFlow(block: (Throwable) -> Unit) { notBegun = block }
    fun purchaseSucceed(block: (PurchaseInfo) -> Unit) { succeed = block }
    fun purchaseCanceled(block: () -> Unit) { canceled = block }
    fun purchaseFailed(block: (Throwable) -> Unit) { failed = block }
}

class ConsumeCallback {
    internal var succeed = {}
    internal var failed: (Throwable) -> Unit = {}
    fun consumeSucceed(block: () -> Unit) { succeed = block }
    fun consumeFailed(block: (Throwable) -> Unit) { failed = block }
}

class PurchaseQueryCallback {
    internal var succeed: (List<PurchaseInfo>) -> Unit = {}
    internal var failed: (Throwable) -> Unit = {}
    fun querySucceed(block: (List<PurchaseInfo>) -> Unit) { succeed = block }
    fun queryFailed(block: (Throwable) -> Unit) { failed = block }
}

/**
 * The configuration, including its security check, is never read.
 */
class Payment(private val context: Context, private val config: PaymentConfiguration) {
    private var connected = false

    /**
     * Unlike Poolakey, which binds to the Bazaar app asynchronously, this connects at once and
     * calls connectionSucceed before returning; connectionFailed is never called.
     */
    fun connect(callback: ConnectionCallback.() -> Unit): Connection {
        val cb = ConnectionCallback().apply(callback)
        connected = true
        cb.succeed()
        return Connection {
            if (connected) {
                connected = false
                cb.lost()
            }
        }
    }

    private fun notConnected() = IllegalStateException("not connected")

    /**
     * The registry is ignored and no Bazaar screen is shown; the outcome depends only on
     * Bazaar.paid, and the PurchaseInfo gets random ids and an empty signature.
     */
    fun purchaseProduct(registry: ActivityResultRegistry, request: PurchaseRequest, callback: PurchaseCallback.() -> Unit) {
        val cb = PurchaseCallback().apply(callback)
        if (!connected) return cb.notBegun(notConnected())
        cb.began()
        if (!Bazaar.paid) return cb.canceled()
        val orderId = UUID.randomUUID().toString()
        val token = UUID.randomUUID().toString()
        val json = JSONObject()
            .put("orderId", orderId)
            .put("purchaseToken", token)
            .put("productId", request.productId)
            .put("packageName", context.packageName)
            .put("developerPayload", request.payload ?: "")
        val info = PurchaseInfo(orderId, token, request.productId, json.toString(), "")
        synchronized(Bazaar) { Bazaar.owned.add(info) }
        cb.succeed(info)
    }

    fun consumeProduct(purchaseToken: String, callback: ConsumeCallback.() -> Unit) {
        val cb = ConsumeCallback().apply(callback)
        if (!connected) return cb.failed(notConnected())
        val removed = synchronized(Bazaar) { Bazaar.owned.removeAll { it.purchaseToken == purchaseToken } }
        if (removed) cb.succeed() else cb.failed(IllegalArgumentException("no purchase with this token"))
    }

    fun getPurchasedProducts(callback: PurchaseQueryCallback.() -> Unit) {
        val cb = PurchaseQueryCallback().apply(callback)
        if (!connected) return cb.failed(notConnected())
        cb.succeed(synchronized(Bazaar) { Bazaar.owned.toList() })
    }
}
