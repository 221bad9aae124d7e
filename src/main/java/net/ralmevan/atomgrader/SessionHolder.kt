package net.ralmevan.atomgrader

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import net.ralmevan.atomgrader.client.AtomApi
import net.ralmevan.atomgrader.client.Entitlement
import net.ralmevan.atomgrader.client.LocalData

/**
 * Process-wide teacher session. The signed‑in [AtomApi] is kept here so every part of the
 * app shares the same authenticated client.
 */
object SessionHolder {

    /** The JVM property atomgrader.api points runs and tests at a local server (AtomApi's localhost test mode). */
    val api: AtomApi = System.getProperty("atomgrader.api")?.let { AtomApi(it, allowInsecureLocalhost = true) } ?: AtomApi()
    private var configured = false
    private val entitlementMutex = Mutex()

    suspend fun refreshEntitlement(store: LocalData): Entitlement? {
        // Capture the token before waiting on the lock, so a result can be tied to the session
        // that asked for it. No token means no session, so null.
        val token = api.token ?: return null
        return entitlementMutex.withLock {
            withContext(Dispatchers.IO) {
                // Another refresh may have held the lock while the session changed; drop a request
                // for a session that is gone.
                if (api.token != token) return@withContext null
                val entitlement = runCatching { api.getEntitlement() }.getOrNull() ?: return@withContext null
                // The session may have changed while the request was in flight.
                if (api.token != token) return@withContext null
                // A failed cache write is ignored; the fetched entitlement is still returned.
                runCatching { store.cacheEntitlement(entitlement) }
                entitlement
            }
        }
    }

    /** Sets the app version and the invalid-session handler — exactly once per process. */
    @Synchronized
    fun configure(context: Context) {
        // @Synchronized makes this check-and-set atomic, so concurrent first calls configure only
        // once.
        if (configured) return
        configured = true
        val appContext = context.applicationContext
        runCatching {
            @Suppress("DEPRECATION")
            api.appVersion = appContext.packageManager
                .getPackageInfo(appContext.packageName, 0).versionName
        }
        // On an invalid session, clear the stored session, then restart MainActivity on the main
        // thread in a fresh task, passing the reason along.
        api.onSessionInvalidated = { reason ->
            runCatching { SecureSessionStore(appContext).clearSession() }
            Handler(Looper.getMainLooper()).post {
                appContext.startActivity(Intent(appContext, MainActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                    .putExtra("sessionReason", reason))
            }
        }
    }
}
