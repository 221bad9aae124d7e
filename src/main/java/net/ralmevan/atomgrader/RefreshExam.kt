/*
 * Loads the selected exam's local records, ownership flag and website results in three IO steps,
 * and writes each only if the store and exam are unchanged.
 */
package net.ralmevan.atomgrader

import com.fasterxml.jackson.databind.JsonNode
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.ralmevan.atomgrader.client.LocalData

internal suspend fun MainActivity.refreshExam(store: LocalData, id: String?, selected: JsonNode) {
    // A failed read yields an empty list rather than an error.
    val values = withContext(Dispatchers.IO) { runCatching { store.records().filter { it.path("examID").asText().equals(id, true) } }.getOrDefault(emptyList()) }
    if (store != local || exam?.path("id")?.asText() != id) return
    records = values
    val editable = withContext(Dispatchers.IO) { runCatching { store.ownsExam(selected) }.getOrDefault(false) }
    // Edit rights are not written while the pledge lock is on.
    if (store == local && exam?.path("id")?.asText() == id && !pledgeLocked) examEditable = editable
    val remote = withContext(Dispatchers.IO) {
        runCatching {
            api.results(id!!).path("results").path("records").toList()
        }.getOrDefault(emptyList())
    }
    if (store != local || exam?.path("id")?.asText() != id) return
    websiteResults = remote
}
