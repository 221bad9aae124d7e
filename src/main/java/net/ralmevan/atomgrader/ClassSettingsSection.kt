/*
 * Draws the exam editor's class settings inside a column: a stepper for how many classes are
 * visible, a switch with a picker for the prefilled class, and a picker for the backup mode. Every
 * value lives in a state holder that the caller passes in, so each edit writes straight to shared
 * state and recomposition redraws the section. Lowering the class count also lowers the stored
 * prefill class so it never goes past the count. The state stores one-based class numbers, while
 * the pickers work with zero-based indices.
 */
package net.ralmevan.atomgrader

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The editor's class settings: the number of visible classes, pre-filling a class,
 * and the backup mode.
 */
internal class ClassSettingsSection(
    private val activity: ExamEditorActivity,
    private val visibleClasses: MutableIntState,
    private val prefillClass: MutableIntState,
    private val backup: MutableIntState,
    private val prefill: MutableState<Boolean>,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        // The stepper allows 1 to 10 classes. The callback is remembered with the two holders as
        // keys, so the same lambda is reused across recompositions. For example, going from 5 to 3
        // classes with prefill class 5 stores 3.
        activity.EditorStepper(
            label = stringResource(R.string.exam_form_visible_classes, visibleClasses.intValue),
            value = visibleClasses.intValue,
            range = 1..10,
            onChange = remember(visibleClasses, prefillClass) {
                { count ->
                    visibleClasses.intValue = count
                    // Keep the per-class prefill target inside the visible range.
                    prefillClass.intValue = prefillClass.intValue.coerceAtMost(count)
                }
            },
        )

        AtomDivider()

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 9.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                stringResource(R.string.exam_form_prefill),
                modifier = Modifier.weight(1f),
                color = Color.White,
                fontSize = 17.sp,
            )
            // Turning the switch off only hides the picker and leaves prefillClass as it is, so
            // the earlier choice comes back when the switch is turned on again.
            Switch(
                checked = prefill.value,
                onCheckedChange = remember(prefill) { { prefill.value = it } },
            )
        }
        if (prefill.value) {
            // The options are labelled "01" up to the class count. With 4 visible classes and a
            // stored value of 7, the selected index is 3; choosing index 0 stores class 1.
            activity.EditorPicker(
                label = stringResource(R.string.exam_form_prefill_class),
                options = (1..visibleClasses.intValue).map { "%02d".format(it) },
                // Clamp the stored class into the visible range before turning it into an index.
                selected = prefillClass.intValue.coerceIn(1, visibleClasses.intValue) - 1,
                onSelect = remember(prefillClass) { { prefillClass.intValue = it + 1 } },
            )
        } else {
            activity.EditorNote(stringResource(R.string.exam_form_prefill_off))
        }

        AtomDivider()

        // The backup mode is stored as the picker index: 0 is none, 1 is vertical and 2 is
        // horizontal. Reordering this list changes what the stored values mean.
        activity.EditorPicker(
            label = stringResource(R.string.exam_form_backup),
            options = listOf(
                R.string.exam_form_backup_none,
                R.string.exam_form_backup_vertical,
                R.string.exam_form_backup_horizontal,
            ).map { stringResource(it) },
            selected = backup.intValue,
            onSelect = remember(backup) { { backup.intValue = it } },
        )
        activity.EditorNote(stringResource(R.string.exam_form_backup_note))
    }
}
