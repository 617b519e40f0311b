/*
 * Drives the MizNative plugin end to end, sending each call through Start.call and reading the
 * JSON reply the bridge hands back to the page. The billing stub's Bazaar object and the
 * credential shadow's static fields outlive a single test, so start resets them before each
 * launch. Each test then sets those fields to steer the plugin: Bazaar.paid decides whether a
 * purchase goes through, while account and userCancels decide what sign-in receives, and asked
 * counts how often the credential manager was reached.
 */
package ir.mileren.nativeplugin

import android.credentials.Credential
import android.os.Bundle
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import host.ShadowCredentialManager
import ir.cafebazaar.poolakey.Bazaar
import ir.mileren.app.MainActivity
import ir.mileren.app.Start
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MizNativePluginTest {
    private lateinit var app: MainActivity
    private val web = """{"clientId":"web"}"""

    @Before
    fun start() {
        Bazaar.paid = false
        Bazaar.owned.clear()
        ShadowCredentialManager.account = null
        ShadowCredentialManager.userCancels = false
        ShadowCredentialManager.asked = 0
        app = Start.launch()
    }

    /**
     * Options default to an empty object, so tests can reach the plugin's missing-argument errors.
     */
    private fun call(method: String, options: String = "{}") = JSONObject(Start.call(app, "MizNative", method, options))
    /**
     * Reads error.message from a rejected call; on a resolved reply getJSONObject throws, so the
     * test fails there.
     */
    private fun error(method: String, options: String = "{}") = call(method, options).getJSONObject("error").getString("message")
    private fun pending() = call("bazaarPending").getJSONObject("data").getJSONArray("purchases")

    @Test
    fun startRegistersThePluginThatAnswersTheWebPage() {
        assertNotNull(app.bridge.getPlugin("MizNative"))
        assertEquals(0, pending().length())
    }

    @Test
    fun bazaarBuyIsCancelledUnpaidAndResolvesThePurchasePaid() {
        assertEquals("no sku", error("bazaarBuy"))
        assertEquals("cancelled", error("bazaarBuy", """{"sku":"gold"}"""))
        Bazaar.paid = true
        val bought = call("bazaarBuy", """{"sku":"gold","payload":"u1"}""").getJSONObject("data")
        assertEquals("gold", bought.getString("productId"))
        // originalJson is a string holding JSON, so it is parsed again to reach the payload.
        assertEquals("u1", JSONObject(bought.getString("originalJson")).getString("developerPayload"))
    }

    @Test
    fun bazaarPendingListsAPurchaseUntilBazaarConsumeRemovesIt() {
        Bazaar.paid = true
        val token = call("bazaarBuy", """{"sku":"gold"}""").getJSONObject("data").getString("purchaseToken")
        assertEquals(token, pending().getJSONObject(0).getString("purchaseToken"))
        assertTrue(call("bazaarConsume", """{"purchaseToken":"$token"}""").getBoolean("success"))
        assertEquals(0, pending().length())
        // A second consume of the same token fails in the billing layer, and the plugin's message
        // starts with "bazaar: ".
        assertTrue(error("bazaarConsume", """{"purchaseToken":"$token"}""").startsWith("bazaar: "))
        assertEquals("no token", error("bazaarConsume"))
    }

    @Test
    fun googleSignInResolvesTheSignedInAccount() {
        val id = GoogleIdTokenCredential.Builder().setId("ali@example.com").setIdToken("h.p.s").setDisplayName("Ali").build()
        ShadowCredentialManager.account = Credential(GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL, id.data)
        val me = call("googleSignIn", web).getJSONObject("data")
        assertEquals(listOf("h.p.s", "ali@example.com", "Ali"), listOf("idToken", "email", "name").map(me::getString))
    }

    @Test
    fun googleSignInRejectsAndFallsBackOnceOnAMissingCredential() {
        assertEquals("no client id", error("googleSignIn"))
        assertEquals("no credential", error("googleSignIn", web))
        // Two asks in all: the call without a client id is rejected before the credential manager
        // is reached, and the missing credential is retried once.
        assertEquals(2, ShadowCredentialManager.asked)
        ShadowCredentialManager.userCancels = true
        assertEquals("cancelled", error("googleSignIn", web))
        // Only one more ask, so a cancellation is reported without the fallback.
        assertEquals(3, ShadowCredentialManager.asked)
        ShadowCredentialManager.userCancels = false
        // A credential of an unknown type with an empty bundle reaches the plugin as a result, not
        // as an error.
        ShadowCredentialManager.account = Credential("other", Bundle())
        assertEquals("unexpected credential", error("googleSignIn", web))
    }

    @Test
    fun googleSignOutResolves() {
        assertTrue(call("googleSignOut").getBoolean("success"))
    }
}
