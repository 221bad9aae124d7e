package net.ralmevan.atomgrader

import androidx.compose.runtime.ProduceStateScope
import com.fasterxml.jackson.databind.JsonNode
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Loads the roster list on the IO dispatcher; any failure just yields an empty list
internal suspend fun ProduceStateScope<List<JsonNode>>.loadRosters() {
    value = withContext(Dispatchers.IO) {
        try {
            // A missing "rosters" field yields Jackson's missing node, which lists as empty
            // instead of throwing.
            SessionHolder.api.rosters().path("rosters").toList()
        } catch (e: Throwable) { emptyList() }
    }
}
