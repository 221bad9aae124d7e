package net.ralmevan.atomgrader

import net.ralmevan.atomgrader.client.LocalData

// Fetches the account, caches its textual legacy user IDs in the store and
// returns the preferred language, or null if anything fails.
internal fun MainActivity.preferredLanguage(store: LocalData): String? {
    return try {
        val account = api.account()
        val legacyOwners = account.path("legacyUserIDs")
        // Non-textual entries are dropped and duplicates collapse; the cache is left untouched
        // unless the field is an array.
        if (legacyOwners.isArray) {
            val identifiers =
                legacyOwners.filter { owner -> owner.isTextual }
                    .map { owner -> owner.asText() }
                    .toSet()
            store.cacheLegacyOwnerIds(identifiers)
        }
        account.path("profile").path("preferredLanguage").asText()
    } catch (error: Throwable) {
        null
    }
}
