/*
 * Converts a stored scan record, read as a Jackson tree, into a flat upload map. It scores the
 * marks against the key in grade.questions and copies the student fields. It throws when grade,
 * questions or a mark is missing.
 */
package net.ralmevan.atomgrader.client

import com.fasterxml.jackson.databind.JsonNode
import kotlin.math.roundToLong

object ResultMapper {
    /** Convert a client-local persisted record to the source-shaped wire document. */
    fun toUpload(record: JsonNode): Map<String, Any?> {
        val grade = record["grade"] ?: error("Missing grade")
        val questions = grade["questions"] ?: error("Missing questions")
        require(questions.isArray)
        // Each mark has one tag key: selected becomes its Int, blank becomes null, multiple
        // becomes "m" and uncertain becomes "?".
        fun wireAnswer(value: JsonNode) =
            when {
                value.has("selected") -> value["selected"]["_0"].asInt()
                value.has("blank") -> null
                value.has("multiple") -> "m"
                value.has("uncertain") -> "?"
                else -> error("Invalid mark")
            }
        val answers = questions.map { wireAnswer(it["mark"] ?: error("Missing mark")) }
        val key = questions.map { it["correct"].asInt() }
        val total = key.size
        // Only Int answers can score, so answers [2, null, "m"] against key [2, 0, 1] give 1.
        val correct =
            answers.zip(key).count { (answer, expected) -> answer is Int && answer == expected }
        // The manual adjustment is added and the sum clamped to 0..total; needsReview is true only
        // when review is unapproved and some answer is "m" or "?".
        return mapOf(
            "id" to record["id"].asText().lowercase(),
            "scannedAt" to ((record["createdAt"].asDouble() + 978307200) * 1000).roundToLong(),
            "stage" to optionalText(record, "schoolStage"),
            "gradeLevel" to optionalInt(record, "gradeLevel"),
            "classroom" to optionalInt(record, "classroom"),
            "studentNumber" to optionalInt(record, "studentNumber"),
            "studentName" to optionalText(record, "studentName"),
            "form" to grade["modelIndex"].asInt(),
            "correct" to (correct + (grade["manualAdjustment"]?.asInt() ?: 0)).coerceIn(0, total),
            "total" to total,
            "answers" to answers,
            "key" to key,
            "needsReview" to ((grade["reviewApproved"]?.asBoolean() != true) && answers.any { it == "m" || it == "?" }),
        )
    }

    private fun optionalInt(node: JsonNode, name: String) = node[name]?.takeUnless { it.isNull }?.asInt()

    private fun optionalText(node: JsonNode, name: String) = node[name]?.takeUnless { it.isNull }?.asText()
}
