// Stand-in for Cafe Bazaar's Poolakey billing client (not served here): only what the app calls.
package ir.cafebazaar.poolakey.entity

class PurchaseInfo(
    val orderId: String,
    val purchaseToken: String,
    val productId: String,
    val originalJson: String,
    val dataSignature: String
)
