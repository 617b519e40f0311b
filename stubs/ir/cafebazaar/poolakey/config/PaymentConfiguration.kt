// Stand-in for Cafe Bazaar's Poolakey billing client (not served here): only what the app calls.
package ir.cafebazaar.poolakey.config

sealed class SecurityCheck {
    object Disable : SecurityCheck()
}

class PaymentConfiguration(val localSecurityCheck: SecurityCheck)
