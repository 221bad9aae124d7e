/*
 * Shows stage and grade pickers bound to shared state, with a note below them. A stage change also
 * rewrites the grade so it fits the new stage.
 */
package net.ralmevan.atomgrader

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.res.stringResource

/** Stage + grade pickers; changing the stage caps the grade at 6 for the
 *  first stage and at 3 otherwise. */
@Composable
internal fun ColumnScope.StageAndGradeSection(
    activity: ExamEditorActivity,
    stage: MutableIntState,
    grade: MutableIntState,
    maxGrade: Int
) {
    // The cap only ever lowers the grade. A grade of 5 becomes 3 when any stage but index 0 is
    // picked, and stays 5 when index 0 is picked.
    activity.EditorPicker(
        label = stringResource(R.string.exam_form_stage),
        options = listOf(
            stringResource(R.string.ui_89b25dca90b5),
            stringResource(R.string.ui_738e779fed76),
            stringResource(R.string.ui_8977c09b1e42)
        ),
        selected = stage.intValue,
        onSelect = {
            stage.intValue = it
            grade.intValue = grade.intValue.coerceAtMost(if (it == 0) 6 else 3)
        }
    )
    AtomDivider()
    // The grade is stored 1-based while picker indices are 0-based, hence the -1 and +1. Options
    // run from 1 to the caller's maxGrade.
    activity.EditorPicker(
        label = stringResource(R.string.exam_form_grade),
        options = (1..maxGrade).map { it.toString() },
        selected = grade.intValue - 1,
        onSelect = { grade.intValue = it + 1 }
    )
    activity.EditorNote(
        stringResource(R.string.exam_form_grade_note)
    )
}
