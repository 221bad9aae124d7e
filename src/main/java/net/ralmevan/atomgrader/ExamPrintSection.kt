/*
 * Shows a print row and a help row, then either a single website row or one export row per sheet
 * format. Which of these appears depends on whether exportSheet is set.
 */
package net.ralmevan.atomgrader

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource

@Composable
internal fun ColumnScope.ExamPrintSection(actions: ExamActions) {
    AtomRow(
        stringResource(R.string.atom_print_pdf),
        symbol = AtomSymbol.Print,
        tint = AtomTint,
        onClick = actions.print
    )
    AtomDivider()
    // This row has no click handler and is only muted help text.
    AtomRow(stringResource(R.string.atom_print_help), tint = AtomMuted)
    AtomDivider()
    // Without a sheet exporter, a single website row takes the place of all the format rows.
    if (actions.exportSheet == null) {
        AtomRow(
            stringResource(R.string.ui_09d0f876f96a),
            tint = AtomTint,
            onClick = actions.website
        )
    } else {
        // One export row per sheet format, listed in reverse order
        SheetFormat.entries.reversed().forEachIndexed { index, format ->
            if (index > 0) AtomDivider()
            // The lambda is keyed on actions and the format ordinal, so each format keeps one
            // handler until actions changes.
            AtomRow(
                stringResource(format.label),
                tint = AtomTint,
                onClick = remember(actions, format.ordinal) {
                    { actions.exportSheet.invoke(format) }
                }
            )
        }
    }
}
