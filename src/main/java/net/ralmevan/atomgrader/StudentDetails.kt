/*
 * Draws, inside a caller's ColumnScope, a row that toggles the caller-owned editingStudent flag
 * and, while that flag is true, the pickers and text fields for a student. Every control writes
 * straight into the MutableState holders passed to the constructor, and those writes drive
 * recomposition. The class owns no state of its own.
 */
package net.ralmevan.atomgrader

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.fasterxml.jackson.databind.JsonNode

/**
 * Content of the student section on the paper review screen: a row that toggles
 * editing and, while editing, the grade, class and student pickers and fields.
 */
internal class StudentDetails(
    private val editingStudent: MutableState<Boolean>,
    private val maxGrade: Int,
    private val gradeLevel: MutableIntState,
    private val classroom: MutableIntState,
    private val matches: List<JsonNode>,
    private val number: MutableState<String>,
    private val name: MutableState<String>,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        val title = stringResource(R.string.atom_edit_student)
        AtomRow(title) {
            // Flipping the shared flag opens or closes the section below on the next
            // recomposition.
            editingStudent.value = !editingStudent.value
        }
        if (editingStudent.value) {
            Column(
                modifier = Modifier.fillMaxWidth().padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                val gradeTitle = stringResource(R.string.ui_c0374fdeea86)
                // With maxGrade 4 the options are "1" to "4". A maxGrade below 1 gives an empty
                // list.
                val grades = (1..maxGrade).map { it.toString() }
                // Picker indices start at 0, grade levels at 1.
                ReviewPicker(gradeTitle, gradeLevel.intValue.toString(), grades) {
                    // Choosing index 2 stores grade level 3.
                    gradeLevel.intValue = it + 1
                }

                // Index 0 is the resource entry and index k is class k, so the stored index maps
                // directly to the label. The classroom value must stay within 0..10, or the lookup
                // below throws.
                val classes = listOf(stringResource(R.string.ui_508fc2281e41)) + (1..10).map { it.toString() }
                val classTitle = stringResource(R.string.ui_fe5ae465ab00)
                ReviewPicker(classTitle, classes[classroom.intValue], classes) {
                    classroom.intValue = it
                }

                if (matches.isNotEmpty()) {
                    val matchTitle = stringResource(R.string.ui_0b776dd19bc5)
                    // Each label joins a match's number and name, for example "12 · " followed by
                    // the name.
                    val items = matches.map { it.path("number").asInt().toString() + " \u00b7 " + it.path("name").asText() }
                    // The picker's title doubles as its shown value, because a chosen match is
                    // copied into the fields rather than kept.
                    ReviewPicker(matchTitle, matchTitle, items) {
                        // The number is stored as text, so the field below shows it unchanged and
                        // the user can still edit it.
                        number.value = matches[it].path("number").asText()
                        name.value = matches[it].path("name").asText()
                    }
                }

                // The numeric keyboard only suggests digits. Any text typed is stored as is.
                OutlinedTextField(
                    value = number.value,
                    onValueChange = { number.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(stringResource(R.string.atom_student_number)) },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true,
                )
                OutlinedTextField(
                    value = name.value,
                    onValueChange = { name.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(stringResource(R.string.atom_student_name)) },
                    singleLine = true,
                )
            }
        }
    }
}
