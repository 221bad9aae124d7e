/*
 * Lists one row per exam model, labelled with a letter and marked with a check when that model has
 * any answer key. Tapping a row passes its index to the key action, if there is one.
 */
package net.ralmevan.atomgrader

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.fasterxml.jackson.databind.JsonNode

@Composable
internal fun ColumnScope.ExamModelRows(
    exam: JsonNode,
    keys: JsonNode,
    actions: ExamActions
) {
    // Defaults to 1 when the field is missing and is clamped to 1..4 because each alphabet has
    // four letters, so a stored 6 gives four rows.
    val modelCount = exam.path("modelCount").asInt(1).coerceIn(1, 4)
    // Only the exact value "arabic" selects the Arabic letters, and any other value or a missing
    // field falls back to Latin.
    val alphabet = if (exam.path("alphabet").asText() == "arabic") "أبجد" else "ABCD"
    val key = actions.key
    repeat(modelCount) { index ->
        if (index > 0) AtomDivider()

        // An index beyond the keys array gives a missing node of size 0, so that row gets no check
        // mark.
        val value = keys.path(index)
        // The click lambda is remembered per action and index so it stays the same across
        // recompositions, and it is null when there is no key action.
        AtomRow(
            stringResource(R.string.atom_form, alphabet[index].toString()),
            // Mark models that already hold at least one answer key
            trailing = if (value.size() > 0 && value.any { !it.isNull }) {
                "\u2713"
            } else {
                null
            },
            onClick = key?.let { remember(it, index) { { it(index) } } }
        )
    }
}
