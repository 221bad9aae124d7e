/*
 * Orders result records by school stage, grade, class and student number, optionally ranking by
 * score, and names spreadsheet-style columns. Missing or non-integer fields sort last because they
 * map to Int.MAX_VALUE.
 */
package net.ralmevan.atomgrader.client

import com.fasterxml.jackson.databind.JsonNode

object ResultsSort {
  const val ACADEMIC = 0
  const val SCORE_WITHIN_CLASS = 1
  const val SCORE_ACROSS_GRADE = 2

  /**
   * Any unrecognised or missing stage sorts after all three known stages.
   */
  private fun stageRank(record: JsonNode): Int = when (record.path("schoolStage").asText()) {
    "primary" -> 0
    "middle" -> 1
    "secondary" -> 2
    else -> Int.MAX_VALUE
  }

  private fun intOrMax(record: JsonNode, name: String): Int {
    val node = record.path(name)
    return if (node.isInt) node.asInt() else Int.MAX_VALUE
  }

  /**
   * Any exception, including a non-Int "correct", gives 0, so such records rank lowest in both
   * score modes.
   */
  private fun score(record: JsonNode): Int = runCatching {
    ResultMapper.toUpload(record)["correct"] as Int
  }.getOrDefault(0)

  fun order(records: List<JsonNode>, mode: Int): List<JsonNode> {
    val byStage = compareBy<JsonNode> { stageRank(it) }.thenBy { intOrMax(it, "gradeLevel") }
    // Any mode value other than the two score constants falls back to academic order.
    val comparator = when (mode) {
      SCORE_WITHIN_CLASS -> byStage
        .thenBy { intOrMax(it, "classroom") }
        .thenByDescending { score(it) }
        .thenBy { intOrMax(it, "studentNumber") }
      SCORE_ACROSS_GRADE -> byStage
        .thenByDescending { score(it) }
        .thenBy { intOrMax(it, "classroom") }
        .thenBy { intOrMax(it, "studentNumber") }
      else -> byStage
        .thenBy { intOrMax(it, "classroom") }
        .thenBy { intOrMax(it, "studentNumber") }
    }
    // sortedWith is stable, so fully tied records keep their input order.
    return records.sortedWith(comparator)
  }

  // 0 -> A, 25 -> Z, 26 -> AA (bijective base-26).
  fun columnName(index: Int): String {
    require(index >= 0)
    val letters = StringBuilder()
    var value = index
    do {
      letters.append('A' + value % 26)
      // Subtracting 1 makes the digits bijective: for 27, 'B' is appended and value becomes 0,
      // then 'A' is appended and value becomes -1, which reverses to "AB".
      value = value / 26 - 1
    } while (value >= 0)
    return letters.reverse().toString()
  }
}
