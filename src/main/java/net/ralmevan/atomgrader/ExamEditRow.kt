/*
 * Shows one tinted row with a fixed label that calls the edit action when tapped.
 */
package net.ralmevan.atomgrader

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

@Composable
internal fun ColumnScope.ExamEditRow(actions: ExamActions) {
    AtomRow(
        stringResource(R.string.ui_012d1e5aa2ed),
        tint = AtomTint,
        onClick = actions.edit
    )
}
