/*
 * Runs the app's main signed-in flow and switches its Compose screens through the observable area
 * field. A session comes from the stored session, a Google credential, an Apple web callback or an
 * email-login result, and each path opens a per-account LocalData. openSignedIn applies any cached
 * pledge lock, shows the exam list and then checks the entitlement online. A lock clears all
 * loaded data and leaves only PledgeGate to act. Exams sync page by page into LocalData and are
 * grouped into folders; an opened exam loads its records, which feed the sheet and spreadsheet
 * exports. Each background job compares the LocalData it started with against the current local
 * and drops its result after a sign-out or account switch.
 */
package net.ralmevan.atomgrader

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.print.PrintAttributes
import android.print.PrintManager
import android.text.InputType
import android.util.Log
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.browser.customtabs.CustomTabsIntent
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.AlertDialog as MaterialAlertDialog
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.NoCredentialException
import androidx.lifecycle.lifecycleScope
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.ralmevan.atomgrader.client.ApiException
import net.ralmevan.atomgrader.client.AppleCallback
import net.ralmevan.atomgrader.client.AppleSignIn
import net.ralmevan.atomgrader.client.DeletionOutcome
import net.ralmevan.atomgrader.client.DeletionProof
import net.ralmevan.atomgrader.client.LocalData
import net.ralmevan.atomgrader.client.Login
import net.ralmevan.atomgrader.client.ResultsDedupe
import net.ralmevan.atomgrader.client.deleteAccountAndLocalData
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Base64
import java.util.concurrent.CancellationException

class MainActivity : AtomActivity() {
    /**
     * Taken from SessionHolder rather than built here, so its token outlives this activity
     * instance; onCreate relies on that to keep a live session that was never stored.
     */
    internal val api = SessionHolder.api
    /**
     * Assigned in onCreate before any coroutine or callback can read it.
     */
    internal lateinit var secure: SecureSessionStore
    /**
     * Per-account store, null while signed out. Jobs capture this reference and treat a different
     * instance as a sign-out or account switch, so its identity works as a generation marker.
     */
    internal var local: LocalData? = null
    /**
     * Written to the saved instance state so a recreated activity can pair it with the still-live
     * token.
     */
    internal var accountId: String? = null

    /**
     * Render draws exactly one of these screens; Loading also stands in while a pledge lock hides
     * everything.
     */
    internal enum class Area { Loading, SignIn, Home, Grade, Exam, Papers, Account, Profile }
    internal var area by mutableStateOf(Area.Loading)
    internal var signInMessage by mutableStateOf<String?>(null)
        private set
    internal var loading by mutableStateOf(true)
    internal var dataError by mutableStateOf(false)
    internal var folders by mutableStateOf<List<GradeFolder>>(emptyList())
        private set
    internal var activeFolder by mutableStateOf<GradeFolder?>(null)
        private set
    internal var exam by mutableStateOf<JsonNode?>(null)
    internal var examEditable by mutableStateOf(false)
    internal var records by mutableStateOf<List<JsonNode>>(emptyList())
    internal var websiteResults by mutableStateOf<List<JsonNode>>(emptyList())
    /**
     * A non-null value opens the form-picker dialog for the chosen sheet format; setting it back
     * to null closes it.
     */
    internal var choosingSheet by mutableStateOf<SheetFormat?>(null)
    internal var pledgeLocked by mutableStateOf(false)
        private set
    private var refreshingPledge by mutableStateOf(false)
    /**
     * The exam and form index picked in the form dialog, held until the create-document launcher
     * returns a target; writeSheet consumes it once.
     */
    internal var pendingSheet: Pair<JsonNode, Int>? = null
    internal var exportDialogOpen by mutableStateOf(false)
    /**
     * Plain field, not Compose state: it is filled when Save is tapped and read later by
     * writeSpreadsheet once the user has chosen a file.
     */
    internal var exportOptions = ExportOptions()
    /**
     * Home sync, exam-record load and entitlement check jobs, kept so sign-out and the pledge lock
     * can cancel them.
     */
    private var homeJob: Job? = null
    private var examJob: Job? = null
    private var pledgeJob: Job? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // SessionHolder is configured first because the stored-session and entitlement calls below
        // go through it.
        SessionHolder.configure(this)
        secure = SecureSessionStore(this)
        setContent { AtomTheme { Render() } }
        // The Apple nonce, state and pending-deletion account are restored before handleApple
        // runs, because the redirect can land in a recreated activity.
        appleNonce = savedInstanceState?.getString("appleNonce")
        appleState = savedInstanceState?.getString("appleState")
        appleDeleteAccount = savedInstanceState?.getString("appleDeleteAccount")
        // An Apple redirect is handled instead of the normal restore; the early return keeps the
        // two flows from both opening a session.
        if (intent.data?.scheme == "atomgrader-apple") {
            handleApple(intent)
            return
        }
        // A sessionReason extra means another screen sent the user back to sign in; the reason
        // picks the message and no session is restored.
        intent.getStringExtra("sessionReason")?.let {
            showSignIn(it)
            return
        }
        lifecycleScope.launch {
            try {
                // Without a stored session, a recreated activity keeps the live token and its account.
                val saved = withContext(Dispatchers.IO) { secure.loadSession() }
                    ?: api.token?.let { token ->
                        savedInstanceState?.getString("signedInAccount")?.let { token to it }
                    }
                // Neither a stored session nor a live token with a saved account exists, so the
                // sign-in screen is shown without a message.
                if (saved == null) { showSignIn(null); return@launch }
                // The token is installed before LocalData opens, so every later call made by
                // openSignedIn is authenticated.
                api.restoreSession(saved.first)
                accountId = saved.second
                // Each account gets its own store under the same ATOMOMR directory, keyed by the
                // account id.
                local = withContext(Dispatchers.IO) { LocalData(File(filesDir, "ATOMOMR"), saved.second) }
                openSignedIn()
            } catch (_: Exception) {
                // Any restore failure clears both the live token and the stored session, so the
                // next launch does not retry the same data.
                api.signOut(); runCatching { secure.clearSession() }
                showSignIn("storage_error")
            }
        }
    }

    /**
     * Converts dp to whole pixels and truncates; for example, 20 at density 2.75 gives 55.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()

    private fun showSignIn(reason: String? = null) {
        // Maps a reason code to a message resource: "cancelled" and null show no message, and
        // unknown codes fall back to a generic one.
        showSignInMessage(when (reason) {
            "cancelled" -> null
            "session_replaced" -> R.string.ui_b4bb854c9504
            "apple_error" -> R.string.ui_115cc3b4279e
            "storage_error" -> R.string.ui_c6e9e2e74280
            null -> null
            else -> R.string.ui_d4c74f980a45
        })
    }

    private fun showSignInMessage(message: Int?) {
        // Cancels every running job and empties all per-account state before showing sign-in, so
        // nothing from the previous session stays on screen.
        pledgeJob?.cancel(); pledgeLocked = false; refreshingPledge = false
        homeJob?.cancel(); examJob?.cancel()
        folders = emptyList(); activeFolder = null; exam = null; examEditable = false
        records = emptyList(); websiteResults = emptyList()
        choosingSheet = null; pendingSheet = null
        signInMessage = message?.let(::getString); area = Area.SignIn
    }
    private val webClientId = "YOUR_WEB_CLIENT_ID.apps.googleusercontent.com"
    private var appleNonce: String? = null; private var appleState: String? = null
    private var appleDeleteAccount: String? = null

    /**
     * Reports whether the Google Play services package is installed and enabled; a missing package
     * throws and maps to false.
     */
    internal fun hasGoogleServices(): Boolean = runCatching {
        packageManager.getApplicationInfo("com.google.android.gms", 0).enabled
    }.getOrDefault(false)

    internal fun signIn() {
        lifecycleScope.launch {
            try {
                val option = GetSignInWithGoogleOption.Builder(webClientId).build()
                val request = GetCredentialRequest.Builder().addCredentialOption(option).build()
                val result = CredentialManager.create(this@MainActivity).getCredential(this@MainActivity, request)
                // Only a CustomCredential of the Google ID-token type is accepted; anything else
                // throws here and ends in the generic failure branch below.
                val credential = result.credential as? CustomCredential
                    ?: error("Google credential unavailable")
                check(credential.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL)
                val token = GoogleIdTokenCredential.createFrom(credential.data).idToken
                // The server login runs on IO, and completeLogin then stores the session and opens
                // the account on the main thread.
                completeLogin(withContext(Dispatchers.IO) { loginWithGoogle(token) })
            } catch (_: GetCredentialCancellationException) {
                showSignIn("cancelled")
            } catch (_: NoCredentialException) {
                Log.w("AtomGoogleSignIn", "Credential Manager returned no credential")
                showSignInMessage(R.string.ui_e445aa729651)
            } catch (exception: CancellationException) {
                throw exception
            } catch (exception: Exception) {
                // Any other failure drops the token and the stored session so no half-finished
                // login remains.
                api.signOut(); runCatching { secure.clearSession() }
                Log.w("AtomGoogleSignIn", "Google sign-in failed: ${if (exception is ApiException) "HTTP ${exception.status}" else exception.javaClass.simpleName}")
                // A device_switch_limit code from the server gets its own message; every other
                // failure shows the generic one.
                showSignInMessage(if (exception is ApiException && exception.code == "device_switch_limit") R.string.ui_49b9aa4d499f else R.string.ui_91ad64af0799)
            }
        }
    }
    override fun onSaveInstanceState(outState: Bundle) {
        // Saves only the values that are set; onCreate reads the same keys back.
        super.onSaveInstanceState(outState); accountId?.let { outState.putString("signedInAccount", it) }
        appleNonce?.let { outState.putString("appleNonce", it) }; appleState?.let { outState.putString("appleState", it) }
        appleDeleteAccount?.let { outState.putString("appleDeleteAccount", it) }
    }

    override fun onNewIntent(intent: Intent) {
        // setIntent makes later reads of intent see this new intent instead of the launch one.
        super.onNewIntent(intent); setIntent(intent)
        if (intent.data?.scheme == "atomgrader-apple") return handleApple(intent)
        // A pledgeGate intent applies any cached lock at once, so the gate appears before the
        // online check in refreshPledge finishes.
        if (intent.getBooleanExtra("pledgeGate", false)) local?.let {
            if (runCatching { it.cachedEntitlement()?.locked == true }.getOrDefault(false)) applyPledgeLock(true)
            refreshPledge()
        }
    }

    /**
     * The entitlement is rechecked every time the activity becomes visible; refreshPledge returns
     * early when signed out.
     */
    override fun onStart() { super.onStart(); refreshPledge() }

    internal suspend fun completeLogin(login: Login, remember: Boolean = true) {
        // With remember false, any earlier stored session is cleared, so only the in-memory token
        // keeps this login.
        if (remember) secure.saveSession(login.token, login.userId) else secure.clearSession()
        accountId = login.userId
        local = withContext(Dispatchers.IO) { LocalData(File(filesDir, "ATOMOMR"), login.userId) }
        openSignedIn()
    }

    /**
     * A non-null deleteAccount turns this web sign-in into re-authentication for deleting that
     * account. A fresh random state and nonce are stored first, so handleApple can match the
     * callback; only the nonce hash goes into the request.
     */
    internal fun startAppleSignIn(deleteAccount: String? = null) {
        appleDeleteAccount = deleteAccount
        val nonce = AppleSignIn.randomHex(32); val state = AppleSignIn.randomHex(16)
        appleNonce = nonce; appleState = state
        val uri = Uri.parse("https://appleid.apple.com/auth/authorize").buildUpon()
            .appendQueryParameter("client_id", "YOUR_APPLE_SERVICE_ID")
            .appendQueryParameter("redirect_uri", "https://api.grading-app.example/v1/auth/apple/callback")
            .appendQueryParameter("response_type", "code id_token")
            .appendQueryParameter("response_mode", "form_post").appendQueryParameter("scope", "name email")
            .appendQueryParameter("state", state).appendQueryParameter("nonce", AppleSignIn.nonceHash(nonce)).build()
        try { CustomTabsIntent.Builder().build().launchUrl(this, uri) }
        catch (_: Exception) { appleNonce = null; appleState = null; appleDeleteAccount = null
            if (deleteAccount != null) notice(R.string.delete_account_failed) else showSignIn("apple_error") }
    }

    private fun handleApple(intent: Intent) {
        // The pending values are read and cleared before any check, so each callback is consumed
        // only once, even when it fails.
        val callbackUrl = intent.dataString; val nonce = appleNonce; val state = appleState
        val deleteAccount = appleDeleteAccount; appleNonce = null; appleState = null; appleDeleteAccount = null
        // Removes the callback URL from this intent object so later reads of it find no Apple
        // data.
        intent.data = null
        // A callback without a pending flow is dropped; the sign-in error appears only when no
        // session is live, so a signed-in user is not sent out.
        if (nonce == null || state == null) { if (api.token == null) showSignIn("apple_error"); return }
        // Parsing compares the callback's state with the stored one; any failure is kept in the
        // Result instead of thrown.
        val callback = runCatching { AppleSignIn.parseCallback(callbackUrl ?: "", state) }
        // In deletion mode the callback only proves identity; it does not start a new login.
        if (deleteAccount != null) return handleAppleDeletion(deleteAccount, callback, nonce)
        callback.onSuccess { accepted ->
            lifecycleScope.launch {
                try {
                    completeLogin(withContext(Dispatchers.IO) { api.signInApple(accepted.idToken, nonce, secure.deviceId(), accepted.fullName) })
                } catch (exception: Exception) {
                    // A failed Apple login clears the token and stored session, then shows the
                    // device-limit or general Apple message.
                    api.signOut()
                    runCatching { secure.clearSession() }
                    if (exception is ApiException && exception.code == "device_switch_limit") showSignInMessage(R.string.ui_49b9aa4d499f)
                    else showSignIn("apple_error")
                }
            }
        }.onFailure { showSignIn("apple_error") }
    }

    /**
     * Builds a two-field password dialog. The fields are read when Save is tapped, and the change
     * runs on IO, and a notice then says whether it was saved.
     */
    internal fun changeEmailPassword() {
        val layout = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(24, 12, 24, 12) }
        fun field(hint: Int) = EditText(this).apply {
            setHint(hint); inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            layout.addView(this)
        }
        val current = field(R.string.email_current_password); val replacement = field(R.string.email_new_password)
        AlertDialog.Builder(this).setTitle(getString(R.string.email_change_password)).setView(layout)
            .setNegativeButton(getString(R.string.cancel), null)
            .setPositiveButton(getString(R.string.email_save)) { _, _ ->
                lifecycleScope.launch {
                    val currentPassword = current.text.toString(); val newPassword = replacement.text.toString()
                    val changed = withContext(Dispatchers.IO) { runCatching { api.changePassword(currentPassword, newPassword) } }
                    notice(if (changed.isSuccess) R.string.email_password_changed else R.string.email_error)
                }
            }.show()
    }

    internal fun notice(message: Int, after: (() -> Unit)? = null) {
        // When an after action is given, the dialog cannot be cancelled, so the action runs only
        // through OK.
        AlertDialog.Builder(this).setMessage(getString(message))
            .setCancelable(after == null).setPositiveButton(android.R.string.ok) { _, _ -> after?.invoke() }.show()
    }

    internal fun requestDeleteAccount() {
        AlertDialog.Builder(this).setTitle(getString(R.string.delete_account_title))
            .setMessage(getString(R.string.delete_account_warning))
            .setNegativeButton(getString(R.string.cancel), null)
            .setPositiveButton(getString(R.string.delete_account_confirm)) { _, _ ->
                lifecycleScope.launch { requestDeleteAccountProof() }
            }.show()
    }

    internal fun askPasswordToDelete() {
        val password = EditText(this).apply {
            setHint(getString(R.string.email_current_password))
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        }
        val padded = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(20), dp(8), dp(20), 0); addView(password) }
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.delete_account_title)).setView(padded)
            .setNegativeButton(getString(R.string.cancel), null)
            .setPositiveButton(getString(R.string.delete_account_confirm)) { _, _ ->
                val typed = password.text.toString(); if (typed.isBlank()) return@setPositiveButton notice(R.string.delete_account_wrong_password)
                lifecycleScope.launch { finishDeletion(DeletionProof.Password(typed)) }
            }.show()
    }

    internal fun confirmGoogleToDelete() {
        // Without Play services no Google credential can be obtained, so deletion stops with a
        // failure notice.
        if (!hasGoogleServices()) return notice(R.string.delete_account_failed)
        lifecycleScope.launch {
            val idToken = try {
                val option = GetSignInWithGoogleOption.Builder(webClientId).build()
                val request = GetCredentialRequest.Builder().addCredentialOption(option).build()
                val result = CredentialManager.create(this@MainActivity).getCredential(this@MainActivity, request)
                val credential = result.credential as? CustomCredential ?: error("Missing credential")
                check(credential.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL)
                GoogleIdTokenCredential.createFrom(credential.data).idToken
            } catch (_: GetCredentialCancellationException) {
                // The user dismissing the credential sheet ends deletion silently; any other error
                // shows the failure notice.
                return@launch
            } catch (_: Exception) {
                notice(R.string.delete_account_failed)
                return@launch
            }
            finishDeletion(DeletionProof.Google(idToken))
        }
    }

    internal suspend fun finishDeletion(proof: DeletionProof) {
        // Returns without action when signed out; the captured store is the one whose data the
        // cleanup block deletes.
        val current = local ?: return
        val outcome = withContext(Dispatchers.IO) {
            // The helper gets a cleanup block that deletes this account's local data and its
            // stored session.
            deleteAccountAndLocalData(api, proof) {
                current.deleteAccountData(); secure.clearSession()
            }
        }
        when (outcome) {
            DeletionOutcome.Deleted -> {
                // Local references are dropped before the sign-in screen, so no job can write to
                // the deleted account.
                local = null; accountId = null
                showSignIn(null)
                // Apple deletions show an extra note after the sign-in screen appears.
                if (proof is DeletionProof.Apple) notice(R.string.delete_account_apple_note)
            }
            DeletionOutcome.LocalCleanupFailed -> {
                // The server account is gone even though local cleanup failed, so the session is
                // still cleared and the sign-in screen waits for OK on the notice.
                runCatching { secure.clearSession() }; local = null; accountId = null
                notice(R.string.delete_account_local_failed) { showSignIn(null) }
            }
            is DeletionOutcome.Refused -> if (outcome.code != "session_replaced") {
                notice(when {
                    outcome.code == "wrong_account" -> R.string.delete_account_wrong_account
                    outcome.code == "unauthorized" && proof is DeletionProof.Password -> R.string.delete_account_wrong_password
                    else -> R.string.delete_account_failed
                })
            }
        }
    }

    /**
     * Finishes deletion after the Apple round trip. If the activity lost its token or now holds
     * another account, it restores the stored session, but only when that session belongs to the
     * account that asked for deletion.
     */
    private fun handleAppleDeletion(account: String, callback: Result<AppleCallback>, nonce: String) {
        lifecycleScope.launch {
            try {
                if (api.token == null || accountId != account) {
                    val saved = withContext(Dispatchers.IO) { secure.loadSession() }
                    // A missing session or one for another account throws here and ends in the
                    // Apple sign-in error.
                    check(saved != null && saved.second == account)
                    api.restoreSession(saved.first); accountId = saved.second
                }
                if (local == null) local = withContext(Dispatchers.IO) { LocalData(File(filesDir, "ATOMOMR"), account) }
            } catch (_: Exception) {
                showSignIn("apple_error"); return@launch
            }
            // The signed-in screens open first, so a failure notice or the deletion result appears
            // over the normal app.
            openSignedIn()
            // A callback that failed to parse or had a mismatched state shows the failure notice;
            // deletion is never attempted.
            if (callback.isFailure) { notice(R.string.delete_account_failed); return@launch }
            finishDeletion(DeletionProof.Apple(callback.getOrThrow().idToken, nonce))
        }
    }

    @Composable internal fun Render() {
        // Runs after each successful composition: signed-in areas get one bar color, and the
        // SignIn and Loading areas get another.
        SideEffect {
            val barColor = if (area != Area.SignIn && area != Area.Loading) AtomBar.toArgb() else Color.BLACK
            window.statusBarColor = barColor; window.navigationBarColor = barColor
        }
        // State values are copied to locals so the null checks below smart-cast and stay stable
        // inside the dialog lambdas.
        val format = choosingSheet
        val selectedExam = exam
        if (!pledgeLocked && format != null && selectedExam != null) {
            MaterialAlertDialog(
                onDismissRequest = { choosingSheet = null },
                confirmButton = {
                    TextButton(onClick = { choosingSheet = null }) { Text(stringResource(R.string.cancel)) }
                },
                title = { Text(stringResource(R.string.export_col_form)) },
                text = { Column {
                    val keys = selectedExam.path("answerKeys")
                    // At least one form button is shown; an exam with no answerKeys gives one
                    // button for form 0 labelled "1", because keys.path(0) is missing and asText
                    // falls back.
                    for (form in 0 until maxOf(1, keys.size())) {
                        TextButton(onClick = {
                            pendingSheet = selectedExam to form
                            choosingSheet = null
                            val fileName = selectedExam.path("title").asText("sheet")
                            if (format == SheetFormat.Pdf) pdfExport.launch("$fileName.pdf") else svgExport.launch("$fileName.svg")
                        }) { Text(keys.path(form).path("name").asText("${form + 1}")) }
                    }
                } }
            )
        }
        if (!pledgeLocked && exportDialogOpen && selectedExam != null) {
            // These remembered options live only while the dialog is in composition, so every
            // opening starts from the defaults.
            val include = remember { mutableStateOf(true) }
            val binary = remember { mutableStateOf(false) }
            val sort = remember { mutableStateOf(0) }
            val names = remember { mutableStateOf(false) }
            // Counts records hidden by keeping the latest per student; for example, 10 records
            // from 7 students gives 3, which the dialog's note shows.
            val duplicates = records.size - ResultsDedupe.latestPerStudent(records).size
            val hasStudentFiles = records.any { it.path("studentInfoFile").asText("").isNotBlank() }
            MaterialAlertDialog(
                onDismissRequest = { exportDialogOpen = false },
                confirmButton = {
                    Button(onClick = {
                        exportDialogOpen = false
                        exportOptions = ExportOptions(include.value, binary.value, sort.value, hasStudentFiles && names.value)
                        spreadsheet.launch((selectedExam.path("title").asText("Results").replace(Regex("[^\\p{L}\\p{N}_. -]"), "_").trim() + ".xlsx"))
                    }) { Text(stringResource(R.string.email_save)) }
                },
                dismissButton = { TextButton(onClick = { exportDialogOpen = false }) { Text(stringResource(R.string.cancel)) } },
                title = { Text(stringResource(R.string.export_title)) },
                text = { ExportOptionsContent(include, this, binary, duplicates, hasStudentFiles, sort, names)() }
            )
        }
        // Back is intercepted only on the inner screens while unlocked; on Home, SignIn and
        // Loading the press is left to the system.
        BackHandler(!pledgeLocked && area in setOf(Area.Account, Area.Profile, Area.Grade, Area.Exam, Area.Papers)) { back() }
        // The backdrop flag is on whenever the gate is locked or a signed-in screen is shown.
        AtomBackdrop(pledgeLocked || area != Area.SignIn && area != Area.Loading) {
            PledgeGate(pledgeLocked, refreshingPledge, RefreshPledgeAction(this), SignOutAction(this), RequestDeleteAccountAction(this)) {
                AreaContent(this).Content()
            }
        }
    }
    internal fun chooseLanguage() {
        val codes = listOf("en", "ar")
        val labels = arrayOf("English", "العربية")
        // A device language other than the two listed gives -1, so no item starts selected.
        val current = codes.indexOf(resources.configuration.locales[0].language)
        AlertDialog.Builder(this).setTitle(R.string.atom_app_language)
            .setSingleChoiceItems(labels, current) { dialog, index ->
                dialog.dismiss()
                // The language is applied only after the dialog is dismissed.
                AtomAppLanguage.apply(this, codes[index])
            }.setNegativeButton(R.string.cancel, null).show()
    }
    internal fun openWebsite() {
        // A failure to start a viewer, such as no browser, is absorbed.
        runCatching {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://grading-app.example/app/")))
        }
    }

    internal fun signOut() {
        // Clears the live token and stored session, drops the account, and showSignIn then resets
        // all screen state.
        api.signOut()
        runCatching { secure.clearSession() }
        local = null
        accountId = null
        showSignIn(null)
    }

    internal fun back() { area = when (area) {
        // Exam returns to Grade only while a folder is open; an exam opened with no folder
        // selected returns to Home.
        Area.Grade -> Area.Home; Area.Exam -> if (activeFolder == null) Area.Home else Area.Grade
        Area.Papers -> Area.Exam; Area.Profile -> Area.Account; else -> Area.Home } }
    internal fun openFolder(folder: GradeFolder) { activeFolder = folder; area = Area.Grade }
    internal fun openExam(value: JsonNode) {
        // The previous exam's records are cleared first, so they never show under the new exam
        // while its records load.
        examEditable = false; exam = value; records = emptyList()
        websiteResults = emptyList(); area = Area.Exam; refreshExam()
    }

    internal fun openChild(screen: Class<*>) {
        val openedExam = exam ?: return
        // Child screens get the exam id and account id; their result goes to childScreen.
        childScreen.launch(Intent(this, screen)
            .putExtra("examId", openedExam.path("id").asText())
            .putExtra("accountId", accountId))
    }

    /**
     * With no exam the editor opens empty; keyIndex, when given, selects the answer key to edit.
     */
    internal fun editor(sourceExam: JsonNode? = null, keyIndex: Int? = null) {
        val intent = Intent(this, ExamEditorActivity::class.java)
            .putExtra("accountId", accountId)
        sourceExam?.let { intent.putExtra("examId", it.path("id").asText()) }
        keyIndex?.let { intent.putExtra("keyIndex", it) }
        childScreen.launch(intent)
    }

    private fun refreshAfterEdit() {
        val store = local ?: return
        // The edited exam's id is read before the reload, because exam may change while the list
        // loads.
        val editedId = exam?.path("id")?.asText()
        lifecycleScope.launch { refreshAfterEdit(store, editedId.orEmpty()) }
    }

    internal fun updateFolders(exams: List<JsonNode>) {
        folders = gradeFolders(exams)
        // The selected grade survives the rebuild; if that grade no longer has exams, an empty
        // folder with the same grade keeps the Grade screen valid.
        activeFolder?.grade?.let { selected -> activeFolder = folders.firstOrNull { it.grade == selected } ?: GradeFolder(selected, emptyList()) }
    }

    private fun openSignedIn() {
        val store = local ?: return
        // Loading stays visible until the cached lock is known, so locked content never flashes.
        area = Area.Loading
        pledgeJob?.cancel()
        pledgeJob = lifecycleScope.launch { openSignedIn(store) }
    }

    internal fun applyPledgeLock(locked: Boolean) {
        // Unlocking only clears the flag; the caller must reload data, because locking wiped it.
        pledgeLocked = locked
        if (!locked) return
        homeJob?.cancel(); examJob?.cancel()
        choosingSheet = null; pendingSheet = null
        folders = emptyList(); activeFolder = null; exam = null
        examEditable = false; records = emptyList(); websiteResults = emptyList()
        area = Area.Loading
    }

    internal fun refreshPledge() {
        val store = local ?: return
        // Only one check runs at a time, and none runs without a token.
        if (pledgeJob?.isActive == true || api.token == null) return
        pledgeJob = lifecycleScope.launch { checkPledge(store) }
    }

    internal suspend fun checkPledge(store: LocalData) {
        // refreshingPledge is reset in finally only while the same account is open; sign-out
        // resets it itself.
        refreshingPledge = true
        try {
            // A null entitlement leaves the current lock state unchanged.
            val current = SessionHolder.refreshEntitlement(store) ?: return
            if (store != local) return
            val wasLocked = pledgeLocked
            applyPledgeLock(current.locked == true)
            // A change from locked to unlocked reloads the exam list that the lock cleared.
            if (wasLocked && !pledgeLocked) showExams()
        } finally { if (store == local) refreshingPledge = false }
    }

    internal fun showExams() {
        val store = local ?: return
        // Cancels only the previous sync; the language coroutine below is not tracked.
        area = Area.Home; loading = true; dataError = false; homeJob?.cancel()
        lifecycleScope.launch {
            val savedLanguage = withContext(Dispatchers.IO) { preferredLanguage(store) }
            if (local == store && !pledgeLocked) {
                // Reloads records if the user reached the Exam screen while the language
                // preference was being read.
                if (area == Area.Exam) refreshExam()
                // The profile's language applies only when no language has been chosen in the app.
                if (!AtomAppLanguage.hasSelection(this@MainActivity) && savedLanguage != null) {
                    AtomAppLanguage.fromProfile(savedLanguage)
                        ?.let { AtomAppLanguage.apply(this@MainActivity, it) }
                }
            }
        }
        homeJob = lifecycleScope.launch { showExams(store) }
    }

    /**
     * Pulls changes from the since cursor, starting at 0, and applies them to the store page by
     * page. It blocks, so callers run it on IO.
     */
    internal fun synchronizeExams(store: LocalData): List<JsonNode> {
        var since = 0L; var pages = 0
        val mapper = jacksonObjectMapper()
        while (true) {
            val response = api.sync(since)
            for (record in response.path("exams")) {
                val id = record.path("id").asText()
                // A deleted flag removes the exam; otherwise the payload is Base64 JSON, decoded
                // and upserted with its owner, or null when ownerId is absent.
                if (record.path("deleted").asBoolean()) store.removeCloudExam(id)
                else {
                    val encoded = record.path("payload").asText()
                    val document = mapper.readTree(Base64.getDecoder().decode(encoded))
                    store.upsertSyncedExam(document, record.path("ownerId").asText(null))
                }
            }
            val nextSince = response.path("nextSince").asLong()
            val hasMore = response.path("hasMore").asBoolean()
            // Another page must advance the cursor, and at most 1000 pages are read; breaking
            // either rule throws, which showExams reports as a data error.
            check(!hasMore || nextSince > since)
            check(++pages <= 1_000)
            // Returns the store's full exam list, not just the changed records.
            if (!hasMore) return store.exams()
            since = nextSince
        }
    }

    internal fun refreshExam() {
        val store = local ?: return; val currentExam = exam ?: return
        val id = currentExam.path("id").asText()
        examJob?.cancel()
        examJob = lifecycleScope.launch { refreshExam(store, id, currentExam) }
    }

    internal val pdfPicker = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri ?: return@registerForActivityResult
        try {
            val manager = getSystemService(PRINT_SERVICE) as PrintManager
            // Prints the chosen PDF on A4, duplex along the long edge; any failure shows a toast.
            val attributes = PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                .setDuplexMode(PrintAttributes.DUPLEX_MODE_LONG_EDGE).build()
            manager.print("Answer Sheet PDF", PdfPrintAdapter(this, uri), attributes)
        } catch (_: Exception) { Toast.makeText(this, R.string.ui_3ee6712f4645, Toast.LENGTH_LONG).show() }
    }

    internal val emailLogin = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode != Activity.RESULT_OK) return@registerForActivityResult
        val token = result.data?.getStringExtra("token"); val account = result.data?.getStringExtra("userId")
        // The email sign-in screen returns a token and user id; both must be non-blank.
        // restoreSession runs first because completeLogin stores the token but does not install
        // it.
        if (!token.isNullOrBlank() && !account.isNullOrBlank()) {
            api.restoreSession(token)
            lifecycleScope.launch { completeLogin(Login(token, account), result.data?.getBooleanExtra("remember", false) == true) }
        }
    }

    internal val childScreen = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        // Nothing refreshes while locked. An OK result reloads exams and the open exam; any other
        // result reloads only the open exam's records.
        if (pledgeLocked) return@registerForActivityResult
        if (it.resultCode == Activity.RESULT_OK) refreshAfterEdit()
        else if (area == Area.Exam || area == Area.Papers) refreshExam()
    }

    internal val spreadsheet = registerForActivityResult(ActivityResultContracts.CreateDocument(
        "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet")) { target ->
        target?.let(::writeSpreadsheet)
    }

    internal val pdfExport = registerForActivityResult(ActivityResultContracts.CreateDocument(SheetFormat.Pdf.mime)) { target ->
        if (target == null) pendingSheet = null else writeSheet(target, SheetFormat.Pdf)
    }

    internal val svgExport = registerForActivityResult(ActivityResultContracts.CreateDocument(SheetFormat.Svg.mime)) { target ->
        if (target == null) pendingSheet = null else writeSheet(target, SheetFormat.Svg)
    }

    private fun writeSheet(target: Uri, format: SheetFormat) {
        if (pledgeLocked) return
        // The pending sheet is taken and cleared at once, so one choice writes at most one file.
        val (currentExam, form) = pendingSheet ?: return; pendingSheet = null
        lifecycleScope.launch {
            val saved = withContext(Dispatchers.IO) { writeSheetSaved(currentExam, form, target, format) }
            Toast.makeText(this@MainActivity, if (saved) R.string.atom_exported else R.string.atom_export_failed, Toast.LENGTH_SHORT).show()
        }
    }

    @Composable internal fun ExportChoice(label: String, selected: Boolean, onClick: () -> Unit) {
        Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically) { RadioButton(selected, onClick = null); Text(label, Modifier.padding(start = 8.dp)) }
    }

    /**
     * Reads only the bounds first, then picks the largest power-of-two sample that keeps the
     * decoded width at or above 600 px. For example, width 3000 gives sample 4 and width 750.
     * Bytes that cannot be decoded return null; the result is JPEG at quality 80.
     */
    internal fun nameJpeg(bytes: ByteArray): ByteArray? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        var sample = 1
        while (bounds.outWidth / (sample * 2) >= 600) sample *= 2
        val options = BitmapFactory.Options().apply { inSampleSize = sample }
        val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options) ?: return null
        return ByteArrayOutputStream().also {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, it)
        }.toByteArray()
    }

    private fun writeSpreadsheet(target: Uri) {
        if (pledgeLocked) return
        // Records are cut to the latest per student before export; the chosen options travel
        // alongside in ExportOptions.
        val selectedResults = ResultsDedupe.latestPerStudent(records)
        val currentExam = exam ?: return; val options = exportOptions
        // Labels are resolved on the main thread before the IO work; stage keys primary, middle
        // and secondary map to localized names.
        val labels = ExportLabels(getString(R.string.atom_student_number), getString(R.string.atom_student_name),
            getString(R.string.export_col_stage), getString(R.string.export_col_grade), getString(R.string.export_col_class),
            getString(R.string.export_col_form), getString(R.string.atom_correct), getString(R.string.atom_total),
            getString(R.string.export_key_label), getString(R.string.export_review_cell),
            mapOf("primary" to getString(R.string.ui_89b25dca90b5), "middle" to getString(R.string.ui_738e779fed76),
                "secondary" to getString(R.string.ui_8977c09b1e42)))
        lifecycleScope.launch {
            val saved = withContext(Dispatchers.IO) {
                writeSpreadsheetSaved(target, labels, currentExam, selectedResults, options)
            }
            Toast.makeText(this@MainActivity, if (saved) R.string.atom_exported else R.string.atom_export_failed, Toast.LENGTH_SHORT).show()
        }
    }
}
