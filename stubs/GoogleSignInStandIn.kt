// Google sign-in stand-in (runs and tests): a Robolectric shadow of the framework CredentialManager that answers
// with a Google ID token credential for a local test identity, its token issued by GoogleSignInStandIn.issuer.
package net.ralmevan.atomgrader.stubs

import android.content.Context
import android.credentials.Credential
import android.credentials.CredentialManager
import android.credentials.GetCredentialException
import android.credentials.GetCredentialRequest
import android.credentials.GetCredentialResponse
import android.os.CancellationSignal
import android.os.OutcomeReceiver
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.util.concurrent.Executor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

object GoogleSignInStandIn {
    enum class Answer { Credential, Cancelled, NoCredential }

    val issuer = IdentityIssuer("google")
    private val defaultIdentity = StandInIdentity("google-test-1", "google.teacher@example.com", "Google", "Teacher")
    @Volatile var identity = defaultIdentity
    @Volatile var answer = Answer.Credential

    fun reset() { identity = defaultIdentity; answer = Answer.Credential }
}

@Implements(value = CredentialManager::class, minSdk = 34)
class GoogleCredentialShadow {
    @Implementation
    fun getCredential(
        context: Context,
        request: GetCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: OutcomeReceiver<GetCredentialResponse, GetCredentialException>,
    ) {
        val asked = request.credentialOptions.any { it.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL }
        val answer = GoogleSignInStandIn.answer
        val identity = GoogleSignInStandIn.identity
        // The answer comes at once on the executor, with no UI, and cancellationSignal is ignored;
        // the framework's getCredential can show UI and be cancelled through that signal. The ID
        // token here is an issuer string, not a signed JWT.
        executor.execute {
            when {
                answer == GoogleSignInStandIn.Answer.Cancelled ->
                    callback.onError(GetCredentialException(GetCredentialException.TYPE_USER_CANCELED, "Cancelled"))
                !asked || answer == GoogleSignInStandIn.Answer.NoCredential ->
                    callback.onError(GetCredentialException(GetCredentialException.TYPE_NO_CREDENTIAL, "No credential"))
                else -> {
                    val google = GoogleIdTokenCredential.Builder().setId(identity.email)
                        .setIdToken(GoogleSignInStandIn.issuer.issue(identity)).setDisplayName(identity.fullName).build()
                    callback.onResult(GetCredentialResponse(Credential(google.type, google.data)))
                }
            }
        }
    }
}
