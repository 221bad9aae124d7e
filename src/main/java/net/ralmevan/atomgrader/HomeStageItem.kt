/*
 * Renders one titled section for a stage, with each grade folder as a row showing the grade name
 * and its exam count. Dividers separate the rows, and a tap passes that folder to onFolder.
 */
package net.ralmevan.atomgrader

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource

internal class HomeStageItem(
    private val stage: AtomStage,
    private val groups: List<GradeFolder>,
    private val onFolder: (GradeFolder) -> Unit,
) {

    @Composable
    operator fun invoke(
        items: LazyItemScope,
    ) {
        AtomSection(
            title = stringResource(stage.label),
        ) {
            groups.forEachIndexed { groupIndex, group ->
                if (groupIndex > 0) {
                    AtomDivider()
                }
                val title = gradeName(group.grade)
                // The exam count is passed twice: once to choose the plural form and once as the
                // format argument.
                val subtitle = pluralStringResource(
                    R.plurals.atom_exam_count,
                    group.exams.size,
                    group.exams.size,
                )
                AtomRow(
                    title = title,
                    trailing = subtitle,
                    symbol = AtomSymbol.Folder,
                    onClick = { onFolder(group) },
                )
            }
        }
    }
}
