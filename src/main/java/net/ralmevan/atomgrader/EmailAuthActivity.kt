/*
 * Runs an email sign-in screen that moves between five modes: login, register, verify, forgot and
 * reset. Each mode change rebuilds the whole form in show(), and savedEmail and savedPassword
 * carry the typed values across rebuilds. submit() and resend() make API calls on the IO
 * dispatcher and pick the next mode from the result. A shared busy flag blocks overlapping
 * requests, and deadline holds a one-minute cooldown that tick() counts down on the resend button.
 * A successful login, verify or reset returns the token, user id and remember choice as the
 * activity result.
 */
package net.ralmevan.atomgrader

import android.content.Intent
import android.os.Bundle
import android.os.SystemClock
import android.text.InputType
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import androidx.lifecycle.lifecycleScope

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import net.ralmevan.atomgrader.client.ApiException
import net.ralmevan.atomgrader.client.AtomApi
import net.ralmevan.atomgrader.client.Login

class EmailAuthActivity : AtomActivity() {
    private val secure by lazy { SecureSessionStore(this) }
    private lateinit var root: LinearLayout
    private lateinit var email: EditText
    private lateinit var password: EditText
    private lateinit var code: EditText
    private lateinit var newPassword: EditText
    private lateinit var status: TextView
    /**
     * True while a request is running, so submit() and resend() return early and tick() keeps the
     * resend button disabled.
     */
    private var busy = false
    /**
     * elapsedRealtime in milliseconds before which resend stays disabled; 0 means no wait.
     */
    private var deadline = 0L
    private var remember = false
    private var visiblePassword = false
    private var mode = "login" // login, register, verify, forgot, reset
    /**
     * These survive rebuilds, because show() replaces every EditText.
     */
    private var savedEmail = ""
    private var savedPassword = ""
    private val api: AtomApi get() = SessionHolder.api
    /**
     * Any language other than Arabic is sent as "en".
     */
    private val lang get() = if (resources.configuration.locales[0].language == "ar") "ar" else "en"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before any request, since the api getter reads SessionHolder.api on every use.
        SessionHolder.configure(this)
        show()
    }

    /**
     * Builds a new root and new field references for the current mode. Fields the mode doesn't
     * show get detached EditTexts, so submit() reads them as empty text.
     */
    private fun show() {
        // Reset because the password fields are rebuilt with their secret input type.
        visiblePassword = false
        root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(24, 24, 24, 24); layoutDirection = resources.configuration.layoutDirection }
        atomForm(root, R.string.atom_email, false)
        button(R.string.email_sign_in) { mode = "login"; show() }
        button(R.string.email_create) { mode = "register"; show() }
        email = field(R.string.email_address, savedEmail)
        password = if (mode in listOf("login", "register")) field(R.string.email_password, savedPassword, true) else EditText(this)
        // The target is chosen at click time, so reset mode toggles the new-password field. The
        // flag flips between two input types, and the cursor is put back at the end.
        if (mode in listOf("login", "register", "reset")) button(R.string.email_show_password) { val target = if (mode == "reset") newPassword else password; val wasVisible = visiblePassword; visiblePassword = !wasVisible; target.inputType = if (!wasVisible) InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD else InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD; target.setSelection(target.text.length) }
        code = if (mode in listOf("verify", "reset")) field(R.string.email_code, "") else EditText(this)
        newPassword = if (mode == "reset") field(R.string.email_new_password, "", true) else EditText(this)
        // The forgot form has no checkbox, and remember keeps its value across rebuilds.
        if (mode != "forgot") root.addView(CheckBox(this).apply {
            text = getString(R.string.email_remember)
            isChecked = remember
            setOnCheckedChangeListener { _, value -> remember = value }
        })
        status = TextView(this).also { root.addView(it) }
        button(when (mode) { "login" -> R.string.email_sign_in; "register" -> R.string.email_create; "forgot" -> R.string.email_send_code; "verify" -> R.string.email_verify; else -> R.string.email_reset }, ::submit)
        if (mode == "login") button(R.string.email_forgot) { savedEmail = email.text.toString(); mode = "forgot"; show() }
        // post defers the first tick until the button is attached, because tick() returns at once
        // on a detached button.
        if (mode in listOf("verify", "reset")) Button(this).also { root.addView(it); it.setOnClickListener { resend() } }.let { resendButton -> resendButton.post { tick(resendButton) } }
    }

    /**
     * Adds a label and then the EditText to root, and returns the EditText.
     */
    private fun field(label: Int, value: String = "", secret: Boolean = false) = TextView(this).let {
        it.text = getString(label)
        root.addView(it)
        EditText(this).apply {
            setText(value)
            inputType = if (secret) InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD else InputType.TYPE_CLASS_TEXT
            root.addView(this)
        }
    }

    private fun button(label: Int, action: () -> Unit) { root.addView(Button(this).apply { text = getString(label); setOnClickListener { action() }}) }

    private fun tick(button: Button) {
        if (!button.isAttachedToWindow) return
        // Rounds up to whole seconds: 59,001 ms left gives (59001+999)/1000 = 60, and 1 ms gives
        // 1. A passed deadline clamps to 0.
        val left = ((deadline - SystemClock.elapsedRealtime() + 999) / 1000).coerceAtLeast(0L).toInt()
        button.isEnabled = left == 0 && !busy
        button.text = if (left > 0) getString(R.string.email_wait, left) else getString(R.string.email_resend)
        // Rescheduling stops at zero or once the button is detached by a rebuild.
        if (left > 0) button.postDelayed({ tick(button) }, 1000)
    }

    private fun rememberFields() {
        savedEmail = email.text.toString().trim()
        // The password is read only where its field is shown, so the verify-mode resend reuses the
        // value kept from login or register.
        if (mode in listOf("login", "register")) savedPassword = password.text.toString().trim()
    }

    private fun completed(login: Login) {
        // The caller reads the extras "token", "userId" and "remember".
        setResult(RESULT_OK, Intent().putExtra("token", login.token).putExtra("userId", login.userId).putExtra("remember", remember))
        finish()
    }

    private fun submit() {
        if (busy) return
        rememberFields()
        // A snapshot, because handlers below call show() and change mode before the branch is
        // chosen.
        val submittedMode = mode
        val value = code.text.toString().trim()
        val next = newPassword.text.toString().trim()
        // Only the email is checked here, and an empty password or code goes to the server.
        if (savedEmail.isBlank()) { status.text = getString(R.string.email_error); return }
        busy = true
        status.text = getString(R.string.email_loading)
        // The outer finally clears busy on every path, including errors.
        lifecycleScope.launch {
            try {
                try {
                    val authenticated = withContext(Dispatchers.IO) {
                        // register and forgot return null, which means a code was sent. The other
                        // modes return a Login that finishes the activity.
                        when (submittedMode) {
                            "login" -> api.loginEmail(savedEmail, savedPassword, secure.deviceId())
                            "register" -> api.registerEmail(savedEmail, savedPassword, lang).let { null }
                            "verify" -> api.verifyEmail(savedEmail, value, secure.deviceId())
                            "forgot" -> api.forgotEmail(savedEmail, lang).let { null }
                            else -> api.resetEmail(savedEmail, value, next, secure.deviceId())
                        }
                    }
                    // On null a 60-second cooldown starts, then register moves to verify and
                    // forgot moves to reset.
                    if (authenticated != null) completed(authenticated)
                    else { deadline = SystemClock.elapsedRealtime() + 60000; mode = if (submittedMode == "register") "verify" else "reset"; show() }
                } catch (e: Exception) {
                    // Login to an unverified account switches to verify and calls registerEmail
                    // again to send a fresh code.
                    if (submittedMode == "login" && e is ApiException && e.status == 403 && e.code == "email_not_verified") {
                        mode = "verify"
                        try {
                            withContext(Dispatchers.IO) { api.registerEmail(savedEmail, savedPassword, lang) }
                            deadline = SystemClock.elapsedRealtime() + 60000
                            // deadline is set before show(), so the new resend button's first tick
                            // sees the cooldown.
                            show()
                        } catch (retry: Exception) {
                            // show() comes first because it replaces status. The error text would
                            // otherwise go to the old view.
                            show()
                            status.text = getString(R.string.email_error)
                        }
                    } else status.text = getString(when ((e as? ApiException)?.status) {
                        429 -> R.string.email_rate
                        503 -> R.string.email_disabled
                        else -> R.string.email_error
                    })
                }
            } finally { busy = false }
        }
    }

    /**
     * Reads the live mode: verify repeats registerEmail with the saved password, and any other
     * mode calls forgotEmail.
     */
    private fun resend() {
        if (busy) return
        busy = true
        lifecycleScope.launch {
            try {
                try {
                    withContext(Dispatchers.IO) { if (mode == "verify") api.registerEmail(savedEmail, savedPassword, lang) else api.forgotEmail(savedEmail, lang) }
                    // show() rebuilds the form with a fresh countdown before status is set, so the
                    // sent message lands on the new TextView.
                    deadline = SystemClock.elapsedRealtime() + 60000; show(); status.text = getString(R.string.email_sent)
                } catch (e: Exception) {
                    status.text = getString(when ((e as? ApiException)?.status) {
                        429 -> R.string.email_rate
                        503 -> R.string.email_disabled
                        else -> R.string.email_error
                    })
                }
            } finally { busy = false }
        }
    }
}
