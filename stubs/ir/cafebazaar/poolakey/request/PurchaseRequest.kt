// Stand-in for Cafe Bazaar's Poolakey billing client (not served here): only what the app calls.
package ir.cafebazaar.poolakey.request

class PurchaseRequest(val productId: String, val payload: String? = null)
