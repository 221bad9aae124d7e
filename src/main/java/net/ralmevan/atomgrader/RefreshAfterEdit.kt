/*
 * Reloads exams off the main thread after an edit and updates the folders from them.
 */
package net.ralmevan.atomgrader

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.ralmevan.atomgrader.client.LocalData

internal suspend fun MainActivity.refreshAfterEdit(store: LocalData, selectedId: String) {
    val examsSnapshot = withContext(Dispatchers.IO) { store.exams() }
    if (store != local) return
    updateFolders(examsSnapshot)
    if (area == MainActivity.Area.Exam || area == MainActivity.Area.Papers) {
        // Matches the id ignoring case, and keeps the current exam if none matches.
        exam = examsSnapshot.firstOrNull { it.path("id").asText().equals(selectedId, true) } ?: exam
        refreshExam()
    }
}
