/*
 * Shows a two-option picker that sets the studentNumber flag, with index 1 meaning true, then a
 * note chosen by the same flag.
 */
package net.ralmevan.atomgrader

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource

@Composable
fun ColumnScope.ExamFormStudentNumberContent(
    activity: ExamEditorActivity,
    studentNumber: MutableState<Boolean>,
) {
    activity.EditorPicker(stringResource(R.string.exam_form_student_on_paper), listOf(stringResource(R.string.exam_form_student_writes), stringResource(R.string.exam_form_student_number)), if (studentNumber.value) 1 else 0) { studentNumber.value = it == 1 }
    // The note reads studentNumber.value, so it changes as soon as the picker writes a new value.
    activity.EditorNote(stringResource(if (studentNumber.value) R.string.exam_form_student_number_note else R.string.exam_form_student_writes_note))
}
