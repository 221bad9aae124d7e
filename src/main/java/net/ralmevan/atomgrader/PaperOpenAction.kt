/*
 * A no-argument callback that hands its fixed record to onPaper when invoked.
 */
package net.ralmevan.atomgrader

import com.fasterxml.jackson.databind.JsonNode

private class PaperOpenAction(
    private val onPaper: (JsonNode) -> Unit,
    private val record: JsonNode,
) : () -> Unit {

    override fun invoke() {
        onPaper(record)
    }
}
