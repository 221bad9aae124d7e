/*
 * Base screen that localizes its context through AtomAppLanguage and, when a subclass opts in,
 * checks the account's entitlement at each start, sending a locked account back to MainActivity.
 */
package net.ralmevan.atomgrader

import android.content.Context
import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import net.ralmevan.atomgrader.client.LocalData

abstract class AtomActivity : ComponentActivity() {
    /**
     * Subclasses override this to true to turn on the entitlement check in onStart.
     */
    protected open val requiresUnlockedAccount: Boolean = false

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(AtomAppLanguage.wrap(newBase))
    }

    override fun onStart() {
        super.onStart()
        if (!requiresUnlockedAccount) return
        // Without an accountId extra, or if the LocalData store cannot be built, the screen opens
        // unchecked.
        val accountId = intent.getStringExtra("accountId") ?: return
        val store = runCatching { LocalData(filesDir.resolve("ATOMOMR"), accountId) }
            .getOrNull() ?: return
        // A cached lock sends the user back at once; otherwise the entitlement is refreshed in the background.
        val cachedLocked = runCatching { store.cachedEntitlement()?.locked == true }.getOrDefault(false)
        if (cachedLocked) {
            returnToAccountGate()
            return
        }
        // The refresh finishes later, so isFinishing is checked to avoid redirecting a screen that
        // is already closing.
        lifecycleScope.launch {
            SessionHolder.refreshEntitlement(store)
                ?.takeIf { it.locked == true && !isFinishing }?.let { returnToAccountGate() }
        }
    }

    protected fun returnToAccountGate() {
        // With CLEAR_TOP, an existing MainActivity below this one is brought back and the
        // activities above it are removed.
        startActivity(
            Intent(this, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra("pledgeGate", true)
        )
        finish()
    }
}
