/*
 * Passes a clicked exam's JsonNode straight to activity.openExam as a one-argument callback.
 */
package net.ralmevan.atomgrader

import com.fasterxml.jackson.databind.JsonNode

internal class OpenExamAction(private val activity: MainActivity) : ((JsonNode) -> Unit) {
    override fun invoke(node: JsonNode) = activity.openExam(node)
}
