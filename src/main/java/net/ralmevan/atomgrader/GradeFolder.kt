/*
 * Pairs one AtomGrade with a list of JSON nodes named exams.
 */
package net.ralmevan.atomgrader

import com.fasterxml.jackson.databind.JsonNode

data class GradeFolder(val grade: AtomGrade, val exams: List<JsonNode>)
