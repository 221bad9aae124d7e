/*
 * Exercises the account features of MainActivity under Robolectric and the Compose test rule,
 * against the local server that freshProcess returns. The first test walks every email-account
 * row: language, profile, password change, link, sign-out and deletion. The second deletes Google
 * and Apple accounts by replaying their sign-in. The third calls deleteAccountAndLocalData
 * directly, and the fourth checks the profile screen's validation. Dialog steps are chained
 * through next, which remembers the latest AlertDialog, runs an action and waits for a different
 * one to show. Nested next calls therefore walk multi-dialog flows one dialog at a time.
 */
package net.ralmevan.atomgrader

import android.app.AlertDialog
import android.app.LocaleManager
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Looper
import android.view.ViewGroup
import android.widget.EditText
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import java.io.File
import java.net.ServerSocket
import java.util.UUID
import net.ralmevan.atomgrader.client.ApiException
import net.ralmevan.atomgrader.client.AtomApi
import net.ralmevan.atomgrader.client.DeletionOutcome
import net.ralmevan.atomgrader.client.DeletionProof
import net.ralmevan.atomgrader.client.deleteAccountAndLocalData
import net.ralmevan.atomgrader.stubs.AppleSignInStandIn
import net.ralmevan.atomgrader.stubs.AtomStandInServer
import net.ralmevan.atomgrader.stubs.GoogleCredentialShadow
import net.ralmevan.atomgrader.stubs.GoogleSignInStandIn
import net.ralmevan.atomgrader.stubs.StandInIdentity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class AccountTest {
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * JUnit builds a new instance for each test, so each test gets its own server and starts with
     * reset Google and Apple sign-in objects.
     */
    private val server = freshProcess().also { GoogleSignInStandIn.reset(); AppleSignInStandIn.reset() }
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Reads the app-specific locales as a tag string, for example "ar" after the language list's
     * second item is chosen.
     */
    private val locales get() = app.getSystemService(LocaleManager::class.java).applicationLocales.toLanguageTags()
    private val newPassword = "new horse staple"

    private fun text(id: Int) = app.getString(id)
    private fun tap(id: Int) = compose.onNodeWithText(text(id)).performScrollTo().performClick()
    private fun fill(label: Int, value: String) = compose.onNode(hasSetTextAction() and hasText(text(label))).performTextReplacement(value)
    /** Runs the action and returns the new dialog it leads to. */
    private fun next(action: () -> Unit): AlertDialog {
        // The earlier dialog is compared by identity, so a dialog that is still showing from a
        // previous step is never mistaken for the new one.
        val before = ShadowAlertDialog.getLatestAlertDialog()
        action()
        compose.until("a dialog") { ShadowAlertDialog.getLatestAlertDialog().let { it !== before && it?.isShowing == true } }
        return ShadowAlertDialog.getLatestAlertDialog()
    }
    /**
     * Assumes the dialog's custom view is a ViewGroup whose children are the text fields in order,
     * so index 0 is the first field.
     */
    private fun AlertDialog.field(index: Int) = (shadowOf(this).view as ViewGroup).getChildAt(index) as EditText
    private fun AlertDialog.message() = shadowOf(this).message.toString()
    private fun openAccount(main: MainActivity) {
        // Returning early lets callers open the account screen repeatedly without tapping the
        // navigation control while already there.
        if (main.area == MainActivity.Area.Account) return
        compose.onNodeWithContentDescription(text(R.string.atom_account)).performClick()
        compose.until("account screen") { main.area == MainActivity.Area.Account }
    }
    /** Account → delete account → the warning's Delete. */
    private fun deleteFrom(main: MainActivity) { openAccount(main); next { tap(R.string.delete_account_menu) }.ok() }
    /** Deletes with this password; returns the dialog that follows. */
    private fun deleteWith(main: MainActivity, password: String) = next { next { deleteFrom(main) }.run { field(0).setText(password); ok() } }
    /** The system applies the app's locale to the configuration and recreates the activity, as Android does; Home then shows primary grade 3 so. */
    private fun ActivityController<MainActivity>.systemAppliesLocale(grade: MainActivity.() -> String): MainActivity {
        // The leading "+" adds the locale qualifier to the current configuration before recreate,
        // so the new activity loads resources in that language.
        RuntimeEnvironment.setQualifiers("+$locales")
        // The grade label is computed from the recreated activity's own resources, so finding it
        // on Home proves the locale really took effect.
        return recreate().get().also { main -> compose.until("Home in $locales") { compose.home(main) && compose.shown(main.grade()) } }
    }

    @Test
    fun emailAccountRowsDoTheirJobs() {
        // The returned user id keys both the server exams and the local data folder.
        val user = TestAccounts.signedIn(app, server)
        // A primary grade-3 exam makes that grade appear on Home, which systemAppliesLocale waits
        // for.
        server.addExam(user, mapOf("id" to "exam-1", "title" to "Algebra", "schoolStage" to "primary", "gradeLevel" to 3, "modifiedAt" to 1))
        // The local folder name is the SHA-256 of the user id under ATOMOMR; the test expects it
        // to exist before deletion and to be gone afterwards.
        val localFiles = File(app.filesDir, "ATOMOMR/" + AtomStandInServer.sha256(user))
        val controller = compose.launchMain()
        var main = controller.get()
        openAccount(main)
        shadowOf(next { tap(R.string.atom_app_language) }).clickOnItem(1)
        assertEquals("ar", locales)

        tap(R.string.atom_profile)
        compose.until("the profile") { compose.shown(TestAccounts.EMAIL) }
        val save = compose.onNodeWithText(text(R.string.email_save))
        // Save starts disabled because the profile fields are still empty.
        save.performScrollTo().assertIsNotEnabled()
        listOf(R.string.atom_profile_name to "Sara Ali", R.string.atom_profile_subject to "Math", R.string.atom_profile_school to "Nile School",
            R.string.ui_da326b216053 to "Primary", R.string.atom_profile_country to "eg", R.string.atom_profile_region to "Giza",
            R.string.atom_profile_city to "Giza", R.string.atom_profile_school_type to "Public").forEach { (label, value) -> fill(label, value) }
        save.performScrollTo().performClick()
        compose.until("back on the account screen") { main.area == MainActivity.Area.Account }
        val profile = SessionHolder.api.account().path("profile")
        // The country typed as "eg" comes back upper-cased, and preferredLanguage is "english"
        // even though no language was typed.
        assertEquals(listOf("EG", "Sara Ali", "english"), listOf("country", "displayName", "preferredLanguage").map { profile.path(it).asText() })
        // The same save moved the app locale from "ar", set above, to "en".
        assertEquals("en", locales)
        // In English the Home grade label is the formatted grade name built from the stage label
        // and the number 3.
        main = controller.systemAppliesLocale { getString(R.string.atom_grade_name, getString(R.string.ui_89b25dca90b5), 3) }
        openAccount(main)
        shadowOf(next { tap(R.string.atom_app_language) }).clickOnItem(1)
        // After choosing the second language again, Home names grades from the primary-grades
        // array, where index 2 is grade 3.
        main = controller.systemAppliesLocale { resources.getStringArray(R.array.atom_primary_grades)[2] }

        openAccount(main)
        // Order matters: the wrong attempt uses newPassword before it exists and must fail, and
        // the second attempt then changes the password to newPassword.
        for ((current, outcome) in listOf(newPassword to R.string.email_error, TestAccounts.PASSWORD to R.string.email_password_changed))
            // The outer next captures the result dialog, whose message must match the expected
            // outcome before it is dismissed.
            next { next { tap(R.string.email_change_password) }.run { field(0).setText(current); field(1).setText(newPassword); ok() } }.run { assertEquals(text(outcome), message()); ok() }
        tap(R.string.ui_09d0f876f96a)
        // The tapped row must start an ACTION_VIEW intent with an https URL.
        shadowOf(main).nextStartedActivity.run { assertEquals(Intent.ACTION_VIEW, action); assertEquals("https", data?.scheme) }
        tap(R.string.ui_6a7bd140444c)
        compose.until("sign-in") { compose.shown(text(R.string.atom_sign_in)) }
        val store = SecureSessionStore(app)
        // Signing out must clear both the in-memory token and the stored session.
        assertNull(SessionHolder.api.token); assertNull(store.loadSession())

        // Saving the new session lets the relaunched activity below start already signed in.
        SessionHolder.api.loginEmail(TestAccounts.EMAIL, newPassword, store.deviceId()).let { store.saveSession(it.token, it.userId) }
        // A separate AtomApi proves the server now rejects the old password without touching
        // SessionHolder.
        assertThrows(ApiException::class.java) { AtomApi(server.baseUrl, true).loginEmail(TestAccounts.EMAIL, TestAccounts.PASSWORD, store.deviceId()) }
        controller.pause().stop().destroy()
        main = compose.launchMain().get()
        // A blank password and the old password must both be refused with the wrong-password
        // message.
        for (wrong in listOf(" ", TestAccounts.PASSWORD)) deleteWith(main, wrong).run { assertEquals(text(R.string.delete_account_wrong_password), message()); ok() }
        // A refused deletion leaves the server account, the local folder and the account screen in
        // place.
        assertNotNull(server.accountId(TestAccounts.EMAIL)); assertTrue(localFiles.isDirectory)
        assertEquals(MainActivity.Area.Account, main.area)
        // With the right password, no result dialog is awaited, because the flow ends on the
        // sign-in screen.
        next { deleteFrom(main) }.run { field(0).setText(newPassword); ok() }
        compose.until("sign-in") { main.area == MainActivity.Area.SignIn && compose.shown(text(R.string.atom_sign_in)) }
        // A successful deletion removes the server account, the local folder and the stored
        // session.
        assertNull(server.accountId(TestAccounts.EMAIL)); assertFalse(localFiles.exists()); assertNull(store.loadSession())
    }

    @Test
    @Config(shadows = [GoogleCredentialShadow::class])
    fun googleAndAppleAccountsAreDeletedThroughTheirSignIn() {
        // Registers an enabled package record under the Google Play services package name, so the
        // app sees that package installed.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.google.android.gms"; applicationInfo = ApplicationInfo().apply { packageName = "com.google.android.gms"; enabled = true }
        })
        val controller = compose.launchMain()
        val main = controller.get()
        // Turns a sign-in URL the app opened into the matching callback and delivers it to the
        // activity as a new VIEW intent.
        fun apple(url: String) = controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(AppleSignInStandIn.callbackFor(url))))
        // The account this tap signs in is the one the Google wait below expects to disappear.
        compose.onNodeWithText(text(R.string.ui_b662fab04156)).performClick()
        compose.until("Home") { compose.home(main) }
        // Google deletion asks for no password; the warning's Delete alone must remove the account
        // and return to sign-in.
        deleteFrom(main)
        compose.until("Google account deleted") { main.area == MainActivity.Area.SignIn && server.accountId(GoogleSignInStandIn.identity.email) == null }

        compose.onNodeWithText(text(R.string.atom_apple_fixed)).performClick()
        // The Apple button starts an activity, and its URL is fed back as the callback to finish
        // sign-in.
        apple(shadowOf(main).nextStartedActivity.data.toString())
        compose.until("Home") { compose.home(main) }
        var tab: Intent? = null
        deleteFrom(main)
        // Deleting an Apple account opens Apple's page again, so the started intent is captured
        // before its URL is answered.
        compose.until("Apple's page") { shadowOf(main).nextStartedActivity?.also { tab = it } != null }
        apple(tab!!.data.toString())
        compose.until("Apple account deleted") { main.area == MainActivity.Area.SignIn && server.accountId(AppleSignInStandIn.identity.email) == null }
        // After the Apple deletion finishes, a dialog must show the Apple note.
        compose.until("the Apple note") { ShadowAlertDialog.getLatestAlertDialog().message() == text(R.string.delete_account_apple_note) }
        assertNull(SecureSessionStore(app).loadSession())
    }

    @Test
    fun deletionErasesTheServerAccountFirstAndReportsEachOutcome() {
        // Creates an email account on the server and signs a fresh AtomApi into it with a random
        // device id.
        fun signedIn(email: String) = AtomApi(server.baseUrl, true).apply {
            server.addEmailAccount(email, TestAccounts.PASSWORD); loginEmail(email, TestAccounts.PASSWORD, UUID.randomUUID().toString())
        }
        var cleanups = 0
        val a = signedIn("a@example.com")
        // A wrong password is refused as "unauthorized" before any local cleanup runs, so the
        // counter stays 0 and the token survives.
        assertEquals(DeletionOutcome.Refused("unauthorized"), deleteAccountAndLocalData(a, DeletionProof.Password("wrong password")) { cleanups++ })
        assertEquals(0, cleanups); assertNotNull(a.token)
        // Signs in with a Google token for the default identity, then offers a token for a
        // different identity as the deletion proof.
        val google = AtomApi(server.baseUrl, true).apply { signInGoogle(GoogleSignInStandIn.issuer.issue(GoogleSignInStandIn.identity), UUID.randomUUID().toString()) }
        val other = GoogleSignInStandIn.issuer.issue(StandInIdentity("google-other", "other@example.com", "O", "T"))
        assertEquals(DeletionOutcome.Refused("wrong_account"), deleteAccountAndLocalData(google, DeletionProof.Google(other)) { cleanups++ })
        // Port 0 gets a free port from the system and closes it at once, so nothing listens there;
        // restoreSession supplies a token so the request is still attempted.
        val offline = AtomApi("http://127.0.0.1:" + ServerSocket(0).use { it.localPort } + "/v1", true).apply { restoreSession("token") }
        assertEquals(DeletionOutcome.Refused("request_failed"), deleteAccountAndLocalData(offline, DeletionProof.Password("x")) { cleanups++ })
        assertEquals(0, cleanups)
        // A password with a leading space is accepted here; success runs the cleanup exactly once
        // and clears the token.
        assertEquals(DeletionOutcome.Deleted, deleteAccountAndLocalData(a, DeletionProof.Password(" " + TestAccounts.PASSWORD)) { cleanups++ })
        assertEquals(1, cleanups); assertNull(a.token); assertNull(server.accountId("a@example.com"))
        val b = signedIn("b@example.com")
        // When cleanup throws, the outcome is LocalCleanupFailed, yet the server account has
        // already been erased.
        assertEquals(DeletionOutcome.LocalCleanupFailed, deleteAccountAndLocalData(b, DeletionProof.Password(TestAccounts.PASSWORD)) { error("disk") })
        assertNull(server.accountId("b@example.com"))
    }

    @Test
    fun profileSavesOnlyWhenEveryFieldIsFilledAndCountryIsTwoCapitals() {
        TestAccounts.signedIn(app, server)
        val token = SessionHolder.api.token!!
        // Leaving schoolType empty on the server makes the screen open with one blank field, so
        // Save starts disabled.
        SessionHolder.api.saveProfile(mapOf("displayName" to "Sara", "subject" to "Math", "schoolName" to "Nile", "schoolStage" to "Primary",
            "country" to "EG", "region" to "Giza", "city" to "Giza", "schoolType" to "", "preferredLanguage" to "arabic"))
        var saved: String? = null
        // Hosts the profile screen in a plain ComponentActivity; the second callback records the
        // value reported on a successful save.
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent { TeacherProfileScreen({}, { saved = it }) }
        compose.until("the profile") { compose.shown(TestAccounts.EMAIL) }
        val save = compose.onNodeWithText(text(R.string.email_save))
        save.performScrollTo().assertIsNotEnabled()
        // A whitespace-only value does not count as filled.
        fill(R.string.atom_profile_school_type, "  ")
        save.assertIsNotEnabled()
        // Surrounding spaces are allowed here, and the server later stores "Public" without them.
        fill(R.string.atom_profile_school_type, " Public ")
        save.assertIsEnabled()
        // Each of these country inputs must keep Save disabled.
        for (country in listOf("e", "e1", "1")) { fill(R.string.atom_profile_country, country); save.assertIsNotEnabled() }
        // "egy" enables Save, and the stored country ends up as "EG".
        fill(R.string.atom_profile_country, "egy")
        save.assertIsEnabled()
        // Without a token the save fails, shows the failure text and never calls the callback.
        SessionHolder.api.signOut()
        save.performScrollTo().performClick()
        compose.until("the save failure") { compose.shown(text(R.string.atom_profile_save_failed)) }
        assertNull(saved)
        // Restoring the earlier token lets the same screen save on the next click.
        SessionHolder.api.restoreSession(token)
        save.performScrollTo().performClick()
        compose.until("saved") { saved != null }
        // The callback receives the preferredLanguage that was saved on the server above.
        assertEquals("arabic", saved)
        val profile = SessionHolder.api.account().path("profile")
        assertEquals(listOf("Public", "EG", "teacher"), listOf("schoolType", "country", "role").map { profile.path(it).asText() })
    }
}
