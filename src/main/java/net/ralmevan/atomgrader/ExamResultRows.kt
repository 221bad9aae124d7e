/*
 * Lists website results as rows of student name and score, with dividers between rows.
 */
package net.ralmevan.atomgrader

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.fasterxml.jackson.databind.JsonNode

@Composable
internal fun ColumnScope.ExamResultRows(websiteResults: List<JsonNode>) {
    websiteResults.forEachIndexed { index, item ->
        if (index > 0) AtomDivider()

        // A missing studentName becomes an empty string, and any blank name then shows a
        // placeholder label.
        val name = item.path("studentName").asText("")
        AtomRow(
            name.ifBlank { stringResource(R.string.ui_33444c269cb7) },
            trailing = score(item)
        )
    }
}
