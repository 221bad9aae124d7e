package net.ralmevan.atomgrader

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.UUID
import kotlinx.coroutines.sync.Mutex
import net.ralmevan.atomgrader.client.ApiException
import net.ralmevan.atomgrader.client.AtomApi
import net.ralmevan.atomgrader.client.DeletionProof
import net.ralmevan.atomgrader.client.Login
import net.ralmevan.atomgrader.stubs.AtomStandInServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class EmailSignInTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val server = freshProcess()
    private val context get() = RuntimeEnvironment.getApplication()
    private val email = "new.teacher@example.com"
    private val password = "a good password"
    /**
     * Every call gives a new random UUID, so each login looks like a different device; the last
     * test shows that a device id that is not a UUID is rejected.
     */
    private fun device() = UUID.randomUUID().toString()
    private fun api(url: String = server.baseUrl) = AtomApi(url, allowInsecureLocalhost = true)

    private fun Activity.all() = views(window.decorView)
    /**
     * Buttons extend TextView, so they are excluded here; a button carrying the same text never
     * counts as the label.
     */
    private fun Activity.has(label: Int) = all().any { it !is Button && (it as? TextView)?.text == getString(label) }
    /**
     * This relies on each EditText coming straight after its label in the view list. If no label
     * matches, indexOfFirst gives -1, the index becomes 0, and the first view is cast instead.
     */
    private fun Activity.field(label: Int) = all().let { all -> all[all.indexOfFirst { it !is Button && (it as? TextView)?.text == getString(label) } + 1] as EditText }
    private fun Activity.tap(label: Int) {
        // CheckBox and other CompoundButtons are excluded so a toggle with the same text is never
        // clicked. When several buttons share a label, the last one in view order is taken, and
        // last() throws if none match.
        all().last { it is Button && it !is CompoundButton && it.text == getString(label) }.performClick()
        compose.waitForIdle()
    }
    /**
     * The status line is taken to be the last plain TextView, meaning not a button and not an
     * input field; the wrong-password test compares it with the error string.
     */
    private fun Activity.status() = all().filterIsInstance<TextView>().last { it !is Button && it !is EditText }.text.toString()

    /** Taps the email button on the sign-in screen; returns the form MainActivity opened for its result. */
    private fun openForm(main: MainActivity): Pair<Intent, EmailAuthActivity> {
        compose.onNodeWithText(main.getString(R.string.ui_0ffab88146ca)).performClick()
        // peek reads the recorded start request without consuming it, so the same intent can be
        // used to build the form and later to deliver its result.
        val started = shadowOf(main).peekNextStartedActivityForResult().intent
        assertEquals(EmailAuthActivity::class.java.name, started.component?.className)
        // Building the activity from the captured intent gives the form whatever extras
        // MainActivity put in it.
        return started to Robolectric.buildActivity(EmailAuthActivity::class.java, started).setup().get()
    }

    private fun finishForm(main: MainActivity, started: Intent, form: EmailAuthActivity) {
        compose.until("the form to finish") { form.isFinishing }
        // Robolectric does not route a finished activity's result by itself, so the form's result
        // code and data are handed to MainActivity here; without this step Home is never reached.
        shadowOf(main).receiveResult(started, shadowOf(form).resultCode, shadowOf(form).resultIntent)
        compose.until("Home") { compose.home(main) }
    }

    @Test
    fun registerVerifyAndSignInShowsHome() {
        val main = compose.launchMain().get()
        val (started, form) = openForm(main)
        // This first tap comes before any field is filled; the second tap on the same label comes
        // after the fields are filled.
        form.tap(R.string.email_create)
        form.field(R.string.email_address).setText(email)
        form.field(R.string.email_password).setText(password)
        form.tap(R.string.email_create)
        // The verification code is read back from the server, and the wait covers both the server
        // having issued it and the code field being on screen.
        compose.until("the code form") { server.lastCode(email) != null && form.has(R.string.email_code) }
        form.field(R.string.email_code).setText(server.lastCode(email))
        form.tap(R.string.email_verify)
        finishForm(main, started, form)
        // Home must hold the account id the server assigned to this address.
        assertEquals(server.accountId(email), main.accountId)
        assertTrue(compose.shown(main.getString(R.string.app_name)))
    }

    @Test
    fun storedSessionRestoredOnlyWhenRemembered() {
        server.addEmailAccount(email, password)
        // The same stored account signs in twice, first without and then with the remember box
        // ticked.
        for (remember in listOf(false, true)) {
            val controller = compose.launchMain()
            val (started, form) = openForm(controller.get())
            form.field(R.string.email_address).setText(email)
            form.field(R.string.email_password).setText(password)
            // single() fails unless the form has exactly one CheckBox; that box alone decides
            // whether the session is kept.
            form.all().filterIsInstance<CheckBox>().single().isChecked = remember
            form.tap(R.string.email_sign_in)
            finishForm(controller.get(), started, form)
            // Destroying the activity and launching a new one stands in for an app restart; Home
            // and a stored session must appear only on the remembered pass.
            controller.pause().stop().destroy()
            val again = compose.launchMain()
            assertEquals(remember, again.get().area == MainActivity.Area.Home)
            assertEquals(remember, SecureSessionStore(context).loadSession() != null)
            again.pause().stop().destroy()
        }
    }

    @Test
    fun wrongPasswordShowsErrorThenForgotCodeResetSignsIn() {
        server.addEmailAccount(email, password)
        val main = compose.launchMain().get()
        val (started, form) = openForm(main)
        form.field(R.string.email_address).setText(email)
        form.field(R.string.email_password).setText("a wrong password")
        form.tap(R.string.email_sign_in)
        compose.until("the error") { form.status() == form.getString(R.string.email_error) }
        // Both the address field and the status line must be drawn with a red channel above 0x80
        // after the failed sign-in.
        assertTrue(listOf(form.field(R.string.email_address), form.all().filterIsInstance<TextView>().last { it !is Button && it !is EditText }).all { Color.red(it.currentTextColor) > 0x80 })
        form.tap(R.string.email_forgot)
        form.tap(R.string.email_send_code)
        compose.until("the reset form") { server.lastCode(email) != null && form.has(R.string.email_new_password) }
        form.field(R.string.email_code).setText(server.lastCode(email))
        form.field(R.string.email_new_password).setText("a new password")
        form.tap(R.string.email_reset)
        finishForm(main, started, form)
        assertEquals(server.accountId(email), main.accountId)
        // A fresh client logging in with the new password must not throw, which shows the reset
        // changed the password on the server.
        api().loginEmail(email, "a new password", device())
    }

    @Test
    fun sessionReplacedElsewhereSendsAppBackToSignIn() {
        TestAccounts.signedIn(context, server)
        val controller = compose.launchMain()
        assertEquals(MainActivity.Area.Home, controller.get().area)
        // A second login for the same account from another device replaces the session the app
        // holds.
        api().loginEmail(TestAccounts.EMAIL, TestAccounts.PASSWORD, device())
        // Stopping and resuming the activity is what leads the app to find its session gone and
        // start a fresh activity.
        controller.pause().stop().restart().start().resume()
        compose.until("the restart") { shadowOf(context).peekNextStartedActivity() != null }
        val restart = shadowOf(context).nextStartedActivity
        assertEquals("session_replaced", restart.getStringExtra("sessionReason"))
        // Both the in-memory token and the stored session must be cleared before the restart.
        assertNull(SessionHolder.api.token)
        assertNull(SecureSessionStore(context).loadSession())
        controller.pause().stop().destroy()
        val main = compose.launchMain(restart).get()
        assertEquals(MainActivity.Area.SignIn, main.area)
        assertTrue(compose.shown(main.getString(R.string.ui_b4bb854c9504)))
    }

    @Test
    fun only401OnTheLiveSessionEndsIt() {
        server.addEmailAccount(email, password)
        val reasons = mutableListOf<String>()
        val api = api().apply { onSessionInvalidated = { reasons += it } }
        api.loginEmail(email, password, device())
        // A 401 caused by a wrong current password must not end the session: the token stays set
        // and the callback is not fired.
        assertEquals(401, assertThrows(ApiException::class.java) { api.changePassword("a wrong password", "another password") }.status)
        assertEquals(401, assertThrows(ApiException::class.java) { api.deleteAccount(DeletionProof.Password("a wrong password")) }.status)
        assertNotNull(api.token); assertEquals(emptyList<String>(), reasons)
        // A login from a separate client replaces this client's session on the server.
        api().loginEmail(email, password, device())
        // The next call with the stale token fails with code session_replaced, which clears the
        // token and reports the reason exactly once.
        assertEquals("session_replaced", assertThrows(ApiException::class.java) { api.account() }.code)
        assertNull(api.token); assertEquals(listOf("session_replaced"), reasons)
    }

    @Test
    fun loginKeepsOldSessionUnlessReplyHasTokenAndUser() {
        var reply = ""; var calls = 0
        // Port 0 lets the system pick a free port. The handler counts requests and answers 200
        // with whatever body `reply` holds at that moment.
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply { start() }
        http.createContext("/") { calls++; val bytes = reply.toByteArray(); it.sendResponseHeaders(200, bytes.size.toLong()); it.responseBody.use { out -> out.write(bytes) } }
        val url = "http://127.0.0.1:${http.address.port}/v1"
        try {
            val api = api(url).apply { restoreSession("old") }
            // The three replies are a token with no user, a blank token with a user, and a user
            // with no token; each must throw and leave the earlier token "old" in place.
            for (body in listOf("""{"token":"new"}""", """{"token":" ","user":{"id":"u1"}}""", """{"user":{"id":"u1"}}""")) {
                reply = body
                assertThrows(IllegalArgumentException::class.java) { api.loginEmail(email, password, device()) }
                assertEquals("old", api.token)
            }
            assertThrows(IllegalArgumentException::class.java) { api.loginEmail(email, password, "not-a-uuid") }
            // The count stays at 3, so the bad device id is refused before any request is sent.
            assertEquals(3, calls)
            reply = """{"token":"new","user":{"id":"u1"}}"""
            assertEquals(Login("new", "u1"), api.loginEmail(email, password, device()))
            assertEquals("new", api.token)
            // Without allowInsecureLocalhost, building a client for this plain http URL throws.
            assertThrows(IllegalArgumentException::class.java) { AtomApi(url) }
        } finally { http.stop(0) }
    }
}
