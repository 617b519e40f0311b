/*
 * Bridges a Capacitor web layer to Google sign-in through Credential Manager and to Cafe Bazaar
 * billing through poolakey. Sign-in first asks for a Google ID token over all accounts, and on
 * NoCredentialException retries once with the full Sign in with Google option. It then maps the
 * token credential to idToken, email and name. The three billing methods share one lazily built
 * Payment and a connected flag through withBazaar, which connects when needed before running the
 * requested operation. Purchases reach JavaScript as objects built by purchaseJson, and the
 * connection is dropped when the plugin is destroyed.
 */
package ir.mileren.nativeplugin

import android.content.Context
import android.os.CancellationSignal
import androidx.core.content.ContextCompat
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CredentialManager
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.ClearCredentialException
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import ir.cafebazaar.poolakey.Connection
import ir.cafebazaar.poolakey.Payment
import ir.cafebazaar.poolakey.config.PaymentConfiguration
import ir.cafebazaar.poolakey.config.SecurityCheck
import ir.cafebazaar.poolakey.entity.PurchaseInfo
import ir.cafebazaar.poolakey.request.PurchaseRequest

/**
 * Native bridges: Credential Manager (Google sign-in) and Cafe Bazaar billing.
 */
@CapacitorPlugin(name = "MizNative")
class MizNativePlugin : Plugin() {
  // --- Google sign-in via AndroidX Credential Manager ---

  @PluginMethod
  fun googleSignIn(call: PluginCall) {
    // A missing or empty clientId rejects before any Credential Manager request is made.
    val clientId = call.getString("clientId")
    if (clientId.isNullOrEmpty()) {
      return call.reject("no client id")
    }
    // first: the Google ID option over all accounts. if no credential is found, falls back to the full
    // Sign in with Google sheet.
    val googleIdOption = GetGoogleIdOption.Builder()
      .setFilterByAuthorizedAccounts(false)
      .setServerClientId(clientId)
      .setAutoSelectEnabled(false)
      .build()
    // first=true marks the initial attempt, which permits exactly one fallback request in
    // askGoogle's onError.
    askGoogle(call, GetCredentialRequest.Builder().addCredentialOption(googleIdOption).build(), clientId, true)
  }

  /**
   * Issues one credential request and settles call from its callback; the fallback recurses with
   * first=false, so at most two requests run per sign-in.
   */
  private fun askGoogle(call: PluginCall, req: GetCredentialRequest, clientId: String, first: Boolean) {
    val act = activity ?: return call.reject("no activity")
    // The main executor makes onResult and onError run on the UI thread.
    CredentialManager.create(act).getCredentialAsync(
      act,
      req,
      CancellationSignal(),
      ContextCompat.getMainExecutor(act),
      object : CredentialManagerCallback<GetCredentialResponse, GetCredentialException> {
        override fun onResult(result: GetCredentialResponse) {
          val cred = result.credential
          // Only Google ID token credentials are accepted; any other credential type rejects with
          // "unexpected credential".
          if (cred is CustomCredential &&
            cred.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL) {
            try {
              // createFrom parses the credential's data bundle; a parse failure lands in the catch
              // and rejects as "bad credential".
              val g = GoogleIdTokenCredential.createFrom(cred.data)
              val out = JSObject()
              out.put("idToken", g.idToken)
              out.put("email", g.id)
              // Tries the given name, then the display name, then an empty string, so name is
              // never null.
              out.put("name", g.givenName ?: g.displayName ?: "")
              call.resolve(out)
            } catch (e: Exception) {
              call.reject("bad credential")
            }
          } else {
            call.reject("unexpected credential")
          }
        }

        override fun onError(e: GetCredentialException) {
          // Falls back only on the first attempt and only when no credential exists; a
          // cancellation or any other error goes straight to reject.
          if (first && e is NoCredentialException) {
            val full = GetSignInWithGoogleOption.Builder(clientId).build()
            askGoogle(call, GetCredentialRequest.Builder().addCredentialOption(full).build(), clientId, false)
          } else {
            // Cancellation maps to "cancelled"; other errors pass their message, or "failed" when
            // it is null.
            call.reject(if (e is GetCredentialCancellationException) "cancelled" else (e.message ?: "failed"))
          }
        }
      }
    )
  }

  @PluginMethod
  fun googleSignOut(call: PluginCall) {
    // With no activity there is nothing to clear, so sign-out still resolves.
    val act = activity ?: return call.resolve()
    CredentialManager.create(act).clearCredentialStateAsync(
      ClearCredentialStateRequest(),
      CancellationSignal(),
      ContextCompat.getMainExecutor(act),
      object : CredentialManagerCallback<Void?, ClearCredentialException> {
        override fun onResult(r: Void?) { call.resolve() }
        // Errors are swallowed, so sign-out resolves on every path and never rejects.
        override fun onError(e: ClearCredentialException) { call.resolve() }
      }
    )
  }

  // --- Cafe Bazaar in-app billing (poolakey) ---

  private var connection: Connection? = null
  private var payment: Payment? = null
  /**
   * Set by connectionSucceed and cleared by disconnected; while true, withBazaar skips connecting
   * and runs the operation at once.
   */
  private var connected = false

  /**
   * Builds the shared Payment on first use, then runs then directly if connected, otherwise from
   * connectionSucceed. Only a connection failure rejects here, so each then block must settle call
   * itself.
   */
  private fun withBazaar(call: PluginCall, then: (Payment) -> Unit) {
    if (payment == null) {
      payment = Payment(
        context,
        PaymentConfiguration(SecurityCheck.Disable)
      )
    }
    val p = payment!!
    if (connected) {
      then(p)
      return
    }
    // The returned Connection is kept so handleOnDestroy can disconnect it.
    connection = p.connect {
      connectionSucceed {
        connected = true
        then(p)
      }
      connectionFailed {
        call.reject("bazaar: " + (it.message ?: "not available"))
      }
      disconnected { connected = false }
    }
  }

  /**
   * Gives bazaarBuy and bazaarPending the same purchase shape; dataSignature is exposed under the
   * key signature.
   */
  private fun purchaseJson(p: PurchaseInfo): JSObject {
    val o = JSObject()
    o.put("productId", p.productId)
    o.put("purchaseToken", p.purchaseToken)
    o.put("originalJson", p.originalJson)
    o.put("signature", p.dataSignature)
    o.put("orderId", p.orderId)
    return o
  }

  @PluginMethod
  fun bazaarBuy(call: PluginCall) {
    val sku = call.getString("sku") ?: return call.reject("no sku")
    // payload is optional and defaults to empty.
    val payload = call.getString("payload") ?: ""
    withBazaar(call) { p ->
      val act = activity ?: return@withBazaar call.reject("no activity")
      // The activity's result registry receives the outcome of the Bazaar purchase screen.
      p.purchaseProduct(
        act.activityResultRegistry,
        PurchaseRequest(sku, payload)
      ) {
        // Starting the flow settles nothing; the call stays open until success, cancellation or
        // failure.
        purchaseFlowBegan { }
        failedToBeginFlow {
          call.reject("bazaar: " + (it.message ?: "could not start"))
        }
        purchaseSucceed {
          call.resolve(purchaseJson(it))
        }
        purchaseCanceled {
          call.reject("cancelled")
        }
        purchaseFailed {
          call.reject("bazaar: " + (it.message ?: "failed"))
        }
      }
    }
  }

  @PluginMethod
  fun bazaarConsume(call: PluginCall) {
    // The token comes from a purchase object returned by bazaarBuy or bazaarPending.
    val token = call.getString("purchaseToken") ?: return call.reject("no token")
    withBazaar(call) { p ->
      p.consumeProduct(token) {
        consumeSucceed { call.resolve() }
        consumeFailed { call.reject("bazaar: " + (it.message ?: "consume failed")) }
      }
    }
  }

  @PluginMethod
  fun bazaarPending(call: PluginCall) {
    withBazaar(call) { p ->
      p.getPurchasedProducts {
        // Resolves with every purchased product; no purchases gives an empty array.
        querySucceed {
          val arr = JSArray()
          for (pi in it) arr.put(purchaseJson(pi))
          val out = JSObject()
          out.put("purchases", arr)
          call.resolve(out)
        }
        queryFailed {
          call.reject("bazaar: " + (it.message ?: "query failed"))
        }
      }
    }
  }

  override fun handleOnDestroy() {
    // Disconnect errors are ignored so super.handleOnDestroy still runs.
    try { connection?.disconnect() } catch (_: Exception) { }
    super.handleOnDestroy()
  }
}
