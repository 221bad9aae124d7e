package net.ralmevan.atomgrader

import com.fasterxml.jackson.databind.JsonNode
import net.ralmevan.atomgrader.client.LocalData

// Finds this record in the account's local data; null when reading fails
internal suspend fun ReviewActivity.loadRecord(account: String, recordId: String): Pair<LocalData, JsonNode?>? {
    return try {
        // The store is rooted in an ATOMOMR folder under the app's internal files directory.
        val store = LocalData(filesDir.resolve("ATOMOMR"), account)
        // Ids are compared as text, so a numeric id in the data still matches recordId.
        val record = store.records().firstOrNull { it.path("id").asText() == recordId }
        // An unknown id still returns the store, paired with null; only a thrown failure returns
        // null overall.
        store to record
    } catch (e: Throwable) { null }
}
