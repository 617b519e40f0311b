// Stand-in for the phone's credential provider (sign-in is not rebuilt): a Robolectric shadow of the framework
// CredentialManager that androidx.credentials asks. No account is signed in unless a test sets one.
package host

import android.content.Context
import android.credentials.ClearCredentialStateException
import android.credentials.ClearCredentialStateRequest
import android.credentials.Credential
import android.credentials.CredentialManager
import android.credentials.GetCredentialException
import android.credentials.GetCredentialRequest
import android.credentials.GetCredentialResponse
import android.os.CancellationSignal
import android.os.OutcomeReceiver
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.util.concurrent.Executor

@Implements(value = CredentialManager::class, minSdk = 34)
class ShadowCredentialManager {
    companion object {
        @JvmField var account: Credential? = null
        @JvmField var userCancels = false
        @JvmField var asked = 0
    }

    /**
     * Unlike the framework, which asks credential providers and may show UI, this ignores the
     * request, context and cancellation signal and answers from the static fields.
     */
    @Implementation
    protected fun getCredential(context: Context, request: GetCredentialRequest, signal: CancellationSignal?, executor: Executor,
                                receiver: OutcomeReceiver<GetCredentialResponse, GetCredentialException>) {
        asked++
        val found = account
        executor.execute {
            when {
                userCancels -> receiver.onError(GetCredentialException(GetCredentialException.TYPE_USER_CANCELED, "dismissed"))
                found == null -> receiver.onError(GetCredentialException(GetCredentialException.TYPE_NO_CREDENTIAL, "no credential"))
                else -> receiver.onResult(GetCredentialResponse(found))
            }
        }
    }

    /**
     * Reports success without clearing any provider state.
     */
    @Implementation
    protected fun clearCredentialState(request: ClearCredentialStateRequest, signal: CancellationSignal?, executor: Executor,
                                       receiver: OutcomeReceiver<Void?, ClearCredentialStateException>) {
        executor.execute { receiver.onResult(null) }
    }
}
