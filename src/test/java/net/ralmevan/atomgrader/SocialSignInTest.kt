/*
 * Robolectric tests of social sign-in through MainActivity and of AppleSignIn's helpers. Google
 * answers arrive through CredentialManager shadows, and Apple answers arrive as an ACTION_VIEW
 * callback built by AppleSignInStandIn from the URL the custom tab opened. Each UI test checks
 * where the screen ends up and whether SessionHolder, SecureSessionStore and the shared server
 * hold a session or an account. The last tests pin the nonce hash, random hex and the callback
 * parser's acceptance rules.
 */
package net.ralmevan.atomgrader

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.credentials.Credential
import android.credentials.CredentialManager
import android.credentials.GetCredentialException
import android.credentials.GetCredentialRequest
import android.credentials.GetCredentialResponse
import android.net.Uri
import android.os.CancellationSignal
import android.os.OutcomeReceiver
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.net.URLEncoder
import java.util.concurrent.Executor
import net.ralmevan.atomgrader.client.AppleCallback
import net.ralmevan.atomgrader.client.AppleSignIn
import net.ralmevan.atomgrader.stubs.AppleSignInStandIn
import net.ralmevan.atomgrader.stubs.GoogleCredentialShadow
import net.ralmevan.atomgrader.stubs.GoogleSignInStandIn
import net.ralmevan.atomgrader.stubs.IdentityIssuer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** Answers as Google would, but with an ID token from an issuer the API stand-in does not trust. */
@Implements(value = CredentialManager::class, minSdk = 34)
class ForeignGoogleShadow {
    /**
     * Returns a well-formed Google credential for the usual identity, with an ID token issued by
     * IdentityIssuer("google"), so only the server side can refuse it.
     */
    @Implementation
    fun getCredential(context: Context, request: GetCredentialRequest, signal: CancellationSignal?, executor: Executor,
                      callback: OutcomeReceiver<GetCredentialResponse, GetCredentialException>) {
        val google = GoogleIdTokenCredential.Builder().setId("someone@example.com")
            .setIdToken(IdentityIssuer("google").issue(GoogleSignInStandIn.identity)).build()
        // The result is delivered on the supplied executor as a success wrapping the credential's
        // type and data.
        executor.execute { callback.onResult(GetCredentialResponse(Credential(google.type, google.data))) }
    }
}

@RunWith(RobolectricTestRunner::class)
class SocialSignInTest {
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * JUnit builds a new instance per test, so this resets the server, SessionHolder and both
     * sign-in objects before every test.
     */
    private val server = freshProcess().also { GoogleSignInStandIn.reset(); AppleSignInStandIn.reset() }
    private val context get() = RuntimeEnvironment.getApplication()

    /**
     * Registers com.google.android.gms as an installed, enabled package; only the Google tests
     * call this.
     */
    private fun installPlayServices() = shadowOf(context.packageManager).installPackage(PackageInfo().apply {
        packageName = "com.google.android.gms"; applicationInfo = ApplicationInfo().apply { packageName = "com.google.android.gms"; enabled = true }
    })

    private fun tap(text: Int) = compose.onNodeWithText(context.getString(text)).performClick()

    /**
     * All three must be empty: no API token, no stored session, no server account for the email.
     */
    private fun assertNoSession(email: String) {
        assertNull(SessionHolder.api.token)
        assertNull(SecureSessionStore(context).loadSession())
        assertNull(server.accountId(email))
    }

    /** Taps Apple and returns the callback Apple would send for the authorize URL the custom tab opened. */
    private fun appleCallback(main: MainActivity): String {
        // The Apple tests do not install Play services, and the button the Google tests tap must
        // be absent here.
        assertFalse(compose.shown(main.getString(R.string.ui_b662fab04156)))
        tap(R.string.atom_apple_fixed)
        return AppleSignInStandIn.callbackFor(shadowOf(main).nextStartedActivity.data.toString())
    }

    /**
     * Hands the callback to the running activity as a new intent, as the browser redirect would.
     */
    private fun deliver(controller: ActivityController<MainActivity>, callback: String) =
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(callback)))

    @Test
    @Config(shadows = [GoogleCredentialShadow::class])
    fun googleSignInEndsOnHome() {
        installPlayServices()
        val main = compose.launchMain().get()
        tap(R.string.ui_b662fab04156)
        compose.until("Home") { compose.home(main) }
        // The stored session's second element must be the server's account id for the signed-in
        // email.
        assertEquals(server.accountId(GoogleSignInStandIn.identity.email), SecureSessionStore(context).loadSession()?.second)
    }

    @Test
    @Config(shadows = [GoogleCredentialShadow::class])
    fun googleWithoutCredentialShowsMessageAndCancelShowsNone() {
        installPlayServices()
        val main = compose.launchMain().get()
        GoogleSignInStandIn.answer = GoogleSignInStandIn.Answer.NoCredential
        tap(R.string.ui_b662fab04156)
        // NoCredential must show a message; Cancelled must then clear it and keep the SignIn area
        // with no session.
        compose.until("the message") { main.signInMessage == main.getString(R.string.ui_e445aa729651) }
        assertTrue(compose.shown(main.getString(R.string.ui_e445aa729651)))
        GoogleSignInStandIn.answer = GoogleSignInStandIn.Answer.Cancelled
        tap(R.string.ui_b662fab04156)
        compose.until("no message") { main.signInMessage == null }
        assertEquals(MainActivity.Area.SignIn, main.area)
        assertNoSession(GoogleSignInStandIn.identity.email)
    }

    @Test
    @Config(shadows = [ForeignGoogleShadow::class])
    fun googleTokenTheServerRefusesShowsFailureAndLeavesNoSession() {
        installPlayServices()
        val main = compose.launchMain().get()
        tap(R.string.ui_b662fab04156)
        compose.until("the failure") { compose.shown(main.getString(R.string.ui_91ad64af0799)) }
        assertEquals(MainActivity.Area.SignIn, main.area)
        assertNoSession(GoogleSignInStandIn.identity.email)
    }

    @Test
    fun appleSignInEndsOnHome() {
        val controller = compose.launchMain()
        deliver(controller, appleCallback(controller.get()))
        compose.until("Home") { compose.home(controller.get()) }
        assertEquals(server.accountId(AppleSignInStandIn.identity.email), SecureSessionStore(context).loadSession()?.second)
        assertEquals("Apple Teacher", SessionHolder.api.account().path("user").path("displayName").asText())
    }

    @Test
    fun appleCallbackWithWrongStateSignsNobodyIn() {
        val controller = compose.launchMain()
        // Rewrites only the state parameter and keeps the id_token, so only the state comparison
        // can reject the callback.
        deliver(controller, appleCallback(controller.get()).replace(Regex("state=[^&]*"), "state=" + "0".repeat(32)))
        compose.until("the Apple error") { compose.shown(context.getString(R.string.ui_115cc3b4279e)) }
        assertEquals(MainActivity.Area.SignIn, controller.get().area)
        assertNoSession(AppleSignInStandIn.identity.email)
    }

    @Test
    fun nonceHashIsLowercaseHexSha256() {
        // Pins nonceHash against a fixed digest for "abc"; randomHex(32) must give 64 lowercase
        // hex characters, two per byte.
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", AppleSignIn.nonceHash("abc"))
        assertTrue(Regex("[0-9a-f]{64}").matches(AppleSignIn.randomHex(32)))
    }

    @Test
    fun callbackParserRules() {
        // Apple sends the user's name as URL-encoded JSON in the user parameter.
        fun user(json: String) = "&user=" + URLEncoder.encode(json, "UTF-8")
        val ok = "atomgrader-apple://callback?state=s1&id_token=t1"
        assertEquals(AppleCallback("t1", "Ada Lovelace"),
            AppleSignIn.parseCallback(ok + user("""{"name":{"firstName":" Ada ","lastName":"Lovelace"},"email":"a@example.com"}"""), "s1"))
        // A non-string firstName leaves the name null but still accepts the token.
        assertEquals(AppleCallback("t1", null), AppleSignIn.parseCallback(ok + user("""{"name":{"firstName":7}}"""), "s1"))
        val padded = "$ok&pad="
        // A callback of exactly 20,000 characters is accepted; the same padding to 20,001 below is
        // rejected.
        assertEquals("t1", AppleSignIn.parseCallback(padded + "x".repeat(20_000 - padded.length), "s1").idToken)
        // Rejected: a state mismatch, a repeated id_token, an error parameter, and a URL one
        // character too long.
        for ((url, state) in listOf(ok to "s2", "$ok&id_token=t2" to "s1", "$ok&error=user_cancelled_authorize" to "s1",
                padded + "x".repeat(20_001 - padded.length) to "s1")) {
            assertThrows(url.take(80), IllegalArgumentException::class.java) { AppleSignIn.parseCallback(url, state) }
        }
    }
}
