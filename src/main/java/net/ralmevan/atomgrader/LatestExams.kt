package net.ralmevan.atomgrader

import com.fasterxml.jackson.databind.JsonNode
import net.ralmevan.atomgrader.client.LocalData

// Synchronizes the given store's exams and returns the result.
fun MainActivity.latestExams(store: LocalData): List<JsonNode> = synchronizeExams(store)
