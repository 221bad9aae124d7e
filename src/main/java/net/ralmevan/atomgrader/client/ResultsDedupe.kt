package net.ralmevan.atomgrader.client

import com.fasterxml.jackson.databind.JsonNode

/** Repeat detection over student identity, not the local record id. */
object ResultsDedupe {
    fun key(record: JsonNode): String? {
        // If number, classroom or grade level is not an integer, the record has no identity and is
        // never deduplicated.
        val number = record.path("studentNumber").takeIf { it.isInt } ?: return null
        val classroom = record.path("classroom").takeIf { it.isInt } ?: return null
        val gradeLevel = record.path("gradeLevel").takeIf { it.isInt } ?: return null
        return "${record.path("schoolStage").asText()}|${gradeLevel.asInt()}|${classroom.asInt()}|${number.asInt()}"
    }

    /** Newest occurrence of each identity is kept; identity-less rows are untouched. */
    fun latestPerStudent(records: List<JsonNode>): List<JsonNode> {
        val newest = hashMapOf<String, JsonNode>()
        for (record in records) {
            val identity = key(record) ?: continue
            val current = newest[identity]
            // Because of >=, a later record in list order wins a createdAt tie.
            if (current == null || record.path("createdAt").asDouble() >= current.path("createdAt").asDouble()) {
                newest[identity] = record
            }
        }
        // Comparing by reference keeps exactly one instance per identity even when records are
        // equal. Input order is preserved.
        return records.filter { key(it)?.let { k -> newest[k] === it } ?: true }
    }

    /** True when [candidate] is the same student scanning the same exam again. */
    fun isRepeat(records: List<JsonNode>, candidate: JsonNode): Boolean {
        val identity = key(candidate) ?: return false
        return records.any {
            it.path("examID").asText().equals(candidate.path("examID").asText(), ignoreCase = true) &&
                key(it) == identity
        }
    }
}
