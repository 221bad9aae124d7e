/*
 * Draws three editor rows, split by dividers, that read and write state holders owned by the
 * caller: a stepper for the form count, a picker for 4 or 5 choices, and a language picker. Each
 * control writes its new value back through its lambda, so the caller's state drives
 * recomposition.
 */
package net.ralmevan.atomgrader

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource

@Composable
fun ColumnScope.ExamFormCountChoiceLanguageContent(
    activity: ExamEditorActivity,
    count: MutableIntState,
    choices: MutableIntState,
    english: MutableState<Boolean>,
) {
    // The stepper gets the range 1..100, and its label is formatted with the current count.
    activity.EditorStepper(stringResource(R.string.exam_form_count, count.intValue), count.intValue, 1..100) { count.intValue = it }
    AtomDivider()
    // Picker index 0 stands for 4 choices, index 1 for 5
    activity.EditorPicker(stringResource(R.string.exam_form_choices), listOf("4", "5"), choices.intValue - 4) { choices.intValue = it + 4 }
    AtomDivider()
    // Index 1 selects English
    activity.EditorPicker(stringResource(R.string.exam_form_language), listOf(stringResource(R.string.ui_e24b2e347dca), stringResource(R.string.atom_english)), if (english.value) 1 else 0) { english.value = it == 1 }
}
