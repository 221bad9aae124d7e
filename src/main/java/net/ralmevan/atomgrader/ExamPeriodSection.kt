/*
 * Shows two pickers bound to the caller's term and period states, then a note. Each pick writes
 * the chosen list position back into its state.
 */
package net.ralmevan.atomgrader

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.res.stringResource

@Composable
fun ColumnScope.ExamPeriodSection(activity: ExamEditorActivity, term: MutableIntState, period: MutableIntState) {
    activity.EditorPicker(stringResource(R.string.exam_form_term), listOf(R.string.ui_f61d38ccd2db, R.string.ui_6b624ade495f, R.string.ui_e19b5190af2c).map { stringResource(it) }, term.intValue) { term.intValue = it }
    AtomDivider()
    // Offers seven labels; the stored value is a position in this list, so reordering the list
    // changes what saved values mean.
    activity.EditorPicker(stringResource(R.string.exam_form_kind), listOf(R.string.ui_8c7e7e0f5979, R.string.ui_6396c2de8a26, R.string.ui_1004b443415c, R.string.ui_767161ebbb4f, R.string.ui_46261f1692bb, R.string.ui_621853ab157a, R.string.ui_3617e023ae71).map { stringResource(it) }, period.intValue) { period.intValue = it }
    activity.EditorNote(stringResource(R.string.exam_form_sidecode))
}
