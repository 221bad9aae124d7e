package net.ralmevan.atomgrader

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Asks the server which provider created the account, then starts the matching
// confirmation step before deletion.
internal suspend fun MainActivity.requestDeleteAccountProof() {
    val provider =
        try {
            // The lookup runs on the IO dispatcher; any failure shows a notice and returns before
            // any confirmation step starts.
            withContext(Dispatchers.IO) { fetchAccountProvider() }
        } catch (error: Exception) {
            notice(R.string.delete_account_failed)
            return
        }
    // Any provider other than "email" or "apple" goes to the Google confirmation.
    when (provider) {
        "email" -> askPasswordToDelete()
        "apple" -> startAppleSignIn(accountId)
        else -> confirmGoogleToDelete()
    }
}
