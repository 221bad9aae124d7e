package net.ralmevan.atomgrader

import com.fasterxml.jackson.databind.JsonNode
import net.ralmevan.atomgrader.client.LocalData

// Reads the exams held in the given local store.
fun MainActivity.cachedExams(store: LocalData): List<JsonNode> = store.exams()
