package net.ralmevan.atomgrader

import com.fasterxml.jackson.databind.JsonNode

// Calls store.ownsExam via runCatching, returns boolean (false on error).
internal suspend fun isExamOwned(activity: CameraActivity, node: JsonNode): Boolean =
    runCatching { activity.store.ownsExam(node) }.getOrDefault(false)
