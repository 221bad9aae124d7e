package net.ralmevan.atomgrader

import android.content.Context
import net.ralmevan.atomgrader.stubs.AtomStandInServer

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
