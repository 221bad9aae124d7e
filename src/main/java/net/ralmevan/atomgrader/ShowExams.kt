package net.ralmevan.atomgrader

import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.ralmevan.atomgrader.client.LocalData

// Shows the cached folders first, then the synchronized ones; loading ends in
// every case while the store is still the current one.
internal suspend fun MainActivity.showExams(store: LocalData) {
    try {
        val cached = withContext(Dispatchers.IO) { cachedExams(store) }
        // If the store was replaced during the read, its results are discarded.
        if (store != local) return
        updateFolders(cached)
        // Loading ends once cached folders appear, before synchronizing.
        loading = false
        val latest = withContext(Dispatchers.IO) { latestExams(store) }
        if (store != local || pledgeLocked) return
        updateFolders(latest)
        if (area == MainActivity.Area.Exam) refreshExam()
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (error: Exception) {
        if (store == local) dataError = true
    } finally {
        if (store == local) loading = false
    }
}
