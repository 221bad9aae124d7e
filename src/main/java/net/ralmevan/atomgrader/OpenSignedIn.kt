/*
 * Opens the signed-in view from a cached entitlement read on the IO dispatcher, then runs the
 * pledge check.
 */
package net.ralmevan.atomgrader

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.ralmevan.atomgrader.client.LocalData

internal suspend fun MainActivity.openSignedIn(store: LocalData) {
    val cached = withContext(Dispatchers.IO) { runCatching { store.cachedEntitlement() }.getOrNull() }
    // Stops if the store was swapped or the token was cleared during the read.
    if (store != local || api.token == null) return
    if (cached?.locked == true) { applyPledgeLock(true) } else if (cached != null) { showExams() }
    checkPledge(store)
    if (store == local && api.token != null && !pledgeLocked && area == MainActivity.Area.Loading) { showExams() }
}
