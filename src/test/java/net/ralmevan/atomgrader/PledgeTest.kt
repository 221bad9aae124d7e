/*
 * Checks, with Robolectric, the pledge lock gate and the scan allowance for MainActivity and
 * CameraActivity, using a server from freshProcess. The first test changes server.entitlement
 * between locked and unlocked values. After sign-in, a resume, a camera redirect or a refresh tap,
 * it waits through compose.until for either the gate or Home. It then fills the trial count
 * through LocalData, checks that the camera refuses to scan until a paid plan is cached, and ends
 * with sign-out and account deletion from the gate. The second test calls LocalData.canScan
 * directly with a fixed clock to cover each entitlement combination.
 */
package net.ralmevan.atomgrader

import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.view.ViewGroup
import android.widget.EditText
import androidx.camera.view.PreviewView
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import java.io.File
import net.ralmevan.atomgrader.client.Entitlement
import net.ralmevan.atomgrader.client.LocalData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class PledgeTest {
    /**
     * An empty compose rule launches no activity of its own, so queries reach whatever Compose
     * content the Robolectric-built activities set.
     */
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * The tests reassign this server's entitlement field before each refresh or resume to choose
     * which Entitlement the app's next check sees.
     */
    private val server = freshProcess()
    private val app get() = RuntimeEnvironment.getApplication()
    private val mapper = jacksonObjectMapper()
    /**
     * The baseline has no plan and no lock; locked differs only in its locked flag, so the gate
     * seen here can only come from that flag.
     */
    private val unlocked = Entitlement(active = false, lifetime = false, paidUntil = null, locked = false)
    private val locked = unlocked.copy(locked = true)

    private fun text(id: Int) = app.getString(id)
    private fun tap(id: Int) = compose.onNodeWithText(text(id)).performClick()
    private fun tree(vararg pairs: Pair<String, Any>): JsonNode = mapper.valueToTree(mapOf(*pairs))
    /**
     * The gate counts as shown only when the activity flag, the lock title and an empty folder
     * list all hold, so no exams may be loaded behind the gate.
     */
    private fun gate(main: MainActivity) = main.pledgeLocked && compose.shown(text(R.string.pledge_lock_title)) && main.folders.isEmpty()
    private fun camera(user: String) = Robolectric.buildActivity(CameraActivity::class.java,
        Intent(app, CameraActivity::class.java).putExtra("accountId", user).putExtra("examId", "exam-p")).setup()
    private fun main() = Robolectric.buildActivity(MainActivity::class.java).setup()
    /**
     * Records the latest dialog before running action and then waits for a different one that is
     * showing, so a dialog left from an earlier step is never returned.
     */
    private fun dialogAfter(action: () -> Unit): AlertDialog {
        val before = ShadowAlertDialog.getLatestAlertDialog()
        action()
        compose.until("a dialog") { ShadowAlertDialog.getLatestAlertDialog().let { it !== before && it?.isShowing == true } }
        return ShadowAlertDialog.getLatestAlertDialog()
    }

    @Test
    fun lockedAccountSeesOnlyTheGateAndTheTrialEndsAfter25Scans() {
        val user = TestAccounts.signedIn(app, server)
        server.addExam(user, mapOf("id" to "exam-p", "title" to "Physics", "schoolStage" to "primary", "gradeLevel" to 3, "modifiedAt" to 1,
            "modelCount" to 1, "questionCount" to 10, "choicesPerQuestion" to 4, "alphabet" to "english", "answerKeys" to listOf(List(10) { it % 4 })))
        server.entitlement = locked
        var controller = main()
        var main = controller.get()
        compose.until("the gate after sign-in") { gate(main) }
        // Home is accepted only once the single folder holds exactly the one exam added above,
        // which proves the data loaded after the unlock.
        val home = { compose.home(main) && main.folders.singleOrNull()?.exams?.singleOrNull()?.path("id")?.asText() == "exam-p" }
        // Unlocks by changing the server and tapping refresh on the gate, without restarting the
        // activity, and waits for Home.
        fun unlock() { server.entitlement = unlocked; tap(R.string.pledge_lock_refresh); compose.until("Home with its exams") { home() } }
        unlock()
        server.entitlement = locked
        // Running the lifecycle through restart and resume makes the lock check run again on the
        // same activity.
        controller.pause().stop().restart().resume()
        compose.until("the gate on returning") { gate(main) }
        unlock()
        server.entitlement = locked
        // A locked user who opens the camera directly is sent back: the camera finishes and starts
        // MainActivity with pledgeGate set to true. That intent is then handed to the existing
        // activity through newIntent.
        val lockedCamera = camera(user).get()
        compose.until("the camera to leave") { lockedCamera.isFinishing }
        val back = shadowOf(lockedCamera).nextStartedActivity
        assertEquals(MainActivity::class.java.name, back.component?.className)
        assertTrue(back.getBooleanExtra("pledgeGate", false))
        controller.newIntent(back)
        compose.until("the gate from the camera") { gate(main) }
        unlock()

        val store = LocalData(File(app.filesDir, "ATOMOMR"), user)
        // 25 saved records fill the trial; the second test shows that 24 still allow scanning, so
        // 25 is the first count that blocks it.
        repeat(25) { store.saveRecord(tree("id" to "paper-$it", "examID" to "EXAM-P"), emptyMap()) }
        val unpaid = camera(user)
        compose.until("the subscription notice") { compose.shown(text(R.string.no_active_subscription)) }
        // Without a plan the camera shows the notice, has no PreviewView anywhere in its view tree
        // and requests no permission.
        assertTrue(views(unpaid.get().window.decorView).none { it is PreviewView })
        assertNull(shadowOf(unpaid.get()).lastRequestedPermission)
        unpaid.pause().stop().destroy()
        // The paid plan ends one day after now; the main activity's resume has to fetch it and
        // cache it in LocalData before the camera reads it.
        server.entitlement = unlocked.copy(active = true, paidUntil = System.currentTimeMillis() + 86_400_000)
        controller.pause().stop().restart().resume()
        compose.until("the paid plan cached") { store.cachedEntitlement()?.active == true }
        val paid = camera(user)
        compose.until("the camera") { views(paid.get().window.decorView).any { it is PreviewView } }
        assertFalse(compose.shown(text(R.string.no_active_subscription)))
        paid.pause().stop().destroy()

        server.entitlement = locked
        controller.pause().stop().restart().resume()
        compose.until("the gate") { gate(main) }
        // The account menu still works from the gate; the item that follows it leads to sign-in,
        // and both the in-memory token and the stored session must then be empty.
        tap(R.string.account_menu)
        tap(R.string.ui_6a7bd140444c)
        compose.until("sign-in") { main.area == MainActivity.Area.SignIn && compose.shown(text(R.string.atom_sign_in)) }
        assertNull(SessionHolder.api.token); assertNull(SecureSessionStore(app).loadSession())
        // Signs in again by calling the API and saving the session directly, then builds a new
        // MainActivity so it starts from that stored session.
        SecureSessionStore(app).run { SessionHolder.api.loginEmail(TestAccounts.EMAIL, TestAccounts.PASSWORD, deviceId()).let { saveSession(it.token, it.userId) } }
        controller.pause().stop().destroy()
        controller = main(); main = controller.get()
        compose.until("the gate after signing in again") { gate(main) }
        tap(R.string.account_menu)
        // The inner call waits for the first dialog that the delete tap opens; the outer one waits
        // for the dialog that follows and puts the password into the EditText that is its first
        // child.
        dialogAfter { dialogAfter { tap(R.string.delete_account_menu) }.ok() }.run {
            ((shadowOf(this).view as ViewGroup).getChildAt(0) as EditText).setText(TestAccounts.PASSWORD); ok()
        }
        compose.until("sign-in after deletion") { main.area == MainActivity.Area.SignIn && server.accountId(TestAccounts.EMAIL) == null }
        // After deletion the lock flag is cleared along with the session.
        assertFalse(main.pledgeLocked)
    }

    @Test
    fun canScanNeedsAnUnlockedTrialLifetimeOrPaidPlan() {
        // A separate directory and account give this store its own record count, starting from
        // none.
        val store = LocalData(File(app.filesDir, "trial"), "teacher")
        // A fixed millisecond clock makes the paidUntil comparisons exact.
        val now = 1_700_000_000_000L
        fun can(active: Boolean = false, lifetime: Boolean = false, paidUntil: Long? = null, locked: Boolean = false) =
            store.canScan(Entitlement(active, lifetime, paidUntil, locked), now)
        // With 24 records a bare entitlement can still scan, but locked blocks even a lifetime
        // plan.
        repeat(24) { store.saveRecord(tree("id" to "r$it", "examID" to "e"), emptyMap()) }
        assertTrue(can())
        assertFalse(can(lifetime = true, locked = true))
        store.saveRecord(tree("id" to "r24", "examID" to "e"), emptyMap())
        assertEquals(25, store.trialCount())
        assertFalse(can())
        // A paid plan needs active set to true and paidUntil strictly after now: now - 1 and now
        // both fail, and now + 1 fails without active.
        assertFalse(can(active = true, paidUntil = now - 1))
        assertFalse(can(active = true, paidUntil = now))
        assertFalse(can(paidUntil = now + 1))
        assertTrue(can(active = true, paidUntil = now + 1))
        assertTrue(can(lifetime = true))
        // The locked flag overrides an otherwise valid paid plan.
        assertFalse(can(active = true, paidUntil = now + 1, locked = true))
    }
}
