/*
 * Stacks the papers row with its count, an optional export row and an upload row. Dividers go only
 * between rows that are actually shown.
 */
package net.ralmevan.atomgrader

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

@Composable
internal fun ColumnScope.ExamPaperSection(
    papers: Int,
    actions: ExamActions
) {
    AtomRow(
        title = stringResource(R.string.ui_309934a0dd73),
        symbol = AtomSymbol.Document,
        trailing = papers.toString(),
        onClick = actions.papers
    )
    // The export row and its divider are both skipped when export is null, so no extra separator
    // appears.
    actions.export?.let {
        AtomDivider()
        AtomRow(
            stringResource(R.string.atom_export_excel),
            tint = AtomTint,
            onClick = it
        )
    }
    AtomDivider()
    AtomRow(
        stringResource(R.string.ui_70bda1f6ab85),
        tint = AtomTint,
        onClick = actions.upload
    )
}
