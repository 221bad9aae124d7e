package net.ralmevan.atomgrader

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import kotlinx.coroutines.sync.Mutex
import net.ralmevan.atomgrader.stubs.AtomStandInServer
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** A verified email teacher on the stand-in server, with its session stored as "remember me" leaves it. */
object TestAccounts {
    const val EMAIL = "teacher@example.com"
    const val PASSWORD = "correct horse"

    fun server(): AtomStandInServer = AtomStandInServer.shared().apply { reset() }

    fun signedIn(context: Context, server: AtomStandInServer = server()): String {
        server.addEmailAccount(EMAIL, PASSWORD)
        val store = SecureSessionStore(context)
        val login = SessionHolder.api.loginEmail(EMAIL, PASSWORD, store.deviceId())
        store.saveSession(login.token, login.userId)
        return login.userId
    }
}

/** A new process as far as SessionHolder (kept by Robolectric for the whole sandbox) goes; an earlier test's entitlement check may hold its lock. */
internal fun freshProcess(): AtomStandInServer = TestAccounts.server().also {
    SessionHolder.api.signOut()
    SessionHolder::class.java.getDeclaredField("configured").run { isAccessible = true; setBoolean(null, false) }
    shadowOf(Looper.getMainLooper()).idle()
    (SessionHolder::class.java.getDeclaredField("entitlementMutex").run { isAccessible = true; get(null) } as Mutex).run { if (isLocked) unlock() }
}

/** An earlier test in the sandbox can leave Compose's applier of state writes stopped (waitForIdle then hangs): apply them as it would. */
private val snapshotApplier = Snapshot.registerGlobalWriteObserver { Handler(Looper.getMainLooper()).post { Snapshot.sendApplyNotifications() } }

/** Runs frames and the main looper until the condition holds (the IO work is real). */
internal fun ComposeTestRule.until(what: String, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 15_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "Timed out waiting for $what" }
        mainClock.advanceTimeByFrame(); shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10)
    }
}

/** Idles the main looper and Compose until the condition holds, trying [tries] times 20 ms apart. */
internal fun ComposeTestRule.idleUntil(what: String, tries: Int, ok: () -> Boolean) {
    repeat(tries) { shadowOf(Looper.getMainLooper()).idle(); waitForIdle(); if (ok()) return; Thread.sleep(20) }
    throw AssertionError("never: $what")
}

/** The view and every view below it. */
internal fun views(view: View): List<View> = listOf(view) + ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

internal fun AlertDialog.ok() { getButton(AlertDialog.BUTTON_POSITIVE).performClick(); shadowOf(Looper.getMainLooper()).idle() }

internal fun ComposeTestRule.shown(text: String) = onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
internal fun ComposeTestRule.home(main: MainActivity) = main.area == MainActivity.Area.Home &&
    onAllNodesWithContentDescription(main.getString(R.string.atom_account)).fetchSemanticsNodes().isNotEmpty()
internal fun ComposeTestRule.launchMain(intent: Intent? = null): ActivityController<MainActivity> =
    Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { until("a screen") { it.get().area != MainActivity.Area.Loading } }
