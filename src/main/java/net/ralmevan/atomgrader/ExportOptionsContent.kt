/*
 * Renders a scrollable panel of export settings as a composable that reads and writes state owned
 * by its caller. Each switch and choice writes straight into the MutableState it was given, so the
 * caller sees the chosen values and Compose redraws this panel when they change. The answer-mode
 * choices show only while answers are included, the repeats note only when repeated is positive,
 * and the name-image switch only when hasNameImages is true. The sort choices always show. Choices
 * are drawn through activity.ExportChoice, which takes a label, a selected flag and a click
 * action.
 */
package net.ralmevan.atomgrader

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * repeated and hasNameImages are fixed for an instance, so the panel can only reflect a change to
 * them through a new instance.
 */
internal class ExportOptionsContent(
    private val include: MutableState<Boolean>,
    private val activity: MainActivity,
    private val binary: MutableState<Boolean>,
    private val repeated: Int,
    private val hasNameImages: Boolean,
    private val sort: MutableState<Int>,
    private val names: MutableState<Boolean>,
) {
    /**
     * The invoke operator lets an instance be called like a composable function, as in
     * ExportOptionsContent(...)().
     */
    @Composable
    operator fun invoke() {
        Column(
            Modifier.verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The whole row is clickable, so tapping the label flips include the same way the
            // switch does.
            Row(
                Modifier
                    .fillMaxWidth()
                    .clickable { include.value = !include.value }
                    .padding(vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                Text(stringResource(R.string.export_include_answers), Modifier.weight(1f))
                Switch(checked = include.value, onCheckedChange = { include.value = it })
            }
            Text(
                stringResource(if (include.value) R.string.export_include_note else R.string.export_grades_only_note),
                color = AtomMuted,
                fontSize = 13.sp,
            )
            if (include.value) {
                // Colored and binary are two views of one Boolean, so exactly one of the pair is
                // selected. Hiding them does not reset binary, so the last mode returns when
                // include is turned back on.
                activity.ExportChoice(
                    stringResource(R.string.export_mode_colored),
                    !binary.value,
                ) { binary.value = false }
                activity.ExportChoice(
                    stringResource(R.string.export_mode_binary),
                    binary.value,
                ) { binary.value = true }
            }
            if (repeated > 0) {
                // repeated fills the count in the note, so a value of 3 shows that number.
                Text(
                    stringResource(R.string.export_repeats_note, repeated),
                    Modifier.padding(top = 8.dp),
                    color = AtomMuted,
                    fontSize = 13.sp,
                )
            }
            // When the switch is hidden, names keeps whatever value the caller holds.
            if (hasNameImages) {
                Row(
                    Modifier
                        .fillMaxWidth()
                        .clickable { names.value = !names.value }
                        .padding(top = 12.dp, bottom = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,
                ) {
                    Text(stringResource(R.string.export_name_images), Modifier.weight(1f))
                    Switch(checked = names.value, onCheckedChange = { names.value = it })
                }
            }
            Text(
                stringResource(R.string.export_sort),
                Modifier.padding(top = 16.dp),
                color = AtomMuted,
                fontSize = 13.sp,
            )
            // Sort order: 0 = academic, 1 = class, 2 = grade
            activity.ExportChoice(
                stringResource(R.string.export_sort_academic),
                sort.value == 0,
            ) { sort.value = 0 }
            // Each choice is selected only when sort equals its code, so a sort value outside 0 to
            // 2 leaves none of them selected.
            activity.ExportChoice(
                stringResource(R.string.export_sort_class),
                sort.value == 1,
            ) { sort.value = 1 }
            activity.ExportChoice(
                stringResource(R.string.export_sort_grade),
                sort.value == 2,
            ) { sort.value = 2 }
        }
    }
}
